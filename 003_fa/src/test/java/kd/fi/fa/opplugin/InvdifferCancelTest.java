/*
 * Pushes clear bills from the rows of an audited inventory-difference bill through its form, then
 * cancels one row with the deletetarget operation. differ() seeds one org, a book at 2024-03, and
 * two real cards with fin cards dated 2024-02. It then saves a bill with two loss rows (quantity
 * -1, amount -500) still in handle status A. The test selects rows on the entry grid before each
 * action, so selection decides which rows and which pushed bills are affected. It ends by showing
 * that a pushed bill that has left draft blocks the cancel.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Cancelling the processing of inventory-difference rows deletes the draft bills pushed from them. */
class InvdifferCancelTest extends FaSeed003 {

    /** An audited difference bill with two loss rows, each on a card with a fin card of the main book (period 2024-03). */
    private static DynamicObject differ() {
        // Fin cards use 2024-02 while the book stands at 2024-03.
        DynamicObject org = org(1), use = depreUse(11, "main"), p2 = period(2024, 2);
        book(org, use, period(2024, 3), true);
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2), unit = save("bd_measureunits", "precision", 0);
        DynamicObject b = obj("fa_invdiffer", "org", org, "currency", cny, "billstatus", "C", "auditdate", d("2024-03-20"));
        for (int i = 1; i <= 2; i++) {
            DynamicObject real = realCard(org, "R" + i, 2, "READY"), fin = finCard(real, use, p2, 1000, 200);
            fin.set("currency", cny);
            save(fin);
            // Each row is a loss (inventorydiffer B) of one unit out of a book quantity of 2,
            // still unhandled (A).
            row(b, "fa_invdiffererentry", "number", "" + i, "realcard", real, "inventorydiffer", "B", "handlestatus", "A",
                    "bookquantity", 2, "differquantity", -1, "differamount", -500, "unit", unit);
        }
        save(b);
        codeRule("fa_clearbill", "CB");
        return b;
    }

    @Test
    void cancelSelectedRowDeletesItsDraftClearBillAndMarksBillPartlyHandled() {
        DynamicObject bill = differ();
        FormView view = FormView.open("fa_invdiffer", bill.getPkValue());
        EntryGrid grid = view.getControl("fa_invdiffererentry");
        grid.selectRows(0, 1);
        // Pushing with both rows selected produces one clear bill per row, two in total.
        view.itemClick("inventorypush", "inventorypush");
        assertEquals(2, QueryServiceHelper.query("fa_clearbill", "id", null).size());

        // Only row 0 is selected, so deletetarget removes just the bill pushed from it.
        grid.selectRows(0);
        assertTrue(view.invokeOperation("deletetarget").isSuccess());

        DynamicObject s = load("fa_invdiffer", bill.getPkValue());
        // With one row back at A and the other at C, the bill status becomes E, while rows 0 and 1
        // read A and C.
        assertEquals("E", s.getString("billstatus"));
        DynamicObjectCollection rows = s.getDynamicObjectCollection("fa_invdiffererentry");
        assertEquals("A", rows.get(0).getString("handlestatus"));
        assertEquals("C", rows.get(1).getString("handlestatus"));
        DynamicObjectCollection left = QueryServiceHelper.query("fa_clearbill", "id, billno, detail_entry.realcard.number as card", null);
        assertEquals(1, left.size());
        assertEquals("R2", left.get(0).getString("card")); // made from the row not selected

        // Submitting the remaining clear bill moves it out of draft; cancelling its row is then
        // refused with a message naming that bill's billno.
        assertTrue(op("submit", "fa_clearbill", load("fa_clearbill", left.get(0).get("id"))).isSuccess());
        grid.selectRows(1);
        assertEquals("下游清理单“[" + left.get(0).getString("billno") + "]”不是暂存状态，不允许删除。", msgs(view.invokeOperation("deletetarget")));
    }
}
