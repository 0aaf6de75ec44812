/* Stand-in of the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: named properties of a data entity. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    /** The table of the type. */
    private final String alias;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (any case), null if none. */
    public DynamicProperty getProperty(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    public void addProperty(DynamicProperty p) {
        p.parent = this;
        properties.add(p);
        byName.put(p.name.toLowerCase(Locale.ROOT), p);
    }
}
