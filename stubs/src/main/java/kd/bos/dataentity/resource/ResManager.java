/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the text itself: the stand-in has no resource bundles. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
