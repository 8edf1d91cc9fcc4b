/*
 * Sets up a clear bill in status C whose details clear card R1 in both books and card R2 only in
 * the main use, then drives a new restart bill against it. Adding rows needs a restart date. Once
 * it is set, the shown picker excludes details of cards that were not cleared in every book.
 * Returning one picked detail through the close callback adds a row for each use of that card.
 * Deleting one of those rows removes the card's other rows too.
 */
package kd.fi.fa.formplugin.restartrealbill;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** A restart bill picks clear details of cards cleared in every book and keeps a card's rows together. */
class FaRestartRealBillTest extends FaSeed002 {
    /**
     * These fields are shared by the test and detail(); bill must be assigned before the first
     * detail() call.
     */
    DynamicObject org, main, second, p1, bill;

    /** A clear detail of the card in the use, on the saved clear bill: its id. */
    Object detail(DynamicObject card, DynamicObject use) {
        DynamicObject row = bill.getDynamicObjectCollection("detail_entry").addNew();
        Object[] kv = {"realcard", card, "depreuse", use, "assetvalue", new BigDecimal("1000"), "addupdepre", new BigDecimal("300"),
                "decval", BigDecimal.ZERO, "preresidualval", BigDecimal.TEN, "isclearall", "1", "assetqty", BigDecimal.ONE,
                "clearqty", BigDecimal.ONE};
        // Keys sit at even indexes and values at odd ones; an array of odd length would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return row.getPkValue();
    }

    @Test
    void restartPicksFullyClearedCardsAndDeletesCardRowsTogether() {
        org = obj("bos_org", "number", "O1", "name", "Org1");
        main = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        second = obj("fa_depreuse", "number", "U2", "taxdepre", false);
        p1 = period(2024, 1);
        book(org, main, p1);
        // The second book shares org and period but is not the main book, so R1 needs a detail in
        // both uses to count as fully cleared.
        book(org, second, p1, "ismainbook", false);
        bill = obj("fa_clearbill", "billno", "CB1", "org", org, "billstatus", "C", "clearsource", "ADDNEW", "cleardate", date("2024-01-05"), "clearperiod", p1);
        DynamicObject r1 = obj("fa_card_real", "number", "R1"), r2 = obj("fa_card_real", "number", "R2");
        Object d1 = detail(r1, main);
        detail(r1, second);
        // R2 is cleared only in the main use, so its detail d3 is the one the picker must exclude.
        Object d3 = detail(r2, main);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_restartrealbill");
        p.setStatus(OperationStatus.ADDNEW);
        FormView view = FormView.open(p);
        IDataModel m = view.getModel();
        m.setValue("org", org);
        view.itemClick("add_row");
        // The latest notification is read, so any raised earlier, for example when org was set, do
        // not affect the check.
        assertEquals("请填写记账日期。", view.notifications.get(view.notifications.size() - 1));
        m.setValue("restartdate", date("2024-01-20"));
        view.itemClick("add_row");
        List<QFilter> fs = ((ListShowParameter) view.shownForms.get(0)).getListFilterParameter().getQFilters();
        // The filter must be a "not in" whose value is exactly the set {d3}; the filters are
        // printed if the assertion fails.
        assertTrue(fs.stream().anyMatch(f -> "not in".equals(f.getCP()) && Set.of(d3).equals(f.getValue())), fs.toString());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(d1));
        // The callback is invoked directly with the plugin's class name and key; picking only d1
        // still yields two rows, one per use of R1.
        view.closedCallBack(new CloseCallBack(FaRestartRealBillEditPlugin.class.getName(), "call_back_clear"), picked);
        assertEquals(2, m.getEntryRowCount("restartentity"));
        // compareTo ignores scale, so 1000 and 1000.00 are treated as equal.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) m.getValue("restassetvalue", 0)));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) m.getValue("restclearqty", 1)));
        // The clear-all period is taken from the clear bill's clear period, p1.
        assertEquals(p1.getPkValue(), ((DynamicObject) m.getValue("clearallperiod", 1)).getPkValue());
        // deleting one use's row of the card drops its other row too
        m.deleteEntryRow("restartentity", 0);
        assertEquals(0, m.getEntryRowCount("restartentity"));
    }
}
