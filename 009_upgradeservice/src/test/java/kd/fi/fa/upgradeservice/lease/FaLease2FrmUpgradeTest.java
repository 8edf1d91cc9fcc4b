package kd.fi.fa.upgradeservice.lease;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Rows F36-F38: lease amounts brought onto change bills, clear bills and financial cards. */
class FaLease2FrmUpgradeTest extends FaSeed009 {
    @Test
    void clearBillUpgradeWritesTheLeaseAmountsOfTheTerminatedContract() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100), (2, 100)");
        sql("insert into t_fa_lease_contract_new (fid, fleaseliaboribalance, fleaseliabbalance) values (501, 1000, 800), (502, null, 300)");
        for (Object[] b : new Object[][] {{11L, "LEASE_TERMINATION", 501L, 1L, 2L}, {12L, "LEASE_TERMINATION", 502L, 3L},
                {13L, "LEASE_TERMINATION", 999L, 4L}, {14L, "DISPATCH", 501L, 5L}}) {
            DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_clearbill"));
            bill.set("id", b[0]);
            bill.set("org_id", 100L);
            bill.set("clearsource", b[1]);
            bill.set("srcbill", b[2]);
            for (int i = 3; i < b.length; i++) {
                bill.getDynamicObjectCollection("detail_entry").addNew().set("realcard", b[i]);
            }
            ORM.create().save(new DynamicObject[] {bill});
        }
        UpgradeResult r = upgrade("FaLease2Frm4ClearBillUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals("[[11, 1000, 800, 200], [11, 1000, 800, 200], [12, 0, 300, -300], [13, 0, 0, 0], [14, 0, 0, 0]]",
                rows("select fid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfincost from t_fa_clrbillentry_d order by frealcardid").toString());
    }

    @Test
    void finCardUpgradeTakesTheContractAmountsOfEachChangeSpan() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100)");
        sql("insert into t_fa_card_real (fmasterid, fsrcbillid, forgid, fisbak, fsourceflag) values (1, 501, 100, '0', 'LEASECONTRACT'), "
                + "(2, 502, 100, '0', 'INITLEASECONTRACT'), (3, 501, 100, '0', 'PURCHASE')");
        sql("insert into t_fa_lease_contract_new (fid, fleaseliabori, fleaseliab) values (501, 1000, 800), (502, 500, 400), (511, 500, 400), (512, 600, 450), (513, 700, null)");
        // two audited changes of 502 (in audit order: 511 -> 512 from 202403, 512 -> 513 from 202405); a draft change is ignored
        sql("insert into t_fa_lease_change_bill (fid, fleasecontractid, fbefcontractid, faftcontractid, famortizationperiodid, fauditdate, fbillstatus) values "
                + "(2, 502, 512, 513, 202405, '2024-05-05', 'C'), (1, 502, 511, 512, 202403, '2024-03-05', 'C'), (3, 502, 513, 501, 202406, null, 'A')");
        sql("insert into t_fa_card_fin (frealcardmasterid, fbizperiodid) values (1, 202401), (2, 202402), (2, 202403), (2, 202404), (2, 202405), (2, 202406), (3, 202401)");
        assertTrue(upgrade("FaLease2Frm4FinCardUpgradeService", true).isSuccess());
        assertEquals("[[1, 202401, 1000, 800, 200], [2, 202402, 500, 400, 100], [2, 202403, 600, 450, 150], [2, 202404, 600, 450, 150], "
                + "[2, 202405, 700, 0, 700], [2, 202406, 700, 0, 700], [3, 202401, null, null, null]]",
                rows("select frealcardmasterid, fbizperiodid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfinancost from t_fa_card_fin order by 1, 2").toString());
    }

    @Test
    void changeBillUpgradeAddsTheChangedLeaseFieldsAndFillsTheBackups() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100)");
        sql("insert into t_fa_lease_contract_new (fid, fleaseliabori, fleaseliab) values (511, 1000, 800), (512, 1200, 800), (513, 1000, 600)");
        sql("insert into t_fa_lease_change_bill (fid, fbefcontractid, faftcontractid) values (21, 511, 512), (22, 511, 513)");
        sql("insert into t_fa_changebill (fid, forgid, fsourcetype, fsourceid) values (1, 100, '4', 21), (2, 100, '4', 22), (3, 100, '1', 21)");
        sql("insert into t_fa_changefieldentry (fid, fentryid, fseq, frealcardid, fdepreuseid, ffield, fassetnumber) values "
                + "(1, 1, 1, 7, 9, 'fa_card_fin.originalval', 'A7'), (2, 2, 1, 8, 9, 'fa_card_fin.originalval', 'A8'), "
                + "(2, 3, 2, 8, 9, 'fa_card_fin.leasedebtpresent', 'A8'), (3, 4, 1, 7, 9, 'fa_card_fin.originalval', 'A7')");
        sql("insert into t_fa_changebillrealentry (fid, fentryid) values (1, 31)");
        sql("insert into t_fa_changebillfinentry (fentryid, fbeforefininfo, fafterfininfo) values (31, '41', '42')");
        sql("insert into t_fa_changebak_fin (fid) values (41), (42), (43)");
        assertTrue(upgrade("FaLease2Frm4ChangeBillUpgradeService", true).isSuccess());
        assertEquals("[[1, 1, 7, A7, fa_card_fin.originalval, null, null], [1, 2, 7, A7, fa_card_fin.leasedebtorigin, 1000, 1200], "
                + "[1, 3, 7, A7, fa_card_fin.noconfirmfincost, 200, 400], [2, 1, 8, A8, fa_card_fin.originalval, null, null], "
                + "[2, 2, 8, A8, fa_card_fin.leasedebtpresent, null, null], [2, 3, 8, A8, fa_card_fin.noconfirmfincost, 200, 400], [3, 1, 7, A7, fa_card_fin.originalval, null, null]]",
                rows("select fid, fseq, frealcardid, fassetnumber, ffield, cast(fbeforevalue as decimal(23, 10)), cast(faftervalue as decimal(23, 10)) from t_fa_changefieldentry order by fid, fseq").toString());
        assertEquals("[[41, 1000, 800, 200], [42, 1200, 800, 400], [43, null, null, null]]",
                rows("select fid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfinancost from t_fa_changebak_fin order by fid").toString());
    }
}
