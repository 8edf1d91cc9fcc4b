/*
 * Runs save, submit, audit and unaudit of purchase-transfer bills (fa_purchasebill) for one org
 * with one book at 2024-03 in CNY. seed() fills the shared fields org and cny and sets the book's
 * base currency, so each test calls it before building bills with bill(...). Every call mixes one
 * accepted bill with refused ones and checks that exactly one id succeeds. The assertions cover
 * main-line selection, the 113 row total, currency filling, the integer quantity check for
 * splitting and the block on unauditing once a real card exists.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit and unaudit of a purchase-transfer bill (fa_purchasebill). */
public class PurchaseBillOpsTest extends FaSeed003 {

    /**
     * Filled by seed(); JUnit creates a new instance for each test, so each test must call seed()
     * first.
     */
    DynamicObject org, cny;

    void seed() {
        org = org(1);
        // The currency gets id 1, which the assertions compare against.
        cny = save("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        DynamicObject book = book(org, depreUse(11, "main"), period(2024, 3), true);
        book.set("basecurrency", cny);
        save(book);
    }

    /** A bill of the build way with rows of (qty, main line). */
    DynamicObject bill(String no, String buildWay, Object... rows) {
        // rows is read in pairs of (quantity, main-line flag), so an odd count would index past
        // the end; each row gets 100 net plus 13 tax.
        DynamicObject b = obj("fa_purchasebill", "billno", no, "org", org, "assetunit", org, "buildway", buildWay, "billstatus", "A");
        for (int i = 0; i < rows.length; i += 2) {
            row(b, "assetsentry", "assetqty", rows[i], "ismainline", rows[i + 1], "notaxamount", 100, "taxamount", 13);
        }
        return b;
    }

    @Test
    void savePurchaseBillFillsMainLineTotalsAndCurrency() {
        seed();
        // good has no main line and gets one on save; twoMain is refused because whole-bill
        // building (way 3) allows exactly one main line.
        DynamicObject good = bill("P1", "3", 1, false, 1, false), twoMain = bill("P2", "3", 1, true, 1, true);
        DynamicObject badDept = bill("P3", "1", 1, false);
        // A handling org that is not usable for the asset org is refused with a message naming it.
        badDept.set("handleorg", save("bos_org", "id", 99L, "number", "D99", "name", "外部门"));
        OperationResult r = op("save", "fa_purchasebill", good, twoMain, badDept);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("采购转固单整单建卡有且仅有一个主信息行。"), msgs(r));
        assertTrue(msgs(r).contains("经办部门：外部门当前资产组织不可用，请重新选择部门。"), msgs(r));
        DynamicObject s = load("fa_purchasebill", good.getPkValue());
        assertEquals(1L, s.getLong("basecurrency.id"));
        assertEquals(1L, s.getLong("purchasecurrency.id"));
        DynamicObject e0 = s.getDynamicObjectCollection("assetsentry").get(0);
        // The first row is made the main line and the second stays not main.
        assertTrue(e0.getBoolean("ismainline"));
        assertFalse(s.getDynamicObjectCollection("assetsentry").get(1).getBoolean("ismainline"));
        // Total 113 = 100 net + 13 tax.
        assertEquals(0, dec(113).compareTo(e0.getBigDecimal("totalamount")));
        assertEquals(1L, e0.getLong("currency.id"));
    }

    @Test
    void submitPurchaseBillSetsLeftQty() {
        seed();
        // Way 2 splits cards by quantity, so 2 passes while 2.5 is refused as not an integer;
        // empty has no rows at all.
        DynamicObject good = bill("P1", "2", 2, false), half = bill("P2", "2", 2.5, false), empty = bill("P3", "1");
        DynamicObject usd = bill("P4", "1", 1, false);
        // A base currency other than the main book's is refused.
        usd.set("basecurrency", save("bd_currency", "id", 2L, "number", "USD"));
        good.set("basecurrency", cny);
        half.set("basecurrency", cny);
        empty.set("basecurrency", cny);
        OperationResult r = op("submit", "fa_purchasebill", good, half, empty, usd);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("分录第1行：数量不为整数，不能以数量拆分建卡。"), msgs(r));
        assertTrue(msgs(r).contains("请至少录入一条分录信息。"), msgs(r));
        assertTrue(msgs(r).contains("本位币必须是主账簿本位币"), msgs(r));
        DynamicObject s = load("fa_purchasebill", good.getPkValue());
        assertEquals("B", s.getString("billstatus"));
        // Submit moves the bill to B and sets the quantity left to the full quantity, 2.
        assertEquals(0, dec(2).compareTo(s.getDynamicObjectCollection("assetsentry").get(0).getBigDecimal("assetqtyleft")));
    }

    @Test
    void auditAndUnauditPurchaseBill() {
        seed();
        DynamicObject good = bill("P1", "3", 1, true), twoMain = bill("P2", "3", 1, true, 1, true);
        good.set("billstatus", "B");
        twoMain.set("billstatus", "B");
        // Both bills are submitted (B); only the one with a single main line is audited.
        OperationResult r = op("audit", "fa_purchasebill", good, twoMain);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("采购转固单整单建卡有且仅有一个主信息行。"), msgs(r));
        DynamicObject s = load("fa_purchasebill", good.getPkValue());
        assertEquals("C", s.getString("billstatus"));
        assertEquals(0, dec(113).compareTo(s.getDynamicObjectCollection("assetsentry").get(0).getBigDecimal("totalamount")));
        // a bill whose generated real card still exists cannot be unaudited
        DynamicObject pushed = bill("P3", "1", 1, false);
        pushed.set("billstatus", "C");
        save(pushed);
        // The link ties the bill to a still existing real card, which blocks its unaudit.
        link("fa_purchasebill", pushed.getPkValue(), "fa_card_real", realCard(org, "C1", 1, "READY").getPkValue());
        r = op("unaudit", "fa_purchasebill", s, pushed);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("采购转固单已经生成实物卡片，反审核失败"), msgs(r));
        // The audited bill without a card goes back to A in the same call.
        assertEquals("A", load("fa_purchasebill", good.getPkValue()).getString("billstatus"));
    }
}
