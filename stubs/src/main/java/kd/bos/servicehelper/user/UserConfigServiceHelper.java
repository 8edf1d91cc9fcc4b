/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-user settings kept in memory. */
public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "|" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "|" + key, value);
    }
}
