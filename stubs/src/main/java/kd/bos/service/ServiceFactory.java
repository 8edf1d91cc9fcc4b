/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host services by interface; a run registers an implementation, otherwise the service is absent. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(kd.bos.coderule.api.ICodeRuleService.class, new kd.bos.coderule.service.CodeRuleServiceImp());
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }
}
