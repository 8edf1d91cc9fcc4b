/*
 * Adds attachment permission items to five fixed-asset bill forms as an upgrade step.
 * beforeExecuteSqlWithResult passes a lambda and this class's logger to PermUpgradeHandler.upgrade
 * and returns the UpgradeResult that helper gives back. Inside the lambda, each call uses the same
 * app identifier and names one form key on both the existing-item side and the new-item side. The
 * items to add are ATTACH_PERM, which comes from AbstractPerItemUpgradeService.
 */
package kd.fi.fa.upgradeservice.permitem.dhc;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.permitem.AbstractPerItemUpgradeService;
import kd.fi.fa.upgradeservice.permitem.PermUpgradeHandler;

public class DhcAttachPermUpgradeService1 extends AbstractPerItemUpgradeService implements IUpgradeService {

    /**
     * Passed to PermUpgradeHandler.upgrade so the helper logs under this class's name.
     */
    private static final Log log = LogFactory.getLog(DhcAttachPermUpgradeService1.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	return PermUpgradeHandler.upgrade(() -> {
	        // Created inside the lambda, so the five calls below share one instance for this run.
	        PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
	
	        //采购入库单扩展   fa_purchasebill = 采购入库单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_purchasebill", "0HAJN6NF6DOV", "fa_purchasebill", "0HAJN6NF6DOV", ATTACH_PERM);
	        //工程结算单扩展   fa_engineeringbill =  工程结算单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_engineeringbill", "0HAJN6NF6DOV", "fa_engineeringbill", "0HAJN6NF6DOV", ATTACH_PERM);
	        //实物卡片扩展  fa_card_real = 实物卡片
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_card_real", "0HAJN6NF6DOV", "fa_card_real", "0HAJN6NF6DOV", ATTACH_PERM);
	        //清理申请单扩展   fa_clearapplybill = 清理申请单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_clearapplybill", "0HAJN6NF6DOV", "fa_clearapplybill", "0HAJN6NF6DOV", ATTACH_PERM);
	        //资产变更申请单扩展   fa_change_apply = 资产变更申请单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_change_apply", "0HAJN6NF6DOV", "fa_change_apply", "0HAJN6NF6DOV", ATTACH_PERM);
    	}, log);
    }
}
