/* Stand-in for the platform's kd.bos.algo.RowMeta: the ordered columns of a DataSet; names are matched ignoring case. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public Field getField(String name, boolean check) {
        int i = getFieldIndex(name, check);
        return i < 0 ? null : fields[i];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The column's index; -1 when absent and check is false, else an error. */
    public int getFieldIndex(String name, boolean check) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (check) throw new IllegalArgumentException("Field " + name + " not found in " + String.join(",", getFieldNames()));
            return -1;
        }
        return i;
    }

    /** The columns' indexes, each as getFieldIndex(name). */
    public int[] getFieldIndexes(String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) idx[i] = getFieldIndex(names[i]);
        return idx;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) names[i] = fields[i].getName();
        return names;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }
}
