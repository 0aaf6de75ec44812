/*
 * Tests FCPlanDataHelper's static helpers. They keep one parent bill (mds_plandata) per version
 * with a shared date axis, plus child bills (mds_mdsplandatamulti) per creator. Each axis row maps
 * a column key such as qty1 to a date, and entry rows hold quantities under those keys, so merging
 * a child into the parent must remap keys by date. The other tests cover the version lock taken
 * through MutexHelper, removal of old columns, uniqueness of entry rows, reopening confirmed data,
 * and lookups of plan scopes, configuration codes and product changes.
 */
package kd.mmc.mds.common.plandata;

import static kd.mmc.mds.common.TestData.*;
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

class FCPlanDataHelperTest {

    private static Date d(int days) {
        // Today plus an offset, so the tests stay relative to the current date.
        return java.sql.Date.valueOf(LocalDate.now().plusDays(days));
    }

    /** A bill with one dateentity row per day offset (qty1, qty2, ...) and one entry row. */
    private static DynamicObject bill(String entity, DynamicObject v, String ev, int... days) {
        DynamicObject[] de = new DynamicObject[days.length];
        // Column i+1 gets key qty(i+1) and date days[i].
        for (int i = 0; i < days.length; i++) de[i] = obj(entity + ".dateentity", "fieldkey", "qty" + (i + 1), "targetdate", d(days[i]));
        return obj(entity, "fcvrnnum", v, "billstatus", "A", "enableversion", ev, "dateentity", de, "entryentity", rows(obj(entity + ".entryentity")));
    }

    private static String field(DynamicObject plan, Date day) {
        // Matches dates to the millisecond; get() throws when no column has that date.
        return plan.getDynamicObjectCollection("dateentity").stream().filter(r -> r.getDate("targetdate").getTime() == day.getTime())
                .findFirst().get().getString("fieldkey");
    }

    @Test
    void createPlanDataCreatesMergesAndRefuses() {
        DynamicObject v = vrds("2");
        StringBuilder msg = new StringBuilder();
        Object pk = FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e1", 0, 7), msg);
        DynamicObject c2 = bill("mds_mdsplandatamulti", v, "e2", 0, 14);
        c2.getDynamicObjectCollection("entryentity").get(0).set("qty2", 5);
        // Merging a child with days 0 and 14 adds one column and returns the same parent id.
        assertEquals(pk, FCPlanDataHelper.createPlanData(c2, msg));
        DynamicObject p = BusinessDataServiceHelper.loadSingle(pk, "mds_plandata");
        assertEquals(3, p.getDynamicObjectCollection("dateentity").size());
        assertEquals("e2", p.getString("enableversion"));
        // Day 7 already owns qty2, so day 14 gets another key. The helper rewrites c2 in place,
        // moving its 5 from qty2 to that key and leaving qty2 at 0.
        String moved = field(p, d(14));
        assertEquals("qty2", field(p, d(7)));
        assertNotEquals("qty2", moved);
        assertEquals(5, c2.getDynamicObjectCollection("entryentity").get(0).getInt(moved));
        assertEquals(0, c2.getDynamicObjectCollection("entryentity").get(0).getInt("qty2"));
        // Dates already on the axis add no column, but enableversion is still updated.
        FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e3", 0), msg);
        p = BusinessDataServiceHelper.loadSingle(pk, "mds_plandata");
        assertEquals("e3", p.getString("enableversion"));
        assertEquals(3, p.getDynamicObjectCollection("dateentity").size());
        assertEquals("", msg.toString());

        p.set("billstatus", "C");
        save(p);
        // Once the parent has billstatus C, a child is refused with null and a message.
        assertNull(FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e4", 0), msg));
        assertEquals("需求计划已提交，无法保存。", msg.toString());
        // msg is emptied before each case so each message is checked on its own.
        assertNull(FCPlanDataHelper.createPlanData(null, msg.delete(0, msg.length())));
        assertEquals("创建单据失败，子单据为空。", msg.toString());
        assertNull(FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", null, "e", 0), msg.delete(0, msg.length())));
        assertEquals("创建单据失败，版本为空。", msg.toString());

        DynamicObject v2 = vrds("2");
        // User Li takes the importdata lock on v2 under another context. With the context cleared,
        // createPlanData finds the lock held and names the holder and the version number.
        RequestContext.set(new RequestContext(save("bos_user", "name", "Li"), 1));
        assertTrue(MutexHelper.require("mds_vrds", v2.getPkValue(), "importdata", true, msg));
        RequestContext.set(null);
        assertNull(FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v2, "e", 0), msg));
        assertEquals("用户Li正在创建版本编码为'" + v2.getString("number") + "'的单据，请稍后再操作。", msg.toString());
    }

