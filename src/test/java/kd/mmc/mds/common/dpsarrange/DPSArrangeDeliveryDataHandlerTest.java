/*
 * Tests DPSArrangeDeliveryDataHandler, which fills a DpsArrangeBO with the item's quantity
 * delivered in the current week and the quantity delivered earlier in the month. The dates come
 * from a CalcDatePOJO and the rules from an arrange set. The bills placed around the window show
 * which ones count by date, billstatus, biztype, bill entity and, for a pbom item, by its mbom
 * materials.
 */
package kd.mmc.mds.common.dpsarrange;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.mmc.mds.common.dpsarrange.handler.impl.DPSArrangeDeliveryDataHandler;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;

class DPSArrangeDeliveryDataHandlerTest {
    /**
     * Three fresh biz types per test instance keep the set rules apart from each other.
     */
    final long b1 = save("bd_biztype"), b2 = save("bd_biztype"), b3 = save("bd_biztype");

    /**
     * Each bill gets its own new material whose masterid is the item, and is audited at 10:00 on
     * the given day.
     */
    static void bill(String entity, String status, String day, long master, int qty, long biztype) {
        outBill("im_" + entity, Timestamp.valueOf(day + " 10:00:00"), save("bd_material", "masterid", master), qty, "billstatus", status, "biztype", biztype);
    }

    /**
     * The arrange set gets one sales-out delivery row per biz type, with the delivery mode in
     * deliveryradiogroup.
     */
    static long arrangeSet(String mode, long... saloutBiztypes) {
        var entries = new kd.bos.dataentity.entity.DynamicObject[saloutBiztypes.length];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = obj("mds_dpsarrangeset.deliveryentity", "billtype", "0", "biztype", saloutBiztypes[i]);
        }
        return save("mds_dpsarrangeset", "deliveryradiogroup", mode, "deliveryentity", entries);
    }

    static DpsArrangeBO run(Long set, long item, long pbom, Set<Long> mbom) {
        // By default the month starts on 05-01 and the week runs from 05-13 to 05-19 23:59:59, so
        // the month's part before the week is 05-01 to 05-12.
        return run(set, item, pbom, mbom, "2024-05-01", "2024-05-13", "2024-05-19");
    }

    static DpsArrangeBO run(Long set, long item, long pbom, Set<Long> mbom, String monthStart, String weekStart, String weekEnd) {
        CalcDatePOJO dates = new CalcDatePOJO();
        dates.setCurMonthStart(Timestamp.valueOf(monthStart + " 00:00:00"));
        dates.setCurWeekStart(Timestamp.valueOf(weekStart + " 00:00:00"));
        dates.setCurWeekEnd(Timestamp.valueOf(weekEnd + " 23:59:59"));
        DpsArrangeBO bo = new DpsArrangeBO();
        bo.setDpsarrangeset(set);
        bo.setCalcDate(dates);
        bo.setMitem(item);
        bo.setPbom(pbom);
        bo.setMbomSet(mbom);
        new DPSArrangeDeliveryDataHandler().handler(bo);
        return bo;
    }

    static void assertQty(int week, int delivered, DpsArrangeBO bo) {
        assertEquals(week, bo.getWeekdelivery().intValueExact());
        assertEquals(delivered, bo.getWeekdelivered().intValueExact());
    }

    @Test
    void deliveredQuantitiesOfAnItem() {
        long item = ID.genLongId();
        bill("saloutbill", "C", "2024-05-14", item, 5, b1);
        bill("saloutbill", "C", "2024-05-02", item, 6, b1);
        bill("saloutbill", "C", "2024-05-03", item, 7, b2);
        bill("saloutbill", "C", "2024-05-06", item, 3, b3);
        bill("saloutbill", "C", "2024-05-20", item, 100, b3);
        bill("saloutbill", "C", "2024-04-30", item, 100, b3);
        bill("saloutbill", "A", "2024-05-14", item, 100, b3);
        bill("otheroutbill", "C", "2024-05-15", item, 2, b1);
        // In mode "2" with b1, only the b1 sales-out bills count: 5 on 05-14 in the week and 6 on
        // 05-02 before it. The other out bill of 05-15 is not part of either figure. The 100s drop
        // out by date (05-20, 04-30) or by status A.
        assertQty(5, 6, run(arrangeSet("2", b1), item, 0L, null));
        // In mode "3" with b1 and b2, the sales-out bills of those biz types drop out. That leaves
        // the other out bill's 2 in the week and the b3 bill's 3 on 05-06 before it.
        assertQty(2, 3, run(arrangeSet("3", b1, b2), item, 0L, null));
        // An arrange set id of 0 leaves the week delivery null.
        assertNull(run(0L, item, 0L, null).getWeekdelivery());
    }

    @Test
    void pbomItemCountsItsMbomMaterials() {
        long pbom = ID.genLongId(), mb1 = ID.genLongId(), mb2 = ID.genLongId();
        bill("transoutbill", "C", "2024-05-13", mb1, 1, b1);
        bill("transdirbill", "C", "2024-05-01", mb2, 2, b1);
        bill("materialreqoutbill", "C", "2024-05-16", pbom, 50, b1);
        // The week figure is mb1's 1 on 05-13 and the earlier figure is mb2's 2 on 05-01. The
        // pbom's own materialreqoutbill of 50 is in neither figure.
        assertQty(1, 2, run(arrangeSet("3"), pbom, pbom, Set.of(mb1, mb2)));
    }

    @Test
    void weekBegunInThePreviousMonthCountsItsFirstDays() {
        long item = ID.genLongId();
        bill("saloutbill", "C", "2024-04-30", item, 4, b1);
        bill("saloutbill", "C", "2024-05-02", item, 5, b1);
        bill("saloutbill", "C", "2024-04-28", item, 100, b1);
        // The week 04-29 to 05-05 starts before the month. Both 4 (04-30) and 5 (05-02) fall in
        // the week, giving 9. No day lies between month start and week start, so the earlier
        // figure is 0. The 04-28 bill is before the week.
        assertQty(9, 0, run(arrangeSet("2", b1), item, 0L, null, "2024-05-01", "2024-04-29", "2024-05-05"));
    }
}
