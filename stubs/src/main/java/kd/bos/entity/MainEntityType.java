/* Stand-in of the platform's kd.bos.entity.MainEntityType: an entity (header table and its entries) read from metadata/<name>.json. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    /** The key is text (e.g. an entity number) instead of a long. */
    public final boolean textPk;
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public MainEntityType(String name, String table, boolean textPk) {
        super(name, table);
        this.textPk = textPk;
    }

    public void addEntry(EntryType entry) {
        entries.put(entry.getName().toLowerCase(), entry);
    }

    public EntryType getEntry(String name) {
        return entries.get(name.toLowerCase());
    }

    /** This entity and its entries by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        entries.values().forEach(e -> all.put(e.getName(), e));
        return all;
    }

    /** The fields of the header and of every entry, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>(getFields());
        entries.values().forEach(e -> all.putAll(e.getFields()));
        return all;
    }

    /** A field of the header or of an entry, by key or by "entry.key". */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntryType e = getEntry(name.substring(0, dot));
            return e == null ? null : e.getFields().get(name.substring(dot + 1));
        }
        return getAllFields().get(name);
    }
}
