// Stand-in of the platform's kd.bos.entity.filter.FilterBuilder: a FilterCondition (see its JSON form) as a QFilter on an entity.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    /** The stand-in's conditions name no relative dates, so there is nothing to resolve with it. */
    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the QFilter of the condition's rows (their paths are checked against the entity when queried). */
    public void buildFilter(boolean flag) {
        qFilter = null;
        for (FilterCondition.Row row : rows()) {
            QFilter f = new QFilter(row.getField(), row.getCompare(), row.getValue());
            if (qFilter == null) qFilter = f;
            else if ("or".equalsIgnoreCase(row.getLogic())) qFilter.or(f);
            else qFilter.and(f);
        }
    }

    /** The condition as script text over the entity's paths, e.g. "(a = 'C' OR trim(EMPTY_TO_TEXT(b, '')) = '')"; "" when empty. */
    public String[] buildFilterScript() {
        String s = "";
        for (FilterCondition.Row row : rows()) {
            String cp = row.getCompare().toLowerCase(), f = row.getField(), v;
            if (cp.endsWith("null")) v = "trim(EMPTY_TO_TEXT(" + f + ", '')) " + (cp.contains("not") ? "!=" : "=") + " ''";
            else if (cp.endsWith("in")) v = f + " " + cp + " (" + String.join(", ", ((java.util.List<?>) row.getValue()).stream().map(FilterBuilder::literal).toList()) + ")";
            else v = f + " " + cp + " " + literal(row.getValue());
            s = s.isEmpty() ? v : "(" + s + ("or".equalsIgnoreCase(row.getLogic()) ? " OR " : " AND ") + v + ")";
        }
        return new String[] { s };
    }

    private java.util.List<FilterCondition.Row> rows() {
        return condition == null ? java.util.List.of() : condition.getRows();
    }

    private static String literal(Object v) {
        return v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /** The built filter; null for an empty condition. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
