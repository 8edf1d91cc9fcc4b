/*
 * Seeds lease contracts, lease changes and asset rows of org 100, runs the lease upgrade services
 * for clear bills, financial cards and change bills, and checks the lease amounts written. The
 * unconfirmed finance cost is always the original lease liability minus its present value, and a
 * missing contract amount counts as 0. Card amounts follow audited lease changes in audit order,
 * while change-bill amounts come from each change's before and after contracts.
 */
package kd.fi.fa.upgradeservice.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Lease amounts brought onto change bills, clear bills and financial cards. */
class FaLease2FrmUpgradeTest extends FaSeed009 {
    @Test
    void clearBillUpgradeWritesTheLeaseAmountsOfTheTerminatedContract() {
        // Org 100 has two books, yet each card's detail row appears once.
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100), (2, 100)");
        save(make("fa_lease_contract", "id", 501L, "leaseliaboribalance", 1000, "leaseliabbalance", 800),
                make("fa_lease_contract", "id", 502L, "leaseliabbalance", 300));
        // Bill 11 has two cards and bill 12 one. Bill 13's source contract 999 does not exist, and
        // bill 14 is a dispatch, not a termination.
        for (Object[] b : new Object[][] {{11L, "LEASE_TERMINATION", 501L, 1L, 2L}, {12L, "LEASE_TERMINATION", 502L, 3L},
                {13L, "LEASE_TERMINATION", 999L, 4L}, {14L, "DISPATCH", 501L, 5L}}) {
            DynamicObject bill = make("fa_clearbill", "id", b[0], "org_id", 100L, "clearsource", b[1], "srcbill", b[2]);
            for (int i = 3; i < b.length; i++) {
                row(bill, "detail_entry", "realcard", b[i]);
            }
            save(bill);
        }
        UpgradeResult r = upgrade("FaLease2Frm4ClearBillUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Both cards of bill 11 get 1000, 800 and 1000 − 800 = 200. Contract 502 has no original
        // balance, so it gives 0 − 300 = −300. Bills 13 and 14 stay 0.
        assertEquals("[[11, 1000, 800, 200], [11, 1000, 800, 200], [12, 0, 300, -300], [13, 0, 0, 0], [14, 0, 0, 0]]",
                rows("select fid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfincost from t_fa_clrbillentry_d order by frealcardid").toString());
    }

