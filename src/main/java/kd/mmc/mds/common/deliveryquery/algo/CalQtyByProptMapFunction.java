/*
 * Builds a dataset row mapper that copies each input field unchanged, except the column named at
 * construction, which it replaces with the row's qty value times a fixed ratio. Because the output
 * keeps the input row metadata, the replaced column keeps its position.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import java.math.BigDecimal;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class CalQtyByProptMapFunction extends MapFunction {

    private RowMeta rowMeta;
    private int qtyFieldIndex;
    private BigDecimal propt;

    public CalQtyByProptMapFunction(RowMeta rowMeta, String transformField, BigDecimal propt) {
        this.rowMeta = rowMeta;
        this.qtyFieldIndex = rowMeta.getFieldIndex(transformField);
        this.propt = propt;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        int count = 0;
        if(rowMeta != null){
            count = rowMeta.getFieldCount();
        }
        Object[] newRow = new Object[count];
        if (row != null && rowMeta != null) {
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                if(qtyFieldIndex == i){
                    // The factor is read from the column named qty, not from transformField, and a
                    // null qty counts as zero. For example, qty 4 with propt 1.5 writes 6.0.
                    BigDecimal qty = row.getBigDecimal("qty");
                    if (null == qty) {
                        qty = BigDecimal.ZERO;
                    }
                    newRow[i] = qty.multiply(this.propt) ;
                }else{
                    newRow[i] = row.get(i);
                }

            }
            return newRow;
        }
        return new Object[0];
    }
}
