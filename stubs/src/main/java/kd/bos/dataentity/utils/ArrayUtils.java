/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }

    public static Object[] addAll(Object[] a, Object[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
