// Stand-in of the platform's kd.bos.entity.filter.FilterBuilder: a FilterCondition (see its JSON form) as a QFilter on an entity.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the QFilter of the condition's rows (their paths are checked against the entity when queried). */
    public void buildFilter(boolean flag) {
        qFilter = null;
        for (FilterCondition.Row row : condition == null ? java.util.List.<FilterCondition.Row>of() : condition.getRows()) {
            QFilter f = new QFilter(row.getField(), row.getCompare(), row.getValue());
            if (qFilter == null) qFilter = f;
            else if ("or".equalsIgnoreCase(row.getLogic())) qFilter.or(f);
            else qFilter.and(f);
        }
    }

    /** The built filter; null for an empty condition. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
