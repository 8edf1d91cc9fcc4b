/*
 * Adds permission items to seven fixed-asset bill forms during upgrade, passing explicit item
 * identifier lists instead of the inherited ATTACH_PERM. As in the attachment-permission services,
 * the calls run inside a lambda that PermUpgradeHandler.upgrade receives with this class's logger,
 * and its UpgradeResult is returned. Every call uses the same app identifier and the same form key
 * on both source and target sides.
 */
package kd.fi.fa.upgradeservice.permitem.dhc;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.permitem.AbstractPerItemUpgradeService;
import kd.fi.fa.upgradeservice.permitem.PermUpgradeHandler;

public class DhcPermItemUpgradeService1 extends AbstractPerItemUpgradeService implements IUpgradeService {

    /**
     * Logger given to PermUpgradeHandler.upgrade alongside the work lambda.
     */
    private static final Log log = LogFactory.getLog(DhcPermItemUpgradeService1.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	return PermUpgradeHandler.upgrade(() -> {
	        // The last argument decides which items each form receives. Five forms get the same
	        // single identifier. fa_clearapplybill gets three identifiers, one of them that shared
	        // identifier. fa_change_apply gets one identifier of its own.
	        PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();

	        //采购入库单扩展   fa_purchasebill = 采购入库单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_purchasebill", "0HAJN6NF6DOV", "fa_purchasebill", "0HAJN6NF6DOV", Collections.singletonList("/KT4ZAX6VRY0"));
	        //工程结算单扩展   fa_engineeringbill =  工程结算单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_engineeringbill", "0HAJN6NF6DOV", "fa_engineeringbill", "0HAJN6NF6DOV",Collections.singletonList("/KT4ZAX6VRY0"));
	        //实物卡片扩展  fa_card_real = 实物卡片
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_card_real", "0HAJN6NF6DOV", "fa_card_real", "0HAJN6NF6DOV",Collections.singletonList("/KT4ZAX6VRY0"));
	        //清理申请单扩展   fa_clearapplybill = 清理申请单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_clearapplybill", "0HAJN6NF6DOV", "fa_clearapplybill", "0HAJN6NF6DOV", Arrays.asList("0K6+MBJ9Z+KL", "/KT4ZAX6VRY0",
	                "0K6+MBJ9Z/Y2"));
	        //资产变更申请单扩展   fa_change_apply = 资产变更申请单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_change_apply", "0HAJN6NF6DOV", "fa_change_apply", "0HAJN6NF6DOV",Collections.singletonList("4730fc9e000000ac"));
	        //资产处置   fa_disposal = 资产处置
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_disposal", "0HAJN6NF6DOV", "fa_disposal", "0HAJN6NF6DOV",Collections.singletonList("/KT4ZAX6VRY0"));
	        //资产领用申请单扩展   fa_asset_requisition = 资产领用申请单
	        permissionUpgradeService.addPermItemsByExistPermItem("47150e89000000ac", "fa_asset_requisition", "0HAJN6NF6DOV", "fa_asset_requisition", "0HAJN6NF6DOV",Collections.singletonList("/KT4ZAX6VRY0"));
    	}, log);
    }
}
