/*
 * Integration tests that drive PlanDataCalcRunner and CalculateDataSetHandler against saved
 * records and check the target version's detail rows and the run log. The static helpers build
 * what a run needs, in this order: a version (mds_vrds), a plan of that version with detail rows,
 * a scheme (mds_rplancal) naming a source and a target, and an mds_planexec log that the runner
 * gets by id. After a run, detail flattens the target's rows into sorted strings, so a whole
 * result is compared with one assertEquals.
 */
package kd.mmc.mds.common.plancalc;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

public class PlanDataCalcRunnerTest {
    /**
     * Shared org and unit for the records built here; the unit's precision of 2 matches the
     * two-digit quota shares (3.33, 6.67) below.
     */
    static final long ORG = save("bos_org"), UNIT = save("bd_measureunits", "precision", 2);

    /**
     * Gives a version a unique number and default fields. Extra pairs go after the defaults, and
     * the failure tests pass keys that are already set, such as enable, expecting the later value
     * to hold.
     */
    static long version(String cytype, Object... kv) {
        List<Object> all = new ArrayList<>(List.of("number", "V" + ID.genLongId(), "name", "V", "cytype", cytype, "dayofweek", "MON",
                "enable", "1", "createorg", ORG));
        all.addAll(List.of(kv));
        return save("mds_vrds", all.toArray());
    }

    /** A plan of the version with rows "material date qty" (material: an id). */
    static long plan(long version, Object... rows) {
        // rows is read in triples of material id, yyyy-mm-dd string and quantity. The quantity
        // goes through toString, so ints work. A length that is not a multiple of three fails with
        // an index error on the last triple.
        List<DynamicObject> r = new ArrayList<>();
        for (int i = 0; i < rows.length; i += 3) {
            r.add(obj("mds_data.detailentity", "materialid", rows[i], "baseunit", UNIT, "prodorg", ORG,
                    "datenode", Date.valueOf((String) rows[i + 1]), "fcqty", new BigDecimal(rows[i + 2].toString())));
        }
        return save("mds_data", "fcvrnnum", version, "billstatus", "C", "detailentity", r.toArray(new DynamicObject[0]));
    }

    static long scheme(String sourcetype, long source, long target, Object... kv) {
        // sourcetype names the entity that sourcename points to: a version, a split record or an
        // event in these tests.
        Object[] all = { "number", "S" + ID.genLongId(), "sourcetype", sourcetype, "sourcename", source, "predversion", target };
        List<Object> list = new ArrayList<>(List.of(all));
        list.addAll(List.of(kv));
        return save("mds_rplancal", list.toArray());
    }

    static DynamicObject run(long scheme) {
        // The log record is created first because the runner takes only its id. It is reloaded
        // right after start returns, so the assertions rely on start having finished and saved.
        long log = save("mds_planexec", "rplancal", scheme);
        new PlanDataCalcRunner(log, "mds_planexec").start();
        return BusinessDataServiceHelper.loadSingle(log, "mds_planexec");
    }

    static void runOk(long scheme) {
        // C marks a finished run; assertFails expects D and the interrupted run E.
        assertEquals("C", run(scheme).getString("calculatestatus"));
    }

