package kd.mmc.mds.common.setoff;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stored data of a set-off run: sales orders as demand, a forecast version's rows as supply. */
final class SetoffFixture {
    final String tag = "T" + ID.genLongId();
    final long demandConf = conf("sm_salorder", "mds_requestrecord", "materiel", "billentry.materialmasterid", "recorddate", "billentry.deliverydate");
    final long supplyConf = conf("mds_data", "mds_providerrecord", "materiel", "detailentity.materialid", "recorddate", "detailentity.datenode");
    final long dim = save(o("mds_setoffdim"), "fieldsettingentry", "enablestatus", true, "reqfieldkey", "materiel", "profieldkey", "materiel");
    final DynamicObject forecast = o("mds_data", "billno", tag, "enablestatus", "A");

    static DynamicObject o(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Saves o with one row per group of entry values (key, value pairs) in the named entry. */
    static long save(DynamicObject o, String entry, Object... kv) {
        if (entry != null) o.getDynamicObjectCollection(entry).add(o(o.getDynamicObjectType().getName() + "." + entry, kv));
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o.getLong("id");
    }

    /** A data-source config of this fixture's bills (billno = tag), mapping each destination to a source path. */
    long conf(String src, String dest, String... destSrc) {
        DynamicObject t = o("mrp_billfieldtransfer", "srcbill", src, "destbill", dest);
        for (int i = 0; i < destSrc.length; i += 2)
            t.getDynamicObjectCollection("entryentity").add(o("mrp_billfieldtransfer.entryentity", "destfieldflag", destSrc[i],
                    "sourcefieldflag", destSrc[i + 1], "converttype", "0"));
        return save(o("mrp_resource_dataconf_rgt", "name", src, "billfieldtransfer", save(t, null), "filter_tag",
                "{\"rows\":[{\"field\":\"billno\",\"compare\":\"=\",\"value\":\"" + tag + "\"}]}"), null);
    }

    static Date day(int days) {
        return SetOffCommonUtil.cutDate(new Date(), days);
    }

    static Date monthDay(int months, int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day(0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

    static long material() {
        return save(o("bd_material", "number", "M", "status", "C", "enable", "1"), null);
    }

    long salesOrder(long mat, int qty, Date date) {
        return save(o("sm_salorder", "billno", tag, "closestatus", "A"), "billentry", "materialmasterid", mat, "qty",
                BigDecimal.valueOf(qty), "deliverydate", date);
    }

    SetoffFixture supply(long mat, int qty, Date date) {
        forecast.getDynamicObjectCollection("detailentity").add(o("mds_data.detailentity", "materialid", mat, "fcqty", BigDecimal.valueOf(qty), "datenode", date));
        return this;
    }

    long setting(String qtype, long aheads, long tails) {
        if (!forecast.stored) save(forecast, null);
        DynamicObject s = o("mds_setoffsetting", "name", "S" + qtype, "status", "C", "enable", "1", "setoffdim", dim, "setofforderid",
                save(o("mds_setofforder", "qtype", qtype, "aheads", aheads, "tails", tails, "ordertype", "B"), null));
        s.getDynamicObjectCollection("entryentitys").add(o("mds_setoffsetting.entryentitys", "sxh", 1, "salesetid", demandConf));
        s.getDynamicObjectCollection("entryentityg").add(o("mds_setoffsetting.entryentityg", "providersetid", supplyConf));
        return save(s, null);
    }

    static long tool(long... settings) {
        DynamicObject t = o("mds_setofftool", "name", "T");
        for (long s : settings) t.getDynamicObjectCollection("entryentity").add(o("mds_setofftool.entryentity", "setid", s));
        return save(t, null);
    }

    /** The setting's report rows of a material as "type:setoffqty/remainder" (remainder: salremainqty for C, else hwremainqty). */
    static List<String> report(long set, long mat) {
        return QueryServiceHelper.query("mds_fnreport", "setofftype,materialid,setoffqty,salremainqty,hwremainqty,fordate",
                new QFilter("setid", "=", set).and("materialid", "=", mat).toArray(), "setofftype,fordate").stream()
                .map(r -> r.getString("setofftype") + ":" + r.getBigDecimal("setoffqty").intValue() + "/"
                        + r.getBigDecimal("C".equals(r.getString("setofftype")) ? "salremainqty" : "hwremainqty").intValue())
                .collect(Collectors.toList());
    }
}
