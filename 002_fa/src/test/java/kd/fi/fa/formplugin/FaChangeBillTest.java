/*
 * Exercises the change bill form through its model and view: defaults on a new bill, the real card
 * F7 that fills the entries from fin cards, and the save and voucher guards. It also covers the
 * original value and residual value computations and the truncation of the expected usage amount.
 * Tests set header fields such as org and change type before touching entries, and the F7's filter
 * is built from the org.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Change bill form defaults, real-card F7, save/voucher guards, original value and use periods. */
class FaChangeBillTest extends FaSeed002 {

    /**
     * Seeds the realaccountdate change item on each call, then opens a blank change bill in ADDNEW
     * status; the date-change test finds that item by number after this call.
     */
    static FormView newBill() {
        obj("fa_change_item", "number", "realaccountdate", "topic", "fa_card_real", "status", "C");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_change_dept");
        p.setStatus(OperationStatus.ADDNEW);
        return FormView.open(p);
    }

    @Test
    void newChangeBillPicksCardsOfItsOrgAndGuardsVoucherOps() {
        DynamicObject org = obj("bos_org", "number", "O1", "name", "Org1"), use = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        DynamicObject cat = obj("fa_assetcategory", "number", "01", "longnumber", "01");
        DynamicObject sys = build("fa_depresystem", "number", "DS");
        // The policy row ties category 01, the card's category, to the depreciation system both
        // books use.
        sys.getDynamicObjectCollection("assetpolicy_entry").addNew().set("assetcat", cat);
        SaveServiceHelper.save(new DynamicObject[] {sys});
        // The book is built on period 2024-03, and 2024-04 exists as well. The picked row's
        // business date is expected to be 2024-04-01, the first day of that later period.
        DynamicObject p = period(2024, 3), book = book(org, use, p, "depresystem", sys);
        period(2024, 4);
        obj("fa_change_type", "number", "0001"); // the preset workload change type
        DynamicObject type = build("fa_change_type", "number", "CT1");
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", obj("fa_change_item", "number", "originalval", "topic", "fa_card_fin"));
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject real = obj("fa_card_real", "number", "A1", "org", org, "billstatus", "C", "bizstatus", "READY", "assetcat", cat);
        real.set("masterid", real.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {real});
        // Two books: the main one and a second on use U2 with ismainbook false. The card gets a
        // fin card in each, both with original value 100.
        for (DynamicObject b : new DynamicObject[] {book, book(org, obj("fa_depreuse", "number", "U2", "taxdepre", false), p, "depresystem", sys, "ismainbook", false)}) {
            obj("fa_card_fin", "number", "A1", "org", org, "realcard", real, "realcardmasterid", real.getPkValue(), "depreuse", b.get("depreuse"), "assetbook", b,
                    "originalval", new BigDecimal("100"), "period", p, "bizperiod", p, "endperiod", 99999999999L, "billstatus", "C", "finaccountdate", date("2024-03-01"));
        }
        FormView view = newBill();
        // A new bill starts in status A with source type "2".
        assertEquals("A", view.getModel().getValue("billstatus").toString());
        assertEquals("2", view.getModel().getValue("sourcetype"));
        view.getModel().setValue("org", org);
        view.getModel().setValue("changetype", type);
        // Clicking main_add_row opens the real card list F7 as the first shown form instead of
        // adding a row.
        view.itemClick("main_add_row");
        ListShowParameter f7 = (ListShowParameter) view.shownForms.get(0);
        assertEquals("fa_realcard_listf7", f7.getFormId());
        // The F7's first list filter compares against the bill org's key, so only cards of that
        // org are offered.
        assertEquals(org.getPkValue(), ((QFilter) f7.getListFilterParameter().getQFilters().get(0)).getValue());
        // the picked card gets one row per book, with its fin card's values before the change
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(real.getPkValue()));
        // Returning the picked card through the F7 close callback is what creates the entry rows.
        view.closedCallBack(f7.getCloseCallBack(), picked);
        IDataModel m = view.getModel();
        // One row in each entry, matching the one main and the one non-main book seeded for the
        // card.
        assertEquals(1, m.getEntryRowCount("main_changebillentry"));
        assertEquals(1, m.getEntryRowCount("other_changebillentry"));
        assertEquals(real.getPkValue(), ((DynamicObject) m.getValue("m_realcard", 0)).getPkValue());
        // compareTo ignores scale, so 100 matches however many decimals the field stores.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) m.getValue("m_bef_originalval", 0)));
        assertEquals(date("2024-04-01"), m.getValue("m_bizdate", 0));
        // Flag A marks a bill needing no bookkeeping, so preview voucher returns null and the last
        // notice says no bookkeeping is needed.
        view.getModel().setValue("voucherflag", "A");
        assertNull(view.invokeOperation("previewvoucher"));
        assertEquals("当前变更单无需记账。", view.notifications.get(view.notifications.size() - 1));
    }

    @Test
    void submitAndNewRefusesAFutureDateChangeOfACardWhoseDateChangeWasAudited() {
        DynamicObject org = obj("bos_org", "number", "O1"), use = obj("fa_depreuse", "number", "U1");
        book(org, use, period(2024, 3));
        period(2024, 4);
        // The card's accounting date, 2024-03-01, lies in the book's period.
        DynamicObject real = obj("fa_card_real", "number", "A1", "org", org, "realaccountdate", date("2024-03-01"));
        real.set("masterid", real.getPkValue());
        // An audited bill (status C) already holding a realaccountdate change for this card. Per
        // the expected notice, this makes the card count as retrospectively adjusted.
        DynamicObject audited = build("fa_change_dept", "org", org, "billstatus", "C");
        DynamicObject f = audited.getDynamicObjectCollection("fieldentry").addNew();
        f.set("realcard1", real);
        f.set("field", "fa_card_real.realaccountdate");
        // The card's master id is set before this single save of both records.
        SaveServiceHelper.save(new DynamicObject[] {real, audited});
        FormView view = newBill();
        DynamicObject type = build("fa_change_type", "number", "CT1");
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem",
                BusinessDataServiceHelper.loadSingle("fa_change_item", new QFilter[] {new QFilter("number", "=", "realaccountdate")}));
        SaveServiceHelper.save(new DynamicObject[] {type});
        IDataModel m = view.getModel();
        m.setValue("org", org);
        m.setValue("changetype", type);
        // Entry values are set straight on the model here instead of through the F7.
        m.createNewEntryRow("main_changebillentry");
        m.setValue("m_realcard", real, 0);
        m.setValue("m_depreuse", use, 0);
        // The business date 2024-03-15 stays inside the card's period.
        m.setValue("m_bizdate", date("2024-03-15"), 0);
        // submitandnew returns null when refused, and the notice refers to row 1 of the main book.
        assertNull(view.invokeOperation("submitandnew"));
        assertTrue(view.notifications.get(0).startsWith("第1行主账簿的卡片已使用“追溯调整”，不可进行“未来适用”。"), view.notifications.toString());
    }

    @Test
    void saveWithUnchangedRowIsCancelled() {
        FormView view = newBill();
        // A fresh row has no after value that differs from a before value, so save returns null
        // and the notice names row 1.
        view.getModel().createNewEntryRow("main_changebillentry");
        assertNull(view.invokeOperation("save"));
        assertEquals("主账簿未发生变更（行号：1）。", view.notifications.get(0));
    }

    @Test
    void originalValueChangeKeepsChangeAndResidualInStep() {
        // Category 01.02 has no policy row of its own; the policy on long number 01 supplies the 5
        // percent residual rate used below.
        DynamicObject cat = obj("fa_assetcategory", "number", "01", "longnumber", "01.02");
        DynamicObject sys = build("fa_depresystem", "number", "DS");
        DynamicObject policy = sys.getDynamicObjectCollection("assetpolicy_entry").addNew();
        policy.set("assetcat", obj("fa_assetcategory", "number", "01x", "longnumber", "01"));
        policy.set("netresidualvalrate", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[] {sys});
        DynamicObject book = obj("fa_assetbook", "depresystem", sys);
        DynamicObject fin = obj("fa_card_fin", "assetbook", book, "assetcat", cat, "basecurrency",
                obj("bd_currency", "amtprecision", 2));
        IDataModel model = newBill().getModel();
        model.createNewEntryRow("main_changebillentry");
        // The before value is set first, because the change column is derived as after minus
        // before.
        model.setValue("m_bef_originalval", new BigDecimal("1000"), 0);
        model.setValue("m_fincard", fin, 0);
        // 1234.56 − 1000 puts 234.56 in the change column.
        model.setValue("m_aft_originalval", new BigDecimal("1234.56"), 0);
        assertEquals(new BigDecimal("234.56"), model.getValue("m_originalval_chg", 0));
        // The rate counts as a percentage: 1234.56 × 5 / 100 = 61.728, rounded to the currency's
        // amtprecision of 2 gives 61.73.
        assertEquals(new BigDecimal("61.73"), model.getValue("m_aft_preresidualval", 0));
        // Editing the change back-fills the after value: 1000 + (−300) = 700.
        model.setValue("m_originalval_chg", new BigDecimal("-300"), 0);
        assertEquals(new BigDecimal("700"), model.getValue("m_aft_originalval", 0));
        // a row without its fin card: the card counts as changed
        model.setValue("m_fincard", null, 0);
        KDBizException e = assertThrows(KDBizException.class, () -> model.setValue("m_aft_originalval", new BigDecimal("900"), 0));
        assertTrue(e.getMessage().contains("的财务卡片已经发生变动"));
    }

    @Test
    void expectedUseAfterValueDropsDecimalsWithoutWorkloadUnit() {
        IDataModel model = newBill().getModel();
        model.createNewEntryRow("main_changebillentry");
        // A fin card with no workload unit.
        model.setValue("m_fincard", obj("fa_card_fin", "workloadunit", null), 0);
        model.setValue("m_aft_preusingamount", new BigDecimal("12.9"), 0);
        // 12.9 becomes 12: the fraction is dropped, not rounded up.
        assertEquals(new BigDecimal("12"), model.getValue("m_aft_preusingamount", 0));
        model.setValue("m_fincard", obj("fa_card_fin", "workloadunit", obj("bd_measureunits", "number", "km")), 0);
        // With a workload unit set, the decimal is kept as entered.
        model.setValue("m_aft_preusingamount", new BigDecimal("12.5"), 0);
        assertEquals(new BigDecimal("12.5"), model.getValue("m_aft_preusingamount", 0));
    }
}
