/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);

    void invokeControlMethod(String key, String method, Object... args);

    void preInvokeControlMethod(String key, String method, Object... args);
}
