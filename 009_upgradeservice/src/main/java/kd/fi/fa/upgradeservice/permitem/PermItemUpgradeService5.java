/*
 * Calls the inherited addPermission helper for five entities in one lambda executed by
 * PermUpgradeHandler.upgrade. The first three calls pass a single trailing id, and the last two
 * pass three and four. All calls share one PermissionUpgradeServiceImpl and run in sequence, so an
 * exception part way through skips the later calls and is reported through the returned
 * UpgradeResult rather than thrown.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService5 extends AbstractPerItemUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(PermItemUpgradeService5.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                addPermission(mservice, "47150e89000000ac", "fa_disposal", "fa_disposal", "/KT4ZAX6VRY0");
                addPermission(mservice, "47150e89000000ac", "fa_initcard_fin", "fa_initcard_fin", "/KT4ZAX6VRY0");
                addPermission(mservice, "47150e89000000ac", "fa_engineeringbill", "fa_engineeringbill", "/KT4ZAX6VRY0");
                addPermission(mservice, "47150e89000000ac", "fa_depresystem", "fa_depresystem", "4730fc9f000003ae", "4730fc9f000004ae",
                    "0DYOW+U/0B9B");
                // fa_depreuse has the longest id list in this batch, four ids, and shares its
                // first two with fa_depresystem.
                addPermission(mservice, "47150e89000000ac", "fa_depreuse", "fa_depreuse", "4730fc9f000003ae", "4730fc9f000004ae",
                    "4730fc5d000000ac", "47160c2b000000ac");
            }, log);

    }

}
