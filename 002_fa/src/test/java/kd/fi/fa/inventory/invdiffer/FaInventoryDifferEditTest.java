/*
 * Tests the inventory difference bill. Each test starts from a fresh currency, an org set as the
 * current org, a unit, a period, one scheme entry and one task. record() creates a counted record
 * with its own card. A new bill takes its currency from the main book of the org. Adding
 * differences needs a scheme and opens a scheme-task picker; its callback turns records that
 * differ into entry rows and computes their amounts. Further tests cover a pick with no
 * differences, an org without a book, and button states by bill status.
 */
package kd.fi.fa.inventory.invdiffer;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** The inventory difference bill takes its rows from the counted records of the picked tasks. */
class FaInventoryDifferEditTest extends FaSeed002 {
    /**
     * These fields are reassigned by seed() before every test, so no test sees another's objects.
     */
    DynamicObject cny, org, unit, p1, entry, task;

    @BeforeEach
    void seed() {
        cny = obj("bd_currency", "number", "CNY", "amtprecision", 2);
        org = obj("bos_org", "name", "O1");
        unit = obj("bd_measureunits", "number", "pcs");
        p1 = period(2024, 1);
        entry = obj("fa_inventscheme_entry", "billstate", "A");
        task = obj("fa_inventory_task", "number", "T1");
        kd.bos.context.RequestContext.get().setOrgId((Long) org.getPkValue()); // a new bill's org is the current org
    }

    /**
     * The card number is "R" plus the two quantities, so two records with equal quantities share a
     * number, for example R11; every record is in bill state C.
     */
    DynamicObject record(String state, int book, int counted) {
        DynamicObject card = obj("fa_card_real", "number", "R" + book + counted, "unit", unit);
        return obj("fa_inventory_record", "realcard", card, "inventschemeentry", entry, "inventorytask", task, "billstate", "C",
                "inventorystate", state, "bookquantity", BigDecimal.valueOf(book), "inventoryquantity", BigDecimal.valueOf(counted),
                "number", card.getString("number"));
    }

    @Test
    void pickedTasksGiveDifferenceRowsWithLossAmounts() {
        DynamicObject use = obj("fa_depreuse", "number", "U1", "default", "1");
        book(org, use, p1, "basecurrency", cny);
        // Booked 3 and counted 2 makes a loss of one unit; of the four records, only this one and
        // a gain yield rows.
        DynamicObject loss = record("B", 3, 2);
        record("A", 1, 2);
        record("A", 1, 1);
        record("C", 1, 3);
        obj("fa_card_fin", "realcardmasterid", loss.getDynamicObject("realcard").getPkValue(), "depreuse", use,
                "originalval", new BigDecimal("1000"), "endperiod", 99999999999L, "bizperiod", 202312L, "clearperiod", 0L);

        FormView view = FormView.open("fa_invdiffer");
        IDataModel m = view.getModel();
        // The currency comes from the base currency of the book for the current org.
        assertEquals(cny.getPkValue(), ((DynamicObject) m.getValue("currency")).getPkValue());
        view.itemClick("inventorydifferadd");
        // Without a scheme the add button only notifies and shows no picker.
        assertEquals("请先选择“盘点方案”。", view.notifications.get(0));
        m.setValue("inventscheme", obj("fa_inventscheme", "billstate", "A"));
        view.itemClick("inventorydifferadd");
        FormShowParameter picker = view.shownForms.get(0);
        assertEquals("fa_invdiffer_scheme_task", picker.getFormId());
        // The picker gets a JSON string; it is only checked to contain the org id text.
        assertTrue(((String) picker.getCustomParam("jsonstringschemetaskform")).contains(String.valueOf(org.getPkValue())));

        view.closedCallBack(picker.getCloseCallBack(), List.of(Map.of("inventscheme", entry.getPkValue(),
                "inventorytask", task.getPkValue(), "assetunit", org.getPkValue())));
        // Four records give two rows, the loss first and then a gain.
        assertEquals(2, m.getEntryRowCount("fa_invdiffererentry"));
        assertEquals("B", m.getValue("inventorydiffer", 0));
        // The status is compared as a boxed Integer, so the model must hold 3 and not a Long or
        // String.
        assertEquals(3, m.getValue("inventorydifferstatus", 0));
        assertEquals(new BigDecimal("-1.00"), m.getValue("differquantity", 0));
        // 1000 original value × −1 unit ÷ 3 booked = −333.333…, rounded to the currency's 2 places
        // gives −333.33.
        assertEquals(new BigDecimal("-333.33"), m.getValue("differamount", 0));
        // Only the loss row's unit cell is locked; row 1 has no entry in the enabled map at all.
        assertEquals(false, view.enabled.get("unit#0"));
        assertEquals("A", m.getValue("inventorydiffer", 1));
        assertEquals(2, m.getValue("inventorydifferstatus", 1));
        assertNull(view.enabled.get("unit#1"));
        // The header loss total is the sum of the loss rows, given as a positive value.
        assertEquals(new BigDecimal("333.33"), m.getValue("inventorylossamount"));

        // a gain row takes only an ADD change mode, and its picker offers only those
        DynamicObject reduce = obj("fa_changemode", "type", "REDUCE");
        m.setValue("changemode", reduce, 1);
        // A REDUCE mode on a gain row is cleared to null rather than kept.
        assertNull(m.getValue("changemode", 1));
        assertEquals("[type = ADD]", ((kd.bos.list.ListShowParameter) view.beforeF7Select("changemode", 1).getFormShowParameter())
                .getListFilterParameter().getQFilters().toString());
        m.setValue("changemode", reduce, 0);
        // The loss row accepts the same REDUCE mode.
        assertEquals(reduce.getPkValue(), ((DynamicObject) m.getValue("changemode", 0)).getPkValue());
    }

