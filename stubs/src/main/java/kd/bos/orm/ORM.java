/* Stand-in of the platform's kd.bos.orm.ORM: new objects, ids, inserts with preset ids and DataSet queries. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** A new object of an entity, or a new entry row for "entity.entry". */
    public DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    public long genLongId(String entityName) {
        return Store.genIds(1)[0];
    }

    public long[] genLongIds(String entityName, int count) {
        return Store.genIds(count);
    }

    /** Inserts new objects with the ids they carry, as the caller set them. */
    public Object[] insert(DynamicObject[] objects) {
        for (DynamicObject o : objects) Store.save(o, true);
        return objects;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Store.query(algoKey, entityName, selectFields, filters, null, -1);
    }
}
