/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The edit locks of bills by entity, operation and id: one holder at a time. */
public class MutexHelper {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean require(String entity, String operation, String id) {
        return HELD.add(entity + "/" + operation + "/" + id);
    }

    public static boolean release(String entity, String operation, String id) {
        return HELD.remove(entity + "/" + operation + "/" + id);
    }
}
