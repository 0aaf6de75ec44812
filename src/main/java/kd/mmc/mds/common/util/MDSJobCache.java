/*
 * Strings shared by the parts of one job (e.g. the set-off progress counters that FNTask puts and
 * FNSetOffEvent reads and advances), kept in the platform's distributed cache under a region named
 * by the job, so that events running elsewhere see them.
 */
package kd.mmc.mds.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class MDSJobCache {
    private final DistributeSessionlessCache cache;

    public MDSJobCache(String regionName) {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(regionName);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    /** The value under key, or null when none is stored. */
    public String get(String key) {
        return (String) cache.get(key);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
