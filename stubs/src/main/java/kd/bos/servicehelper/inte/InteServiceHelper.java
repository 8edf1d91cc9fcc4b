/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.inte;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.format.FormatObject;

/** Display formats per user, in memory; a user with none set gets the defaults. */
public class InteServiceHelper {
    private static final Map<Long, FormatObject> FORMATS = new ConcurrentHashMap<>();

    public static FormatObject getUserFormat(Long userId) {
        return FORMATS.computeIfAbsent(userId == null ? 0L : userId, k -> new FormatObject());
    }

    public static String getDateFormat(Long userId) {
        return getUserFormat(userId).getDateFormat();
    }
}
