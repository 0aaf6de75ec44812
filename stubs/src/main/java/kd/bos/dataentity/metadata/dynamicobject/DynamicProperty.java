/* Stand-in of the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a property read from the metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    /** text, int, long, decimal, boolean, date, datetime, ref, mulref or entry. */
    public final String kind;
    public final String name;
    public final String alias;
    /** The referenced entity of a ref or mulref. */
    public String refEntity;
    /** Of a ref whose entity is the value of another property of the object (its entity number); else null. */
    public String typeField;
    /** The row type of an entry or a mulref. */
    public DynamicObjectType itemType;
    public LocaleString displayName;
    DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String alias) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isCollection() {
        return itemType != null;
    }

    /** The value of a property never set. */
    public Object defaultValue() {
        switch (kind) {
            case "text": return "";
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }
}
