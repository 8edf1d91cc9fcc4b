/*
 * Tests the submit, unaudit, audit and genclearbill operations of clear applications against one
 * book, one real card of 3 units and its financial card. seed builds that data into fields shared
 * by the helpers, so every test calls it first. apply saves an application with one entry row for
 * the given clear quantity. clearBillOf finds the clear bill generated from an application through
 * its srcbill field.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Clear applications (fa_clearapplybill) and the clear bills made from them. */
public class ClearApplyOpsTest extends FaSeed003 {

    /**
     * Filled by seed and read by apply and the tests, so seed must run before either.
     */
    DynamicObject org, use, p3, real, fin;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        DynamicObject book = book(org, use, p3, true);
        // The book's base currency has amtprecision 2, and the clear amounts asserted below all
        // come out at two decimals.
        book.set("basecurrency", save("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2));
        save(book);
        real = realCard(org, "C1", 3, "READY");
        fin = finCard(real, use, p3, 1000, 300);
        fin.set("basecurrency", book.get("basecurrency"));
        // The decrease value of 30 and pre-residual value of 50 are amounts that submit splits by
        // quantity share.
        fin.set("decval", dec(30));
        fin.set("preresidualval", dec(50));
        fin.set("isneeddepre", false);
        depreSetup(book, real, fin);
    }

    /**
     * Builds and saves an application with a clear date in March. A null qty leaves the entry
     * empty, and the bill number is built from qty, so an empty application is numbered SQnull.
     */
    DynamicObject apply(Object qty, String status) {
        DynamicObject b = obj("fa_clearapplybill", "billno", "SQ" + qty, "org", org, "cleardate", d("2024-03-15"),
                "billstatus", status, "isgenclearbill", true);
        if (qty != null) {
            row(b, "clrapplybill_entry", "realcard", real, "clearqty", qty);
        }
        save(b);
        return b;
    }

    @Test
    void submitClearApplyComputesClearAmountsByQtyShare() {
        seed();
        // The card has 3 units. Qty 1 is valid, qty 5 is more than the asset quantity, and the
        // empty bill has no entry, so only one submit succeeds.
        DynamicObject good = apply(1, "A"), tooMany = apply(5, "A"), empty = apply(null, "A");
        OperationResult r = op("submit", "fa_clearapplybill", good, tooMany, empty);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("第1行，清理数量不能大于资产数量。"), msgs(r));
        assertTrue(msgs(r).contains("清理申请单的分录为空。"), msgs(r));
        DynamicObject e = load("fa_clearapplybill", good.getPkValue()).getDynamicObjectCollection("clrapplybill_entry").get(0);
        // The share is 1 of 3 units: 1000/3 gives 333.33, 300/3 gives 100.00, the decrease 30/3
        // gives 10.00 and the pre-residual 50/3 gives 16.67.
        assertEquals(dec("333.33"), e.getBigDecimal("clearoriginalval"));
        assertEquals(dec("100.00"), e.getBigDecimal("clearaccumdepre"));
        assertEquals(dec("10.00"), e.getBigDecimal("cleardecval"));
        assertEquals(dec("16.67"), e.getBigDecimal("clearpreresidualval"));
        // Net worth is 333.33 − 100.00 = 233.33, and net amount takes off the 10.00 decrease share
        // to give 223.33.
        assertEquals(dec("233.33"), e.getBigDecimal("clearnetworth"));
        assertEquals(dec("223.33"), e.getBigDecimal("clearnetamount"));
        // Currency id 1 on the stored bill is the book's base currency set in seed.
        assertEquals(1L, load("fa_clearapplybill", good.getPkValue()).getLong("currency.id"));
    }

