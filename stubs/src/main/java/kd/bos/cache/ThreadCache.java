/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Values put for the current thread. A value computed by get(key, supplier) is not kept, so a
 * later call sees data changed in between.
 */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<String, Object> m = VALUES.get();
        return m.containsKey(String.valueOf(key)) ? (T) m.get(String.valueOf(key)) : supplier.get();
    }

    public static <T> T get(Object key, Supplier<T> supplier, boolean cacheNull) {
        return get(key, supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
