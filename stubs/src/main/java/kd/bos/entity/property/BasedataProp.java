/* Stand-in of the platform's kd.bos.entity.property.BasedataProp: a reference to another entity, stored as its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String alias) {
        super(name, "ref", alias);
    }

    public String getBaseEntityId() {
        return refEntity;
    }
}
