/*
 * Upgrade step that adds the seven attachment permission items to five entities for asset change
 * requests, use bills, inventory records and inventory adjustments, based on each entity's
 * existing VIEW item. PermUpgradeHandler.upgrade runs the lambda with this class's logger, and its
 * result is returned.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AttachPermUpgradeService5 extends AbstractPerItemUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(AttachPermUpgradeService5.class);


	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String version, String label, String fullVersion, String sqlfile) {
		// Every call passes the whole ATTACH_PERM list and names one entity as both source and
		// target, within the FA app.
		return PermUpgradeHandler.upgrade(() -> {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            //资产变更申请
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW,"fa_change_apply",
                    FA,"fa_change_apply",FA,ATTACH_PERM);
            //资产领用
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_dispatch",
                    FA, "fa_dispatch", FA, ATTACH_PERM);
            //资产领用单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_dispatch_in",
                    FA, "fa_dispatch_in", FA, ATTACH_PERM);
            
            //盘点单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_inventory_record",
                    FA, "fa_inventory_record", FA, ATTACH_PERM);
            //盘点调整单
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_invdiffer",
                    FA, "fa_invdiffer", FA, ATTACH_PERM);

		}, log);
	}

}