    @Test
    void pickWithoutDifferencesLeavesTheBillEditable() {
        book(org, obj("fa_depreuse", "number", "U1", "default", "1"), p1, "basecurrency", cny);
        record("A", 1, 1);
        FormView view = FormView.open("fa_invdiffer");
        view.closedCallBack(new CloseCallBack(FaInventoryDifferEditPlugin.class.getName(), "call_back_key_invdiffer_info"),
                List.of(Map.of("inventscheme", entry.getPkValue(), "inventorytask", task.getPkValue(), "assetunit", org.getPkValue())));
        // The only record has equal booked and counted quantities, so no rows are made and a
        // failure message is shown.
        assertEquals(0, view.getModel().getEntryRowCount("fa_invdiffererentry"));
        assertTrue(view.messages.get(0).startsWith("盘点差异生成失败"));
        view.getModel().setValue("org", obj("bos_org", "name", "O2"));
        // Changing org fetches the currency again, and O2 has no book, so the notification
        // appears.
        assertEquals("获取核算组织主账簿的币别失败，请检查核算组织是否为空或相关配置是否有误。", view.notifications.get(0));
    }

    @Test
    void buttonsFollowTheBillStatusAndAnOrgWithoutBookIsReported() {
        FormView view = FormView.open("fa_invdiffer");
        // No book was seeded in this test, so opening already reports the currency failure.
        assertEquals("获取核算组织主账簿的币别失败，请检查核算组织是否为空或相关配置是否有误。", view.notifications.get(0));
        // Null callback data is accepted and adds no rows.
        view.closedCallBack(new CloseCallBack(FaInventoryDifferEditPlugin.class.getName(), "call_back_key_invdiffer_info"), null);
        assertEquals(0, view.getModel().getEntryRowCount("fa_invdiffererentry"));

        DynamicObject bill = obj("fa_invdiffer", "org", org, "billstatus", "D");
        view = FormView.open("fa_invdiffer", bill.getPkValue());
        assertEquals(true, view.visible.get("inventoryhandle"));
        assertEquals(false, view.visible.get("bar_save"));
        // In status D the handle button shows, save is hidden and the scheme is locked.
        assertEquals(false, view.enabled.get("inventscheme"));

        bill = obj("fa_invdiffer", "org", org, "billstatus", "B");
        view = FormView.open("fa_invdiffer", bill.getPkValue());
        assertEquals(false, view.visible.get("inventoryhandle"));
        assertTrue(view.invokeOperation("audit").isSuccess());
        // A successful audit moves the bill out of B, and the handle button appears without the
        // form being reopened.
        assertEquals(true, view.visible.get("inventoryhandle"));
        assertEquals(false, view.enabled.get("billstatus"));
    }
}
