/*
 * Exercises the engineering-transfer bill's save and submit row checks. bill() builds a draft of a
 * business type; tests add rows to the add entry (assetsentryadd) or the change entry
 * (assetsentrychange) and check that save keeps only the entry of the bill's type, that a card
 * repeated in the change entry is refused by number, and that submit copies the quantity to add.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save and submit of an engineering-transfer bill (fa_engineeringbill). */
public class EngineerOpsTest extends FaSeed003 {

    /** A bill of the type. */
    DynamicObject bill(String type) {
        // Bills of the same type share a number, such as the two type "1" bills in the save test.
        return obj("fa_engineeringbill", "billno", "GC" + type, "org", org(1), "assetunit", org(1), "businesstype", type, "billstatus", "A");
    }

    @Test
    void saveEngineeringBillKeepsOnlyTheEntryOfItsType() {
        // Type "0" gets both an add row and a change row; after save only the add row is stored.
        DynamicObject add = bill("0");
        row(add, "assetsentryadd", "new_assetqty", 3);
        row(add, "assetsentrychange", "realcardid", realCard(org(1), "C0", 1, "READY"));
        DynamicObject c1 = realCard(org(1), "C1", 1, "READY");
        DynamicObject dup = bill("1");
        row(dup, "assetsentrychange", "realcardid", c1);
        // The same card twice in the change entry gives the duplicate message naming C1.
        row(dup, "assetsentrychange", "realcardid", c1);
        DynamicObject empty = bill("1");
        OperationResult r = op("save", "fa_engineeringbill", add, dup, empty);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("资产信息分录行不能录入重复资产编码C1。"), msgs(r));
        // The row-less bill of type "1" fails with a "please fill in" message; only its opening is
        // checked, not the field it names.
        assertTrue(msgs(r).contains("请填写“"), msgs(r));
        DynamicObject stored = load("fa_engineeringbill", add.getPkValue());
        assertTrue(stored.getDynamicObjectCollection("assetsentrychange").isEmpty());
        assertEquals(1, stored.getDynamicObjectCollection("assetsentryadd").size());
    }

    @Test
    void submitKeepsADuplicateOfOneBillOffTheNextBill() {
        DynamicObject c1 = realCard(org(1), "C1", 1, "READY");
        DynamicObject dup = bill("1");
        row(dup, "assetsentrychange", "realcardid", c1);
        row(dup, "assetsentrychange", "realcardid", c1);
        DynamicObject good = bill("1");
        row(good, "assetsentrychange", "realcardid", realCard(org(1), "C2", 1, "READY"));
        // dup's failure does not stop good: the only message is dup's, and good still reaches B.
        OperationResult r = op("submit", "fa_engineeringbill", dup, good);
        assertEquals("资产信息分录行不能录入重复资产编码C1。", msgs(r));
        assertEquals("B", load("fa_engineeringbill", good.getPkValue()).getString("billstatus"));
    }

    @Test
    void submitEngineeringBillCopiesAddQty() {
        DynamicObject add = bill("0");
        row(add, "assetsentryadd", "new_assetqty", 3);
        OperationResult r = op("submit", "fa_engineeringbill", add);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject e = load("fa_engineeringbill", add.getPkValue()).getDynamicObjectCollection("assetsentryadd").get(0);
        // Submit copies new_assetqty 3 into addassetqtycreate.
        assertEquals(0, dec(3).compareTo(e.getBigDecimal("addassetqtycreate")));
        assertEquals("B", load("fa_engineeringbill", add.getPkValue()).getString("billstatus"));
    }
}
