/*
 * Tests the validators shared by fixed-asset bills. The closed-period validators run directly
 * through check on unsaved department-change bills. The fin-card book-status, product-line and
 * material checks run through full operations. Each test starts from org 1, use 11, periods 2024-2
 * and 2024-3, and a stored main book in status C whose current period is 2024-3.
 */
package kd.fi.fa.opplugin.validator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Shared book, fin-card, product-line and material checks. */
class SharedValidatorsTest extends FaSeed003 {

    /**
     * Rebuilt by seed before each test; JUnit runs the superclass resetHost first, so these are
     * stored in a cleared store.
     */
    DynamicObject org, use, p2, p3, book;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p2 = period(2024, 2);
        p3 = period(2024, 3);
        book = book(org, use, p3, true);
    }

    @Test
    void closedPeriodsStopNewBusinessAndUnaudit() {
        // now lies in the book's current period 2024-3, and before lies in 2024-2.
        DynamicObject now = obj("fa_change_dept", "org", org, "changedate", d("2024-03-10"));
        DynamicObject before = obj("fa_change_dept", "org", org, "changedate", d("2024-02-10"));
        // With no close period set on the book, neither bill is refused and the joined message is
        // empty.
        assertEquals("", check(new AddBizBookClosePeriodValidator("org", "changedate"), "fa_change_dept", "submit", now, before));
        // Closing through 2024-2 refuses the bill dated in it, and the message names that period
        // by its name.
        book.set("mxcloseperiod", p2);
        save(book);
        assertEquals("账簿2024-2期已关账，不允许新增已关账期间的业务。",
                check(new AddBizBookClosePeriodValidator("org", "changedate"), "fa_change_dept", "submit", now, before));
        book.set("mxcloseperiod", p3);
        save(book);
        // With null as the date field the expected message speaks of the current period, which is
        // closed now that the close period is 2024-3.
        assertEquals("账簿当前期间已关账，不允许新增已关账期间的业务。", check(new AddBizBookClosePeriodValidator("org", null), "fa_change_dept", "submit", before));
        // Unaudit of both bills yields a single current-period message.
        assertEquals("账簿当前期间已关账，不允许反审核。",
                check(new UnAuditBizBookClosePeriodValidator("org", "changedate"), "fa_change_dept", "unaudit", now, before));
    }

    @Test
    void finCardOfBookStillInitialisingIsRefused() {
        // Status B marks a book still initialising; the fin card is pointed at it so the delete
        // operation's checks see that book.
        book.set("status", "B");
        save(book);
        DynamicObject fin = finCard(realCard(org, "F1", 1, "READY"), use, p3, 100, 0);
        fin.set("assetbook", book);
        // Checked with contains, so other messages in the result do not break the test.
        String m = msgs(op("delete", "fa_card_fin", fin));
        assertTrue(m.contains("操作失败，资产账簿未启用，请先结束初始化。"), m);
    }

    @Test
    void productLinesAndMaterialsMustBeUsableByTheOrg() {
        // ok is enabled and created by org 1, off is disabled, and other is enabled but created by
        // org 2.
        DynamicObject ok = save("bd_productline", "number", "PL1", "enable", "1", "createorg", org);
        DynamicObject off = save("bd_productline", "number", "PL2", "enable", "0", "createorg", org);
        DynamicObject other = save("bd_productline", "number", "PL3", "enable", "1", "createorg", org(2));
        DynamicObject a = obj("fa_card_real", "number", "C1", "org", org, "assetunit", org, "assetamount", 1, "productline", ok);
        DynamicObject b = obj("fa_card_real", "number", "C2", "org", org, "assetunit", org, "assetamount", 1, "productline", off);
        DynamicObject c = obj("fa_card_real", "number", "C3", "org", org, "assetunit", org, "assetamount", 1, "productline", other);
        // All three cards go in one save; only a passes, with one message per refused card in
        // input order.
        OperationResult r = op("save", "fa_card_real", a, b, c);
        assertEquals("产品线“PL2”不在可用范围内，操作失败。\n产品线“PL3”不在可用范围内，操作失败。", msgs(r));
        assertEquals(1, r.getSuccessPkIds().size());

        DynamicObject mat = save("bd_material", "number", "M1", "enable", "0", "createorg", org);
        DynamicObject bill = obj("fa_purchasebill", "org", org, "assetunit", org, "billno", "P1");
        // The first row carries a disabled material and the disabled product line, and the second
        // row only the usable line; the expected messages carry no row numbers.
        row(bill, "assetsentry", "materielfield", mat, "productline", off);
        row(bill, "assetsentry", "productline", ok);
        String m = msgs(op("save", "fa_purchasebill", bill));
        assertTrue(m.contains("产品线不在可用范围内，操作失败。\n物料不在可用范围内，操作失败。"), m);
    }
}
