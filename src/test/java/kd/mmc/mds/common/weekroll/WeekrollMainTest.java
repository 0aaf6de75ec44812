/*
 * Tests WeekrollMain.execWeekRoll, which rewrites the detail quantities of forecast versions from
 * sales-order quantities. It records its statuses, log and backup against an mds_weekroll bill.
 * version stores a version with its detail rows and plan bill. order stores sales orders tagged
 * for this test instance, and source maps their fields onto record date, material and quantity.
 * weekroll links versions and sources into one bill. details reads results back with plain SQL as
 * "days:qty" strings. The tests cover weekly and monthly rolls, backup and restore, grouping by
 * product model, logged failures and a stop request raised by a database trigger.
 */
package kd.mmc.mds.common.weekroll;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

class WeekrollMainTest {
    /**
     * All forecast, order and backup tables are reached through the scm route.
     */
    static final DBRoute SCM = DBRoute.of("scm");
    /**
     * Weekly test dates are day offsets from MON, computed once per class from today.
     */
    static final Date MON = SetOffCommonUtil.getStarDate(new Date(), "B");
    /**
     * Unique per test instance, so the source picks up only the orders this test creates.
     */
    final String tag = "WR" + ID.genLongId();

    static Date day(Date d, int days) {
        return SetOffCommonUtil.cutDate(d, days);
    }

    static Date month(int months) {
        // The deprecated Date constructor normalises out-of-range months into the next or previous
        // year; MON in December with months 1 gives January 1 of the next year.
        return new Date(MON.getYear(), MON.getMonth() + months, 1);
    }

    /** A version (cytype, dayofweek, planobject) with detail rows (material, date, qty triples) and its plan bill. */
    static long version(String cytype, String dayofweek, String planobject, Object... rows) {
        // This unique number is reused as the billno of both the data bill and the plan bill.
        String number = "V" + ID.genLongId();
        long ver = save("mds_vrds", "number", number, "cytype", cytype, "dayofweek", dayofweek, "planobject", planobject, "vertype", "0");
        List<DynamicObject> details = new ArrayList<>();
        // Rows come as triples of material, date and quantity; each quantity must be an Integer
        // because of the (int) cast.
        for (int i = 0; i < rows.length; i += 3) {
            // Product-model versions also store each row's product model, read from bd_material;
            // other versions store 0.
            details.add(obj("mds_data.detailentity", "materialid", rows[i], "datenode", rows[i + 1], "fcqty", BigDecimal.valueOf((int) rows[i + 2]),
                    "productmodel_p", "productmodel".equals(planobject) ? pm((long) rows[i]) : 0L));
        }
        save("mds_data", "fcvrnnum", ver, "billno", number, "enablestatus", "A", "detailentity", details.toArray(new DynamicObject[0]));
        // This plan bill is what the deleted-version failure case removes.
        save("mds_plandata", "fcvrnnum", ver, "billno", number);
        return ver;
    }

    static long pm(long material) {
        return BusinessDataServiceHelper.loadSingle(material, "bd_material").getLong("productmodel");
    }

    static long material(long productmodel) {
        // Every test material has the number "M", so materials differ only by id.
        return save("bd_material", "number", "M", "productmodel", productmodel);
    }

    long order(long mat, int qty, Date date) {
        // One order with a single entry of material, quantity and delivery date, tagged with this
        // instance's billno.
        return save("sm_salorder", "billno", tag, "billentry", rows(obj("sm_salorder.billentry", "materialmasterid", mat, "qty", BigDecimal.valueOf(qty), "deliverydate", date)));
    }

    /** A sales-order source of this test's orders: date and material read directly, quantity by a formula. */
    long source(String... skip) {
        List<DynamicObject> maps = new ArrayList<>();
        // Each mapping is {destination, convert type, source field, formula}. Record date and
        // material copy a field with type "0", while quantity uses the formula billentry.qty*1
        // with type "1".
        for (String[] m : new String[][] { { "recorddate", "0", "billentry.deliverydate", "" }, { "materiel", "0", "billentry.materialmasterid", "" },
                { "qty", "1", "", "billentry.qty*1" } }) {
            // Names passed in skip are left out, which lets the failure test drop one mapping at a
            // time.
            if (!List.of(skip).contains(m[0])) {
                maps.add(obj("mrp_billfieldtransfer.entryentity", "destfieldflag", m[0], "converttype", m[1], "sourcefieldflag", m[2], "calculateexc", m[3]));
            }
        }
        long transfer = save("mrp_billfieldtransfer", "srcbill", "sm_salorder", "entryentity", maps.toArray(new DynamicObject[0]));
        return config(tag, transfer);
    }

