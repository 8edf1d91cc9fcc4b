/*
 * Calls the inherited addPermission helper for five entities with one trailing id each, using a
 * single service instance inside the lambda passed to PermUpgradeHandler.upgrade. The handler logs
 * a fixed success or error key through this class's logger, and on error it also stores the stack
 * trace text in the result's error info.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermItemUpgradeService7 extends AbstractPerItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(PermItemUpgradeService7.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        return PermUpgradeHandler.upgrade(
            () -> {
                PermissionUpgradeServiceImpl mservice = new PermissionUpgradeServiceImpl();
                // Three of the five calls pass the same trailing id; fa_lease_pay_plan and
                // fa_lease_rent_settle each pass a different one.
                addPermission(mservice, "47150e89000000ac", "fa_mergebill", "fa_mergebill", "/KT4ZAX6VRY0");
                addPermission(mservice, "47150e89000000ac", "fa_restartrealbill", "fa_restartrealbill", "/KT4ZAX6VRY0");
                addPermission(mservice, "47150e89000000ac", "fa_lease_pay_plan", "fa_lease_pay_plan", "4730fc9f000004ae");
                addPermission(mservice, "47150e89000000ac", "fa_lease_rent_settle", "fa_lease_rent_settle", "0DYOZWNS6+NX");
                addPermission(mservice, "47150e89000000ac", "fa_purchasebill", "fa_purchasebill", "/KT4ZAX6VRY0");
            }, log);
    }

}
