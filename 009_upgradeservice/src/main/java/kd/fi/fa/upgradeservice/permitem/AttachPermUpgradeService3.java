/*
 * Upgrade step that adds the seven attachment permission items to six asset entities covering
 * installation, use requests and bills, and transfer requests and bills. Each is keyed on the
 * existing VIEW item of that entity. The calls run in order inside a lambda that is passed, with
 * this class's logger, to PermUpgradeHandler.upgrade, whose result is returned.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AttachPermUpgradeService3 extends AbstractPerItemUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(AttachPermUpgradeService3.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String version, String label, String fullVersion, String sqlfile) {
		// Source and target entity are the same string in every call, so each entity gains items
		// based only on its own VIEW item; adding another entity takes one more call of the same
		// shape.
		return PermUpgradeHandler.upgrade(() -> {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            //安装调试
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_asset_initcard",
                    FA, "fa_asset_initcard", FA, ATTACH_PERM);
            
            //领用申请
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_asset_apply",
                    FA, "fa_asset_apply", FA, ATTACH_PERM);
            //领用单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_asset_apply_admin",
                    FA, "fa_asset_apply_admin", FA, ATTACH_PERM);
            //调拨申请
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_asset_requisition",
                    FA, "fa_asset_requisition", FA, ATTACH_PERM);
            //资产调拨
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_asset_transfer",
                    FA, "fa_asset_transfer", FA, ATTACH_PERM);
            //调拨单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_asset_transfer_admin",
                    FA, "fa_asset_transfer_admin", FA, ATTACH_PERM);

		}, log);
	}

}
