/*
 * Runs several SQL-based upgrade services on rows inserted straight into their tables and checks
 * the repaired columns, including the failure reported when a table is missing.
 */
package kd.fi.fa.upgradeservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Upgrade services that repair data with SQL. */
class FaUpgradeSqlServicesTest extends FaSeed009 {
    @Test
    void bookMaxClosePeriodBecomesThePeriodBeforeTheCurrentOne() {
        // 202413 is an adjustment period, so the period before 202503 is 202402.
        sql("insert into t_bd_period (fid, ftypeid, fisadjustperiod) values (202401, 1, '0'), (202402, 1, '0'), (202413, 1, '1'), (202503, 1, '0'), (202504, 1, '0')");
        // Book 3 is not status C, book 4 is enabled in its current period, and book 6's current
        // period precedes its start, so all three stay null.
        sql("insert into t_fa_assetbook (fid, fstatus, facctperiodtypeid, fenableperiodid, fcurrentperiodid, fmxcloseperiodid) values (1, 'C', 1, 202401, 202503, null), "
                + "(2, 'C', 1, 202401, 202504, 202402), (3, 'B', 1, 202401, 202503, null), (4, 'C', 1, 202503, 202503, null), (5, 'C', 1, 202401, 202503, 202503), "
                + "(6, 'C', 1, 202402, 202401, null)");
        UpgradeResult r = upgrade("FaAssetBookCloseBookUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Book 2's 202402 is replaced by 202503, the period before 202504, while book 5 keeps
        // 202503 rather than dropping to 202402.
        assertEquals(List.of(List.of(1L, 202402L), List.of(2L, 202503L), List.of(5L, 202503L)),
                rows("select fid, fmxcloseperiodid from t_fa_assetbook where fmxcloseperiodid is not null order by fid"));
    }

    @Test
    void leaseChangeCheckItemStatusIsReset() {
        ORM.create().save(new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("bos_org")});
        sql("insert into t_fcm_checkitemstatus (fid, fcheckitemid, fiseffective) values (2111775756945605632, 1, '1'), (7, 1, '1')");
        assertTrue(upgrade("FaLeaseChangePushAssetChangeBillCheckItemUpgradeService", false).isSuccess());
        // The org id is read back because the store assigns it on save.
        long root = ORM.create().query("bos_org", "id", null).get(0).getLong("id");
        // Only the row with the fixed id is rewritten, taking the saved org as its use org; row 7
        // is untouched.
        assertEquals("[[7, 1, 1, null, null], [2111775756945605632, 2083477876824777728, 0, 445463412634342400, " + root + "]]",
                rows("select fid, fcheckitemid, fiseffective, fsubbizappid, fuseorgid from t_fcm_checkitemstatus order by fid").toString());
    }

    @Test
    void splitBillMediateRowsTakeTheSplitCardsChangeMode() {
        // Only row 1 qualifies: row 2's card A2 is not in the split detail, row 3 has change type
        // 1, and row 4 comes from a clear bill.
        sql("insert into t_fa_rpt_mediate (fid, fsourceid, fassetnumber, fsourcetype, fchangetype, fchangemodeid) values (1, 10, 'A1', 'fa_assetsplitbill', '2', 0), "
                + "(2, 10, 'A2', 'fa_assetsplitbill', '2', 0), (3, 10, 'A1', 'fa_assetsplitbill', '1', 0), (4, 10, 'A1', 'fa_clearbill', '2', 0)");
        sql("insert into t_fa_assetsplitbill (fid) values (10)");
        sql("insert into t_fa_assetsplitentry (fid, fentryid) values (10, 100)");
        // The change mode is found via split bill 10, its entry 100, and the detail line whose
        // card number matches the row's asset number.
        sql("insert into t_fa_assetsplitentry_d (fentryid, fcardnumber, foriginmethodid) values (100, 'A1', 55), (100, 'A3', 66)");
        assertTrue(upgrade("FaSplitBillRptMediateUpgradeService", true).isSuccess());
        assertEquals(List.of(List.of(1L, 55L), List.of(2L, 0L), List.of(3L, 0L), List.of(4L, 0L)),
                rows("select fid, fchangemodeid from t_fa_rpt_mediate order by fid"));
    }

    @Test
    void changeBillEntryMigrationReportsFailureAndInitCardsTakeTheirOriginalValue() {
        assertTrue(upgrade("FaChangeBillEntryFieldUpgradeService", false).isSuccess());
        // Renaming the table away makes the next run fail; it is restored straight after that run,
        // before any assertion can stop the test.
        sql("alter table t_fa_changebill rename to t_fa_changebill_gone");
        UpgradeResult r = upgrade("FaChangeBillEntryFieldUpgradeService", false);
        sql("alter table t_fa_changebill_gone rename to t_fa_changebill");
        assertFalse(r.isSuccess());
        assertTrue(r.getErrorInfo().contains("t_fa_changebill"), r.getErrorInfo());
        // Only card 1 changes: card 2's original value is 0, card 3 is not in period 0, and card 4
        // already has a change of 30.
        sql("insert into t_fa_card_fin (fid, fperiodid, foriginalval, fmonthorigvalchg) values (1, 0, 100, 0), (2, 0, 0, 0), (3, 202401, 100, 0), (4, 0, 100, 30)");
        assertTrue(upgrade("FaInitFinMonthOrigvalChgUpgradeService", false).isSuccess());
        assertEquals("[[1, 100], [2, 0], [3, 0], [4, 30]]", rows("select fid, fmonthorigvalchg from t_fa_card_fin order by fid").toString());
    }

    @Test
    void auditedLeaseChangesGetThePeriodOfTheirAmortizationDate() {
        sql("insert into t_bd_period (fid, ftypeid, fisadjustperiod, fbegindate, fenddate) values (202401, 1, '0', '2024-01-01', '2024-01-31'), "
                + "(202402, 1, '0', '2024-02-01', '2024-02-29')");
        sql("insert into t_fa_lease_init (fid, forgid, fperiodtypeid) values (1, 100, 1)");
        // Bill 1 gets 202402 from its date. Bill 2 is not audited, bill 3 already has a period,
        // and org 200 has no lease init row, so those three keep their values.
        sql("insert into t_fa_lease_change_bill (fid, forgid, fbillstatus, famortizationperiodid, famortizationdate) values (1, 100, 'C', 0, '2024-02-10'), "
                + "(2, 100, 'B', 0, '2024-02-10'), (3, 100, 'C', 202401, '2024-02-10'), (4, 200, 'C', 0, '2024-01-10')");
        assertTrue(upgrade("FaLeaseChgAmortPerdUpgradeService", true).isSuccess());
        assertEquals("[[1, 202402], [2, 0], [3, 202401], [4, 0]]",
                rows("select fid, famortizationperiodid from t_fa_lease_change_bill order by fid").toString());
    }
}
