/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.ctsy;

import java.util.HashMap;
import java.util.Map;

/** Web APIs of other tenants are not reachable from the stand-in: every call answers as failed. */
public class CtsyApiDispatchServiceHelper {
    public static Object invokeWebApi(String tenantId, String accountId, String apiUrl, Map<?, ?> headers, Map<?, ?> body,
            Map<String, Object> queryParams) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", false);
        result.put("message", "api not reachable: " + apiUrl);
        return result;
    }
}
