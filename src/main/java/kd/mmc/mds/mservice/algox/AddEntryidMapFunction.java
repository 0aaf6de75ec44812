/*
 * Copies each row, filling one column with a new unique long id.
 */
package kd.mmc.mds.mservice.algox;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;

public class AddEntryidMapFunction extends MapFunction {

    private final RowMeta rowMeta;
    private final int idIndex;

    public AddEntryidMapFunction(RowMeta rowMeta, String field) {
        this.rowMeta = rowMeta;
        // The column index is looked up once, not for every row, so the field must exist in
        // rowMeta.
        this.idIndex = rowMeta.getFieldIndex(field);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // The result keeps the input layout: fields are copied by position and only the id column
        // is overwritten. Any value already in that column is replaced.
        Object[] newRow = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < newRow.length; i++) {
            newRow[i] = row.get(i);
        }
        newRow[idIndex] = ID.genLongId();
        return newRow;
    }
}
