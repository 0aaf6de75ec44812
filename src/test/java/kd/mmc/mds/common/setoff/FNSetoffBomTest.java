/*
 * Tests the BOM pass of FNSetoffByMatid, where demand for a parent is exploded through stored BOMs
 * into component demand that is set off against component supply. Each test stores strategies,
 * BOMs and lead times through SetoffFixture, runs a tool of the setting and compares the
 * mds_fnreport rows. Two tests then rewrite the stored report and records with SQL and call
 * setOffByBomMain again on the reloaded setting and its order. That second pass starts from the
 * first run's stored records. The last test checks that a BOM cycle and a missing BOM end the run
 * with status D, each with its own message.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.TestData;

class FNSetoffBomTest {
    /**
     * A fixture setting of qtype B with 10 ahead and 10 behind, whose bomexpid points at a newly
     * saved pdm_expandconfig.
     */
    static long setting(SetoffFixture f) {
        return change(f.setting("B", 10, 10), "bomexpid", save("pdm_expandconfig"));
    }

    /** Rows as type:material:setoffqty/hwremainqty, with the strategy each row's supply carries. */
    static List<String> rows(long set) {
        // Rows are sorted by setofftype, then by material, so the list compares in a fixed order.
        // The ":m" suffix is added only when manufactureid is positive.
        return QueryServiceHelper.query("mds_fnreport", "setofftype,materialid,setoffqty,hwremainqty,manufactureid,promanufactureid",
                new QFilter("setid", "=", set).toArray(), "setofftype,materialid").stream()
                .map(r -> r.getString("setofftype") + ":" + r.getLong("materialid") + ":" + r.getBigDecimal("setoffqty").intValue() + "/"
                        + r.getBigDecimal("hwremainqty").intValue() + (r.getLong("manufactureid") > 0 ? ":m" + r.getLong("manufactureid") : ""))
                .toList();
    }

    @Test
    void componentsOfOpenOrdersAndOfForecastsAreSetOffLevelByLevel() {
        SetoffFixture f = new SetoffFixture();
        long p = material(), c1 = material(), c2 = material();
        // p and c1 get strategy sd with demand offset D; c2 gets sb with offset B.
        long sd = strategy("D", p, c1), sb = strategy("B", c2);
        // Each p needs 2 of c1, and each c1 needs 3 of c2.
        long bp = bom(p, c1, 2), bc1 = bom(c1, c2, 3);
        leadTime(p, 2);
        leadTime(c1, 3);
        f.salesOrder(p, 10, day(40));
        f.supply(c1, 12, day(38)).supply(c2, 50, day(35));
        long set = setting(f);
        run(set);
        // Trace: demand 10 of p needs 20 of c1. The 12 of c1 supplied are set off, and the other 8
        // of c1 need 8 × 3 = 24 of c2. Those 24 are taken from the 50 supplied, leaving 26 of c2
        // as a type B row. p and both supplies end with nothing left.
        List<String> hand = List.of("A:" + c1 + ":12/0:m" + sd, "A:" + c2 + ":24/0:m" + sb, "B:" + c2 + ":26/0:m" + sb, "C:" + p + ":0/0:m" + sd,
                "D:" + c1 + ":0/0", "D:" + c2 + ":0/0");
        assertEquals(hand, rows(set));
        // The request record keeps the parent's BOM, and c1's provider record keeps c1's own BOM.
        assertEquals(bp, QueryServiceHelper.queryOne("mds_requestrecord", "bomid", new QFilter("setid", "=", set).toArray()).getLong("bomid"));
        assertEquals(bc1, QueryServiceHelper.queryOne("mds_providerrecord", "bomid", new QFilter("setid", "=", set).and("materiel", "=", c1).toArray()).getLong("bomid"));
        // A forecast remainder of blank type is set off as type B, on the supply side as on the demand side.
        DB.update(DBRoute.of("scm"), "delete from t_mds_fnreport where fsetid = ? and fsetofftype in ('A', 'B')", new Object[] { set });
        // After the A and B rows are deleted, each D row's hwremainqty is set back to its
        // forecastqty.
        DB.update(DBRoute.of("scm"), "update t_mds_fnreport set fhwremainqty = fforecastqty where fsetid = ? and fsetofftype = 'D'", new Object[] { set });
        DB.update(DBRoute.of("scm"), "update t_mds_fnreport set fdemandoffproset = '' where fsetid = ? and fmaterialid = ?", new Object[] { set, c2 });
        DynamicObject s = BusinessDataServiceHelper.loadSingle(set, "mds_setoffsetting");
        // The second pass runs on the rewritten rows and must give the same six rows as the full
        // run.
        new FNSetoffByMatid().setOffByBomMain(s, BusinessDataServiceHelper.loadSingle(s.getLong("setofforderid"), "mds_setofforder"), 0L);
        assertEquals(hand, rows(set));
    }

    @Test
    void eachOpenOrderSearchesComponentSupplyUnderItsOwnDimensions() {
        SetoffFixture f = new SetoffFixture();
        long p = material(), c = material();
        strategy("D", p);
        strategy("B", c);
        // One c per p, so each order of 3 and 4 needs exactly the matching supply of 3 or 4.
        bom(p, c, 1);
        f.salesOrder(p, 3, day(40));
        f.salesOrder(p, 4, day(40));
        f.supply(c, 3, day(38)).supply(c, 4, day(39));
        long set = setting(f);
        run(set);
        // Again with project as a dimension, each record's project being its quantity: each order's component takes its own project's supply.
        DB.update(DBRoute.of("scm"), "delete from t_mds_fnreport where fsetid = ? and fsetofftype in ('A', 'B')", new Object[] { set });
        DB.update(DBRoute.of("scm"), "update t_mds_fnreport set fhwremainqty = fforecastqty where fsetid = ? and fsetofftype = 'D'", new Object[] { set });
        // Setting project to quantity on both record sides makes the order of 3 and the supply of
        // 3 share a project, and likewise for 4.
        DB.update(DBRoute.of("scm"), "update t_mds_requestrecord set fproject = fqty where fsetid = ?", new Object[] { set });
        DB.update(DBRoute.of("scm"), "update t_mds_providerrecord set fproject = fqty where fsetid = ?", new Object[] { set });
        // Adds a second enabled dimension row, so request and provider records are matched by
        // material and by project.
        DynamicObject s = BusinessDataServiceHelper.loadSingle(change(set, "setoffdim", save("mds_setoffdim", "fieldsettingentry", TestData.rows(
                obj("mds_setoffdim.fieldsettingentry", "enablestatus", true, "reqfieldkey", "materiel", "profieldkey", "materiel"),
                obj("mds_setoffdim.fieldsettingentry", "enablestatus", true, "reqfieldkey", "project", "profieldkey", "project")))), "mds_setoffsetting");
        new FNSetoffByMatid().setOffByBomMain(s, BusinessDataServiceHelper.loadSingle(s.getLong("setofforderid"), "mds_setofforder"), 0L);
        // c must end with one A row per order (3 and 4) and two D rows with nothing left.
        assertEquals(List.of("A:3/0", "A:4/0", "D:0/0", "D:0/0"), report(set, c));
    }

    @Test
    void aBomCycleAndAMissingBomStopTheBomPassWithTheirMessage() {
        // Two fixtures, so the two settings run in one tool, each with its own bills.
        SetoffFixture f = new SetoffFixture(), g = new SetoffFixture();
        long p = material(), a = material(), b = material(), q = material();
        strategy("D", p, a, b, q);
        bom(p, a, 1);
        bom(a, b, 1);
        // a and b form a cycle under p. q has no BOM.
        bom(b, a, 1);
        f.salesOrder(p, 5, day(20));
        g.salesOrder(q, 5, day(20));
        // Both settings run under one log, and its entries must carry the message of each failure.
        DynamicObject log = run(setting(f), setting(g));
        assertEquals("D", log.getString("execstat"));
        String msgs = msgs(log);
        // The cycle message names the BOM numbered "BOM" plus b, which is the number bom gives to
        // b's BOM.
        assertTrue(msgs.contains("计算BOM低位码错误:'BOM" + b + "'"), msgs);
        assertTrue(msgs.contains("Material " + q + " has no BOM"), msgs);
    }
}
