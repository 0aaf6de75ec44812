package kd.mmc.mds.common.plandata;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.id.ID;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FCPlanDataHelperTest {

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    private static DynamicObject vrds(String vertype, String cytype, String inputcontrol) {
        return save("mds_vrds", "number", "V" + ID.genLongId(), "vertype", vertype, "cytype", cytype, "inputcontrol", inputcontrol);
    }

    private static Date d(int days) {
        return java.sql.Date.valueOf(LocalDate.now().plusDays(days));
    }

    /** A bill with one dateentity row per day offset (qty1, qty2, ...) and one entry row. */
    private static DynamicObject bill(String entity, DynamicObject v, String ev, int... days) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(entity);
        b.set("fcvrnnum", v);
        b.set("billstatus", "A");
        b.set("enableversion", ev);
        DynamicObjectCollection de = b.getDynamicObjectCollection("dateentity");
        for (int i = 0; i < days.length; i++) {
            DynamicObject r = new DynamicObject(de.getDynamicObjectType());
            r.set("fieldkey", "qty" + (i + 1));
            r.set("targetdate", d(days[i]));
            de.add(r);
        }
        DynamicObjectCollection en = b.getDynamicObjectCollection("entryentity");
        en.add(new DynamicObject(en.getDynamicObjectType()));
        return b;
    }

    private static String field(DynamicObject plan, Date day) {
        return plan.getDynamicObjectCollection("dateentity").stream().filter(r -> r.getDate("targetdate").getTime() == day.getTime())
                .findFirst().get().getString("fieldkey");
    }

    @Test
    void createPlanDataCreatesMergesAndRefuses() {
        DynamicObject v = vrds("1", "2", "");
        StringBuilder msg = new StringBuilder();
        Object pk = FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e1", 0, 7), msg);
        DynamicObject c2 = bill("mds_mdsplandatamulti", v, "e2", 0, 14);
        c2.getDynamicObjectCollection("entryentity").get(0).set("qty2", 5);
        assertEquals(pk, FCPlanDataHelper.createPlanData(c2, msg));
        DynamicObject p = BusinessDataServiceHelper.loadSingle(pk, "mds_plandata");
        assertEquals(3, p.getDynamicObjectCollection("dateentity").size());
        assertEquals("e2", p.getString("enableversion"));
        String moved = field(p, d(14));
        assertEquals("qty2", field(p, d(7)));
        assertNotEquals("qty2", moved);
        assertEquals(5, c2.getDynamicObjectCollection("entryentity").get(0).getInt(moved));
        assertEquals(0, c2.getDynamicObjectCollection("entryentity").get(0).getInt("qty2"));
        FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e3", 0), msg);
        p = BusinessDataServiceHelper.loadSingle(pk, "mds_plandata");
        assertEquals("e3", p.getString("enableversion"));
        assertEquals(3, p.getDynamicObjectCollection("dateentity").size());
        assertEquals("", msg.toString());

        p.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] { p });
        assertNull(FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e4", 0), msg));
        assertEquals("需求计划已提交，无法保存。", msg.toString());
        assertNull(FCPlanDataHelper.createPlanData(null, msg.delete(0, msg.length())));
        assertEquals("创建单据失败，子单据为空。", msg.toString());
        assertNull(FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", null, "e", 0), msg.delete(0, msg.length())));
        assertEquals("创建单据失败，版本为空。", msg.toString());

        DynamicObject v2 = vrds("1", "2", ""), user = save("bos_user", "name", "Li");
        RequestContext.set(new RequestContext((Long) user.getPkValue(), 1));
        assertTrue(MutexHelper.require("mds_vrds", v2.getPkValue(), "importdata", true, msg));
        RequestContext.set(null);
        assertNull(FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v2, "e", 0), msg));
        assertEquals("用户Li正在创建版本编码为'" + v2.getString("number") + "'的单据，请稍后再操作。", msg.toString());
    }

    @Test
    void aTooLongDateAxisReleasesTheVersionLock() {
        DynamicObject v = vrds("1", "2", "");
        FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e", IntStream.range(0, 150).toArray()), new StringBuilder());
        KDBizException e = assertThrows(KDBizException.class,
                () -> FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e", 200), new StringBuilder()));
        assertEquals("时间轴超过150列。", e.getMessage());
        assertFalse(FCPlanDataHelper.checkIsDataLock(v.getPkValue(), "mds_vrds", "importdata"));
    }

    @Test
    void createChildPlanDataMakesOneChildPerCreator() {
        DynamicObject v = vrds("1", "2", "");
        assertNull(FCPlanDataHelper.createChildPlanData(v.getPkValue(), 7L));
        DynamicObject p = save("mds_plandata", "fcvrnnum", v, "billno", "B1", "enableversion", "e1");
        Object child = FCPlanDataHelper.createChildPlanData(v.getPkValue(), "7");
        p.set("enableversion", "e2");
        SaveServiceHelper.save(new DynamicObject[] { p });
        assertEquals(child, FCPlanDataHelper.createChildPlanData(v.getPkValue(), 7L));
        DynamicObject c = BusinessDataServiceHelper.loadSingle(child, "mds_mdsplandatamulti");
        assertEquals(7L, c.getLong("creator"));
        assertEquals("B1", c.getString("billno"));
        assertEquals("e2", c.getString("enableversion"));
    }

    @Test
    void clearHistoryDateDropsOldEmptyColumns() {
        DynamicObject v = vrds("1", "1", "");
        DynamicObject p = bill("mds_plandata", v, "e", -60, -60, -60, -30);
        p.getDynamicObjectCollection("dateentity").get(2).set("deliverycolumn", true);
        p.getDynamicObjectCollection("entryentity").get(0).set("qty2", 3);
        SaveServiceHelper.save(new DynamicObject[] { p });
        FCPlanDataHelper.clearHistoryDateAndSave(v);
        DynamicObject back = BusinessDataServiceHelper.loadSingle(p.getPkValue(), "mds_plandata");
        assertEquals(List.of("qty2", "qty3", "qty4"), back.getDynamicObjectCollection("dateentity").stream().map(r -> r.getString("fieldkey")).toList());
    }

    @Test
    void dataLocksAreReadFromStoredRows() {
        long a = ID.genLongId(), b = ID.genLongId();
        StringBuilder msg = new StringBuilder();
        MutexHelper.require("mds_vrds", a, "importdata", true, msg);
        MutexHelper.require("mds_vrds", b, "importdata", true, msg);
        assertTrue(FCPlanDataHelper.checkIsDataLock(a, "mds_vrds", "importdata"));
        assertFalse(FCPlanDataHelper.checkIsDataLock(a, "mds_vrds", "modify"));
        assertEquals(String.valueOf(a), FCPlanDataHelper.getDataLocks(a, "mds_vrds", "importdata")[0].getString("objectid"));
        assertEquals(2, FCPlanDataHelper.getDatasLocks(List.of(a, b), "mds_vrds", "importdata").length);
        MutexHelper.release("mds_vrds", "importdata", String.valueOf(a));
        assertEquals(0, FCPlanDataHelper.getDataLocks(a, "mds_vrds", "importdata").length);
    }

    @Test
    void duplicateRowsAreNamed() {
        DynamicObject v = vrds("1", "2", "");
        Object m = save("bd_material", "number", "M1").getPkValue(), o = save("bos_org", "number", "O1").getPkValue();
        assertEquals(List.of("material", "prodorg", "edituser"), FCPlanDataHelper.getUniqueFieldList(v.getPkValue(), true));
        DynamicObject pm = save("mds_vrds", "vertype", "1", "inputcontrol", "material", "planobject", "2");
        assertEquals(List.of("productmodel_p"), FCPlanDataHelper.getUniqueFieldList(pm.getPkValue(), false));
        DynamicObjectCollection en = BusinessDataServiceHelper.newDynamicObject("mds_plandata").getDynamicObjectCollection("entryentity");
        for (int i = 0; i < 3; i++) {
            DynamicObject r = new DynamicObject(en.getDynamicObjectType());
            r.set("material", m);
            r.set("prodorg", i == 2 ? 0L : o);
            en.add(r);
        }
        assertEquals("[material:'M1' prodorg:'O1' edituser:'0' ]存在重复，请修改。", FCPlanDataHelper.checkUnique(v.getPkValue(), en, true));
        en.remove(1);
        assertEquals("", FCPlanDataHelper.checkUnique(v.getPkValue(), en, true));
    }

    @Test
    void cancelConfirmationReopensBillAndVersionData() {
        DynamicObject v = vrds("1", "2", "");
        DynamicObject data = save("mds_data", "fcvrnnum", v, "billstatus", "C");
        DynamicObject p = save("mds_plandata", "fcvrnnum", v, "billstatus", "C");
        IListView view = new IListView();
        FCPlanDataHelper.changeConfirmationStatus(p.getPkValue(), view);
        assertEquals(1, view.getRefreshCount());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(p.getPkValue(), "mds_plandata").getString("billstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(data.getPkValue(), "mds_data").getString("billstatus"));
    }

    @Test
    void lookups() {
        long org = (Long) save("bos_org", "number", "O").getPkValue();
        Object m = save("bd_material", "number", "M").getPkValue(), m2 = save("bd_material", "number", "M2").getPkValue();
        long scope = (Long) save("msplan_planscope", "createorg", org, "enable", "1", "status", "C", "type", "B").getPkValue();
        long def = (Long) save("msplan_planscope", "createorg", org, "enable", "1", "status", "C", "type", "A").getPkValue();
        DynamicObject ms = BusinessDataServiceHelper.newDynamicObject("msplan_matplanscop");
        ms.set("material", m); ms.set("createorg", org); ms.set("enable", "1"); ms.set("status", "C");
        DynamicObjectCollection en = ms.getDynamicObjectCollection("entrymatplanscop");
        DynamicObject r = new DynamicObject(en.getDynamicObjectType());
        r.set("start_useing", "1"); r.set("planscope", scope); en.add(r);
        SaveServiceHelper.save(new DynamicObject[] { ms });
        assertEquals(List.of(scope, def), FCPlanDataHelper.getPlanScopeIds(org, (Long) m));
        assertEquals(Map.of(org + "_" + m, Set.of(scope, def), org + "_" + m2, Set.of(def)),
                FCPlanDataHelper.getPlanScopeIdsMap(Map.of(org, Set.of((Long) m, (Long) m2))));
        assertEquals(Map.of(org, def), FCPlanDataHelper.batchGetDefaultPlanScopeId(Set.of(org)));

        save("bd_configuredcode", "number", "C0", "material", m, "status", "C", "enable", "1", "isdefault", "0");
        Object code = save("bd_configuredcode", "number", "C1", "material", m, "status", "C", "enable", "1", "isdefault", "1").getPkValue();
        assertEquals(code, FCPlanDataHelper.loadDefaultConfigNo((Long) m).getPkValue());

        save("mds_productchange", "newmaterial", m2, "oldmaterial", m, "prereleasedate", d(5), "predelistdate", d(9), "enable", "1", "status", "C");
        save("mds_productchange", "newmaterial", m2, "oldmaterial", m, "prereleasedate", d(3), "predelistdate", d(8), "enable", "1", "status", "C");
        Object[] info = FCPlanDataHelper.getMaterialChangeInfo((Long) m2);
        assertEquals(d(3).getTime(), ((Date) info[0]).getTime());
        assertEquals(d(8).getTime(), ((Date) info[2]).getTime());
        assertEquals(2, ((List<?>) info[1]).size());
        assertEquals(m2, ((List<DynamicObject>) FCPlanDataHelper.getMaterialChangeInfo((Long) m)[3]).get(0).getPkValue());

        DynamicObject v = vrds("1", "2", "");
        FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e", 0, 7), new StringBuilder());
        DynamicObjectCollection axis = FCPlanDataHelper.loadParentDateentity(v);
        assertEquals(2, axis.size());
        Object parent = QueryServiceHelper.queryOne("mds_plandata", "id", new QFilter("fcvrnnum", "=", v.getPkValue()).toArray()).get("id");
        assertFalse(FCPlanDataHelper.isChangeParentDate(bill("mds_mdsplandatamulti", v, "e", 0), parent));
        assertTrue(FCPlanDataHelper.isChangeParentDate(bill("mds_mdsplandatamulti", v, "e", 0, 8), parent));
    }
}
