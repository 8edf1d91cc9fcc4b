/*
 * Exercises the shared validators through the disposal, dispatch, dispatch-in confirm and
 * clear-application operations. seed builds an org with an enabled book and one real card with a
 * 1000/200 fin card and its depreciation setup. It has no BeforeEach annotation, so each test that
 * needs it calls it first; the disposal test runs without it. Each test asserts on the joined
 * operation messages.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** The shared validators of disposal, dispatch and clear-application bills. */
class BizBillValidatorsTest extends FaSeed003 {

    DynamicObject org, use, p3, book, real, fin;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        book = book(org, use, p3, true);
        real = realCard(org, "C1", 1, "READY");
        fin = finCard(real, use, p3, 1000, 200);
        depreSetup(book, real, fin);
    }

    @Test
    void disposalRejectsMergedClearBillsAndDuplicateInvoiceNumbers() {
        // The clear bill is marked as coming from a merge, and the disposal refers to its detail
        // row loaded as fa_cleardetail_base.
        DynamicObject merged = obj("fa_clearbill", "billno", "QLM", "org", org(1), "billstatus", "C", "clearsource", "MERGE");
        DynamicObject e = row(merged, "detail_entry");
        save(merged);
        DynamicObject b = obj("fa_disposal", "billno", "CZ1", "org", org(1));
        row(b, "detail", "clearbill", load("fa_cleardetail_base", e.getPkValue()));
        // FP1 appears twice, with an empty invoice number between the two rows.
        row(b, "invoice", "invoicenumber", "FP1");
        row(b, "invoice", "invoicenumber", "");
        row(b, "invoice", "invoicenumber", "FP1");
        OperationResult r = op("save", "fa_disposal", b);
        assertTrue(msgs(r).contains("清理单“QLM”由合并单产生，不允许做资产处置。"), msgs(r));
        assertTrue(msgs(r).contains("发票号码不能重复"), msgs(r));
    }

    @Test
    void dispatchSubmitChecksPeriodInOrgAndLeaseCards() {
        seed();
        DynamicObject lease = realCard(org, "L1", 1, "READY");
        lease.set("sourceflag", "LEASECONTRACT");
        save(lease);
        // The April dispatch date lies outside the book's March period, and org 2 has no asset
        // book.
        DynamicObject late = obj("fa_dispatch", "billno", "DB1", "org", org, "inorg", org(2), "dispatchdate", d("2024-04-10"));
        period(2024, 4);
        row(late, "dispatchentry", "realcard", real);
        DynamicObject leased = obj("fa_dispatch", "billno", "DB2", "org", org, "inorg", org(2), "dispatchdate", d("2024-03-20"));
        row(leased, "dispatchentry", "realcard", lease);
        OperationResult r = op("submit", "fa_dispatch", late, leased);
        // Neither bill passes; the messages must cover the period, the missing in-org book and the
        // lease card L1.
        assertEquals(0, r.getSuccessPkIds().size());
        String m = msgs(r);
        assertTrue(m.contains("当前业务日期不在多个账簿当前期间的日期范围内。"), m);
        assertTrue(m.contains("调入组织没有资产账簿"), m);
        assertTrue(m.contains("租赁合同生成的资产：L1，不可以进行该业务。"), m);
    }

    @Test
    void dispatchConfirmNeedsInOrgBook() {
        seed();
        // The app parameter is set for org 902, the dispatch's in-org, before the confirm, which
        // is expected to fail because that org has no book with a base currency.
        SystemParamServiceHelper.setAppParameter("83bfebc800001aac", 902L, "originvalue", "C");
        DynamicObject b = obj("fa_dispatch", "billno", "DB1", "org", org, "inorg", org(902), "currency", save("bd_currency", "number", "CNY"));
        OperationResult r = op("faconfirm", "fa_dispatch_in", b);
        assertTrue(msgs(r).contains("调入组织不存在有本位币的资产账簿。"), msgs(r));
    }

    @Test
    void clearApplySubmitChecksQuantityAndDates() {
        seed();
        DynamicObject twoUnits = realCard(org, "C2", 2, "READY");
        finCard(twoUnits, use, p3, 100, 0);
        DynamicObject b = obj("fa_clearapplybill", "billno", "SQ1", "org", org, "cleardate", d("2024-03-15"), "billstatus", "A");
        // real has 1 unit but asks to clear 2, reported as a changed or split card on row 1;
        // twoUnits asks to clear 0, reported on row 2.
        row(b, "clrapplybill_entry", "realcard", real, "clearqty", 2);
        row(b, "clrapplybill_entry", "realcard", twoUnits, "clearqty", 0);
        OperationResult r = op("submit", "fa_clearapplybill", b);
        String m = msgs(r);
        assertTrue(m.contains("第1行，资产已做变更或拆分业务，需要重新提交清理申请。"), m);
        assertTrue(m.contains("第2行，清理数量应大于0。"), m);
    }
}
