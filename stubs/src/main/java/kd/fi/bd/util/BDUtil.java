/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;

/**
 * Rate limits: the most rows an operation (entity, operation key) or a report may handle, per
 * field; in memory, none set unless a run sets them.
 */
public class BDUtil {
    private static final Map<String, List<Tuple<String, Integer>>> BILL = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> RPT = new ConcurrentHashMap<>();

    public static void setRateLimit4Bill(String entityKey, String operateKey, String field, int max) {
        BILL.computeIfAbsent(entityKey + "|" + operateKey, k -> new ArrayList<>()).add(new Tuple<>(field, max));
    }

    /** Drops every limit set. */
    public static void clear() {
        BILL.clear();
        RPT.clear();
    }

    public static void setRateLimit4Rpt(String reportKey, String field, int max) {
        RPT.computeIfAbsent(reportKey, k -> new HashMap<>()).put(field, max);
    }

    public static Tuple<String, Integer> getRateLimitConfigMax4Bill(String entityKey, String operateKey) {
        List<Tuple<String, Integer>> list = BILL.get(entityKey + "|" + operateKey);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public static List<Tuple<String, Integer>> getRateLimitConfigMaxList4Bill(String entityKey, String operateKey) {
        return new ArrayList<>(BILL.getOrDefault(entityKey + "|" + operateKey, new ArrayList<>()));
    }

    public static Map<String, Integer> getRateLimitConfigMax4Rpt(String reportKey) {
        return new HashMap<>(RPT.getOrDefault(reportKey, new HashMap<>()));
    }

    /** Two places: the count asked for and the maximum. */
    public static String getRateLimitMsg() {
        return "The amount of data (%s) exceeds the rate limit (%s).";
    }
}
