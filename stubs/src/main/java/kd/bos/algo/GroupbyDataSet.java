/* Stand-in for the platform's kd.bos.algo.GroupbyDataSet: rows grouped by key fields, then aggregated or reduced. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.dataset.Expr;
import kd.bos.algo.dataset.ListDataSet;

/** Groups keep the order of their first row; finish() gives the key fields, then the aggregates in call order. */
public class GroupbyDataSet {
    private final RowMeta rowMeta;
    private final int[] keys;
    private final Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
    private final List<Field> aggFields = new ArrayList<>();
    private final List<Function<List<Object[]>, Object>> aggs = new ArrayList<>();

    public GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] fields) {
        this.rowMeta = rowMeta;
        keys = rowMeta.getFieldIndexes(fields);
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>();
            for (int k : keys) key.add(Expr.key(r[k]));
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
    }

    /** The sum of the non-null values (null when none); integral fields give Long, others BigDecimal. */
    public GroupbyDataSet sum(String field) {
        int i = rowMeta.getFieldIndex(field);
        DataType t = rowMeta.getDataType(i);
        DataType type = t == DataType.IntegerType || t == DataType.LongType ? DataType.LongType : DataType.BigDecimalType;
        return aggregate(new Field(rowMeta.getField(i).getName(), type), g -> {
            BigDecimal s = null;
            for (Object[] r : g) {
                if (r[i] != null) {
                    BigDecimal v = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, r[i]);
                    s = s == null ? v : s.add(v);
                }
            }
            return DataType.convertValue(type, s);
        });
    }

    /** The largest non-null value (null when none). */
    public GroupbyDataSet max(String field) {
        int i = rowMeta.getFieldIndex(field);
        return aggregate(rowMeta.getField(i), g -> {
            Object m = null;
            for (Object[] r : g) {
                if (r[i] != null && (m == null || Expr.compare(r[i], m) > 0)) m = r[i];
            }
            return m;
        });
    }

    private GroupbyDataSet aggregate(Field field, Function<List<Object[]>, Object> agg) {
        aggFields.add(field);
        aggs.add(agg);
        return this;
    }

    public DataSet finish() {
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) fields[i] = rowMeta.getField(keys[i]);
        for (int i = 0; i < aggs.size(); i++) fields[keys.length + i] = aggFields.get(i);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) v[i] = g.get(0)[keys[i]];
            for (int i = 0; i < aggs.size(); i++) v[keys.length + i] = aggs.get(i).apply(g);
            out.add(v);
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        return ListDataSet.reduce(rowMeta, groups.values(), function.getResultRowMeta(),
                (it, out) -> function.reduce(it).forEachRemaining(out::collect));
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        return ListDataSet.reduce(rowMeta, groups.values(), function.getResultRowMeta(), function::reduce);
    }
}
