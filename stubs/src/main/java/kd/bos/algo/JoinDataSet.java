/* Stand-in for the platform's kd.bos.algo.JoinDataSet: an inner or left join of two DataSets on equal key fields. */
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
    private final boolean left;
    private final List<String> leftOn = new ArrayList<>();
    private final List<String> rightOn = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(RowMeta leftMeta, List<Object[]> leftRows, DataSet right, boolean left) {
        this.leftMeta = leftMeta;
        this.leftRows = leftRows;
        this.right = right;
        this.left = left;
        leftFields = leftMeta.getFieldNames();
        rightFields = right.getRowMeta().getFieldNames();
    }

    /** Adds a key pair; a row pair joins when all key pairs are equal and not null. */
    public JoinDataSet on(String leftField, String rightField) {
        leftOn.add(leftField);
        rightOn.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta rightMeta = right.getRowMeta();
        int[] lk = leftMeta.getFieldIndexes(leftOn.toArray(new String[0]));
        int[] rk = rightMeta.getFieldIndexes(rightOn.toArray(new String[0]));
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : ListDataSet.rowsOf(right)) {
            List<Object> key = key(r, rk);
            if (key != null) index.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        int[] li = leftMeta.getFieldIndexes(leftFields), ri = rightMeta.getFieldIndexes(rightFields);
        Field[] fields = new Field[li.length + ri.length];
        for (int i = 0; i < li.length; i++) fields[i] = leftMeta.getField(li[i]);
        for (int i = 0; i < ri.length; i++) fields[li.length + i] = rightMeta.getField(ri[i]);
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : leftRows) {
            List<Object> key = key(l, lk);
            List<Object[]> matches = key == null ? List.of() : index.getOrDefault(key, List.of());
            if (left && matches.isEmpty()) matches = List.<Object[]>of(new Object[rightMeta.getFieldCount()]);
            for (Object[] r : matches) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < li.length; i++) v[i] = l[li[i]];
                for (int i = 0; i < ri.length; i++) v[li.length + i] = r[ri[i]];
                out.add(v);
            }
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    /** The row's values at the key indexes; null when one is null. */
    private static List<Object> key(Object[] row, int[] keys) {
        List<Object> key = new ArrayList<>();
        for (int k : keys) {
            if (row[k] == null) return null;
            key.add(Expr.key(row[k]));
        }
        return key;
    }
}
