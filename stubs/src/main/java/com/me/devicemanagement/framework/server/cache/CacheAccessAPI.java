// Stand-in for the host server: an in-memory cache of this server process (the cache type argument is accepted and not used).
package com.me.devicemanagement.framework.server.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccessAPI {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    private final Map<String, HashMap> hashMaps = new ConcurrentHashMap<>();

    public Object getCache(String key) {
        return key == null ? null : cache.get(key);
    }

    public Object getCache(String key, int cacheType) {
        return getCache(key);
    }

    /** Stores the value under the key; a null value removes the entry. */
    public void putCache(String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    public void putCache(String key, Object value, int cacheType) {
        putCache(key, value);
    }

    public void removeCache(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    public void removeCache(String key, int cacheType) {
        removeCache(key);
    }

    /** Replaces the named map with a copy of the given one. */
    public void putIntoHashMap(String mapName, Map map, int cacheType) {
        if (map == null) {
            hashMaps.remove(mapName);
        } else {
            hashMaps.put(mapName, new HashMap(map));
        }
    }

    /** A copy of the named map, or null when none is kept. */
    public Object getFromHashMap(String mapName, int cacheType) {
        HashMap map = hashMaps.get(mapName);
        return map == null ? null : new HashMap(map);
    }

    public void removeMapKeyFromHashMap(String mapName, Object key, int cacheType) {
        hashMaps.computeIfPresent(mapName, (name, map) -> {
            HashMap copy = new HashMap(map);
            copy.remove(key);
            return copy;
        });
    }
}
