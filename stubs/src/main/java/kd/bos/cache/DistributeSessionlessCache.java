// Stand-in of the platform: a shared cache, here an in-process map; a key with a timeout expires.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    /** A key holds a plain value (field "") or named fields, and the time it expires at. */
    private static final class Item {
        final Map<String, String> fields = new ConcurrentHashMap<>();
        volatile long until = Long.MAX_VALUE;
    }

    private final Map<String, Item> items = new ConcurrentHashMap<>();

    private Item live(String key) {
        Item it = items.get(key);
        if (it != null && System.currentTimeMillis() >= it.until) {
            items.remove(key, it);
            return null;
        }
        return it;
    }

    public Object get(String key) { return get(key, ""); }

    public Object get(String key, String field) {
        Item it = live(key);
        return it == null ? null : it.fields.get(field);
    }

    /** Stores a plain value under key, without timeout (the BOM service of the stand-in puts its results so). */
    public void put(String key, String value) {
        Item it = new Item();
        it.fields.put("", value);
        items.put(key, it);
    }

    /** Sets a field of key; the whole key expires timeoutSeconds from now. */
    public void put(String key, String field, String value, int timeoutSeconds) {
        Item it = items.compute(key, (k, old) -> old == null || System.currentTimeMillis() >= old.until ? new Item() : old);
        it.fields.put(field, value);
        it.until = System.currentTimeMillis() + timeoutSeconds * 1000L;
    }

    public void remove(String key) { items.remove(key); }
}
