/*
 * Tests the asset dispatch forms fa_dispatch and fa_dispatch_in. open() seeds two leaf orgs, O1
 * (out) and O2 (in), books for both with CNY as base currency and one period, then opens the given
 * form as a new bill. card() adds ready cards of O1 and has to be called after open(), because it
 * uses out and unit. Picked cards come back through closedCallBack as rows built by picked(),
 * which FaDisposalTest reuses.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Dispatch bill form (orgs from asset units, cards picked), confirm of the in-bill, import. */
class FaDispatchBillTest extends FaSeed002 {
    /**
     * Filled by open() in each test. outBook is kept so that a test can close its period.
     */
    DynamicObject cny, p1, unit, out, in, outBook;

    /**
     * Builds an enabled org with one structure row (view 10, leaf) and saves it.
     */
    DynamicObject org(String number) {
        DynamicObject o = build("bos_org", "number", number, "name", number, "enable", "1");
        DynamicObject s = o.getDynamicObjectCollection("structure").addNew();
        s.set("view", 10L);
        s.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** A ready card of the out org (in the card store, the picker's base store and with its fin card). */
    DynamicObject card(String number, boolean withFinCard) {
        // masterid can only be set once the card has its key, hence the second save. The base
        // store row reuses the same id, with quantity 2 and unit pcs.
        DynamicObject c = obj("fa_card_real", "number", number, "org", out, "assetunit", out, "bizstatus", "READY", "billstatus", "C", "isbak", false);
        c.set("masterid", c.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {c});
        obj("fa_card_real_base", "id", c.getPkValue(), "number", number, "org", out, "unit", unit, "assetamount", new BigDecimal("2"), "isbak", false);
        // Cards seeded without a fin card are the ones the pick refuses in the first test.
        if (withFinCard) {
            obj("fa_card_fin", "org", out, "realcardmasterid", c.getPkValue(), "endperiod", 99999999999L, "finaccountdate", date("2024-01-01"));
        }
        return c;
    }

    /**
     * Seeds everything the forms read and opens the given form in ADDNEW status. Each call creates
     * new orgs O1 and O2, so it is called once per test.
     */
    FormView open(String form) {
        cny = obj("bd_currency", "number", "CNY", "amtprecision", 2);
        p1 = period(2024, 1);
        unit = obj("bd_measureunits", "number", "pcs");
        out = org("O1");
        in = org("O2");
        DynamicObject use = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        outBook = book(out, use, p1, "basecurrency", cny);
        book(in, use, p1, "basecurrency", cny);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setStatus(OperationStatus.ADDNEW);
        return FormView.open(p);
    }

    @Test
    void dispatchBillTakesOrgsFromAssetUnitsAndAddsPickedCards() {
        FormView view = open("fa_dispatch");
        IDataModel m = view.getModel();
        // Setting the out unit fills org with the same org and currency with the book's CNY.
        m.setValue("assetunit", out);
        assertEquals(out.getPkValue(), ((DynamicObject) m.getValue("org")).getPkValue());
        assertEquals(cny.getPkValue(), ((DynamicObject) m.getValue("currency")).getPkValue());
        // Dispatching within the same unit forces type A and locks the type. A different in-unit
        // unlocks it and shows evaluate.
        m.setValue("inassetunit", out);
        assertEquals("A", m.getValue("dispatchtype"));
        assertFalse(view.enabled.get("dispatchtype"));
        m.setValue("inassetunit", in);
        assertTrue(view.enabled.get("dispatchtype"));
        assertTrue(view.visible.get("evaluate"));
        m.setValue("dispatchdate", date("2024-01-15"));
        DynamicObject ok = card("R1", true), later = card("R2", false);
        CloseCallBack cb = new CloseCallBack(FaDispatchBillEditPlugin.class.getName(), "cardF7CallBack");
        // One bad card fails the whole pick: the last notification names R2 and no row is added,
        // not even for R1.
        view.closedCallBack(cb, picked(ok, later));
        assertEquals("资产编码：R2 存在后续业务或者是未来期间入账的卡片，不可做当前业务。", view.notifications.get(view.notifications.size() - 1));
        assertEquals(0, m.getEntryRowCount("dispatchentry"));
        // Picking R1 alone adds one row holding the card and the base store's quantity of 2.
        view.closedCallBack(cb, picked(ok));
        assertEquals(1, m.getEntryRowCount("dispatchentry"));
        assertEquals(ok.getPkValue(), ((DynamicObject) m.getValue("realcard", 0)).getPkValue());
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) m.getValue("dispatchqty", 0)));
        // changeapplier opens a bos_user list.
        view.click("changeapplier");
        assertEquals("bos_user", ((kd.bos.list.ListShowParameter) view.shownForms.get(0)).getBillFormId());
    }

    /**
     * Each selected row carries the card's key and number, the way a list picker returns them.
     */
    static ListSelectedRowCollection picked(DynamicObject... cards) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject c : cards) {
            ListSelectedRow r = new ListSelectedRow(c.getPkValue());
            r.setNumber(c.getString("number"));
            rows.add(r);
        }
        return rows;
    }

    /**
     * Confirming while the out book's closed period is p1 warns and stores no in-bill. After
     * reopening the period and setting a date, confirm stores one.
     */
    @Test
    void confirmWarnsOnClosedPeriodAndSavesTheInBillFirst() {
        FormView view = open("fa_dispatch_in");
        IDataModel m = view.getModel();
        m.setValue("assetunit", out);
        m.setValue("inassetunit", in);
        outBook.set("mxcloseperiod", p1);
        SaveServiceHelper.save(new DynamicObject[] {outBook});
        view.invokeOperation("faconfirm");
        assertTrue(view.notifications.contains("调出组织当前期间已关账，不能做调拨确认，请反关账后操作。"), view.notifications.toString());
        assertEquals(0, kd.bos.servicehelper.QueryServiceHelper.query("fa_dispatch_in", "id", null).size());
        outBook.set("mxcloseperiod", null);
        SaveServiceHelper.save(new DynamicObject[] {outBook});
        m.setValue("dispatchdate", date("2024-01-15"));
        view.invokeOperation("faconfirm");
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("fa_dispatch_in", "id", null).size());
    }

    /**
     * initImport fills the row's measurement and quantity from the card's base store record, found
     * by the card number.
     */
    @Test
    void importTurnsCardNumbersIntoIdsAndFillsUnitAndQuantity() {
        FormView view = open("fa_dispatch");
        DynamicObject c = card("R1", true);
        Map<String, Object> row = new HashMap<>(Map.of("realcard", new HashMap<>(Map.of("number", "R1"))));
        Map<String, Object> bill = new HashMap<>(Map.of("assetunit", Map.of("number", "O1"), "org", Map.of("number", "O1"), "dispatchentry", List.of(row)));
        view.initImport(List.of(bill));
        assertEquals(Map.of("number", "pcs"), row.get("measurement"));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) row.get("dispatchqty")));
        // importBill then replaces the card number with the card's id and marks the lookup with
        // importprop id.
        view.importBill(bill, null);
        Map<?, ?> card = (Map<?, ?>) row.get("realcard");
        assertEquals(c.getPkValue(), card.get("id"));
        assertEquals("id", card.get("importprop"));
    }
}
