/*
 * Seeds lease contracts of org 100 with interest details and one audited change, runs the
 * debit-balance upgrade three times, and checks the balance rows and upgraded-data markers after
 * each run. Each balance row holds, per contract master and amortization period, the period's last
 * date and what remains of total interest and total rent after that period. The runs show three
 * things: a contract lacking its interest detail is retried later, the org is marked only once
 * every contract is done, and a marked org is skipped.
 */
package kd.fi.fa.upgradeservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Lease debit balances built per amortization period for historical contracts, with markers. */
class FaLeaseDebitBalanceUpgradeTest extends FaSeed009 {
    @Test
    void historicalContractsGetDebitBalancesAndMarkersOnce() {
        sql("insert into t_fa_lease_init (fid, forgid) values (1, 100)");
        // 1 plain; 2 without interest detail; 3 exempt; 4 already has balances; 5 changed from 202402 (backups 51 -> 52)
        for (Object[] c : new Object[][] {{1L, 1L, "A", false, false}, {2L, 2L, "B", false, false}, {3L, 3L, "A", false, true},
                {4L, 4L, "A", false, false}, {5L, 5L, "A", false, false}, {51L, 5L, "A", true, false}, {52L, 5L, "A", true, false}}) {
            // Exempt contract 3 never gets balances or a marker, and backups 51 and 52 get no
            // marker of their own.
            save(make("fa_lease_contract", "id", c[0], "masterid", c[1], "org", 100L, "sourcetype", c[2], "isbak", c[3], "isexempt", c[4],
                    "rentsettlestatus", "C", "status", "C"));
        }
        // Contract 4 already has a balance row, so it is left as is and not marked.
        sql("insert into t_fa_lease_debit_balance (fleasecontractid, fcontractmasterid, forgid, famortizationperiodid) values (4, 4, 100, 202401)");
        sql("insert into t_fa_lease_change_bill (fleasecontractid, fbefcontractid, faftcontractid, famortizationperiodid, famortizationdate, fauditdate, fbillstatus) "
                + "values (5, 51, 52, 202402, '2024-02-10', '2024-02-10', 'C')");
        Map<Long, DynamicObject> details = new LinkedHashMap<>();
        // Detail 73 of contract 5 has no entries; contract 5's rows come from the backups' details
        // 71 and 72.
        for (long[] d : new long[][] {{61, 1}, {71, 51}, {72, 52}, {73, 5}}) {
            details.put(d[0], make("fa_interest_detail", "id", d[0], "org", 100L, "leasecontract", d[1], "currency", 7L));
        }
        // detail, period, date, rent, interest, latest data
        for (Object[] e : new Object[][] {{61L, 202401L, "2024-01-31", 100, 10, true}, {61L, 202401L, "2024-01-20", 999, 99, false},
                {61L, 202402L, "2024-02-29", 50, 4, true}, {61L, 202402L, "2024-02-15", 50, 5, true}, {61L, 202403L, "2024-03-31", 100, 3, true},
                {71L, 202401L, "2024-01-31", 100, 10, true}, {71L, 202402L, "2024-02-29", 100, 8, true}, {71L, 202403L, "2024-03-31", 100, 6, true},
                {72L, 202402L, "2024-02-29", 120, 9, true}, {72L, 202403L, "2024-03-31", 120, 7, true}}) {
            // FaSeed009's setter turns ints into decimals. Only latestdata rows count, so the
            // 999/99 row of detail 61 is ignored.
            row(details.get(e[0]), "detailentry", "amortizationperiod", e[1], "date", java.sql.Date.valueOf((String) e[2]), "leaseliabpay", e[3],
                    "leaseliabint", e[4], "latestdata", e[5], "sourcetype", "A");
        }
        save(details.values().toArray(new DynamicObject[0]));
        UpgradeResult r = upgrade("FaLeaseDebitBalanceUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Contract 1 has rent 100+50+50+100 = 300 and interest 10+4+5+3 = 22 in total, leaving 200
        // and 12 after 202401, 100 and 3 after 202402, and 0 after 202403. Contract 5 takes backup
        // 51's figures before the 202402 change (300 − 100, 24 − 10) under id 51, then backup 52's
        // (240 − 120, 16 − 9) under id 5.
        String balances = "[[1, 1, 202401, 2024-01-31, 12, 200], [1, 1, 202402, 2024-02-29, 3, 100], [1, 1, 202403, 2024-03-31, 0, 0], "
                + "[4, 4, 202401, null, null, null], "
                + "[51, 5, 202401, 2024-01-31, 14, 200], [5, 5, 202402, 2024-02-29, 7, 120], [5, 5, 202403, 2024-03-31, 0, 0]]";
        String sql = "select fleasecontractid, fcontractmasterid, famortizationperiodid, cast(fdeadlinedate as date), finterestbalance, fleaseliaboribalbance "
                + "from t_fa_lease_debit_balance order by fcontractmasterid, famortizationperiodid";
        assertEquals(balances, rows(sql).toString());
        // contract 2 is marked for retry, so the org is not marked yet
        String markers = "[[2, fa_interest_detail, FaLeaseDebitBalanceUpgrade-InterDetailNull], [1, fa_lease_contract, FaLeaseDebitBalanceUpgradeService], "
                + "[5, fa_lease_contract, FaLeaseDebitBalanceUpgradeService], [2, fa_lease_contract, FaLeaseDebitBalanceUpgrade_ContractNUll]]";
        String markerSql = "select fupgradedid, fupgradedentieyname, fpurpose from t_fa_upgraded_data order by fpurpose, fupgradedid";
        assertEquals(markers, rows(markerSql).toString());
        // contract 2 gets its interest detail: the next run gives it balances and then marks the org
        DynamicObject detail2 = make("fa_interest_detail", "id", 62L, "org", 100L, "leasecontract", 2L, "currency", 7L);
        // Rent 200 and interest 15 in total give 100 and 5 after 202401, then 0 and 0.
        row(detail2, "detailentry", "amortizationperiod", 202401L, "date", java.sql.Date.valueOf("2024-01-31"), "leaseliabpay", 100, "leaseliabint", 10, "latestdata", true, "sourcetype", "A");
        row(detail2, "detailentry", "amortizationperiod", 202402L, "date", java.sql.Date.valueOf("2024-02-29"), "leaseliabpay", 100, "leaseliabint", 5, "latestdata", true, "sourcetype", "A");
        save(detail2);
        assertTrue(upgrade("FaLeaseDebitBalanceUpgradeService", true).isSuccess());
        // Contracts 1 and 5 get no second set of rows; only contract 2's rows are added.
        balances = balances.replace("[4, 4,", "[2, 2, 202401, 2024-01-31, 5, 100], [2, 2, 202402, 2024-02-29, 0, 0], [4, 4,");
        assertEquals(balances, rows(sql).toString());
        // Contract 2's earlier retry markers remain next to its new done marker.
        markers = "[[2, fa_interest_detail, FaLeaseDebitBalanceUpgrade-InterDetailNull], [1, fa_lease_contract, FaLeaseDebitBalanceUpgradeService], "
                + "[2, fa_lease_contract, FaLeaseDebitBalanceUpgradeService], [5, fa_lease_contract, FaLeaseDebitBalanceUpgradeService], "
                + "[100, t_fa_lease_init, FaLeaseDebitBalanceUpgradeService], [2, fa_lease_contract, FaLeaseDebitBalanceUpgrade_ContractNUll]]";
        assertEquals(markers, rows(markerSql).toString());
        // the org is marked: a further run writes nothing
        assertTrue(upgrade("FaLeaseDebitBalanceUpgradeService", true).isSuccess());
        assertEquals(balances, rows(sql).toString());
        assertEquals(markers, rows(markerSql).toString());
    }
}
