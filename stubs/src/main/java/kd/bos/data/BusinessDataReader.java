/* Stand-in of the platform's kd.bos.data.BusinessDataReader: loads one object of a type by its id. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.loadById(type.getName(), pk);
    }
}
