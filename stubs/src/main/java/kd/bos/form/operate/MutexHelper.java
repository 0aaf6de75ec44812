// Stand-in of the platform: data mutexes, held in this process by the current user.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    /** entity|object id|operation -> id of the user holding it. */
    private static final Map<String, Long> HELD = new ConcurrentHashMap<>();

    /**
     * Takes the mutex of an object's operation for the current user; true if taken or already held
     * by that user. Held by another user: false, and msg tells who holds it.
     */
    public static boolean require(String entityNumber, Object pk, String operationKey, boolean strict, StringBuilder msg) {
        String key = entityNumber + "|" + pk + "|" + operationKey;
        long user = RequestContext.get().getCurrUserId();
        Long holder = HELD.putIfAbsent(key, user);
        if (holder == null || holder == user) {
            return true;
        }
        msg.append("Data ").append(entityNumber).append(' ').append(pk).append(" is locked for '")
                .append(operationKey).append("' by user ").append(holder).append('.');
        return false;
    }

    public static boolean require(MutexLockInfo info, StringBuilder msg) {
        return require(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey(), info.isStrict(), msg);
    }

    public static void release(String entityNumber, String operationKey, String pk) {
        HELD.remove(entityNumber + "|" + pk + "|" + operationKey);
    }
}
