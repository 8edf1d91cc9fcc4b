/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper;

/**
 * Calls a service of an app: kd.&lt;cloud&gt;.&lt;app&gt;.servicehelper.ServiceFactory.getService(name), then its
 * method with the arguments. A service of an app that is not here answers as absent (null).
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service;
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        int n = args == null ? 0 : args.length;
        for (java.lang.reflect.Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(service, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (IllegalArgumentException e) {
                    // another overload with as many parameters may fit
                }
            }
        }
        throw new RuntimeException("No method " + methodName + " on service " + serviceName);
    }

}
