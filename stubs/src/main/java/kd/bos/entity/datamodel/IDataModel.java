// Stand-in of the platform: the data model of a headless form, over one data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class IDataModel {
    private final DynamicObject dataEntity;

    public IDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }
}
