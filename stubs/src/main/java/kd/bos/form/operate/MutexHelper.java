// Stand-in of the platform: data mutexes, kept as bos_datalock rows (object id, entity, operation, holding user).
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MutexHelper {
    /**
     * Takes the mutex of an object's operation for the current user; true if taken or already held
     * by that user. Held by another user: false, and msg tells who holds it. The row is written
     * outside the caller's transaction, so others see it at once.
     */
    public static synchronized boolean require(String entityNumber, Object pk, String operationKey, boolean strict, StringBuilder msg) {
        long user = RequestContext.get().getCurrUserId();
        try (TXHandle h = TX.notSupported()) {
            DynamicObject held = QueryServiceHelper.queryOne("bos_datalock", "user", of(entityNumber, String.valueOf(pk), operationKey));
            if (held == null) {
                DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bos_datalock");
                lock.set("objectid", String.valueOf(pk));
                lock.set("entitykey", entityNumber);
                lock.set("operationkey", operationKey);
                lock.set("user", user);
                SaveServiceHelper.save(new DynamicObject[] { lock });
                return true;
            }
            if (held.getLong("user") == user) return true;
            msg.append("Data ").append(entityNumber).append(' ').append(pk).append(" is locked for '")
                    .append(operationKey).append("' by user ").append(held.getLong("user")).append('.');
            return false;
        }
    }

    public static boolean require(MutexLockInfo info, StringBuilder msg) {
        return require(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey(), info.isStrict(), msg);
    }

    public static synchronized void release(String entityNumber, String operationKey, String pk) {
        try (TXHandle h = TX.notSupported()) {
            DB.update(null, "DELETE FROM t_bos_datalock WHERE fentitykey = ? AND fobjectid = ? AND foperationkey = ?",
                    new Object[] { entityNumber, pk, operationKey });
        }
    }

    private static QFilter[] of(String entityNumber, String pk, String operationKey) {
        return new QFilter("entitykey", "=", entityNumber).and("objectid", "=", pk).and("operationkey", "=", operationKey).toArray();
    }
}
