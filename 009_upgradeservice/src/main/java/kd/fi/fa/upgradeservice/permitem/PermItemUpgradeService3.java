/*
 * Runs five addPermission calls in order against a single freshly built
 * PermissionUpgradeServiceImpl, wrapped by PermUpgradeHandler.upgrade. The handler logs the
 * outcome under this class's logger and returns the UpgradeResult that beforeExecuteSqlWithResult
 * hands back to its caller.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService3 extends AbstractPerItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(PermItemUpgradeService3.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                addPermission(mservice, "47150e89000000ac", "fa_card_real", "fa_card_real", "/KT4ZAX6VRY0");
                // Three entities here (fa_card_fin, fa_assetsplitbill, fa_assetcategory) pass two
                // trailing ids, and fa_card_real and fa_bloc pass one each.
                addPermission(mservice, "47150e89000000ac", "fa_card_fin", "fa_card_fin", "/KT4ZAX6VRY0", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_assetsplitbill", "fa_assetsplitbill", "/KT4ZAX6VRY0", "0K6+MBJ9Z/Y2");
                addPermission(mservice, "47150e89000000ac", "fa_bloc", "fa_bloc", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_assetcategory", "fa_assetcategory", "0DYOW+U/0B9B", "80513208000000ac");
            }, log);
    }

}
