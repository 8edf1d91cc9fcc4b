/*
 * Calls the inherited addPermission helper for five entities, all inside one lambda that
 * PermUpgradeHandler.upgrade executes and converts into an UpgradeResult. Each call gets the
 * shared service instance, a common first id, the entity name twice and one or more further ids.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService1 extends AbstractPerItemUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(PermItemUpgradeService1.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                addPermission(mservice, "47150e89000000ac", "fa_apply_repair_admin", "fa_apply_repair_admin", "4730fc9e000000ac");
                addPermission(mservice, "47150e89000000ac", "fa_asset_card", "fa_asset_card", "0K6+MBJ9Z/Y2");
                addPermission(mservice, "47150e89000000ac", "fa_asset_apply_admin", "fa_asset_apply_admin", "0K6+MBJ9Z+KL");
                // The number of trailing ids varies per entity: fa_amortised_cost_report passes
                // two, while the other four calls in this batch pass one.
                addPermission(mservice, "47150e89000000ac", "fa_amortised_cost_report", "fa_amortised_cost_report", "4730fc9e000000ac",
                    "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_asset_devalue", "fa_asset_devalue", "/KT4ZAX6VRY0");
            }, log);

    }

}
