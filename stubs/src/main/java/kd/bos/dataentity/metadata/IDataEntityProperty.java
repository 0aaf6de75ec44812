/* Stand-in of the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    /** The column of the property. */
    String getAlias();

    DynamicObjectType getParent();

    LocaleString getDisplayName();
}
