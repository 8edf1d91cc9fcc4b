/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the text itself (the stand-in has no resource bundles), with the args filled in when some are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args != null && args.length > 0 && text != null && text.contains("%")) {
            try {
                return String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }
}
