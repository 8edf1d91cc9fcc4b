/*
 * Calls the inherited addPermission helper for five entities, each with the common first id, the
 * entity name twice and two or three trailing ids, except fa_change_apply, which has one. The
 * calls share one service instance and run inside PermUpgradeHandler.upgrade, which catches any
 * exception, logs an error key and returns an UpgradeResult marked unsuccessful.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService4 extends AbstractPerItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(PermItemUpgradeService4.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                addPermission(mservice, "47150e89000000ac", "fa_change_apply", "fa_change_apply", "4730fc9e000000ac");
                addPermission(mservice, "47150e89000000ac", "fa_clearapplybill", "fa_clearapplybill", "0K6+MBJ9Z+KL", "/KT4ZAX6VRY0",
                    "0K6+MBJ9Z/Y2");
                // fa_change_dept and fa_clearbill pass the same three trailing ids, but in
                // different orders.
                addPermission(mservice, "47150e89000000ac", "fa_change_dept", "fa_change_dept", "0DYOZWNS6+NX", "/KT4ZAX6VRY0", "0F5H0E/N0+8K");
                addPermission(mservice, "47150e89000000ac", "fa_depresplitschema", "fa_depresplitschema", "80513208000000ac", "0DYOW+U/0B9B");
                addPermission(mservice, "47150e89000000ac", "fa_clearbill", "fa_clearbill", "0DYOZWNS6+NX", "0F5H0E/N0+8K", "/KT4ZAX6VRY0");

            }, log);
    }

}
