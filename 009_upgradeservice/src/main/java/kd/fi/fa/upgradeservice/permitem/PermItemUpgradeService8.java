/*
 * Calls the inherited addPermission helper for seven entities, all inside one lambda run by
 * PermUpgradeHandler.upgrade. Each call passes the common first id, the entity name twice and one
 * or two trailing ids. Any exception stops the sequence and comes back as a failed UpgradeResult
 * with the stack trace in its error info.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService8 extends AbstractPerItemUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(PermItemUpgradeService8.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                // Three entities pass the same id pair, three pass only the second id of that
                // pair, and fa_storeplace alone passes a different pair.
                addPermission(mservice, "47150e89000000ac", "fa_rpt_card", "fa_rpt_card", "4730fc9e000000ac", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_rpt_depreciation", "fa_rpt_depreciation", "4730fc9e000000ac", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_rpt_depre_assgin", "fa_rpt_depre_assgin", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_rpt_health_status", "fa_rpt_health_status", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_rpt_depre_forecast", "fa_rpt_depre_forecast", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_storeplace", "fa_storeplace", "0DYOW+U/0B9B", "4730fc9f000003ae");
                addPermission(mservice, "47150e89000000ac", "fa_rpt_card_tree", "fa_rpt_card_tree", "4730fc9e000000ac", "4730fc9f000004ae");
            }, log);

    }
}
