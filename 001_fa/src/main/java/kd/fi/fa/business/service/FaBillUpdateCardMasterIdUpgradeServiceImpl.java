/*
 * Fills realcardmasterid on bills of one bill type where it is 0, using the master id of the
 * referenced real card, and then records the bill type as upgraded. The first pass loads and saves
 * the bills through the bill entity. A SQL update then fills any rows still at 0 directly in the
 * bill type's table from t_fa_card_real, touching only rows whose real card exists. The log is
 * rewritten by a delete followed by an insert, so each run leaves one SUCCESS row for the bill
 * type.
 */
package kd.fi.fa.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;

/**
 * Sets realcardmasterid from the real card where it is 0 (data and table), then logs the bill type
 * as upgraded in t_fa_masterid_upgrade_log.
 */
public class FaBillUpdateCardMasterIdUpgradeServiceImpl implements FaBillUpdateCardMasterIdUpgradeService {

    private final FaUpgradeMasterIdBillTypeEnum billType;

    public FaBillUpdateCardMasterIdUpgradeServiceImpl(FaUpgradeMasterIdBillTypeEnum billType) {
        this.billType = billType;
    }

    @Override
    public void executeUpgradeService() {
        // Loads every bill still at 0 in a single call.
        DynamicObject[] cards = BusinessDataServiceHelper.load(billType.getValue(), "realcard,realcardmasterid",
                new QFilter("realcardmasterid", "=", 0L).toArray());
        for (DynamicObject card : cards) {
            DynamicObject realCard = card.getDynamicObject("realcard");
            // A bill without a real card keeps 0 and is saved unchanged.
            if (realCard != null) {
                card.set("realcardmasterid", realCard.getLong("masterid"));
            }
        }
        SaveServiceHelper.save(cards);
        // Covers rows the entity pass left at 0; rows whose real card id has no match in
        // t_fa_card_real stay 0.
        DB.execute(DBRoute.of("fa"), "update " + billType.getTable()
                + " set frealcardmasterid = (select r.fmasterid from t_fa_card_real r where r.fid = frealcardid)"
                + " where frealcardmasterid = 0 and exists (select 1 from t_fa_card_real r where r.fid = frealcardid)");
        // Removing the old entry first keeps the log to one row per bill type.
        DB.execute(DBRoute.of("fa"), "delete from t_fa_masterid_upgrade_log where fbilltype = ?", new Object[] {billType.getValue()});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_masterid_upgrade_log (fid, fbilltype, fbizstatus) values (?, ?, ?)",
                new Object[] {DB.genLongIds("t_fa_masterid_upgrade_log", 1)[0], billType.getValue(), "SUCCESS"});
    }
}