    @Test
    void finCardUpgradeTakesTheContractAmountsOfEachChangeSpan() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100)");
        // Cards 1 and 2 come from lease contracts 501 and 502; card 3 is a purchase and gets no
        // lease amounts.
        sql("insert into t_fa_card_real (fmasterid, fsrcbillid, forgid, fisbak, fsourceflag) values (1, 501, 100, '0', 'LEASECONTRACT'), "
                + "(2, 502, 100, '0', 'INITLEASECONTRACT'), (3, 501, 100, '0', 'PURCHASE')");
        // Contract 513 has no present value, which counts as 0.
        save(make("fa_lease_contract", "id", 501L, "leaseliabori", 1000, "leaseliab", 800),
                make("fa_lease_contract", "id", 502L, "leaseliabori", 500, "leaseliab", 400),
                make("fa_lease_contract", "id", 511L, "leaseliabori", 500, "leaseliab", 400),
                make("fa_lease_contract", "id", 512L, "leaseliabori", 600, "leaseliab", 450), make("fa_lease_contract", "id", 513L, "leaseliabori", 700));
        // two audited changes of 502 (in audit order: 511 -> 512 from 202403, 512 -> 513 from 202405); a draft change is ignored
        sql("insert into t_fa_lease_change_bill (fid, fleasecontractid, fbefcontractid, faftcontractid, famortizationperiodid, fauditdate, fbillstatus) values "
                + "(2, 502, 512, 513, 202405, '2024-05-05', 'C'), (1, 502, 511, 512, 202403, '2024-03-05', 'C'), (3, 502, 513, 501, 202406, null, 'A')");
        // Card 2 has one row per period from 202402 to 202406, crossing both change periods.
        sql("insert into t_fa_card_fin (frealcardmasterid, fbizperiodid) values (1, 202401), (2, 202402), (2, 202403), (2, 202404), (2, 202405), (2, 202406), (3, 202401)");
        assertTrue(upgrade("FaLease2Frm4FinCardUpgradeService", true).isSuccess());
        // Before the first change, card 2 takes 500 and 400, which both 502 and the first
        // before-contract 511 hold. From 202403 it takes contract 512's 600, 450, 150, and from
        // 202405 contract 513's 700, 0, 700. The draft change from 202406 is not applied, or
        // 202406 would show 501's 1000.
        assertEquals("[[1, 202401, 1000, 800, 200], [2, 202402, 500, 400, 100], [2, 202403, 600, 450, 150], [2, 202404, 600, 450, 150], "
                + "[2, 202405, 700, 0, 700], [2, 202406, 700, 0, 700], [3, 202401, null, null, null]]",
                rows("select frealcardmasterid, fbizperiodid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfinancost from t_fa_card_fin order by 1, 2").toString());
    }

    @Test
    void finCardUpgradeLeavesTheCardWhoseChangedContractIsMissing() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100)");
        sql("insert into t_fa_card_real (fmasterid, fsrcbillid, forgid, fisbak, fsourceflag) values (1, 501, 100, '0', 'LEASECONTRACT')");
        save(make("fa_lease_contract", "id", 501L, "leaseliabori", 1000, "leaseliab", 800),
                make("fa_lease_contract", "id", 511L, "leaseliabori", 900, "leaseliab", 700));
        // the audited change's after-contract 512 is not in the contract table
        sql("insert into t_fa_lease_change_bill (fid, fleasecontractid, fbefcontractid, faftcontractid, famortizationperiodid, fauditdate, fbillstatus) "
                + "values (1, 501, 511, 512, 202403, '2024-03-05', 'C')");
        // The existing amounts show whether the upgrade touches the card.
        sql("insert into t_fa_card_fin (frealcardmasterid, fbizperiodid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfinancost) "
                + "values (1, 202402, 900, 700, 200), (1, 202403, 1000, 800, 200)");
        // The card's 202403 row keeps 1000, 800, 200 instead of being rewritten, and the run still
        // reports success.
        UpgradeResult r = upgrade("FaLease2Frm4FinCardUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals("[[1, 202402, 900, 700, 200], [1, 202403, 1000, 800, 200]]",
                rows("select frealcardmasterid, fbizperiodid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfinancost from t_fa_card_fin order by 1, 2").toString());
    }

    @Test
    void changeBillUpgradeAddsTheChangedLeaseFieldsAndFillsTheBackups() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100)");
        save(make("fa_lease_contract", "id", 511L, "leaseliabori", 1000, "leaseliab", 800),
                make("fa_lease_contract", "id", 512L, "leaseliabori", 1200, "leaseliab", 800),
                make("fa_lease_contract", "id", 513L, "leaseliabori", 1000, "leaseliab", 600));
        // Lease change 21 raises the original liability from 1000 to 1200 with the present value
        // at 800; change 22 lowers the present value from 800 to 600 with the original at 1000.
        sql("insert into t_fa_lease_change_bill (fid, fbefcontractid, faftcontractid) values (21, 511, 512), (22, 511, 513)");
        // change bills of lease changes saved before the lease amounts were change items: 1 and 2 from lease changes, 3 by hand
        DynamicObject b1 = make("fa_change_dept", "id", 1L, "org", 100L, "sourcetype", "4", "sourceid", 21L);
        DynamicObject b2 = make("fa_change_dept", "id", 2L, "org", 100L, "sourcetype", "4", "sourceid", 22L);
        // Source type 1 marks a bill made by hand; it is left alone even though it points at
        // change 21.
        DynamicObject b3 = make("fa_change_dept", "id", 3L, "org", 100L, "sourcetype", "1", "sourceid", 21L);
        row(b1, "fieldentry", "realcard1", 7L, "depreuse1", 9L, "field", "fa_card_fin.originalval", "assetnumber", "A7");
        row(b2, "fieldentry", "realcard1", 8L, "depreuse1", 9L, "field", "fa_card_fin.originalval", "assetnumber", "A8");
        row(b2, "fieldentry", "realcard1", 8L, "depreuse1", 9L, "field", "fa_card_fin.leasedebtpresent", "assetnumber", "A8");
        row(b3, "fieldentry", "realcard1", 7L, "depreuse1", 9L, "field", "fa_card_fin.originalval", "assetnumber", "A7");
        // Bill 1's before and after financial backups are 41 and 42; backup 43 belongs to no bill.
        row(row(b1, "realentry"), "finentry", "bf_fin_info", 41L, "af_fin_info", 42L);
        save(b1, b2, b3);
        sql("insert into t_fa_changebak_fin (fid) values (41), (42), (43)");
        assertTrue(upgrade("FaLease2Frm4ChangeBillUpgradeService", true).isSuccess());
        // Each lease change bill gets, after its own rows, one row per lease amount that changed.
        // Bill 1 gets the original liability 1000 → 1200 and the cost 200 → 400; bill 2 gets only
        // the cost 1000 − 800 = 200 → 1000 − 600 = 400. Bill 2's existing present-value row is
        // kept, not doubled, and its values stay null.
        assertEquals("[[1, 1, 7, A7, fa_card_fin.originalval, null, null], [1, 2, 7, A7, fa_card_fin.leasedebtorigin, 1000, 1200], "
                + "[1, 3, 7, A7, fa_card_fin.noconfirmfincost, 200, 400], [2, 1, 8, A8, fa_card_fin.originalval, null, null], "
                + "[2, 2, 8, A8, fa_card_fin.leasedebtpresent, null, null], [2, 3, 8, A8, fa_card_fin.noconfirmfincost, 200, 400], [3, 1, 7, A7, fa_card_fin.originalval, null, null]]",
                rows("select fid, fseq, frealcardid, fassetnumber, ffield, cast(fbeforevalue as decimal(23, 10)), cast(faftervalue as decimal(23, 10)) from t_fa_changefieldentry order by fid, fseq").toString());
        // Backup 41 takes before-contract 511's 1000, 800, 200 and backup 42 takes after-contract
        // 512's 1200, 800, 400; unreferenced 43 stays null.
        assertEquals("[[41, 1000, 800, 200], [42, 1200, 800, 400], [43, null, null, null]]",
                rows("select fid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfinancost from t_fa_changebak_fin order by fid").toString());
    }

    @Test
    void changeBillUpgradeAddsTheLeaseFieldsOfEveryCardOfTheBill() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100)");
        save(make("fa_lease_contract", "id", 511L, "leaseliabori", 1000, "leaseliab", 800),
                make("fa_lease_contract", "id", 512L, "leaseliabori", 1200, "leaseliab", 800));
        sql("insert into t_fa_lease_change_bill (fid, fbefcontractid, faftcontractid) values (21, 511, 512)");
        // one change bill of a lease change whose original-value change covers two cards
        DynamicObject b1 = make("fa_change_dept", "id", 1L, "org", 100L, "sourcetype", "4", "sourceid", 21L);
        row(b1, "fieldentry", "realcard1", 7L, "depreuse1", 9L, "field", "fa_card_fin.originalval", "assetnumber", "A7");
        row(b1, "fieldentry", "realcard1", 8L, "depreuse1", 9L, "field", "fa_card_fin.originalval", "assetnumber", "A8");
        save(b1);
        UpgradeResult r = upgrade("FaLease2Frm4ChangeBillUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Cards 7 and 8 each get their own original-liability and cost rows, with the same 1000 →
        // 1200 and 200 → 400.
        assertEquals("[[7, A7, fa_card_fin.leasedebtorigin, 1000, 1200], [7, A7, fa_card_fin.noconfirmfincost, 200, 400], [7, A7, fa_card_fin.originalval, null, null], "
                + "[8, A8, fa_card_fin.leasedebtorigin, 1000, 1200], [8, A8, fa_card_fin.noconfirmfincost, 200, 400], [8, A8, fa_card_fin.originalval, null, null]]",
                rows("select frealcardid, fassetnumber, ffield, cast(fbeforevalue as decimal(23, 10)), cast(faftervalue as decimal(23, 10)) "
                        + "from t_fa_changefieldentry order by frealcardid, ffield").toString());
    }
}
