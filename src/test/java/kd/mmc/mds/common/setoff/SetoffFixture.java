/*
 * Builds one tagged set of stored bills per instance, together with the configs and settings that
 * read them. Static helpers add materials, strategies, BOMs, lead times, tools, runs and report
 * queries. Each instance's tag is written into the billno of its sales orders and forecast and is
 * passed to its configs. The forecast collects supply rows in memory and is saved only by the
 * first setting call, when it is not yet stored. Rows added after that call are therefore not
 * saved by setting.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stored data of a set-off run: sales orders as demand, a forecast version's rows as supply. */
final class SetoffFixture {
    /**
     * Unique per instance, because it is built from a generated long id.
     */
    final String tag = "T" + ID.genLongId();
    /**
     * The demand config maps sales-order lines to request records, and the supply config maps
     * forecast rows to provider records; each maps only material and date.
     */
    final long demandConf = conf("sm_salorder", "mds_requestrecord", "materiel", "billentry.materialmasterid", "recorddate", "billentry.deliverydate");
    final long supplyConf = conf("mds_data", "mds_providerrecord", "materiel", "detailentity.materialid", "recorddate", "detailentity.datenode");
    /**
     * One enabled dimension row, which matches request and provider records by material.
     */
    final long dim = save("mds_setoffdim", "fieldsettingentry", rows(obj("mds_setoffdim.fieldsettingentry", "enablestatus", true, "reqfieldkey", "materiel", "profieldkey", "materiel")));
    /**
     * Enablestatus A; it is held unsaved until setting is first called.
     */
    final DynamicObject forecast = obj("mds_data", "billno", tag, "enablestatus", "A");

    /** A data-source config of this fixture's bills (billno = tag), mapping each destination to a source path. */
    long conf(String src, String dest, String... destSrc) {
        // destSrc holds destination/source pairs. An odd trailing element is dropped by the
        // integer division, so 5 strings give 2 mappings.
        DynamicObject[] maps = new DynamicObject[destSrc.length / 2];
        for (int i = 0; i < maps.length; i++)
            maps[i] = obj("mrp_billfieldtransfer.entryentity", "destfieldflag", destSrc[2 * i], "sourcefieldflag", destSrc[2 * i + 1], "converttype", "0");
        // Each mapping uses converttype 0. The saved transfer gets the tag, with the source entity
        // as its name.
        return config(tag, save("mrp_billfieldtransfer", "srcbill", src, "destbill", dest, "entryentity", maps), "name", src);
    }

    static Date day(int days) {
        // Moves the current date by days through cutDate; negative values move back.
        return SetOffCommonUtil.cutDate(new Date(), days);
    }

