/*
 * String cache of one module; putting null removes the key because the concurrent map rejects null
 * values, so get returns null for both cases.
 */
package kd.fi.fa.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个缓存模块的键值缓存（字符串值）
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String get(String key) {
        return values.get(key);
    }
}
