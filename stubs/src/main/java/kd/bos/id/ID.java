/* Stand-in of the platform's kd.bos.id.ID: new long ids from the database's one id sequence. */
package kd.bos.id;

import kd.bos.orm.Store;

public class ID {
    public static long genLongId() {
        return Store.genIds(1)[0];
    }
}
