/*
 * Stand-in of the platform's kd.bos.entity.filter.FilterCondition: a stored filter condition.
 * Its JSON form (the stand-in's own): {"rows": [{"field": "billstatus", "compare": "=", "value": "C"},
 * {"logic": "or", "field": "billentry.qty", "compare": ">", "value": 5}]}. field is a property path of
 * the entity; compare is a QFilter operator (=, !=, <>, >, >=, <, <=, in, not in, like, is null,
 * is not null); value is a JSON value (a list for in / not in); logic ("and", default, or "or") joins
 * the row to all rows before it, read left to right.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<Row> rows = new ArrayList<>();
    private String filter;

    public List<Row> getRows() { return rows; }

    public void setRows(List<Row> rows) { this.rows = rows == null ? new ArrayList<>() : rows; }

    /** The stored text the condition was read from. */
    public String getFilter() { return filter; }

    public void setFilter(String filter) { this.filter = filter; }

    public static class Row {
        private String logic;
        private String field;
        private String compare;
        private Object value;

        public String getLogic() { return logic; }

        public void setLogic(String logic) { this.logic = logic; }

        public String getField() { return field; }

        public void setField(String field) { this.field = field; }

        public String getCompare() { return compare; }

        public void setCompare(String compare) { this.compare = compare; }

        public Object getValue() { return value; }

        public void setValue(Object value) { this.value = value; }
    }
}
