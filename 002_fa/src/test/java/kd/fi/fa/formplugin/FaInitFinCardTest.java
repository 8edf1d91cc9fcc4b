/*
 * Covers the initial financial card form in two ways. The first test opens a card whose book is
 * still in initialization (status B) and checks the field locks and defaults applied on load. It
 * then traces up to the real card list, saves the book as C and reopens the card to see it locked.
 * The second test prepares two import rows and then imports one of them into a card bound by the
 * fin card import test helper.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** The initial financial card (locks by book, trace up to its real card) and its import. */
class FaInitFinCardTest extends FaSeed002 {
    @Test
    void initialCardLocksByBookAndTracesUpToRealCard() {
        DynamicObject org = obj("bos_org", "number", "O1", "name", "Org1"), p1 = period(2024, 1);
        DynamicObject book = book(org, obj("fa_depreuse", "number", "U1"), p1, "status", "B");
        DynamicObject real = obj("fa_card_real", "number", "A1", "assetunit", org, "sourceflag", "INITLEASECONTRACT");
        // showcurrency true and bizperiod p1 are stored so that the test can see the form clear
        // them on load, as the assertions below expect.
        DynamicObject fin = obj("fa_initcard_fin", "number", "A1", "org", org, "assetbook", book, "realcard", real,
                "realcardmasterid", 5L, "period", p1, "bizperiod", p1, "billstatus", "A", "showcurrency", true,
                "networth", BigDecimal.ONE, "netamount", BigDecimal.ONE);
        FormView view = FormView.open("fa_initcard_fin", fin.getPkValue());
        // While the book is in status B, the save button shows but accumulated-year depreciation
        // and the finance account date stay disabled.
        assertTrue(view.visible.get("bar_save"));
        assertFalse(view.enabled.get("addupyeardepre"));
        assertFalse(view.enabled.get("finaccountdate"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("showcurrency"));
        assertNull(view.getModel().getValue("bizperiod"));
        // The form replaces the caption of monthaddidepreamount with the label asserted here.
        assertEquals("本期折旧期数", view.<kd.bos.form.field.FieldEdit>getControl("monthaddidepreamount").getCaption().getLocaleValue());
        view.invokeOperation("trackupreal");
        // The trace opens a list as the most recently shown form, carrying the real card's pk
        // under realCard.
        ListShowParameter lp = (ListShowParameter) view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("fa_initcard_real", lp.getBillFormId());
        assertEquals(List.of(real.getPkValue()), lp.getCustomParam("realCard"));
        // an enabled book locks the card
        book.set("status", "C");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {book});
        // Reopening reads the saved status C: the save button is hidden and the financeinfo panel
        // is disabled.
        FormView locked = FormView.open("fa_initcard_fin", fin.getPkValue());
        assertFalse(locked.visible.get("bar_save"));
        assertFalse(locked.enabled.get("financeinfo"));
    }

    @Test
    void importFlagsRowsWithoutResidualValue() {
        DynamicObject card = FaFinCardImportTest.bound("fa_initcard_fin");
        FormView view = FormView.open("fa_initcard_fin");
        // Both rows are mutable HashMaps because initImport writes flags into them.
        Map<String, Object> given = new HashMap<>(Map.of("number", "A1", "preresidualval", "7")), open = new HashMap<>(Map.of("number", "A2"));
        view.initImport(List.of(given, open));
        // Only the row that gives no preresidualval gets workloadunit added and calpreresidualval
        // set to TRUE; the row that supplies 7 gets no flag.
        assertTrue(open.containsKey("workloadunit"));
        assertEquals(Boolean.TRUE, open.get("calpreresidualval"));
        assertNull(given.get("calpreresidualval"));
        view.importBill(given, card);
        // The supplied residual value 7 survives the import; compareTo ignores scale, so 7 and
        // 7.00 count as equal.
        assertEquals(0, new BigDecimal("7").compareTo(new BigDecimal(view.getModel().getValue("preresidualval").toString())));
        // The imported card's netamount is expected to be 890, again compared without regard to
        // scale.
        assertEquals(0, new BigDecimal("890").compareTo(new BigDecimal(view.getModel().getValue("netamount").toString())));
    }
}
