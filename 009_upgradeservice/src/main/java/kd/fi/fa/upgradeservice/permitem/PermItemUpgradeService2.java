/*
 * Calls the inherited addPermission helper for five entities, passing one
 * PermissionUpgradeServiceImpl created per run, a common first id and the entity name twice.
 * PermUpgradeHandler.upgrade executes the lambda, so an exception from any call stops the
 * remaining ones and is reported as a failed UpgradeResult instead of propagating.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService2 extends AbstractPerItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(PermItemUpgradeService2.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                addPermission(mservice, "47150e89000000ac", "fa_asset_initcard", "fa_asset_initcard", "0K6+MBJ9Z/Y2");
                addPermission(mservice, "47150e89000000ac", "fa_asset_requisition", "fa_asset_requisition", "/KT4ZAX6VRY0");
                addPermission(mservice, "47150e89000000ac", "fa_asset_transfer_admin", "fa_asset_transfer_admin", "0K6+MBJ9Z+KL");
                addPermission(mservice, "47150e89000000ac", "fa_asset_drawback_admin", "fa_asset_drawback_admin", "0K6+MBJ9Z+KL");
                // fa_asset_record is the only entity in this batch given two trailing ids; the
                // rest get one.
                addPermission(mservice, "47150e89000000ac", "fa_asset_record", "fa_asset_record", "4730fc9e000000ac", "4730fc9f000004ae");
            }, log);
    }

}
