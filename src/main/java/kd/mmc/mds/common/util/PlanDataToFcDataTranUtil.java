/*
 * Carries a version's detail rows (mds_data.detailentity) over to the version's plan bill
 * (mds_plandata), creating the bill when missing: one entryentity row per material, unit, org and
 * product model with each date's quantity in its qtyN column, and one dateentity row per date.
 */
package kd.mmc.mds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each detail row is put in a group whose key joins the long values of the KEYS fields, each
 * followed by an underscore (e.g. 11_22_33_44_). Rows equal in all four fields share one group,
 * and each group becomes one entryentity row.
 */
public class PlanDataToFcDataTranUtil {

    private static final String[] KEYS = {"material", "baseunit", "prodorg", "productmodel_p"};

    /**
     * The number must name an existing mds_vrds version, because its primary key is read without a
     * null check. The method groups the version's detail rows, rebuilds both entries of the plan
     * bill from scratch, saves the bill, then marks the sync log (when given) as done. It returns
     * the plan bill's primary key.
     */
    public static Object tranFcDataToPlanDataByTask(String versionNumber, Object syncLogPk) {
        DynamicObject version = BusinessDataServiceHelper.loadSingle("mds_vrds", "id,number,createorg",
                new QFilter[] {new QFilter("number", "=", versionNumber)});
        // Each detail entry comes back as its own flat row. Rows without a datenode are filtered
        // out, so every grouped row has a date that gets a qty column.
        DynamicObjectCollection rows = QueryServiceHelper.query("mds_data", "detailentity.materialid as material,"
                + "detailentity.baseunit as baseunit,detailentity.prodorg as prodorg,detailentity.productmodel_p as productmodel_p,"
                + "detailentity.datenode as datenode,detailentity.fcqty as fcqty",
                new QFilter[] {new QFilter("fcvrnnum", "=", version.getPkValue()), new QFilter("detailentity.datenode", "is not null", null)});
        // A TreeSet drops repeated dates and keeps them ascending, so qty1 always belongs to the
        // earliest date.
        TreeSet<Date> dates = new TreeSet<>();
        // Groups keep the order in which their first row was read, and that order becomes the
        // order of the entryentity rows.
        Map<String, List<DynamicObject>> byKey = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            dates.add(row.getDate("datenode"));
            StringBuilder key = new StringBuilder();
            for (String k : KEYS) {
                key.append(row.getLong(k)).append('_');
            }
            byKey.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
        }
        // Only the id is read here, to test whether the bill exists. An existing bill is then
        // loaded again by primary key with its full data before its entries are replaced.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", "id",
                new QFilter[] {new QFilter("fcvrnnum", "=", version.getPkValue())});
        if (plan == null) {
            // A new bill takes the version's number as its bill number and the version's create
            // org as its org. Both of its status fields start at "A".
            plan = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
            plan.set("fcvrnnum", version);
            plan.set("billno", versionNumber);
            plan.set("org", version.get("createorg"));
            plan.set("billstatus", "A");
            plan.set("enablestatus", "A");
            plan.set("creator", RequestContext.get().getCurrUserId());
            plan.set("createtime", new Date());
        } else {
            plan = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "mds_plandata");
        }
        // The modifier and modify time are set on both the new path and the existing path.
        plan.set("modifier", RequestContext.get().getCurrUserId());
        plan.set("modifytime", new Date());
        DynamicObjectCollection dateEntity = plan.getDynamicObjectCollection("dateentity");
        // Old date columns are cleared so that numbering restarts at qty1 on every run. For
        // example, dates 05-06 and 05-13 give qty1 for 05-06 and qty2 for 05-13.
        dateEntity.clear();
        List<Date> dateList = new ArrayList<>(dates);
        for (int i = 0; i < dateList.size(); i++) {
            DynamicObject d = new DynamicObject(dateEntity.getDynamicObjectType());
            d.set("fieldkey", "qty" + (i + 1));
            d.set("targetdate", dateList.get(i));
            dateEntity.add(d);
        }
        DynamicObjectCollection entry = plan.getDynamicObjectCollection("entryentity");
        // Entry rows are cleared as well, so groups that are no longer present in the detail rows
        // do not remain on the bill.
        entry.clear();
        for (List<DynamicObject> group : byKey.values()) {
            DynamicObject e = new DynamicObject(entry.getDynamicObjectType());
            // All rows of a group share the four key values, so the first row supplies them.
            for (String k : KEYS) {
                e.set(k, group.get(0).getLong(k));
            }
            for (DynamicObject row : group) {
                // The column number comes from the date's position in the sorted list. With the
                // dates above, a row dated 05-13 has index 1 and goes to qty2. The date always
                // comes from the same rows that filled the list.
                String field = "qty" + (dateList.indexOf(row.getDate("datenode")) + 1);
                BigDecimal qty = e.getBigDecimal(field);
                // While the column is still null, the row's fcqty is taken as it is. Later rows
                // with the same date are added on, so 3 and then 4 give 7.
                e.set(field, qty == null ? row.getBigDecimal("fcqty") : qty.add(row.getBigDecimal("fcqty")));
            }
            entry.add(e);
        }
        SaveServiceHelper.save(new DynamicObject[] {plan});
        // The log is changed only after the save call returns. A null syncLogPk, or a key that
        // matches no mds_syncplanlog, leaves all logs untouched.
        DynamicObject log = syncLogPk == null ? null : BusinessDataServiceHelper.loadSingle(syncLogPk, "mds_syncplanlog");
        if (log != null) {
            log.set("status", "C");
            log.set("endtime", new Date());
            SaveServiceHelper.update(log);
        }
        return plan.getPkValue();
    }

    /** Carries the plan bill's confirmation status (billstatus) to the version's mds_data. */
    public static void tranPlanDataToFcDataStatus(String versionNumber) {
        QFilter[] ofVersion = new QFilter[] {new QFilter("fcvrnnum.number", "=", versionNumber)};
        // When the version has no plan bill, nothing is written.
        DynamicObject plan = QueryServiceHelper.queryOne("mds_plandata", "billstatus", ofVersion);
        if (plan == null) {
            return;
        }
        // Every mds_data bill of the version gets the same billstatus. If none exist, an empty
        // array is saved.
        DynamicObject[] data = BusinessDataServiceHelper.load("mds_data", "billstatus", ofVersion);
        for (DynamicObject d : data) {
            d.set("billstatus", plan.getString("billstatus"));
        }
        SaveServiceHelper.save(data);
    }
}