    @Test
    void unauditClearApplyDeletesItsDraftClearBill() {
        seed();
        DynamicObject a = apply(1, "C"), b = apply(2, "C");
        // QL1, made from a, is a draft (A). QL2, made from b, is submitted (B), and this blocks
        // the unaudit of b.
        DynamicObject draft = save("fa_clearbill", "billno", "QL1", "org", org, "srcbill", a.getPkValue(),
                "clearsource", "APPLY", "billstatus", "A");
        save("fa_clearbill", "billno", "QL2", "org", org, "srcbill", b.getPkValue(), "clearsource", "APPLY", "billstatus", "B");
        OperationResult r = op("unaudit", "fa_clearapplybill", a, b);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("清理单已提交。"), msgs(r));
        // The draft clear bill is deleted, and a goes back to status A with isgenclearbill
        // cleared.
        assertNull(load("fa_clearbill", draft.getPkValue()));
        DynamicObject stored = load("fa_clearapplybill", a.getPkValue());
        assertEquals("A", stored.getString("billstatus"));
        assertFalse(stored.getBoolean("isgenclearbill"));
    }

    /**
     * Queries the ids of clear bills whose srcbill is the application's pk and loads the first in
     * full. It returns null when there is none.
     */
    DynamicObject clearBillOf(DynamicObject apply) {
        DynamicObject[] bs = kd.bos.servicehelper.BusinessDataServiceHelper.load("fa_clearbill", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("srcbill", "=", apply.getPkValue())});
        return bs.length == 0 ? null : load("fa_clearbill", bs[0].getPkValue());
    }

    @Test
    void auditClearApplyGeneratesAuditedClearBill() {
        seed();
        DynamicObject a = apply(1, "B");
        // Cleared only in memory, so the true value asserted after the audit is set by the audit
        // itself.
        a.set("isgenclearbill", false);
        // A code rule for clear bills, so the generated bill can be numbered.
        codeRule("fa_clearbill", "QL");
        fin.set("period", period(2024, 2)); // added before the clear period: a partial clear is allowed
        save(fin);
        OperationResult r = op("audit", "fa_clearapplybill", a);
        assertTrue(r.isSuccess(), msgs(r));
        assertTrue(load("fa_clearapplybill", a.getPkValue()).getBoolean("isgenclearbill"));
        DynamicObject cb = clearBillOf(a);
        assertEquals("C", cb.getString("billstatus"));
        assertEquals("APPLY", cb.getString("clearsource"));
        DynamicObject e = cb.getDynamicObjectCollection("detail_entry").get(0);
        // isclearall is 2 for this partial clear of 1 of 3 units, against 1 for the full clear by
        // hand below.
        assertEquals("2", e.getString("isclearall"));
        assertEquals(dec("333.33"), e.getBigDecimal("assetvalue"));
        assertEquals(dec("10.00"), e.getBigDecimal("decval"));
        // the audit of the partial clear leaves 2 of 3 units and 2/3 of the value
        assertEquals(0, dec(2).compareTo(load("fa_card_real", real.getPkValue()).getBigDecimal("assetamount")));
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // 666.67 is 1000 − 333.33, read from the fin card row whose endperiod is 99999999999.
        assertEquals(0, dec("666.67").compareTo(kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_card_fin", "originalval",
                new kd.bos.orm.query.QFilter("endperiod", "=", 99999999999L).toArray()).getBigDecimal("originalval")));
    }

    @Test
    void auditClearApplyGeneratesNothingWhenBooksDisagree() {
        seed();
        DynamicObject a = apply(1, "B");
        a.set("isgenclearbill", false);
        // A second book, for another depreciation use, is still in period 2024-02 while the first
        // is in 2024-03. The audit succeeds, but no clear bill is generated and the flag stays
        // false.
        book(org, depreUse(12, "tax"), period(2024, 2), false);
        OperationResult r = op("audit", "fa_clearapplybill", a);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("C", load("fa_clearapplybill", a.getPkValue()).getString("billstatus"));
        assertFalse(load("fa_clearapplybill", a.getPkValue()).getBoolean("isgenclearbill"));
        assertNull(clearBillOf(a));
    }

    @Test
    void generateClearBillFromApplyByHand() {
        seed();
        // Clears all 3 of 3 units, so the generated bill clears the card fully.
        DynamicObject a = apply(3, "C");
        a.set("isgenclearbill", false);
        // Saved with the flag false so that genclearbill finds the application not yet generated.
        save(a);
        codeRule("fa_clearbill", "QL");
        OperationResult r = op("genclearbill", "fa_clearapplybill", a);
        assertTrue(r.isSuccess(), msgs(r));
        assertTrue(load("fa_clearapplybill", a.getPkValue()).getBoolean("isgenclearbill"));
        DynamicObject e = clearBillOf(a).getDynamicObjectCollection("detail_entry").get(0);
        assertEquals("1", e.getString("isclearall"));
        assertEquals(dec("1000.00"), e.getBigDecimal("assetvalue"));
        // The full clear made by hand sets the real card to DELETE, whereas the partial audit
        // above left it READY.
        assertEquals("DELETE", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }
}
