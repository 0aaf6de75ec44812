package kd.mmc.mds.common;

import kd.bos.dataentity.entity.DynamicObject;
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

    public static long save(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return (Long) o.getPkValue();
    }

    public static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }
}
