/*
 * Calls the inherited addPermission helper for five entities, each with the common first id and
 * the entity name repeated, inside a lambda that PermUpgradeHandler.upgrade runs under a try
 * block. The service instance is built within the lambda, so it exists only for that run. On
 * success a fixed key is logged and the returned UpgradeResult is left as constructed.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService6 extends AbstractPerItemUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(PermItemUpgradeService6.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                addPermission(mservice, "47150e89000000ac", "fa_lease_init", "fa_lease_init", "4730fc9f000003ae");
                // fa_invdiffer passes four trailing ids, the most in this batch, while
                // fa_lease_init and fa_initcard_real pass one each.
                addPermission(mservice, "47150e89000000ac", "fa_invdiffer", "fa_invdiffer", "0K6+MBJ9Z+KL",
                    "4ZTKYA98RSQZ", "4ZTL5KS6=XI2", "0K6+MBJ9Z/Y2");
                addPermission(mservice, "47150e89000000ac", "fa_lease_contract_init", "fa_lease_contract_init",
                    "0K6+MBJ9Z/Y2", "4730fc9f000002ae");
                addPermission(mservice, "47150e89000000ac", "fa_inventscheme_new", "fa_inventscheme_new", "4ZTIOEY59W7H",
                    "4ZTJ0HD=S1QI", "4ZTJ610I+H7M");
                addPermission(mservice, "47150e89000000ac", "fa_initcard_real", "fa_initcard_real", "/KT4ZAX6VRY0");
            }, log);
    }
}
