/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.isc.iscb.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

/** Services of the integration app: only the web API service, which issues access tokens and keeps to-dos in memory. */
public class ServiceFactory {
    private static final IscWebApiService WEB_API = new IscWebApiService();

    public static Object getService(String name) {
        return "IscWebApiService".equals(name) ? WEB_API : null;
    }

    /** The two web APIs the to-do messages use: "yzj_accessToken" and "yzj_createtodo". */
    public static class IscWebApiService {
        /** The token issued per app id. */
        private final Map<String, String> tokens = new HashMap<>();
        /** The to-dos created, one per open id. */
        private final List<Map<String, Object>> todos = new ArrayList<>();

        /** An access token for the app of the body (appId, secret, timestamp): {"data":{"accessToken":…}} or {"error":…}. */
        public synchronized String invoke(String number, Map<String, Object> body) {
            JSONObject answer = new JSONObject();
            String appId = (String) body.get("appId");
            String secret = (String) body.get("secret");
            if (appId == null || appId.isEmpty() || secret == null || secret.isEmpty()) {
                answer.put("error", "appId and secret are required");
                return answer.toJSONString();
            }
            JSONObject data = new JSONObject();
            data.put("accessToken", tokens.computeIfAbsent(appId, k -> UUID.randomUUID().toString()));
            answer.put("data", data);
            return answer.toJSONString();
        }

        /** Creates a to-do for each open id of body.params: {"success":…,"errorCode":…}. */
        public synchronized String invoke(String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParams) {
            List<?> params = (List<?>) body.get("params");
            String code = !tokens.containsValue(queryParams.get("accessToken")) ? "505"
                    : params == null || params.isEmpty() ? "1" : params.size() > 100 ? "203" : "200";
            if ("200".equals(code)) {
                for (Object param : params) {
                    Map<String, Object> todo = new LinkedHashMap<>();
                    todo.put("openId", ((Map<?, ?>) param).get("openId"));
                    for (String key : new String[] {"title", "itemtitle", "content", "url", "sourceId", "appId"}) {
                        todo.put(key, body.get(key));
                    }
                    todos.add(todo);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("success", "200".equals(code));
            answer.put("errorCode", code);
            return answer.toJSONString();
        }
    }
}
