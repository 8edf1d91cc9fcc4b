/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/** Application parameters per app and org, in memory; a run sets them with setAppParameter. */
public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();
    private static boolean showStackTrace;

    private static String key(String appId, Object orgId) {
        return appId + "|" + (orgId == null ? 0L : Long.parseLong(orgId.toString()));
    }

    public static void setAppParameter(String appId, long orgId, String name, Object value) {
        PARAMS.computeIfAbsent(key(appId, orgId), k -> new ConcurrentHashMap<>()).put(name, value);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(PARAMS.getOrDefault(key(appParam.getAppId(), appParam.getOrgId()), new HashMap<>()));
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        return loadAppParameterFromCache(appParam).get(name);
    }

    /** Keyed by org id as text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<?> orgIds) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Object orgId : orgIds) {
            map.put(String.valueOf(orgId), new HashMap<>(PARAMS.getOrDefault(key(appParam.getAppId(), orgId), new HashMap<>())));
        }
        return map;
    }

    public static boolean isShowStackTrace() {
        return showStackTrace;
    }

    public static void setShowStackTrace(boolean show) {
        showStackTrace = show;
    }
}
