/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.instance;

/** This JVM's instance id. */
public class Instance {
    private static final String ID = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();

    public static String getInstanceId() {
        return ID;
    }
}
