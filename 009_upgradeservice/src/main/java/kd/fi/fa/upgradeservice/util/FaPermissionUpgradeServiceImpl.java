/*
 * For each existing permission item, given as one split string, adds the new items to the new
 * entity and app through the inherited overload.
 */
package kd.fi.fa.upgradeservice.util;

import java.util.List;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;

/**
 * 按已有权限项给实体补充新权限项，已有权限项以“权限项_split_实体_split_应用”描述。
 */
public class FaPermissionUpgradeServiceImpl extends PermissionUpgradeServiceImpl {

    private static final String SPLIT = "_split_";

    public void addPermItemsByExistPermItem(List<String> existPermInfoList, String newEntityTypeId, String newAppId,
            List<String> newPermItemIds) {
        for (String existPermInfo : existPermInfoList) {
            String[] info = existPermInfo.split(SPLIT);
            // An entry with fewer than three parts throws ArrayIndexOutOfBoundsException after the
            // earlier entries were already applied.
            addPermItemsByExistPermItem(info[0], info[1], info[2], newEntityTypeId, newAppId, newPermItemIds);
        }
    }
}