    @Test
    void aTooLongDateAxisReleasesTheVersionLock() {
        DynamicObject v = vrds("2");
        // Days 0..149 fill 150 columns, so day 200 would be the 151st and throws. The lock is
        // released on that path too.
        FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e", IntStream.range(0, 150).toArray()), new StringBuilder());
        KDBizException e = assertThrows(KDBizException.class,
                () -> FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e", 200), new StringBuilder()));
        assertEquals("时间轴超过150列。", e.getMessage());
        assertFalse(FCPlanDataHelper.checkIsDataLock(v.getPkValue(), "mds_vrds", "importdata"));
    }

    @Test
    void createChildPlanDataMakesOneChildPerCreator() {
        DynamicObject v = vrds("2");
        // No parent bill exists yet for the version, so no child is made.
        assertNull(FCPlanDataHelper.createChildPlanData(v.getPkValue(), 7L));
        DynamicObject p = obj("mds_plandata", "fcvrnnum", v, "billno", "B1", "enableversion", "e1");
        save(p);
        // The creator given as "7" and then as 7L finds the same child, and the second call copies
        // the parent's new enableversion e2 onto it.
        Object child = FCPlanDataHelper.createChildPlanData(v.getPkValue(), "7");
        p.set("enableversion", "e2");
        save(p);
        assertEquals(child, FCPlanDataHelper.createChildPlanData(v.getPkValue(), 7L));
        DynamicObject c = BusinessDataServiceHelper.loadSingle(child, "mds_mdsplandatamulti");
        assertEquals(7L, c.getLong("creator"));
        assertEquals("B1", c.getString("billno"));
        assertEquals("e2", c.getString("enableversion"));
    }

    @Test
    void clearHistoryDateDropsOldEmptyColumns() {
        DynamicObject v = vrds("1");
        // Three columns are 60 days back and one 30. Only qty1 goes: qty2 holds a quantity, qty3
        // is a deliverycolumn and qty4 is only 30 days back.
        DynamicObject p = bill("mds_plandata", v, "e", -60, -60, -60, -30);
        p.getDynamicObjectCollection("dateentity").get(2).set("deliverycolumn", true);
        p.getDynamicObjectCollection("entryentity").get(0).set("qty2", 3);
        save(p);
        FCPlanDataHelper.clearHistoryDateAndSave(v);
        DynamicObject back = BusinessDataServiceHelper.loadSingle(p.getPkValue(), "mds_plandata");
        assertEquals(List.of("qty2", "qty3", "qty4"), back.getDynamicObjectCollection("dateentity").stream().map(r -> r.getString("fieldkey")).toList());
    }

    @Test
    void dataLocksAreReadFromStoredRows() {
        long a = ID.genLongId(), b = ID.genLongId();
        StringBuilder msg = new StringBuilder();
        // Locks are taken on bare ids; the helpers read them back from stored lock rows.
        MutexHelper.require("mds_vrds", a, "importdata", true, msg);
        MutexHelper.require("mds_vrds", b, "importdata", true, msg);
        assertTrue(FCPlanDataHelper.checkIsDataLock(a, "mds_vrds", "importdata"));
        assertFalse(FCPlanDataHelper.checkIsDataLock(a, "mds_vrds", "modify"));
        // Lock rows store the object id as text.
        assertEquals(String.valueOf(a), FCPlanDataHelper.getDataLocks(a, "mds_vrds", "importdata")[0].getString("objectid"));
        assertEquals(2, FCPlanDataHelper.getDatasLocks(List.of(a, b), "mds_vrds", "importdata").length);
        MutexHelper.release("mds_vrds", "importdata", String.valueOf(a));
        assertEquals(0, FCPlanDataHelper.getDataLocks(a, "mds_vrds", "importdata").length);
    }

    @Test
    void duplicateRowsAreNamed() {
        DynamicObject v = vrds("2");
        long m = save("bd_material", "number", "M1"), o = save("bos_org", "number", "O1");
        // The unique key depends on the version: material, prodorg and edituser for vrds("2") with
        // true, and productmodel_p alone for the vertype 1, planobject 2 version with false.
        assertEquals(List.of("material", "prodorg", "edituser"), FCPlanDataHelper.getUniqueFieldList(v.getPkValue(), true));
        long pm = save("mds_vrds", "vertype", "1", "inputcontrol", "material", "planobject", "2");
        assertEquals(List.of("productmodel_p"), FCPlanDataHelper.getUniqueFieldList(pm, false));
        DynamicObjectCollection en = BusinessDataServiceHelper.newDynamicObject("mds_plandata").getDynamicObjectCollection("entryentity");
        for (int i = 0; i < 3; i++) {
            DynamicObject r = new DynamicObject(en.getDynamicObjectType());
            r.set("material", m);
            r.set("prodorg", i == 2 ? 0L : o);
            en.add(r);
        }
        // Rows 0 and 1 share M1 and O1, while row 2 has org 0. The message names the duplicate by
        // its base-data numbers and shows the unset edituser as '0'.
        assertEquals("[material:'M1' prodorg:'O1' edituser:'0' ]存在重复，请修改。", FCPlanDataHelper.checkUnique(v.getPkValue(), en, true));
        // Without row 1 the two remaining rows differ in prodorg.
        en.remove(1);
        assertEquals("", FCPlanDataHelper.checkUnique(v.getPkValue(), en, true));
        long model = save("bd_productmodel", "number", "PM1");
        en.forEach(r -> r.set("productmodel_p", model));
        // Both rows now share one product model, which is a duplicate under productmodel_p alone.
        assertEquals("[productmodel_p:'PM1' ]存在重复，请修改。", FCPlanDataHelper.checkUnique(pm, en, false));
    }

    @Test
    void cancelConfirmationReopensBillAndVersionData() {
        DynamicObject v = vrds("2");
        long data = save("mds_data", "fcvrnnum", v, "billstatus", "C");
        long p = save("mds_plandata", "fcvrnnum", v, "billstatus", "C");
        IListView view = new IListView();
        FCPlanDataHelper.changeConfirmationStatus(p, view);
        // Reopening sets both the bill and the version's mds_data back to A and refreshes the list
        // once.
        assertEquals(1, view.getRefreshCount());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(p, "mds_plandata").getString("billstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(data, "mds_data").getString("billstatus"));
    }

    @Test
    void lookups() {
        long org = save("bos_org", "number", "O");
        long m = save("bd_material", "number", "M"), m2 = save("bd_material", "number", "M2");
        long scope = save("msplan_planscope", "createorg", org, "enable", "1", "status", "C", "type", "B");
        long def = save("msplan_planscope", "createorg", org, "enable", "1", "status", "C", "type", "A");
        save("msplan_matplanscop", "material", m, "createorg", org, "enable", "1", "status", "C",
                "entrymatplanscop", rows(obj("msplan_matplanscop.entrymatplanscop", "start_useing", "1", "planscope", scope)));
        // The scope linked to the material comes first, then the org's type A default. Map keys
        // are org_material: m gets both scopes, while m2, having no link, gets only the default.
        assertEquals(List.of(scope, def), FCPlanDataHelper.getPlanScopeIds(org, m));
        assertEquals(Map.of(org + "_" + m, Set.of(scope, def), org + "_" + m2, Set.of(def)),
                FCPlanDataHelper.getPlanScopeIdsMap(Map.of(org, Set.of(m, m2))));
        assertEquals(Map.of(org, def), FCPlanDataHelper.batchGetDefaultPlanScopeId(Set.of(org)));

        save("bd_configuredcode", "number", "C0", "material", m, "status", "C", "enable", "1", "isdefault", "0");
        Object code = save("bd_configuredcode", "number", "C1", "material", m, "status", "C", "enable", "1", "isdefault", "1");
        // Of m's two codes, the one with isdefault 1 is returned.
        assertEquals(code, FCPlanDataHelper.loadDefaultConfigNo(m).getPkValue());

        save("mds_productchange", "newmaterial", m2, "oldmaterial", m, "prereleasedate", d(5), "predelistdate", d(9), "enable", "1", "status", "C");
        save("mds_productchange", "newmaterial", m2, "oldmaterial", m, "prereleasedate", d(3), "predelistdate", d(8), "enable", "1", "status", "C");
        Object[] info = FCPlanDataHelper.getMaterialChangeInfo(m2);
        // Two changes lead from m to m2. info[0] and info[2] hold the smaller release and delist
        // dates, d(3) and d(8), and info[1] lists both changes. Read from m, info[3] starts with
        // m2.
        assertEquals(d(3).getTime(), ((Date) info[0]).getTime());
        assertEquals(d(8).getTime(), ((Date) info[2]).getTime());
        assertEquals(2, ((List<?>) info[1]).size());
        assertEquals(m2, ((List<DynamicObject>) FCPlanDataHelper.getMaterialChangeInfo(m)[3]).get(0).getPkValue());

        DynamicObject v = vrds("2");
        FCPlanDataHelper.createPlanData(bill("mds_mdsplandatamulti", v, "e", 0, 7), new StringBuilder());
        DynamicObjectCollection axis = FCPlanDataHelper.loadParentDateentity(v);
        // The parent axis holds days 0 and 7. A child dated day 0 changes nothing, while day 8
        // would add a column.
        assertEquals(2, axis.size());
        Object parent = QueryServiceHelper.queryOne("mds_plandata", "id", new QFilter("fcvrnnum", "=", v.getPkValue()).toArray()).get("id");
        assertFalse(FCPlanDataHelper.isChangeParentDate(bill("mds_mdsplandatamulti", v, "e", 0), parent));
        assertTrue(FCPlanDataHelper.isChangeParentDate(bill("mds_mdsplandatamulti", v, "e", 0, 8), parent));
    }
}
