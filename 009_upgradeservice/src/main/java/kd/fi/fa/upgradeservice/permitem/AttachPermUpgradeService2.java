/*
 * Upgrade step that adds the seven attachment permission items to five card entities: physical
 * cards, finance cards, their opening-balance forms, and card merge. Each is based on the existing
 * VIEW item on the same entity. PermUpgradeHandler.upgrade runs the lambda with this class's
 * logger, and its result is returned as is.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AttachPermUpgradeService2 extends AbstractPerItemUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(AttachPermUpgradeService2.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String version, String label, String fullVersion, String sqlfile) {
		// A new PermissionUpgradeServiceImpl is created on each run inside the lambda, and every
		// call keeps FA as the app on both sides and passes the whole ATTACH_PERM list.
		return PermUpgradeHandler.upgrade(() -> {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            //资产卡片
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_card_real",
                    FA, "fa_card_real", FA, ATTACH_PERM);
            //期初-资产卡片
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_initcard_real",
                    FA, "fa_initcard_real", FA, ATTACH_PERM);
            //财务卡片
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_card_fin",
                    FA, "fa_card_fin", FA, ATTACH_PERM);
            //期初-财务卡片
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_initcard_fin",
                    FA, "fa_initcard_fin", FA, ATTACH_PERM);
            //卡片合并
            permissionUpgradeService.addPermItemsByExistPermItem(VIEW, "fa_asset_card",
                    FA, "fa_asset_card", FA, ATTACH_PERM);
		}, log);
	}

}
