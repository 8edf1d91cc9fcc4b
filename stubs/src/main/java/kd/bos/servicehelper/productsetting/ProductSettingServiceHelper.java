/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.productsetting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Features switched off per app ("black" features), in memory. */
public class ProductSettingServiceHelper {
    private static final Set<String> BLACK = ConcurrentHashMap.newKeySet();

    public static boolean hasBlackFeature(String appId, String feature) {
        return BLACK.contains(appId + "|" + feature);
    }

    public static void addBlackFeature(String appId, String feature) {
        BLACK.add(appId + "|" + feature);
    }
}
