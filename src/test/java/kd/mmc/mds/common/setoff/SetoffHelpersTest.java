/*
 * Calls a range of SetOffCommonUtil and ProductModelSplitService helpers once each, on data stored
 * through TestData and SetoffFixture. They cover materials collected from configs and settings,
 * strategy and plan lookups, plan scopes, sale-out tracking, data locks, task status, clearing a
 * setting's job and plan, and splitting product-model demand by ratio. Each test stores its own
 * records under fresh ids, so the tests do not rely on one another's data.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.CachedDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;

/** The set-off helpers that no caller of this module uses, each once on stored data. */
class SetoffHelpersTest {
    @Test
    void materialsADefinitionCovers() {
        SetoffFixture f = new SetoffFixture();
        long m1 = material(), m2 = material();
        DynamicObject set = BusinessDataServiceHelper.loadSingle(f.supply(m1, 1, day(1)).supply(m2, 1, day(1)).setting("B", 0, 0), "mds_setoffsetting");
        long supplyEntry = set.getDynamicObjectCollection("entryentityg").get(0).getLong("id");
        // Keys join the source entity and the source field with "@@@". The map narrows the supply
        // entry to m1, while the demand entry's key must still be present.
        Map<String, Set<Long>> all = SetOffCommonUtil.getsetAllMatid(set, Map.of(supplyEntry, Set.of(m1)));
        assertEquals(Set.of(m1), all.get("mds_data@@@detailentity.materialid"));
        assertTrue(all.containsKey("sm_salorder@@@billentry.materialmasterid"));
        // With a null second argument, the supply config's key must cover both forecast materials.
        assertTrue(SetOffCommonUtil.getTransferMatItem(f.supplyConf, null).get("mds_data@@@detailentity.materialid").containsAll(Set.of(m1, m2)));
        // Reads the forecast detail table's material column directly by table, column and route.
        assertTrue(SetOffCommonUtil.getTableMatidlst("t_mds_fcdatadtlent", "fmaterialid", "scm").containsAll(List.of(m1, m2)));
    }

    @Test
    void strategiesAndPlansOfMaterials() {
        long m1 = material(), m2 = material(), sd = strategy("D", m1);
        strategy("B", m2);
        leadTime(m1, 2);
        long track = save("bd_tracknumber", "manustrategy", sd);
        // The track number carries sd, so its strategy's offset reads D.
        assertEquals("D", SetOffCommonUtil.getManustrategybyTrackid(Set.of(track)).get(track).getDemandoffset());
        MatinvInfo inv = new MatinvInfo();
        inv.setMatid(m1);
        inv.setStockorgid(1L);
        // Fills the passed MatinvInfo in place, with the strategy id and offset found for m1 in
        // stock org 1.
        SetOffCommonUtil.getPolicyAndMatidLst(Set.of(m1), List.of(inv));
        assertEquals(sd, inv.getManustrategyid());
        assertEquals("D", inv.getDemandoffset());
        // Of m1 (offset D) and m2 (offset B), only m1 is returned.
        assertEquals(Set.of(m1), SetOffCommonUtil.getSetOffBomtypeMat(Set.of(m1, m2)));
        assertEquals(sd, SetOffCommonUtil.getManustrategyNew(m1, 1L).getLong("id"));
        // Plan info is keyed as material;;org, here m1;;1, and carries the lead time of 2.
        assertEquals(2, SetOffCommonUtil.getMatPlanInfo(Set.of(m1), 1L).get(m1 + ";;1").getInt("fixedleadtime"));
        long set = ID.genLongId();
        // True for a setting id with no request records; storing one request record of m1 under
        // that id turns it false.
        assertTrue(SetOffCommonUtil.getMatHasManustrategy(set));
        save("mds_requestrecord", "setid", set, "materiel", m1);
        assertFalse(SetOffCommonUtil.getMatHasManustrategy(set));
    }

    @Test
    void planScopesOfMaterials() {
        long org = ID.genLongId(), o = save("bos_org"), w = save("bd_warehouse"), m1 = material(), m2 = material();
        // whs (type A) is bound to org through msplan_planscope_whs, and own (type B) is given to
        // m1 through m1's material plan scope row.
        long whs = save("msplan_planscope", "type", "A"), own = save("msplan_planscope", "type", "B");
        save("msplan_planscope_whs", "planscope", whs, "invorg", org);
        long mft = save("bd_materialmftinfo", "masterid", m1, "createorg", org, "status", "C", "enable", "1", "invinfosrc", "B",
                "supplyorgunitid", o, "warehouse", w);
        save("msplan_matplanscop", "material", m1, "status", "C", "enable", "1", "entrymatplanscop", rows(obj("msplan_matplanscop.entrymatplanscop",
                "planscope", own, "plantype", "A", "supplier_org", o, "supplier_warehouse", w)));
        Map<String, Long> scopes = SetOffCommonUtil.getPlanScope(Set.of(m1, m2), org, Set.of(), Set.of(), Set.of("A"), new HashMap<>(), new HashMap<>());
        // Keys are material;;org. m1 gets own from its own row, and m2, which has no row, gets
        // whs, the scope bound to the org.
        assertEquals(Map.of(m1 + ";;" + org, own, m2 + ";;" + org, whs), scopes);
        assertEquals(Map.of(m2 + ";;" + org, whs), SetOffCommonUtil.getPlanScope(m2, org, 0L, 0L, "A", new HashMap<>()));
        assertEquals(Map.of(m1 + ";;" + org, own), SetOffCommonUtil.getPlanScope(m1, org, 0L, 0L, "A", new HashMap<>()));
        save("pdm_manuversion", "material", mft, "createorg", org, "status", "C", "enable", "1", "supstockorgid", o, "supwarehouseid", w);
        // The version's supply warehouse comes back as warid.
        assertEquals(w, SetOffCommonUtil.getManuversion(m1, org).getLong("warid"));
    }

