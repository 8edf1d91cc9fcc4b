/*
 * Upgrade step that adds the seven attachment permission items to five entities for asset return,
 * repair and scrapping, based on each entity's existing VIEW item. The lambda runs through
 * PermUpgradeHandler.upgrade with this class's logger, and that call's result goes back to the
 * framework.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AttachPermUpgradeService4 extends AbstractPerItemUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(AttachPermUpgradeService4.class);


	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String version, String label, String fullVersion, String sqlfile) {
		// The calls run one after another in the lambda, each naming the same entity as source and
		// target and using FA as the app on both sides.
		return PermUpgradeHandler.upgrade(() -> {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            //资产退库
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW,"fa_asset_drawback",
                    FA,"fa_asset_drawback",FA, ATTACH_PERM);
            //退库单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW,"fa_asset_drawback_admin",
                    FA,"fa_asset_drawback_admin",FA,ATTACH_PERM);
            //资产维修
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_apply_repair",
                    FA, "fa_apply_repair", FA, ATTACH_PERM);
            //维修单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_apply_repair_admin",
                    FA, "fa_apply_repair_admin", FA, ATTACH_PERM);
            //资产报废
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_clearapplybill",
                    FA, "fa_clearapplybill", FA, ATTACH_PERM);

		}, log);
	}

}
