/*
 * Exercises the disposal bill's save, submit and unaudit checks. seed() sets up one organisation
 * with a main book and one real card; clearDetail() saves a clear bill with one detail row for
 * that card and loads the row through fa_cleardetail_base, and disposal() builds a draft that
 * points at such a row. Each test runs one batch mixing a good bill with failing ones and checks
 * the success count and messages; the save test also builds the lock configuration that save
 * follows and saves a second time to hit the already-disposed check.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, submit check and unaudit of a disposal bill (fa_disposal). */
public class DisposalOpsTest extends FaSeed003 {

    /**
     * Shared seed objects, reassigned by seed(); the book is created but not kept, as only org
     * needs it.
     */
    DynamicObject org, p3, real;

    void seed() {
        org = org(1);
        p3 = period(2024, 3);
        book(org, depreUse(11, "main"), p3, true);
        real = realCard(org, "C1", 1, "DELETE");
    }

    /** An audited (or not) clear bill of the card: its clear detail, as the view of its row gives it. */
    DynamicObject clearDetail(String status, String source) {
        // The default business date lies inside p3, before the disposal's date.
        return clearDetail(status, source, "2024-03-10");
    }

    DynamicObject clearDetail(String status, String source, String bizdate) {
        // The bill number joins status and source, so a merged clear bill is named QLCMERGE in the
        // submit message.
        DynamicObject clear = obj("fa_clearbill", "billno", "QL" + status + source, "org", org, "billstatus", status,
                "clearsource", source, "bizdate", d(bizdate));
        DynamicObject e = row(clear, "detail_entry", "realcard", real, "bizdate", d(bizdate));
        save(clear);
        // Loads the saved row by its pk, so the returned object's pk is the detail row id and its
        // clearbill_id points at the saved bill.
        return load("fa_cleardetail_base", e.getPkValue());
    }

    DynamicObject disposal(DynamicObject detail) {
        // The number takes the detail pk, so disposals of different details get different numbers;
        // two disposals of one detail share a number.
        DynamicObject b = obj("fa_disposal", "billno", "CZ" + detail.getPkValue(), "org", org, "bizdate", d("2024-03-25"), "billstatus", "A");
        row(b, "detail", "clearbill", detail, "realcard", real);
        return b;
    }

    @Test
    void saveDisposalOfAuditedClearBillOnlyOnce() {
        seed();
        // the disposal lock config: a save takes the clear details from READY to DISPOSAL
        DynamicObject config = obj("fa_pc_lock_config_n", "billno", "FA_DISPOSAL_CONFIG_01", "billstatus", "C", "usepurpose", "disposal",
                "lockedentitycode", obj("bos_entityobject", "id", "fa_cleardetail_base"));
        DynamicObject parent = row(config, "parententryentity", "parentbillentitycode", obj("bos_entityobject", "id", "fa_disposal"));
        // For fa_disposal, the save operation takes a detail's bizstatus from READY to DISPOSAL.
        row(parent, "statusentryentity", "operations", "save", "frombizstatus", "READY", "tobizstatus", "DISPOSAL");
        save(config);
        DynamicObject detail = clearDetail("C", "ADDNEW");
        DynamicObject good = disposal(detail);
        // The second disposal points at an unaudited clear bill (status A) and is refused, while
        // good is saved.
        OperationResult r = op("save", "fa_disposal", good, disposal(clearDetail("A", "ADDNEW")));
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("处置资产详情引用的清理单不为审核状态。"), msgs(r));
        assertNotNull(load("fa_disposal", good.getPkValue()));
        // the detail is locked under its card's number, and its clear bill's row is no longer ready
        assertEquals("C1", QueryServiceHelper.queryOne("fa_pc_lock_n", "lockeddatanum", null).getString("lockeddatanum"));
        DynamicObject clear = load("fa_clearbill", detail.getLong("clearbill_id"));
        assertEquals("DISPOSAL", clear.getDynamicObjectCollection("detail_entry").get(0).getString("bizstatus"));
        // A new disposal of the same detail is refused because row 1 has already been disposed.
        r = op("save", "fa_disposal", disposal(detail));
        assertTrue(msgs(r).contains("第1行分录已被处置。"), msgs(r));
    }

    @Test
    void submitDisposalChecksPeriodAndMergeSource() {
        seed();
        DynamicObject good = disposal(clearDetail("C", "ADDNEW"));
        DynamicObject merged = disposal(clearDetail("C", "MERGE"));
        // The clear date falls in the next month, past the last day of the disposal's period.
        DynamicObject late = disposal(clearDetail("A", "ADDNEW", "2024-04-02"));
        DynamicObject noBook = disposal(clearDetail("C", "ADDNEW"));
        // org(9) has no main book, so submit names it in the missing-book message.
        noBook.set("org", org(9));
        OperationResult r = op("submit", "fa_disposal", good, merged, late, noBook);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        // Only good is submitted, moving from A to B.
        assertEquals("B", load("fa_disposal", good.getPkValue()).getString("billstatus"));
        assertTrue(msgs(r).contains("清理单“QLCMERGE”由合并单产生，不允许做资产处置。"), msgs(r));
        assertTrue(msgs(r).contains("分录第1行：资产清理业务日期不能大于处置单业务日期对应期间最后一天。"), msgs(r));
        assertTrue(msgs(r).contains("核算组织“org9”对应的主账簿不存在。"), msgs(r));
    }

    @Test
    void unauditDisposalBlockedByDownstreamOrVoucher() {
        seed();
        DynamicObject free = disposal(clearDetail("C", "ADDNEW")), pushed = disposal(clearDetail("C", "ADDNEW")),
                vouched = disposal(clearDetail("C", "ADDNEW"));
        // The bills are set to audited (C) by direct save, without running an audit operation.
        for (DynamicObject b : new DynamicObject[]{free, pushed, vouched}) {
            b.set("billstatus", "C");
            save(b);
        }
        // pushed gets a downstream ar_finarbill with id 77, which blocks its unaudit.
        link("fa_disposal", pushed.getPkValue(), "ar_finarbill", 77L);
        // A tracker row whose sourcebillid is vouched makes it count as having a voucher.
        save("ai_daptracker", "sourcebillid", vouched.getPkValue());
        OperationResult r = op("unaudit", "fa_disposal", free, pushed, vouched);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        // The free bill goes back to draft (A) after unaudit.
        assertEquals("A", load("fa_disposal", free.getPkValue()).getString("billstatus"));
        assertTrue(msgs(r).contains("处置单存在下推单据，不能进行反审核。"), msgs(r));
        assertTrue(msgs(r).contains("单据已生成凭证，不允许反审核。"), msgs(r));
    }
}
