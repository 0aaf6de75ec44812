/* Stand-in of the platform's kd.bos.entity.EntityType: one table level (header or entry) of an entity. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String table) {
        super(name, table);
    }

    /** The declared fields of this level, by key (no id, seq or entries). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            DynamicProperty d = (DynamicProperty) p;
            if (!"entry".equals(d.kind) && !d.name.equals("id") && !(this instanceof EntryType && d.name.equals("seq"))) {
                fields.put(d.name, d);
            }
        }
        return fields;
    }
}
