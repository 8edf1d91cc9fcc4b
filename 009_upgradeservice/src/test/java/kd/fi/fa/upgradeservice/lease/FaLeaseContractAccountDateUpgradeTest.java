/*
 * Checks the upgrade that fills faccountdate of each lease contract in t_fa_lease_contract_new.
 * Some dates come from the account date of a card made from the contract, others from the confirm
 * date, in some cases raised to the begin date of a lease-init period, and a contract still in
 * status A gets null. Seven contracts, one case each, are compared in id order. A contract without
 * a confirm date is then added, and the second run must fail.
 */
package kd.fi.fa.upgradeservice.lease;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Lease contract account dates repaired from the linked card or the lease-init periods. */
class FaLeaseContractAccountDateUpgradeTest extends FaSeed009 {
    @Test
    void accountDatesComeFromTheCardOrTheLaterOfConfirmDateAndLeaseInitPeriod() {
        // Only the begin dates of 202401 and 202403 are seeded, and they are the two dates that
        // contracts 5 and 4 are expected to be raised to.
        sql("insert into t_bd_period (fid, ftypeid, fbegindate) values (202401, 1, '2024-01-01'), (202403, 1, '2024-03-01')");
        // The lease init exists for org 100 only, so contract 6 of org 200 has no period to meet
        // and keeps its 2024-02-15.
        save(make("fa_lease_init", "org", 100L, "periodtype", 1L, "curperiod", 202403L, "startperiod", 202401L));
        // 1, 2 initial contracts with cards of period 0 and 202401; 3 pushed with a card; 4-6 without cards; 7 still status A
        for (Object[] c : new Object[][] {{1L, 100L, "C", "B", false, "2023-12-15"}, {2L, 100L, "C", "B", false, "2023-11-01"},
                {3L, 100L, "C", "A", false, "2024-02-01"}, {4L, 100L, "C", "A", false, "2024-02-15"}, {5L, 100L, "C", "A", true, "2023-12-20"},
                {6L, 200L, "C", "A", false, "2024-02-15"}, {7L, 100L, "A", "A", false, "2024-02-15"}}) {
            save(make("fa_lease_contract", "id", c[0], "masterid", c[0], "org", c[1], "isbak", false, "status", c[2], "sourcetype", c[3], "isexempt", c[4],
                    "initconfirmdate", java.sql.Date.valueOf((String) c[5])));
        }
        // Card 14 does point at id 4, but it is a fa_purchasebill card, and contract 4 is still
        // expected to get a period date rather than the card's 2020-01-01.
        sql("insert into t_fa_card_real (fid, fsrcbillid, fsrcbillentityname, fisbak) values (11, 1, 'fa_lease_contract_init', '0'), "
                + "(12, 2, 'fa_lease_contract_init', '0'), (13, 3, 'fa_lease_contract', '0'), (14, 4, 'fa_purchasebill', '0')");
        // Card 13 has two financial rows; the expected 2024-02-10 is the row whose end period is
        // 99999999999, not the row closed at 202401.
        sql("insert into t_fa_card_fin (frealcardmasterid, fperiodid, ffinaccountdate, fendperiodid) values (11, 0, '2023-12-31', 99999999999), "
                + "(12, 202401, '2024-01-05', 99999999999), (13, 202402, '2024-02-10', 99999999999), (13, 202401, '2024-01-10', 202401), (14, 0, '2020-01-01', 99999999999)");
        UpgradeResult r = upgrade("FaLeaseContractAccountDateUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Contract 4 (not exempt) goes from 2024-02-15 to 2024-03-01, the begin of curperiod
        // 202403. Exempt contract 5 goes from 2023-12-20 to 2024-01-01, the begin of startperiod
        // 202401. Contract 2 keeps 2023-11-01 although its card says 2024-01-05.
        assertEquals("[[1, 2023-12-31], [2, 2023-11-01], [3, 2024-02-10], [4, 2024-03-01], [5, 2024-01-01], [6, 2024-02-15], [7, null]]",
                rows("select fid, cast(faccountdate as date) from t_fa_lease_contract_new order by fid").toString());
        // a contract without its confirm date cannot be compared with the lease-init period: the run fails
        save(make("fa_lease_contract", "id", 8L, "masterid", 8L, "org", 100L, "isbak", false, "status", "C", "sourcetype", "A", "isexempt", false));
        // Contracts 1 to 7 passed in the first run, so this failure comes from contract 8.
        r = upgrade("FaLeaseContractAccountDateUpgradeService", true);
        assertFalse(r.isSuccess());
        assertTrue(r.getErrorInfo().startsWith("UPGRADE_LEASE_CONTRACT_ACCOUNT_DATE_ERROR"), r.getErrorInfo());
    }
}
