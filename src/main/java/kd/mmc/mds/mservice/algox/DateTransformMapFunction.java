/*
 * Copies each row, replacing the date of one column by its bucket date; a null date stays null.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

abstract class DateTransformMapFunction extends MapFunction {

    private final RowMeta rowMeta;
    private final int dateIndex;

    DateTransformMapFunction(RowMeta rowMeta, String dateField) {
        this.rowMeta = rowMeta;
        this.dateIndex = rowMeta.getFieldIndex(dateField);
    }

    /** The bucket date of a day, at 00:00. */
    abstract Date transform(Date date);

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Object[] newRow = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < newRow.length; i++) {
            newRow[i] = row.get(i);
        }
        Date date = row.getDate(dateIndex);
        if (date != null) {
            newRow[dateIndex] = DataType.convertValue(rowMeta.getDataType(dateIndex), transform(date));
        }
        return newRow;
    }
}
