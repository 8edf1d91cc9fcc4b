/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }
    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
    public static boolean isNotEmpty(Map<?, ?> m) { return !isEmpty(m); }

    public static <T> Collection<T> intersection(Collection<T> a, Collection<T> b) {
        Collection<T> r = new ArrayList<>(a);
        r.retainAll(b);
        return r;
    }

    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
