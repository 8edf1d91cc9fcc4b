/*
 * Works the same way as DhcAttachPermUpgradeService1, but for the fa_dispatch, fa_dispatch_in,
 * fa_disposal and fa_asset_requisition forms. Inside a lambda that goes to
 * PermUpgradeHandler.upgrade with the logger, each form key gets ATTACH_PERM based on an existing
 * permission item of that same form. The handler's UpgradeResult is returned.
 */
package kd.fi.fa.upgradeservice.permitem.dhc;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.permitem.AbstractPerItemUpgradeService;
import kd.fi.fa.upgradeservice.permitem.PermUpgradeHandler;

public class DhcAttachPermUpgradeService2  extends AbstractPerItemUpgradeService implements IUpgradeService {

    /**
     * Logger handed to PermUpgradeHandler.upgrade together with the work lambda.
     */
    private static final Log log = LogFactory.getLog(DhcAttachPermUpgradeService2.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	return PermUpgradeHandler.upgrade(() -> {
	        // One instance serves all four addPermItemsByExistPermItem calls in this run, and the
	        // calls run in the order written.
	        PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();

	        //资产调拨扩展   fa_dispatch = 资产调拨
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_dispatch", "0HAJN6NF6DOV", "fa_dispatch", "0HAJN6NF6DOV",ATTACH_PERM);
	        //调入单扩展    fa_dispatch_in = 资产调入单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_dispatch_in", "0HAJN6NF6DOV", "fa_dispatch_in", "0HAJN6NF6DOV", ATTACH_PERM);
	        //资产处置   fa_disposal = 资产处置
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_disposal", "0HAJN6NF6DOV", "fa_disposal", "0HAJN6NF6DOV", ATTACH_PERM);
	        //资产领用申请单扩展   fa_asset_requisition = 资产领用申请单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_asset_requisition", "0HAJN6NF6DOV", "fa_asset_requisition", "0HAJN6NF6DOV", ATTACH_PERM);
    	}, log);
    }
}
