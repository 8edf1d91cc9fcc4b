/*
 * Calls addPermItemsByExistPermItem with ATTACH_PERM for three entities, all inside one lambda
 * that PermUpgradeHandler.upgrade runs and guards. The calls run top to bottom, and an exception
 * from any of them ends the lambda, so the later entities are not processed. The caller then gets
 * a failed UpgradeResult that carries the stack trace.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AttachPermUpgradeService7 extends AbstractPerItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(AttachPermUpgradeService7.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                // Created inside the lambda, so each upgrade run gets its own service instance and
                // nothing is shared across runs.
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_assetsplitbill", "83bfebc800001aac",
                    "fa_assetsplitbill", "83bfebc800001aac", ATTACH_PERM);
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_mergebill", "83bfebc800001aac",
                    "fa_mergebill", "83bfebc800001aac", ATTACH_PERM);
                mservice.addPermItemsByExistPermItem("47150e89000000ac", "fa_depreadjustbill", "83bfebc800001aac",
                    "fa_depreadjustbill", "83bfebc800001aac", ATTACH_PERM);
            }, log);
    }

}
