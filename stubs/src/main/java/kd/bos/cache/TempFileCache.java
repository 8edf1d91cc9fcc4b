/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Files kept in memory under a url. */
public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, byte[] content, int timeoutSeconds) {
        String url = "tempfile/" + java.util.UUID.randomUUID() + "/" + name;
        FILES.put(url, content);
        return url;
    }

    public byte[] get(String url) {
        return FILES.get(url);
    }
}
