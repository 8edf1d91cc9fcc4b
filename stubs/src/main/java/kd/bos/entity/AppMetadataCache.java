/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

/** Apps by number; an app's id is its number. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static class AppInfo {
        private final String number;

        AppInfo(String number) {
            this.number = number;
        }

        public String getId() { return number; }
        public String getNumber() { return number; }
    }
}
