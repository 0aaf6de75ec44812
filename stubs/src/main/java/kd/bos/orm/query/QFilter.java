/* Stand-in of the platform's kd.bos.orm.query.QFilter: a condition on a property path; and/or extend the filter itself. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * The ignoreCase flag is dropped in this stub, so text compares as the database compares it;
     * the platform's filter uses the flag to compare without regard to case.
     */
    public QFilter(String property, String cp, Object value, boolean ignoreCase) {
        this(property, cp, value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) nests.add(new Object[] { "AND", filter });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) nests.add(new Object[] { "OR", filter });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** The filter as SQL with ? parameters added to params; column gives the SQL of a property path. */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = condition(column, params);
        for (Object[] n : nests) sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(column, params) + ")";
        return sql;
    }

    private String condition(Function<String, String> column, List<Object> params) {
        String left = property.matches("-?\\d+(\\.\\d+)?") ? property : column.apply(property);
        if (cp.equals("is null") || cp.equals("is not null")) return left + " " + cp;
        if (value == null && (cp.equals("=") || cp.equals("!=") || cp.equals("<>"))) return left + (cp.equals("=") ? " is null" : " is not null");
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> values = values();
            if (values.isEmpty()) return cp.equals("in") ? "1 = 0" : "1 = 1";
            StringJoiner j = new StringJoiner(",", left + " " + cp + " (", ")");
            for (Object v : values) {
                j.add("?");
                params.add(arg(v));
            }
            return j.toString();
        }
        params.add(arg(value));
        return left + " " + cp + " ?";
    }

    private Collection<?> values() {
        if (value == null) return Collections.emptyList();
        if (value instanceof Collection) return (Collection<?>) value;
        if (!value.getClass().isArray()) return Collections.singletonList(value);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
        return list;
    }

    private static Object arg(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) s.insert(0, "(").append(" ").append(n[0]).append(" ").append(n[1]).append(")");
        return s.toString();
    }
}
