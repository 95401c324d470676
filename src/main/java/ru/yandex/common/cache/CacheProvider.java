package ru.yandex.common.cache;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The search bar library's in-memory cache: each value is kept with the time it was put.
 */
public final class CacheProvider {

    private static final Map<String, Object> VALUES = new HashMap<String, Object>();
    private static final Map<String, Long> TIMES = new HashMap<String, Long>();
    private static String name;

    private CacheProvider() {
    }

    /**
     * @param cacheName   the cache's name
     * @param storageName the name of its storage, which keys are kept apart by
     */
    public static synchronized void init(Context context, String cacheName, String storageName) {
        name = cacheName + "/" + storageName;
    }

    public static synchronized void put(String key, Object value) {
        VALUES.put(name + key, value);
        TIMES.put(name + key, System.currentTimeMillis());
    }

    public static synchronized Object get(String key) {
        return VALUES.get(name + key);
    }

    /** When the value was put, in milliseconds; 0 when there is none. */
    public static synchronized long getTimestamp(String key) {
        Long time = TIMES.get(name + key);
        return time == null ? 0 : time;
    }

    /** True when there is no value or it is older than maxAge milliseconds. */
    public static synchronized boolean isExpired(String key, long maxAge) {
        return !TIMES.containsKey(name + key) || System.currentTimeMillis() - TIMES.get(name + key) > maxAge;
    }
}
