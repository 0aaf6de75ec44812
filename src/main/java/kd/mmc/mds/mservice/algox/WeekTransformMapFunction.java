/*
 * Moves the date of one column to the start of its week, the week starting on the version's
 * dayofweek ("MON" ... "SUN"; Monday when unknown).
 */
package kd.mmc.mds.mservice.algox;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kd.bos.algo.RowMeta;
import kd.mmc.mds.common.util.DateUtil;

public class WeekTransformMapFunction extends DateTransformMapFunction {

    private final int firstDayOfWeek;

    public WeekTransformMapFunction(RowMeta rowMeta, String dateField, String dayofweek) {
        super(rowMeta, dateField);
        // Calendar.SUNDAY is 1 ... Calendar.SATURDAY is 7.
        int i = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")
                .indexOf(dayofweek == null ? "" : dayofweek.toUpperCase(Locale.ROOT));
        this.firstDayOfWeek = i < 0 ? Calendar.MONDAY : i + 1;
    }

    @Override
    Date transform(Date date) {
        return DateUtil.getTheWeekStart(date, firstDayOfWeek);
    }
}
