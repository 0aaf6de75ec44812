/*
 * Tests FNSetoffExecUtil from end to end: the asynchronous exec from a form view, the base task
 * through TaskLauncher, exec on an existing log, and setOffTask on one batch. Each scenario stores
 * the same pattern: a demand of 5 against four supplies placed around the window. So every run
 * must leave the report rows in HAND. Asynchronous runs are polled through await until the log
 * leaves status B.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.schedule.executor.TaskLauncher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FNSetoffExecUtilTest {
    /**
     * Ordered by type and then date: A rows set off 4, then 1 with 2 left of that supply; C is the
     * order, with nothing left; the D rows are the four supplies, with 2, 0, 2 and 5 left.
     */
    static final List<String> HAND = List.of("A:4/0", "A:1/2", "C:0/0", "D:0/2", "D:0/0", "D:0/2", "D:0/5");

    /** Demand 5 at need; supply 2 before the window, 4 in it before, 3 in it after, 5 after it: 4 and 1 are set off. */
    static long scenario(SetoffFixture f, Date need, Date out1, Date in1, Date in2, Date out2) {
        long m = material();
        f.salesOrder(m, 5, need);
        f.supply(m, 2, out1).supply(m, 4, in1).supply(m, 3, in2).supply(m, 5, out2);
        return m;
    }

    static DynamicObject await(long logId) throws InterruptedException {
        // Polls the stored log up to 600 times, 100 ms apart, which is about a minute. It returns
        // as soon as execstat is no longer B.
        for (int i = 0; i < 600; i++) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mds_setofflog");
            if (!"B".equals(log.getString("execstat"))) return log;
            Thread.sleep(100);
        }
        throw new AssertionError("run did not end");
    }

    static void check(long set, long m) {
        assertEquals(HAND, report(set, m));
    }

    @Test
    void runOverDayWeekAndMonthWindows() throws Exception {
        SetoffFixture f = new SetoffFixture();
        Date x = day(40), mon = SetOffCommonUtil.getDateWeekMonday(day(60), 2);
        // Day window B with 2 ahead and 3 behind, around day 40, covers days 38 to 43. So the
        // supply at day 37 falls before it, 39 and 43 fall in it, and 44 falls after it.
        long d = scenario(f, x, day(37), day(39), day(43), day(44));
        // Week window A with 1 and 1 around the week of mon: mon−8 lies two weeks back, mon−3 lies
        // in the week before, mon+13 lies in the week after, and mon+14 lies two weeks on.
        long w = scenario(f, SetOffCommonUtil.cutDate(mon, 2), SetOffCommonUtil.cutDate(mon, -8), SetOffCommonUtil.cutDate(mon, -3),
                SetOffCommonUtil.cutDate(mon, 13), SetOffCommonUtil.cutDate(mon, 14));
        // Month window C with 2 and 2 around month 5 covers months 3 to 7. So month 2 is outside,
        // months 4 and 6 are inside, and month 8 is outside.
        long m = scenario(f, monthDay(5, 15), monthDay(2, 15), monthDay(4, 20), monthDay(6, 10), monthDay(8, 5));
        long sd = f.setting("B", 2, 3), sw = f.setting("A", 1, 1), sm = f.setting("C", 2, 2);
        // A leftover report row for the day setting and its material. check expects exactly HAND,
        // so the run must replace this row.
        DB.execute(DBRoute.of("scm"), "insert into t_mds_fnreport (fid, fsetid, fmaterialid) values (?, ?, ?)", new Object[] { ID.genLongId(), sd, d });
        save("cbs_bdsync_config", "entitynumber", "bd_requiretype", "enable", "1");
        IFormView view = new IFormView();
        // exec returns the log id right away and shows that log's bill in the view.
        long logId = FNSetoffExecUtil.exec(List.of(tool(sd, sw, sm)), view);
        assertEquals(logId, ((BillShowParameter) view.getShownForms().get(0)).getPkId());
        DynamicObject log = await(logId);
        assertEquals("A", log.getString("execstat"));
        assertTrue(log.getString("number").startsWith("MDS_SETOFFLOG"));
        assertEquals(100, log.getInt("calculatepro"));
        assertTrue(log.getDynamicObjectCollection("logentry").size() > 10);
        check(sd, d);
        check(sw, w);
        check(sm, m);
        // The backup table must hold one row per report row for this log, setting and material.
        long bk = DB.query(DBRoute.of("scm"), "select count(*) from t_mds_fnreportbk where fsetofflogid = ? and fsetid = ? and fmaterialid = ?",
                new Object[] { logId, sd, d }, rs -> rs.next() ? rs.getLong(1) : 0L);
        assertEquals(HAND.size(), bk);
    }

    @Test
    void launcherAndLogRunsReplaceTheResults() throws Exception {
        SetoffFixture f = new SetoffFixture();
        long m = scenario(f, day(40), day(37), day(39), day(43), day(44));
        long set = f.setting("B", 2, 3), tool = tool(set);
        Object logId = SetOffCommonUtil.CreateSetoffLog(List.of(tool)).getPkValue();
        TaskLauncher.run(FNSetoffExecUtil.BASE_TASK, Map.of("setofflogid", logId));
        // The status is read right after TaskLauncher.run without await, so that run has ended
        // when run returns.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(logId, "mds_setofflog").getString("execstat"));
        check(set, m);
        DynamicObject log = SetOffCommonUtil.CreateSetoffLog(List.of(tool));
        // A second log on the same tool runs through exec(log). check still giving HAND shows the
        // earlier rows were replaced, not added to.
        assertTrue(FNSetoffExecUtil.exec(log));
        assertEquals("A", await(log.getLong("id")).getString("execstat"));
        check(set, m);
    }

    @Test
    void oneBatchThroughBothOverloads() {
        SetoffFixture f = new SetoffFixture();
        long m1 = scenario(f, day(40), day(37), day(39), day(43), day(44)), m2 = scenario(f, day(40), day(37), day(39), day(43), day(44));
        DynamicObject set = BusinessDataServiceHelper.loadSingle(f.setting("B", 2, 3), "mds_setoffsetting");
        DynamicObject order = BusinessDataServiceHelper.loadSingle(set.getLong("setofforderid"), "mds_setofforder");
        // One setting and two materials: each overload runs a batch of one material, and this call
        // has the extra trailing null argument.
        assertTrue(FNSetoffExecUtil.setOffTask(set, order, 0L, 0L, List.of(m1), null, null, new HashMap<>(), null));
        assertTrue(FNSetoffExecUtil.setOffTask(set, order, 0L, 0L, List.of(m2), null, null, new HashMap<>()));
        check(set.getLong("id"), m1);
        check(set.getLong("id"), m2);
    }
}
