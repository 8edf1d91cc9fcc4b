package kd.fi.fa.upgradeservice.lease;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Row F39: lease contract account dates repaired from the linked card or the lease-init periods. */
class FaLeaseContractAccountDateUpgradeTest extends FaSeed009 {
    @Test
    void accountDatesComeFromTheCardOrTheLaterOfConfirmDateAndLeaseInitPeriod() {
        sql("insert into t_bd_period (fid, ftypeid, fbegindate) values (202401, 1, '2024-01-01'), (202403, 1, '2024-03-01')");
        DynamicObject init = BusinessDataServiceHelper.newDynamicObject("fa_lease_init");
        init.set("org", 100L);
        init.set("periodtype", 1L);
        init.set("curperiod", 202403L);
        init.set("startperiod", 202401L);
        SaveServiceHelper.save(new DynamicObject[] {init});
        // 1, 2 initial contracts with cards of period 0 and 202401; 3 pushed with a card; 4-6 without cards; 7 still status A
        sql("insert into t_fa_lease_contract_new (fid, fmasterid, forgid, fisbak, fstatus, fsourcetype, fisexempt, finitconfirmdate) values "
                + "(1, 1, 100, '0', 'C', 'B', '0', '2023-12-15'), (2, 2, 100, '0', 'C', 'B', '0', '2023-11-01'), (3, 3, 100, '0', 'C', 'A', '0', '2024-02-01'), "
                + "(4, 4, 100, '0', 'C', 'A', '0', '2024-02-15'), (5, 5, 100, '0', 'C', 'A', '1', '2023-12-20'), (6, 6, 200, '0', 'C', 'A', '0', '2024-02-15'), "
                + "(7, 7, 100, '0', 'A', 'A', '0', '2024-02-15')");
        sql("insert into t_fa_card_real (fid, fsrcbillid, fsrcbillentityname, fisbak) values (11, 1, 'fa_lease_contract_init', '0'), "
                + "(12, 2, 'fa_lease_contract_init', '0'), (13, 3, 'fa_lease_contract', '0'), (14, 4, 'fa_purchasebill', '0')");
        sql("insert into t_fa_card_fin (frealcardmasterid, fperiodid, ffinaccountdate, fendperiodid) values (11, 0, '2023-12-31', 99999999999), "
                + "(12, 202401, '2024-01-05', 99999999999), (13, 202402, '2024-02-10', 99999999999), (13, 202401, '2024-01-10', 202401), (14, 0, '2020-01-01', 99999999999)");
        UpgradeResult r = upgrade("FaLeaseContractAccountDateUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals("[[1, 2023-12-31], [2, 2023-11-01], [3, 2024-02-10], [4, 2024-03-01], [5, 2024-01-01], [6, 2024-02-15], [7, null]]",
                rows("select fid, cast(faccountdate as date) from t_fa_lease_contract_new order by fid").toString());
        // a contract without its confirm date cannot be compared with the lease-init period: the run fails
        sql("insert into t_fa_lease_contract_new (fid, fmasterid, forgid, fisbak, fstatus, fsourcetype, fisexempt) values (8, 8, 100, '0', 'C', 'A', '0')");
        r = upgrade("FaLeaseContractAccountDateUpgradeService", true);
        assertFalse(r.isSuccess());
        assertTrue(r.getErrorInfo().startsWith("UPGRADE_LEASE_CONTRACT_ACCOUNT_DATE_ERROR"), r.getErrorInfo());
    }
}
