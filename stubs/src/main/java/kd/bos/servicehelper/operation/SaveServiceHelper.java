/* Stand-in of the platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores objects (insert or update). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) Store.save(o, false);
        return objects;
    }

    public static void update(DynamicObject object) {
        Store.save(object, false);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
