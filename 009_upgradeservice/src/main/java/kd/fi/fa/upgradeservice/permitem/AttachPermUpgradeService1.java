/*
 * Upgrade step that adds the seven attachment permission items to five lease, purchase and
 * engineering bill entities, each keyed on that entity's existing VIEW item. The work runs inside
 * a lambda given to PermUpgradeHandler.upgrade with this class's logger, and that call's result is
 * what the framework receives.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AttachPermUpgradeService1 extends AbstractPerItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(AttachPermUpgradeService1.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String label, String fullVersion, String sqlfile) {
        // Each call uses the same entity name as both source and target, so the items are added
        // relative to VIEW on that same entity within the FA app.
        return PermUpgradeHandler.upgrade(() -> {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            //租赁——初始数据迁移
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_lease_contract_init",
                    FA, "fa_lease_contract_init", FA, ATTACH_PERM);
            //租赁——新增合同
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_lease_contract",
                    FA, "fa_lease_contract", FA, ATTACH_PERM);
            //租赁-租赁变更单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_lease_change_bill",
                    FA, "fa_lease_change_bill", FA, ATTACH_PERM);
            //采购
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_purchasebill",
                    FA, "fa_purchasebill", FA, ATTACH_PERM);
            //工程
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_engineeringbill",
                    FA, "fa_engineeringbill", FA, ATTACH_PERM);
        }, log);
    }

}
