/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.permission.mservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Grants new permission items to whoever holds an existing one; the stand-in keeps every grant
 * in memory.
 */
public class PermissionUpgradeServiceImpl {
    private static final List<String[]> GRANTS = new ArrayList<>();

    public void addPermItemsByExistPermItem(String existPermItemId, String existEntityTypeId, String existAppId,
            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
        synchronized (GRANTS) {
            for (String item : newPermItemIds) {
                GRANTS.add(new String[]{existPermItemId, existEntityTypeId, existAppId, newEntityTypeId, newAppId, item});
            }
        }
    }

    /** Each grant: existing item, existing entity, existing app, new entity, new app, new item. */
    public static List<String[]> getGrants() {
        synchronized (GRANTS) {
            return new ArrayList<>(GRANTS);
        }
    }
}
