/* Stand-in of the platform's kd.bos.dataentity.entity.DynamicObject: a data entity holding values by property of its type. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    /** The values held, by property name: what a save writes. A reference holds its id or the loaded object. */
    public final Map<String, Object> values = new HashMap<>();
    /** For an object loaded with a select list, the properties it has; null when it has all. */
    public Set<String> selected;
    /** Whether its row is in the database. */
    public boolean stored;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * This stub keeps no parent and ignores the argument, unlike the platform's DynamicObject,
     * which records the given object as its parent.
     */
    public void setParent(DynamicObject parent) {
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null && selected != null && !selected.contains(p.name)) {
            throw new IllegalArgumentException("The property " + name + " of " + type.getName() + " was not loaded");
        }
        return p;
    }

    /** A property, "ref.path" through a reference, or "ref_id"; an unknown name throws. */
    public Object get(String name) {
        DynamicProperty p = prop(name);
        if (p != null) return value(p);
        int dot = name.indexOf('.');
        DynamicProperty ref = dot > 0 ? prop(name.substring(0, dot))
                : name.endsWith("_id") ? prop(name.substring(0, name.length() - 3)) : null;
        if (ref != null && ref.isRef()) {
            String rest = dot > 0 ? name.substring(dot + 1) : "id";
            if (rest.equalsIgnoreCase("id")) return refId(ref);
            DynamicObject o = (DynamicObject) value(ref);
            return o == null ? null : o.get(rest);
        }
        throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
    }

    private Object value(DynamicProperty p) {
        Object v = values.get(p.name);
        if (p.isCollection() && v == null) {
            v = new DynamicObjectCollection(p.itemType, this);
            values.put(p.name, v);
        } else if (p.isRef() && !(v instanceof DynamicObject)) {
            if (v == null || v.equals(0L) || "".equals(v)) return null;
            Object t = p.typeField == null ? null : values.get(p.typeField);
            v = Store.loadById(t == null || "".equals(t) ? p.refEntity : t.toString(), v);
            if (v != null) values.put(p.name, v);
        } else if (v == null && !values.containsKey(p.name)) {
            return p.defaultValue();
        }
        return v;
    }

    private Object refId(DynamicProperty p) {
        Object v = values.get(p.name);
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        return v != null ? v : EntityMetadataCache.textKey(p.refEntity) ? null : 0L;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) p = type.getProperty(name.substring(0, name.length() - 3));
        if (p == null) throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
        if (selected != null) selected.add(p.name);
        values.put(p.name, p.isRef() && value instanceof Integer ? Long.valueOf((Integer) value) : value);
    }

    private Object raw(String name) {
        DynamicProperty p = prop(name);
        Object v = p != null && p.isRef() ? refId(p) : get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        return (String) DataType.convertValue(DataType.StringType, raw(name));
    }

    public long getLong(String name) {
        Object v = raw(name);
        return v instanceof Number ? ((Number) v).longValue() : getBigDecimal(name).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = raw(name);
        if (v == null || "".equals(v)) return BigDecimal.ZERO;
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = raw(name);
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) DataType.convertValue(DataType.DateType, raw(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
