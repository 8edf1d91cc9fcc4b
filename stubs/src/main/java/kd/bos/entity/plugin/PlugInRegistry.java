/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Which plug-ins the host runs: read from every plugins.properties on the class path. Keys are
 * "op.<entity>.<operation>", "form.<formid>" and the like; values are class names, comma-separated,
 * in the order they run. Files add to each other's lists of the same key.
 */
public final class PlugInRegistry {
    private static Map<String, List<String>> entries;

    private PlugInRegistry() {
    }

    private static synchronized Map<String, List<String>> entries() {
        if (entries == null) {
            Map<String, List<String>> map = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = PlugInRegistry.class.getClassLoader().getResources("plugins.properties");
                while (urls.hasMoreElements()) {
                    Properties p = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    for (String key : p.stringPropertyNames()) {
                        List<String> list = map.computeIfAbsent(key.trim(), k -> new ArrayList<>());
                        for (String c : p.getProperty(key).split(",")) {
                            if (!c.trim().isEmpty() && !list.contains(c.trim())) {
                                list.add(c.trim());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            entries = map;
        }
        return entries;
    }

    /** The class names registered under the key, in order; empty when none. */
    public static List<String> getClassNames(String key) {
        return new ArrayList<>(entries().getOrDefault(key, new ArrayList<>()));
    }

    /** The keys starting with the prefix, sorted. */
    public static List<String> getKeys(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : entries().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        keys.sort(null);
        return keys;
    }

    /** New instances of the classes registered under the key, in order. */
    public static List<Object> create(String key) {
        List<Object> list = new ArrayList<>();
        for (String name : getClassNames(key)) {
            try {
                list.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name + " of " + key, e);
            }
        }
        return list;
    }

    /** Adds classes to a key at run time (after those read from the files). */
    public static synchronized void register(String key, String... classNames) {
        List<String> list = entries().computeIfAbsent(key, k -> new ArrayList<>());
        for (String c : classNames) {
            if (!list.contains(c)) {
                list.add(c);
            }
        }
    }
}