    /**
     * One entryentityg row per version and one entryentitys row per source; either list may be
     * empty, as the failure cases need.
     */
    static long weekroll(long[] versions, long... sources) {
        DynamicObject[] vers = new DynamicObject[versions.length], sets = new DynamicObject[sources.length];
        for (int i = 0; i < vers.length; i++) vers[i] = obj("mds_weekroll.entryentityg", "verid", versions[i]);
        for (int i = 0; i < sets.length; i++) sets[i] = obj("mds_weekroll.entryentitys", "setid", sources[i]);
        return save("mds_weekroll", "setval", "", "entryentityg", vers, "entryentitys", sets);
    }

    /** The version's detail rows of the material as "days from base:qty" in date order. */
    static List<String> details(long ver, long mat, Date base) {
        // Rows are sorted by date and then entry id, so rows on the same date keep their insertion
        // order.
        return DB.query(SCM, "select b.fdatenode, b.ffcqty from t_mds_fcdata a join t_mds_fcdatadtlent b on a.fid = b.fid"
                + " where a.ffcvrnnum = ? and b.fmaterialid = ? order by b.fdatenode, b.fentryid", new Object[] { ver, mat }, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) l.add(days(base, rs.getTimestamp(1)) + ":" + rs.getBigDecimal(2).intValue());
                    return l;
                });
    }

    static long days(Date base, Date d) {
        // 864e5 is the number of milliseconds in a day; rounding keeps a day whole even when the
        // span is an hour short or long.
        return Math.round((d.getTime() - base.getTime()) / 864e5);
    }

    static DynamicObject run(long id, boolean restore, boolean ok) {
        // Asserts the boolean result, then reloads the bill to see the statuses and log the run
        // wrote.
        assertEquals(ok, new WeekrollMain().execWeekRoll(id, restore));
        return BusinessDataServiceHelper.loadSingle(id, "mds_weekroll");
    }

    @Test
    void weeklyRollBackupLogAndPlanBill() {
        long a = material(0), b = material(0);
        long ver = version("1", "MON", "", a, day(MON, -21), 100, a, day(MON, -14), 100, a, day(MON, -7), 50, a, MON, 80, a, day(MON, 7), 60,
                b, day(MON, -21), 100);
        // Inserted with SQL because no helper builds receive data; it ties 200 of b at +7 to the
        // version.
        DB.execute(SCM, "insert into t_mds_receivedata (fid, fmaterialid, ftargetdate, fqty, ffcvrnnum) values (?, ?, ?, ?, ?)",
                new Object[] { ID.genLongId(), b, day(MON, 7), 200, ver });
        // By week, a's orders give 60 at -21, 170 at -14, 10 at -7, 90 at 0 and 40 at +14. The 60
        // at +7 has no order and is kept, and +14 becomes a new node.
        order(a, 60, day(MON, -19));
        order(a, 170, day(MON, -13));
        order(a, 10, day(MON, -4));
        order(a, 90, MON);
        order(a, 40, day(MON, 16));
        // For b, the orders fall into weeks -21 (120) and -14 (50).
        order(b, 120, day(MON, -20));
        order(b, 50, day(MON, -10));
        long wr = weekroll(new long[] { ver }, source());
        DynamicObject set = run(wr, false, true);
        // a: surplus 40 at -21 carried into -14, whose shortage 30 is borrowed from -7; -7 keeps 10 and carries 10 into 0.
        assertEquals(List.of("-21:60", "-14:170", "-7:10", "0:90", "7:60", "14:40"), details(ver, a, MON));
        // b: the imported 200 at +7 lends 20 to -21 and 50 to the new node -14 and is written once.
        assertEquals(List.of("-21:120", "-14:50", "7:130"), details(ver, b, MON));
        // A successful run leaves both statuses at D, progress at 100 and an end time set.
        assertEquals("D", set.getString("execstatus"));
        assertEquals("D", set.getString("accstatus"));
        // compareTo ignores the scale, whereas BigDecimal.equals would tell 100 and 100.00 apart.
        assertEquals(0, BigDecimal.valueOf(100).compareTo(set.getBigDecimal("calculatepro")));
        assertNotNull(set.getDate("etime"));
        List<String> log = set.getDynamicObjectCollection("logentry").stream().map(e -> e.getString("entryresult")).toList();
        assertEquals(List.of("成功", "成功", "成功", "成功", "成功", "成功"), log);
        String bk = "select count(*) from t_mds_fcdatadtlentbk where fweekrollid = " + wr;
        assertEquals(7, (int) DB.query(SCM, bk, rs -> rs.next() ? rs.getInt(1) : 0));
        // A second run of the same roll leaves the backup count at 7, so the backup is not written
        // again.
        run(wr, false, true);
        assertEquals(7, (int) DB.query(SCM, bk, rs -> rs.next() ? rs.getInt(1) : 0));
        // The plan bill is first found by version, then loaded in full by id to get its entries.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", "id",
                new QFilter("fcvrnnum", "=", ver).toArray());
        plan = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "mds_plandata");
        // Three date columns of past quantities: hisqty3 holds week -21 and hisqty1 week -7, so a
        // gives 60, 170 and 10 and b gives 120, 50 and 0.
        assertEquals(3, plan.getDynamicObjectCollection("dateentity").size());
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            boolean isA = row.getLong("material") == a;
            assertEquals(isA ? 10 : 0, row.getBigDecimal("hisqty1").intValue());
            assertEquals(isA ? 170 : 50, row.getBigDecimal("hisqty2").intValue());
            assertEquals(isA ? 60 : 120, row.getBigDecimal("hisqty3").intValue());
        }
    }

    @Test
    void weekNodesStartOnTheVersionsWeekDay() {
        long a = material(0);
        // The version's weeks start on Tuesday (+1), so the order at +3 falls in that node and 80
        // replaces 50.
        long ver = version("1", "TUE", "", a, day(MON, 1), 50);
        order(a, 80, day(MON, 3));
        run(weekroll(new long[] { ver }, source()), false, true);
        assertEquals(List.of("1:80"), details(ver, a, MON));
    }

    @Test
    void monthlyRollRestoresItsBackupFirst() {
        long a = material(0);
        long ver = version("3", "MBEG", "", a, month(-1), 100, a, month(0), 50);
        // Last month's orders total 60 + 40 = 100, matching the stored 100; this month's order
        // gives 70.
        order(a, 60, day(month(-1), 9));
        order(a, 40, day(month(-1), 20));
        long so = order(a, 70, day(month(0), 9));
        long wr = weekroll(new long[] { ver }, source());
        // The offset of last month's node from this month's first day, for example -30 after a
        // 30-day month.
        String past = days(month(0), month(-1)) + ":100";
        run(wr, false, true);
        assertEquals(List.of(past, "0:70"), details(ver, a, month(0)));
        // After the order drops to 20, a restore run first brings back the backed-up 50, so the
        // node shows 50 instead of keeping 70.
        DB.execute(SCM, "update t_sm_salorderentry set fqty = 20 where fid = ?", new Object[] { so });
        // Repeated twice to show that each restore run gives the same result and logs a restore
        // step first.
        for (int i = 0; i < 2; i++) {
            DynamicObject set = run(wr, true, true);
            assertEquals(List.of(past, "0:50"), details(ver, a, month(0)));
            assertTrue(set.getDynamicObjectCollection("logentry").get(0).getString("entrystepname").startsWith("还原"));
        }
    }

    @Test
    void productModelVersionsGroupShipmentsByModel() {
        // A fresh id serves as the product model shared by both materials.
        long model = ID.genLongId(), p1 = material(model), p2 = material(model);
        long ver = version("1", "MON", "productmodel", p1, MON, 100);
        order(p1, 60, day(MON, 1));
        order(p2, 70, day(MON, 2));
        run(weekroll(new long[] { ver }, source()), false, true);
        // p2's 70 is counted under the shared model too, so the node on p1's row becomes 60 + 70 =
        // 130.
        assertEquals(List.of("0:130"), details(ver, p1, MON));
    }

    /**
     * A failed run returns false, logs a last entry marked as failed that contains the given
     * detail, and sets execstatus to B.
     */
    static void fails(long wr, String detail) {
        DynamicObject set = run(wr, false, false);
        List<DynamicObject> log = set.getDynamicObjectCollection("logentry");
        assertEquals("失败", log.get(log.size() - 1).getString("entryresult"));
        assertTrue(log.get(log.size() - 1).getString("entrydetailmsg").contains(detail), log.get(log.size() - 1).getString("entrydetailmsg"));
        assertEquals("B", set.getString("execstatus"));
    }

    @Test
    void failuresAreLoggedSteps() {
        long a = material(0), src = source();
        long ver = version("1", "MON", "", a, MON, 10);
        fails(weekroll(new long[0], src), "未设置滚动计划版本。");
        // All forecast data is deleted inside a new transaction that is then rolled back, so later
        // cases still find their versions.
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(SCM, "delete from t_mds_fcdata");
            fails(weekroll(new long[] { ver }, src), "未设置预测版本。");
            tx.markRollback();
        }
        long gone = version("1", "MON", "", a, MON, 10);
        // Only the second version loses its plan bill, yet the whole run fails.
        DB.execute(SCM, "delete from t_mds_plandata where ffcvrnnumid = ?", new Object[] { gone });
        fails(weekroll(new long[] { ver, gone }, src), "预测版本已删除。");
        fails(weekroll(new long[] { ver }), "未设置发货取数数据。");
        fails(weekroll(new long[] { ver }, source("materiel")), "物料字段的映射");
        fails(weekroll(new long[] { ver }, source("qty")), "数量的映射");
        fails(weekroll(new long[] { ver }, source("recorddate")), "销售记录日期字段的映射");
        // 453 values make 151 daily rows from MON onward, one more than the 150 nodes the message
        // names.
        Object[] rows = new Object[453];
        for (int i = 0; i < rows.length; i += 3) {
            rows[i] = a;
            rows[i + 1] = day(MON, i / 3);
            rows[i + 2] = 1;
        }
        fails(weekroll(new long[] { version("1", "MON", "", rows) }, src), "时间节点超过150个");
        // A roll id with no bill throws instead of logging.
        assertEquals("获取滚动计划设置失败。", assertThrows(KDBizException.class, () -> new WeekrollMain().execWeekRoll(ID.genLongId(), false)).getMessage());
    }

    /**
     * Static, so the trigger, which H2 instantiates by class name, can reach it.
     */
    static final Set<Object> STOP = ConcurrentHashMap.newKeySet();

    /** Asks the job to stop (execstatus C) when its backup is written, as a user would during the run. */
    public static class StopRequest implements org.h2.api.Trigger {
        @Override
        public void fire(Connection c, Object[] old, Object[] row) throws SQLException {
            // The inserted row's value at index 15 is matched against STOP and used as the roll's
            // fid.
            if (STOP.contains(row[15])) c.createStatement().executeUpdate("update t_mds_weekroll set fexecstatus = 'C' where fid = " + row[15]);
        }
    }

    @Test
    void stopRequestEndsTheRunAtItsNextCheck() {
        long a = material(0);
        long ver = version("1", "MON", "", a, MON, 10);
        order(a, 30, MON);
        long wr = weekroll(new long[] { ver }, source());
        STOP.add(wr);
        // "if not exists" lets the statement run again without error once the trigger is
        // registered.
        DB.execute(SCM, "create trigger if not exists t_mds_wrstop after insert on t_mds_fcdatadtlentbk for each row call '" + StopRequest.class.getName() + "'");
        // The run still returns true. It stops at its next check, so execstatus stays C, the log
        // is empty and the detail keeps 10 instead of 30.
        DynamicObject set = run(wr, false, true);
        assertEquals("C", set.getString("execstatus"));
        assertTrue(set.getDynamicObjectCollection("logentry").isEmpty());
        assertEquals(List.of("0:10"), details(ver, a, MON));
    }
}
