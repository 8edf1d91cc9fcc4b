/*
 * Calls addPermItemsByExistPermItem with ATTACH_PERM for five entities, all inside one lambda
 * given to PermUpgradeHandler.upgrade. The handler runs the lambda, logs through this class's
 * logger and turns any exception into a failed UpgradeResult, so a throw on one entity skips the
 * entities after it.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AttachPermUpgradeService6 extends AbstractPerItemUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(AttachPermUpgradeService6.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                // Each call repeats the entity name in both name positions and the same id in both
                // paired id positions, so only the entity string changes between lines; follow
                // this six-argument shape when adding another entity.
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_change_dept", "83bfebc800001aac",
                    "fa_change_dept", "83bfebc800001aac", ATTACH_PERM);
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_clearbill", "83bfebc800001aac",
                    "fa_clearbill", "83bfebc800001aac", ATTACH_PERM);
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_restartrealbill", "83bfebc800001aac",
                    "fa_restartrealbill", "83bfebc800001aac", ATTACH_PERM);
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_asset_devalue", "83bfebc800001aac",
                    "fa_asset_devalue", "83bfebc800001aac", ATTACH_PERM);
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_disposal", "83bfebc800001aac",
                    "fa_disposal", "83bfebc800001aac", ATTACH_PERM);
            }, log);
    }

}
