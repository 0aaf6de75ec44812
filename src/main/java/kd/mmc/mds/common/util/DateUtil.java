/*
 * Date helpers of the plan calculation. Returned dates are at 00:00 of their day, except
 * dateAddDays, which keeps the time of day.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateUtil {

    /** True when comp falls on the same day as now or a later one, ignoring the time of day. */
    public static boolean comp(Date comp, Date now) {
        return !toCalendar(comp).getTime().before(toCalendar(now).getTime());
    }

    public static Date dateAddDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    /** The first day of the date's week, the week starting on firstDayOfWeek (Calendar.MONDAY...). */
    public static Date getTheWeekStart(Date date, int firstDayOfWeek) {
        Calendar c = toCalendar(date);
        c.add(Calendar.DAY_OF_YEAR, -((c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        return c.getTime();
    }

    /** "Mbeg": the first day of the date's month; "Mend": its last day; else the day itself. */
    public static Date getMonthOffset(Date date, String offset) {
        Calendar c = toCalendar(date);
        if ("Mbeg".equals(offset)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else if ("Mend".equals(offset)) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return c.getTime();
    }

    /** Every day from start to end, both included; empty when either is null or start is later. */
    public static List<Date> getBetweenDates(Date start, Date end) {
        List<Date> dates = new ArrayList<>(16);
        if (start == null || end == null) {
            return dates;
        }
        Calendar c = toCalendar(start);
        for (Date last = toCalendar(end).getTime(); !c.getTime().after(last); c.add(Calendar.DAY_OF_YEAR, 1)) {
            dates.add(c.getTime());
        }
        return dates;
    }

    private static Calendar toCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
