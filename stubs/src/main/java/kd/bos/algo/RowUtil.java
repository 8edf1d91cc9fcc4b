/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

public class RowUtil {
    public static Object[] toArray(Row row) {
        Object[] a = new Object[row.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = row.get(i);
        }
        return a;
    }
}
