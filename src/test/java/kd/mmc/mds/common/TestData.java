package kd.mmc.mds.common;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stores test records: key/value pairs; a value that is a DynamicObject[] fills the entry of that key. */
public final class TestData {
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof DynamicObject[] rows) {
                for (DynamicObject r : rows) o.getDynamicObjectCollection((String) kv[i]).add(r);
            } else {
                o.set((String) kv[i], kv[i + 1]);
            }
        }
        return o;
    }

    public static long save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] { o });
        return (Long) o.getPkValue();
    }

    public static long save(String entity, Object... kv) {
        return save(obj(entity, kv));
    }

    public static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }

    /** A stored version of the cycle type (vertype 1). */
    public static DynamicObject vrds(String cytype) {
        DynamicObject v = obj("mds_vrds", "number", "V" + ID.genLongId(), "cytype", cytype, "vertype", "1");
        save(v);
        return v;
    }

    /** An out bill audited then, with one billentry row; head: more key/value pairs of the bill. */
    public static long outBill(String entity, Date audit, long material, int qty, Object... head) {
        DynamicObject o = obj(entity, head);
        o.set("auditdate", audit);
        o.getDynamicObjectCollection("billentry").add(obj(entity + ".billentry", "material", material, "qty", new BigDecimal(qty)));
        return save(o);
    }

    /** A data-source config of the transfer, taking the bills numbered billno; kv: more key/value pairs. */
    public static long config(String billno, long transfer, Object... kv) {
        DynamicObject o = obj("mrp_resource_dataconf_rgt", kv);
        o.set("billfieldtransfer", transfer);
        o.set("filter_tag", "{\"rows\":[{\"field\":\"billno\",\"compare\":\"=\",\"value\":\"" + billno + "\"}]}");
        return save(o);
    }
}
