/* Stand-in for the platform's kd.bos.algo.DataSetBuilder: collects rows into a DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.ListDataSet;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values);
        return this;
    }

    public DataSetBuilder append(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) values[i] = row.get(i);
        return append(values);
    }

    public DataSet build() {
        return new ListDataSet(rowMeta, rows);
    }
}
