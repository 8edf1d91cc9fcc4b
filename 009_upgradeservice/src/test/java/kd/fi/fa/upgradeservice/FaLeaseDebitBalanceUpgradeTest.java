package kd.fi.fa.upgradeservice;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Row F34: lease debit balances built per amortization period for historical contracts, with markers. */
class FaLeaseDebitBalanceUpgradeTest extends FaSeed009 {
    @Test
    void historicalContractsGetDebitBalancesAndMarkersOnce() {
        sql("insert into t_fa_lease_init (fid, forgid) values (1, 100)");
        // 1 plain; 2 without interest detail; 3 exempt; 4 already has balances; 5 changed from 202402 (backups 51 -> 52)
        sql("insert into t_fa_lease_contract_new (fid, fmasterid, forgid, fsourcetype, fisbak, fisexempt, frentsettlestatus, fstatus) values "
                + "(1, 1, 100, 'A', '0', '0', 'C', 'C'), (2, 2, 100, 'B', '0', '0', 'C', 'C'), (3, 3, 100, 'A', '0', '1', 'C', 'C'), "
                + "(4, 4, 100, 'A', '0', '0', 'C', 'C'), (5, 5, 100, 'A', '0', '0', 'C', 'C'), (51, 5, 100, 'A', '1', '0', 'C', 'C'), (52, 5, 100, 'A', '1', '0', 'C', 'C')");
        sql("insert into t_fa_lease_debit_balance (fleasecontractid, fcontractmasterid, forgid, famortizationperiodid) values (4, 4, 100, 202401)");
        sql("insert into t_fa_lease_change_bill (fleasecontractid, fbefcontractid, faftcontractid, famortizationperiodid, famortizationdate, fauditdate, fbillstatus) "
                + "values (5, 51, 52, 202402, '2024-02-10', '2024-02-10', 'C')");
        sql("insert into t_fa_interest_detail (fid, forgid, fleasecontractid, fcurrencyid) values (61, 100, 1, 7), (71, 100, 51, 7), (72, 100, 52, 7), (73, 100, 5, 7)");
        sql("insert into t_fa_interest_detail_e (fid, famortizationperiodid, fdate, fleaseliabpay, fleaseliabint, flatestdata, fsourcetype) values "
                + "(61, 202401, '2024-01-31', 100, 10, '1', 'A'), (61, 202401, '2024-01-20', 999, 99, '0', 'A'), (61, 202402, '2024-02-29', 50, 4, '1', 'A'), "
                + "(61, 202402, '2024-02-15', 50, 5, '1', 'A'), (61, 202403, '2024-03-31', 100, 3, '1', 'A'), "
                + "(71, 202401, '2024-01-31', 100, 10, '1', 'A'), (71, 202402, '2024-02-29', 100, 8, '1', 'A'), (71, 202403, '2024-03-31', 100, 6, '1', 'A'), "
                + "(72, 202402, '2024-02-29', 120, 9, '1', 'A'), (72, 202403, '2024-03-31', 120, 7, '1', 'A')");
        UpgradeResult r = upgrade("FaLeaseDebitBalanceUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        String balances = "[[1, 1, 202401, 2024-01-31, 12, 200], [1, 1, 202402, 2024-02-29, 3, 100], [1, 1, 202403, 2024-03-31, 0, 0], "
                + "[4, 4, 202401, null, null, null], "
                + "[51, 5, 202401, 2024-01-31, 14, 200], [5, 5, 202402, 2024-02-29, 7, 120], [5, 5, 202403, 2024-03-31, 0, 0]]";
        String sql = "select fleasecontractid, fcontractmasterid, famortizationperiodid, cast(fdeadlinedate as date), finterestbalance, fleaseliaboribalbance "
                + "from t_fa_lease_debit_balance order by fcontractmasterid, famortizationperiodid";
        assertEquals(balances, rows(sql).toString());
        String markers = "[[2, fa_interest_detail, FaLeaseDebitBalanceUpgrade-InterDetailNull], [1, fa_lease_contract, FaLeaseDebitBalanceUpgradeService], "
                + "[5, fa_lease_contract, FaLeaseDebitBalanceUpgradeService], [100, t_fa_lease_init, FaLeaseDebitBalanceUpgradeService], "
                + "[2, fa_lease_contract, FaLeaseDebitBalanceUpgrade_ContractNUll]]";
        String markerSql = "select fupgradedid, fupgradedentieyname, fpurpose from t_fa_upgraded_data order by fpurpose, fupgradedid";
        assertEquals(markers, rows(markerSql).toString());
        // the org is marked: a second run writes nothing
        assertTrue(upgrade("FaLeaseDebitBalanceUpgradeService", true).isSuccess());
        assertEquals(balances, rows(sql).toString());
        assertEquals(markers, rows(markerSql).toString());
    }
}