    @Test
    void saleOutsLocksDataSetsTasksAndReleasedSettings() {
        long so = save("sm_salorder", "billno", "SO");
        long early = save("im_saloutbill", "biztime", day(-2)), late = save("im_saloutbill", "biztime", day(-1));
        // The later bill's tracker row is stored first, so getSaleOutobject must pick by biztime
        // and not by storage order.
        for (long out : new long[] { late, early })
            save("botp_billtracker", "sbillentity", "sm_salorder", "sbillid", so, "tbillentity", "im_saloutbill", "tbillid", out);
        assertEquals(Set.of(early, late), SetOffCommonUtil.getTargetBillsByObj("sm_salorder", so).get("im_saloutbill"));
        assertEquals(late, SetOffCommonUtil.getSaleOutobject(so).getLong("id"));
        long id = ID.genLongId();
        assertTrue(SetOffCommonUtil.getlock(id, "mds_setoffsetting"));
        // getlock stores one bos_datalock row keyed by the id as text, and closelock removes it.
        assertEquals(1, QueryServiceHelper.query("bos_datalock", "id", new QFilter("objectid", "=", String.valueOf(id)).toArray()).size());
        SetOffCommonUtil.closelock(id, "mds_setoffsetting");
        assertFalse(QueryServiceHelper.exists("bos_datalock", new QFilter("objectid", "=", String.valueOf(id)).toArray()));
        CachedDataSet rows = (CachedDataSet) QueryServiceHelper.queryDataSet("t", "im_saloutbill", "id,biztime", new QFilter("id", "in", List.of(early, late)).toArray(), null);
        // wrap over the two cached rows counts 2 ids.
        assertEquals(2, SetOffCommonUtil.wrap(rows).count("id", false));
        String task = String.valueOf(ID.genLongId());
        SaveServiceHelper.save(new DynamicObject[] { obj("sch_task", "id", task, "status", "completed") });
        assertNotNull(SetOffCommonUtil.getTaskStat(task));
        // A stored task id gives a status object, and an unknown id gives null.
        assertNull(SetOffCommonUtil.getTaskStat("none"));
        SetoffFixture f = new SetoffFixture();
        long set = f.setting("B", 0, 0);
        DynamicObject log = SetOffCommonUtil.CreateSetoffLog(List.of(tool(set)));
        change(set, "planid", String.valueOf(log.getPkValue()), "jobid", "J");
        // Clears planid and jobid of the setting whose planid holds this log's id.
        SetOffCommonUtil.UpdateSetJobAndPlanById(log.getLong("id"));
        DynamicObject s = BusinessDataServiceHelper.loadSingle(set, "mds_setoffsetting");
        assertEquals("", s.getString("planid") + s.getString("jobid"));
    }

    @Test
    void productModelsSplitByRatioTheLastTakingTheRemainder() {
        long pm = ID.genLongId(), m1 = material(), m2 = material();
        // Ratios sum to exactly 1.0000000000.
        save("mds_productmodel_matratio", "productmodel", pm, "billstatus", "C", "availablestatus", "available", "effectdate", day(-1), "entryentity", rows(
                obj("mds_productmodel_matratio.entryentity", "material", m1, "ratio", new BigDecimal("0.3333333333")),
                obj("mds_productmodel_matratio.entryentity", "material", m2, "ratio", new BigDecimal("0.6666666667"))));
        // The materials come back in entry order, m1 then m2.
        assertEquals(List.of(m1, m2), List.copyOf(ProductModelSplitService.getEffectiveRatios(Set.of(pm)).get(pm).keySet()));
        List<DynamicObject> split = ProductModelSplitService.splitProductModelToMaterial(List.of(obj("mds_requestrecord", "productmodel", pm, "qty", BigDecimal.TEN)));
        // 10 × 0.3333333333 = 3.3333333330. The remainder 10 − 3.3333333330 = 6.6666666670 equals
        // 10 × 0.6666666667, so both ways of computing the last share agree here.
        assertEquals(List.of(m1 + ":3.3333333330", m2 + ":6.6666666670"), split.stream().map(d -> d.getLong("materiel") + ":" + d.getBigDecimal("qty")).toList());
    }
}
