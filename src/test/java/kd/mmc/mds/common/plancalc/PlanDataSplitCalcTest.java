/*
 * Tests PlanDataSplitCalc.doSplit, which spreads a source version's rows over the dates of a finer
 * target version. versions builds a source with two rows in units of different rounding, plus an
 * empty target. rows reads the target back as ordered strings. The "split" mode gives each target
 * date an equal share. "avgspilt" weights each date by the org's working days in mpdm_workcalendar
 * and throws when the org has none.
 */
package kd.mmc.mds.common.plancalc;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanDataSplitCalcTest {

    /**
     * Start of the given yyyy-mm-dd day in the JVM's default zone.
     */
    static Date day(String s) {
        return Date.from(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Source (monthly) and target (weekly) versions; source rows: material M1 unit A (2 digits, truncating) qty 10.03 in month1, M2 unit B (0 digits, up) qty 10 in month2. */
    public static long[] versions(long org, String month1, String month2) {
        long a = save("bd_measureunits", "precision", 2, "precisionaccount", "2");
        long b = save("bd_measureunits", "precision", 0, "precisionaccount", "3");
        // avgspilt looks up the calendar by this org, so a fresh random id means no calendar.
        long src = save("mds_vrds", "number", "S" + ID.genLongId(), "cytype", "3", "createorg", org);
        long tgt = save("mds_vrds", "number", "T" + ID.genLongId(), "cytype", "1", "vertype", "0", "createorg", org);
        save("mds_data", "fcvrnnum", src, "detailentity", new DynamicObject[] {
                obj("mds_data.detailentity", "materialid", 1L, "baseunit", a, "prodorg", org, "datenode", day(month1), "fcqty", new BigDecimal("10.03")),
                obj("mds_data.detailentity", "materialid", 2L, "baseunit", b, "prodorg", org, "datenode", day(month2), "fcqty", new BigDecimal("10"))});
        return new long[] {src, tgt};
    }

    /** "material date qty" of the version's detail rows, ordered. */
    public static List<String> rows(long version) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("mds_data", "detailentity.materialid as m,detailentity.datenode as d,detailentity.fcqty as q",
                new QFilter[] {new QFilter("fcvrnnum", "=", version), new QFilter("detailentity.datenode", "is not null", null)}, "detailentity.materialid,detailentity.datenode")) {
            // The date is cut to yyyy-mm-dd; order comes from the query's sort by material, then
            // date.
            out.add(r.getLong("m") + " " + r.getString("d").substring(0, 10) + " " + r.getBigDecimal("q").stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void monthsGoToFourMondaysTwiceWithoutDoubling() {
        long[] v = versions(ID.genLongId(), "2024-07-01", "2024-08-01");
        // Split twice on purpose: the target must hold one split's rows, not two.
        new PlanDataSplitCalc().doSplit(v[0], v[1], "split");
        new PlanDataSplitCalc().doSplit(v[0], v[1], "split");
        // 10.03 / 4 = 2.5075 truncates to 2.5 for three weeks, and the last takes 10.03 − 7.5 =
        // 2.53. In unit B, 10 / 4 = 2.5 rounds up to 3, leaving 10 − 9 = 1 for the last week.
        assertEquals(List.of("1 2024-07-01 2.5", "1 2024-07-08 2.5", "1 2024-07-15 2.5", "1 2024-07-22 2.53",
                "2 2024-08-05 3", "2 2024-08-12 3", "2 2024-08-19 3", "2 2024-08-26 1"), rows(v[1]));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", "id,entryentity,dateentity",
                new QFilter[] {new QFilter("fcvrnnum", "=", v[1])});
        // One date column per target week, 8 in all. M2 has nothing in July's qty1, and its August
        // remainder of 1 sits in qty8.
        assertEquals(8, plan.getDynamicObjectCollection("dateentity").size());
        DynamicObject m2 = plan.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getLong("material") == 2L).findFirst().get();
        assertEquals(0, new BigDecimal("1").compareTo(m2.getBigDecimal("qty8")));
        assertEquals(0, BigDecimal.ZERO.compareTo(m2.getBigDecimal("qty1")));
        // rows dated mid-month or month-end go to the Mondays of the month as a row dated the 1st
        long[] mid = versions(ID.genLongId(), "2024-10-15", "2024-10-31");
        new PlanDataSplitCalc().doSplit(mid[0], mid[1], "split");
        // October 2024's Mondays are the 7th, 14th, 21st and 28th, and the shares match July's.
        assertEquals(List.of("1 2024-10-07 2.5", "1 2024-10-14 2.5", "1 2024-10-21 2.5", "1 2024-10-28 2.53",
                "2 2024-10-07 3", "2 2024-10-14 3", "2 2024-10-21 3", "2 2024-10-28 1"), rows(mid[1]));
    }

    @Test
    void avgSplitFollowsTheOrgCalendarOrFailsWithoutOne() {
        long org = ID.genLongId();
        // Weekdays get dateproperty 1 and weekends 0, over a range that covers every week split
        // below.
        for (LocalDate d = LocalDate.parse("2024-06-28"); d.isBefore(LocalDate.parse("2024-11-03")); d = d.plusDays(1)) {
            save("mpdm_workcalendar", "org", org, "workdate", day(d.toString()), "dateproperty", d.getDayOfWeek().getValue() < 6 ? "1" : "0");
        }
        long[] v = versions(org, "2024-07-01", "2024-07-01");
        new PlanDataSplitCalc().doSplit(v[0], v[1], "avgspilt");
        // July 2024 has 23 working days. A five-day week gets 10.03 × 5/23, truncated to 2.18, and
        // the week of 07-22 takes the rest, 10.03 − 6.54 = 3.49. For M2, 10 × 5/23 ≈ 2.17 rounds
        // up to 3, and the last week gets the 1 left.
        assertEquals(List.of("1 2024-07-01 2.18", "1 2024-07-08 2.18", "1 2024-07-15 2.18", "1 2024-07-22 3.49",
                "2 2024-07-01 3", "2 2024-07-08 3", "2 2024-07-15 3", "2 2024-07-22 1"), rows(v[1]));
        long[] mid = versions(org, "2024-10-15", "2024-10-31");
        new PlanDataSplitCalc().doSplit(mid[0], mid[1], "avgspilt");
        // October also has 23 working days, 4 of them in the week of 09-30. That week gets 10.03 ×
        // 4/23 = 1.74 and the week of 10-28 gets 1.75. For M2, the shares round up to 2, 3, 3,
        // then only 2 and 0 remain.
        assertEquals(List.of("1 2024-09-30 1.74", "1 2024-10-07 2.18", "1 2024-10-14 2.18", "1 2024-10-21 2.18", "1 2024-10-28 1.75",
                "2 2024-09-30 2", "2 2024-10-07 3", "2 2024-10-14 3", "2 2024-10-21 2", "2 2024-10-28 0"), rows(mid[1]));

        long[] none = versions(ID.genLongId(), "2024-07-01", "2024-07-01");
        KDBizException e = assertThrows(KDBizException.class, () -> new PlanDataSplitCalc().doSplit(none[0], none[1], "avgspilt"));
        assertTrue(e.getMessage().startsWith("No production calendar"));
        // The failure leaves the target without rows.
        assertEquals(List.of(), rows(none[1]));
    }

    @Test
    void avgSplitOfWeeksKeepsEachWeekWithinItsYearAndPastItsMonth() {
        long org = ID.genLongId();
        for (LocalDate d = LocalDate.parse("2023-12-30"); d.isBefore(LocalDate.parse("2025-01-08")); d = d.plusDays(1)) {
            save("mpdm_workcalendar", "org", org, "workdate", day(d.toString()), "dateproperty", d.getDayOfWeek().getValue() < 6 ? "1" : "0");
        }
        long unit = save("bd_measureunits", "precision", 2, "precisionaccount", "1");
        // A cytype 1 source split into a cytype 0 target: each row's 10 goes over the five
        // weekdays of its week, 10 / 5 = 2 each.
        long src = save("mds_vrds", "number", "S" + ID.genLongId(), "cytype", "1", "createorg", org);
        long tgt = save("mds_vrds", "number", "T" + ID.genLongId(), "cytype", "0", "vertype", "0", "createorg", org);
        save("mds_data", "fcvrnnum", src, "detailentity", new DynamicObject[] {
                obj("mds_data.detailentity", "materialid", 1L, "baseunit", unit, "prodorg", org, "datenode", day("2024-01-01"), "fcqty", new BigDecimal("10")),
                obj("mds_data.detailentity", "materialid", 2L, "baseunit", unit, "prodorg", org, "datenode", day("2024-12-30"), "fcqty", new BigDecimal("10"))});
        new PlanDataSplitCalc().doSplit(src, tgt, "avgspilt");
        // The week of 2024-12-30 spreads into 2025, across both the month and the year boundary.
        assertEquals(List.of("1 2024-01-01 2", "1 2024-01-02 2", "1 2024-01-03 2", "1 2024-01-04 2", "1 2024-01-05 2",
                "2 2024-12-30 2", "2 2024-12-31 2", "2 2025-01-01 2", "2 2025-01-02 2", "2 2025-01-03 2"), rows(tgt));
    }
}