    static Date monthDay(int months, int day) {
        // The date is moved to the 1st before months are added, so the shift is by whole months
        // from the 1st. For example, on 31 January monthDay(1, 15) goes to 1 January, then 1
        // February, then 15 February.
        Calendar c = Calendar.getInstance();
        c.setTime(day(0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

    static long material() {
        // Every material gets number M, status C and enable 1, so tests tell materials apart only
        // by id.
        return save("bd_material", "number", "M", "status", "C", "enable", "1");
    }

    long salesOrder(long mat, int qty, Date date) {
        // An open sales order (closestatus A) with one line, whose tag lets the demand config find
        // it.
        return save("sm_salorder", "billno", tag, "closestatus", "A", "billentry", rows(obj("sm_salorder.billentry", "materialmasterid", mat, "qty",
                BigDecimal.valueOf(qty), "deliverydate", date)));
    }

    SetoffFixture supply(long mat, int qty, Date date) {
        // Adds to the unsaved forecast and returns this, so supply calls can be chained before
        // setting.
        forecast.getDynamicObjectCollection("detailentity").add(obj("mds_data.detailentity", "materialid", mat, "fcqty", BigDecimal.valueOf(qty), "datenode", date));
        return this;
    }

    long setting(String qtype, long aheads, long tails) {
        if (!forecast.stored) save(forecast);
        // Each call saves a new order with the given qtype, aheads and tails and ordertype B. It
        // also saves a demand entry with sxh 1 and a supply entry, both on this fixture's configs
        // and dimension.
        return save("mds_setoffsetting", "name", "S" + qtype, "status", "C", "enable", "1", "setoffdim", dim, "setofforderid",
                save("mds_setofforder", "qtype", qtype, "aheads", aheads, "tails", tails, "ordertype", "B"),
                "entryentitys", rows(obj("mds_setoffsetting.entryentitys", "sxh", 1, "salesetid", demandConf)),
                "entryentityg", rows(obj("mds_setoffsetting.entryentityg", "providersetid", supplyConf)));
    }

    static long tool(long... settings) {
        // One entry per setting, in argument order.
        DynamicObject t = obj("mds_setofftool", "name", "T");
        for (long s : settings) t.getDynamicObjectCollection("entryentity").add(obj("mds_setofftool.entryentity", "setid", s));
        return save(t);
    }

    /** A strategy whose requirement type has this demand offset, given to the materials (inventory info in org 1, its group). */
    static long strategy(String offset, long... mats) {
        // Both the strategy and its requirement type carry the offset.
        long s = save("bd_manustrategy", "demandoffset", offset, "requiretype", save("bd_requiretype", "status", "C", "enable", "1", "demandoffset", offset));
        // A group holding only this strategy, at priority 1.
        long g = save("bd_manustrategygroup", "entryentity", rows(obj("bd_manustrategygroup.entryentity", "manustrategy", s, "priority", 1)));
        for (long m : mats) save("bd_materialinventoryinfo", "masterid", m, "createorg", 1L, "status", "C", "enable", "1",
                "manustrategygroup", g, "manustrategy", s);
        return s;
    }

    /** A BOM of the parent in org 1: component, quantity per parent. */
    static long bom(long parent, long comp, int qty) {
        // Numbered "BOM" plus the parent id, so messages that name a BOM can be matched to its
        // parent.
        return save("pdm_mftbom", "number", "BOM" + parent, "material", parent, "createorg", 1L, "entry", rows(obj("pdm_mftbom.entry", "entrymaterial", comp,
                "qtynumerator", BigDecimal.valueOf(qty), "qtydenominator", BigDecimal.ONE)));
    }

    /** A material plan of org 1 with a fixed lead time (days). */
    static void leadTime(long mat, int days) {
        // Lead time type A with the days in fixedleadtime.
        save("mpdm_materialplan", "masterid", mat, "createorg", 1L, "status", "C", "enable", "1", "leadtimetype", "A", "fixedleadtime", days);
    }

    /** The stored setting with these key/value pairs set. */
    static long change(long set, Object... kv) {
        DynamicObject s = BusinessDataServiceHelper.loadSingle(set, "mds_setoffsetting");
        // kv is read as key/value pairs, so it must have an even length: an odd length fails on
        // kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) s.set((String) kv[i], kv[i + 1]);
        return save(s);
    }

    /** Runs a tool of the settings; gives its log as stored after the run. */
    static DynamicObject run(long... sets) {
        // All settings go into one tool under one new log, and setOff runs it in the calling
        // thread.
        DynamicObject log = SetOffCommonUtil.CreateSetoffLog(List.of(tool(sets)));
        new FNSetoffByMatid().setOff(log);
        return BusinessDataServiceHelper.loadSingle(log.getPkValue(), "mds_setofflog");
    }

    static String msgs(DynamicObject log) {
        // The entry messages joined as one list string, for contains checks.
        return log.getDynamicObjectCollection("logentry").stream().map(e -> e.getString("entrydetailmsg")).toList().toString();
    }

    /** The setting's report rows of a material as "type:setoffqty/remainder" (remainder: salremainqty for C, else hwremainqty). */
    static List<String> report(long set, long mat) {
        // Rows are sorted by type and then date. C rows show salremainqty and all other rows show
        // hwremainqty.
        return QueryServiceHelper.query("mds_fnreport", "setofftype,materialid,setoffqty,salremainqty,hwremainqty,fordate",
                new QFilter("setid", "=", set).and("materialid", "=", mat).toArray(), "setofftype,fordate").stream()
                .map(r -> r.getString("setofftype") + ":" + r.getBigDecimal("setoffqty").intValue() + "/"
                        + r.getBigDecimal("C".equals(r.getString("setofftype")) ? "salremainqty" : "hwremainqty").intValue())
                .collect(Collectors.toList());
    }
}
