/*
 * Moves the date of one column to the node of its month: the 15th for dayofweek "MMID", the last
 * day for "MEND", else the first day.
 */
package kd.mmc.mds.mservice.algox;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.mmc.mds.common.util.DateUtil;

public class MonthTransformMapFunction extends DateTransformMapFunction {

    private final String dayofweek;

    public MonthTransformMapFunction(RowMeta rowMeta, String dateField, String dayofweek) {
        super(rowMeta, dateField);
        this.dayofweek = dayofweek;
    }

    @Override
    Date transform(Date date) {
        if ("MEND".equalsIgnoreCase(dayofweek)) {
            return DateUtil.getMonthOffset(date, "Mend");
        }
        Date start = DateUtil.getMonthOffset(date, "Mbeg");
        return "MMID".equalsIgnoreCase(dayofweek) ? DateUtil.dateAddDays(start, 14) : start;
    }
}
