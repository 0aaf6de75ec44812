/*
 * Locks of the module's records while they are calculated: one data mutex per entity, operation
 * and key, held by the current user until released.
 */
package kd.mmc.mds.common.util;

import kd.bos.form.operate.MutexHelper;

public class CalcuColumns {

    /** False when another user holds the lock of the entity, operation and key. */
    public static boolean createLock(String entityType, String op, String pk) {
        return MutexHelper.require(entityType, pk, op, true, new StringBuilder());
    }

    public static void releaseLock(String entityType, String op, String pk) {
        MutexHelper.release(entityType, op, pk);
    }
}
