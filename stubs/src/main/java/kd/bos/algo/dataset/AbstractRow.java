/* Stand-in for the platform's kd.bos.algo.dataset.AbstractRow: a row held as values by column. */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AbstractRow implements Row {
    protected final RowMeta rowMeta;
    protected final Object[] values;

    public AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** A copy of this row that stays valid after the DataSet moves on. */
    public AbstractRow persist() {
        return new AbstractRow(rowMeta, values.clone());
    }
}
