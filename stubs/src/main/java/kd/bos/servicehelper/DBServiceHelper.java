/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

/** Ids from the one sequence of {@link DB}. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }

    public static String genStringId() {
        return DB.genStringId(null);
    }
}
