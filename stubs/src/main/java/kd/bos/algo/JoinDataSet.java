/* Stand-in for the platform's kd.bos.algo.JoinDataSet: an inner join of two DataSets on equal key fields. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.Expr;
import kd.bos.algo.dataset.ListDataSet;

public class JoinDataSet {
    private final RowMeta leftMeta;
    private final List<Object[]> leftRows;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(RowMeta leftMeta, List<Object[]> leftRows, DataSet right) {
        this.leftMeta = leftMeta;
        this.leftRows = leftRows;
        this.right = right;
        leftFields = leftMeta.getFieldNames();
        rightFields = right.getRowMeta().getFieldNames();
    }

    /** Adds a key pair; a row pair joins when all key pairs are equal and not null. */
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta rightMeta = right.getRowMeta();
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : ListDataSet.rowsOf(right)) {
            List<Object> key = key(rightMeta, r, 1);
            if (key != null) index.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        int[] li = indexes(leftMeta, leftFields), ri = indexes(rightMeta, rightFields);
        Field[] fields = new Field[li.length + ri.length];
        for (int i = 0; i < li.length; i++) fields[i] = leftMeta.getField(li[i]);
        for (int i = 0; i < ri.length; i++) fields[li.length + i] = rightMeta.getField(ri[i]);
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : leftRows) {
            List<Object> key = key(leftMeta, l, 0);
            for (Object[] r : key == null ? List.<Object[]>of() : index.getOrDefault(key, List.of())) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < li.length; i++) v[i] = l[li[i]];
                for (int i = 0; i < ri.length; i++) v[li.length + i] = r[ri[i]];
                out.add(v);
            }
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    private List<Object> key(RowMeta meta, Object[] row, int side) {
        List<Object> key = new ArrayList<>();
        for (String[] pair : on) {
            Object v = row[meta.getFieldIndex(pair[side])];
            if (v == null) return null;
            key.add(Expr.key(v));
        }
        return key;
    }

    private static int[] indexes(RowMeta meta, String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) idx[i] = meta.getFieldIndex(names[i]);
        return idx;
    }
}
