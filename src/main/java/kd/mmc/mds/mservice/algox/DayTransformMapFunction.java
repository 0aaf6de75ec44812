/*
 * Moves the date of one column to the start of its day.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

public class DayTransformMapFunction extends DateTransformMapFunction {

    public DayTransformMapFunction(RowMeta rowMeta, String dateField) {
        super(rowMeta, dateField);
    }

    @Override
    Date transform(Date date) {
        return SetOffCommonUtil.formatDate(date);
    }
}