    /** "material date qty org" of the version's detail rows, sorted. */
    static List<String> detail(long version) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("mds_data", "detailentity.materialid m,detailentity.datenode d,"
                + "detailentity.fcqty q,detailentity.prodorg o", new QFilter("fcvrnnum", "=", version).and("detailentity.datenode", "is not null", null).toArray(), null)) {
            // The org is appended only when it differs from ORG, and trailing zeros are stripped.
            // So material 5 at ORG on 2024-05-06 with qty 3.00 prints as "5 2024-05-06 3".
            out.add(r.getLong("m") + " " + new Date(r.getDate("d").getTime()) + " " + r.getBigDecimal("q").stripTrailingZeros().toPlainString()
                    + (r.getLong("o") == ORG ? "" : " " + r.getLong("o")));
        }
        out.sort(null);
        return out;
    }

    @Test
    void rollingSchemeFromAVersionBucketsSumsAndSyncs() {
        long m1 = save("bd_material"), m2 = save("bd_material");
        long src = version("2"), tgt = version("1");
        // The target's dayofweek is MON. The 05-06 and 05-08 rows share the week of Monday 05-06
        // and sum to 3. m2's 05-09 row moves to 05-06. The 2099 row is absent from the expected
        // result.
        plan(src, m1, "2024-05-06", 1, m1, "2024-05-08", 2, m1, "2024-05-13", 4, m2, "2024-05-09", 8, m1, "2099-01-05", 100);
        long scheme = scheme("mds_vrds", src, tgt);
        List<String> expected = List.of(m1 + " 2024-05-06 3", m1 + " 2024-05-13 4", m2 + " 2024-05-06 8");
        // Both runs give the same rows, so a rerun replaces what the previous run wrote.
        for (int i = 0; i < 2; i++) {
            DynamicObject log = run(scheme);
            assertEquals("C", log.getString("calculatestatus"), log.toString());
            assertEquals(8, log.getDynamicObjectCollection("execlogeentry").size());
            assertEquals(expected, detail(tgt));
        }
        assertTrue(QueryServiceHelper.exists("mds_plandata", new QFilter("fcvrnnum", "=", tgt).toArray()));
        // change way "1" without a context: the target's rows are kept and the new ones summed in
        new CalculateDataSetHandler().calculate(scheme, "mds_rplancal", "1", false);
        // Each total doubles: 3 to 6, 4 to 8, 8 to 16.
        assertEquals(List.of(m1 + " 2024-05-06 6", m1 + " 2024-05-13 8", m2 + " 2024-05-06 16"), detail(tgt));
    }

    @Test
    void quotaSharesQuantitiesOverOrgs() {
        long m1 = save("bd_material"), m2 = save("bd_material"), o1 = save("bos_org"), o2 = save("bos_org");
        save("mds_materialquota", "material", m1, "entryentity", rows(obj("mds_materialquota.entryentity", "prodorg", o1, "ratio", BigDecimal.ONE),
                obj("mds_materialquota.entryentity", "prodorg", o2, "ratio", new BigDecimal(2))));
        long src = version("2"), tgt = version("2");
        plan(src, m1, "2024-05-06", 10, m2, "2024-05-07", 5);
        // m1's 10 is shared 1:2 between o1 and o2: 10/3 = 3.33 and 20/3 = 6.67. m2 has no quota
        // and comes out with org 0.
        runOk(scheme("mds_vrds", src, tgt, "isquota", true));
        List<String> expected = new ArrayList<>(List.of(m1 + " 2024-05-06 3.33 " + o1, m1 + " 2024-05-06 6.67 " + o2, m2 + " 2024-05-07 5 0"));
        expected.sort(null);
        assertEquals(expected, detail(tgt));
    }

    static void assertFails(long scheme, String msg) {
        DynamicObject log = run(scheme);
        assertEquals("D", log.getString("calculatestatus"));
        // The message must equal one step entry's text exactly; it is also the assertion's failure
        // text.
        assertTrue(log.getDynamicObjectCollection("execlogeentry").stream().anyMatch(s -> msg.equals(s.getString("entrydetailmsg"))), msg);
    }

    @Test
    void failuresEndTheRunWithTheirMessage() {
        long src = version("2");
        assertFails(scheme("mds_vrds", src, version("2", "losedate", Date.valueOf("2020-01-01"))), "版本“V”已失效。");
        assertFails(scheme("mds_vrds", src, version("2", "enable", "0")), "版本“V”已被禁用。");
        // Each case gives the target one bad plan field; billstatuscheckbox turns on the status
        // check.
        Object[][] plans = { {"invaldate", Date.valueOf("2020-01-01"), "目标计划“V”已失效。"}, {"enablestatus", "B", "目标计划“V”已禁用。"},
                {"billstatus", "A", "来源计划版本“V”为待确认，请检查。"} };
        for (Object[] p : plans) {
            long tgt = version("2");
            save("mds_data", "fcvrnnum", tgt, (String) p[0], p[1]);
            assertFails(scheme("mds_vrds", src, tgt, "billstatuscheckbox", true), (String) p[2]);
        }
        assertFails(scheme("mds_event", save("mds_event"), version("2")), "查询来源数据异常。");
        long scheme = scheme("mds_vrds", src, version("2"), "number", "LOCKED");
        RequestContext.set(new RequestContext(2L, 1L));
        // The lock is taken under another request context, which is then cleared, so the run finds
        // the scheme locked elsewhere.
        assertTrue(CalcuColumns.createLock("mds_rplancal", "calculating", String.valueOf(scheme)));
        RequestContext.set(null);
        try {
            assertFails(scheme, "LOCKED计划方案正在编辑或被其他运算方案使用，稍后请重试。");
        } finally {
            // Released in finally so a failed assertion leaves no lock behind.
            CalcuColumns.releaseLock("mds_rplancal", "calculating", String.valueOf(scheme));
        }
    }

    @Test
    void interruptedRunStopsAtItsEndStep() {
        long src = version("2"), tgt = version("2");
        plan(src, save("bd_material"), "2024-05-06", 1);
        long log = save("mds_planexec", "rplancal", scheme("mds_vrds", src, tgt));
        PlanDataCalcRunner runner = new PlanDataCalcRunner(log, "mds_planexec");
        // The interrupt comes before start, so the run ends after 2 steps with status E and writes
        // nothing to the target.
        runner.interrupt();
        runner.start();
        DynamicObject back = BusinessDataServiceHelper.loadSingle(log, "mds_planexec");
        assertEquals("E", back.getString("calculatestatus"));
        assertEquals(2, back.getDynamicObjectCollection("execlogeentry").size());
        assertEquals(List.of(), detail(tgt));
    }

    @Test
    void splitWithChangeWayOneAddsToTheTargetsOwnRows() {
        long m = save("bd_material"), src = version("2"), own = version("2", "planobject", "B"), tgt = version("2");
        plan(src, m, "2024-05-06", 10);
        plan(own, m, "2024-05-06", 100);
        plan(tgt, m, "2024-05-06", 1);
        // The split row takes src's 10 to tgt at propt 100, and change way 1 adds it to tgt's own
        // 1, giving 11. own's 100 does not appear in tgt.
        long split = save("mds_splitcorl", "tgtvrnnum", src, "entryentity", rows(obj("mds_splitcorl.entryentity", "srcvrnnum", tgt, "propt", new BigDecimal(100))));
        new CalculateDataSetHandler().calculate(scheme("mds_splitcorl", split, own), "mds_rplancal", "1", false);
        assertEquals(List.of(m + " 2024-05-06 11"), detail(tgt));
    }
}
