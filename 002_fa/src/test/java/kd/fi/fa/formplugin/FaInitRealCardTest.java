/*
 * Covers the initial real card form, its import and its list. seed() creates an org and a book in
 * status B and must run before card(). card() saves an initial real card for that org whose
 * masterid is its own pk, then applies any extra field pairs. The tests trace down to fin cards by
 * master id and see saving hidden once the book is C. They also see import refuse a row whose
 * number already has an initial fin card, and the list show only original initial cards, filtered
 * to the guide's org.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Initial real card form, its import and its list, tracing down to initial fin cards. */
class FaInitRealCardTest extends FaSeed002 {
    /**
     * Both fields are filled by seed(); card() reads org, so seed() must come first.
     */
    DynamicObject org, book;

    /**
     * kv is read as name/value pairs that override the defaults set here, for example originaldata
     * false; an odd count fails on the last key.
     */
    DynamicObject card(String number, Object... kv) {
        DynamicObject c = obj("fa_initcard_real", "number", number, "org", org, "initialcard", "1", "originaldata", true, "isbak", false);
        // masterid copies the pk so that fin cards can reference the card through
        // realcardmasterid.
        c.set("masterid", c.getPkValue());
        for (int i = 0; i < kv.length; i += 2) {
            c.set((String) kv[i], kv[i + 1]);
        }
        // The card is saved after the overrides so that the overridden values are stored.
        SaveServiceHelper.save(new DynamicObject[] {c});
        return c;
    }

    void seed() {
        org = obj("bos_org", "number", "O1", "name", "Org1");
        book = book(org, obj("fa_depreuse", "number", "U1", "taxdepre", false), period(2024, 1), "status", "B");
    }

    @Test
    void initialRealCardLocksLeaseFieldsAndTracesDownToFinCard() {
        seed();
        // sourceflag LEASECONTRACT is the case in which the form disables assetcat.
        DynamicObject real = card("R1", "sourceflag", "LEASECONTRACT");
        FormView view = FormView.open("fa_initcard_real", real.getPkValue());
        assertFalse(view.enabled.get("assetcat"));
        // With no linked fin card yet, tracing down throws instead of opening a list.
        KDBizException e = assertThrows(KDBizException.class, () -> view.invokeOperation("trackdowninitfin"));
        assertEquals("下游无关联财务卡片。", e.getMessage());
        // A fin card whose realcardmasterid is the real card's pk, with bizperiod 0, lets the
        // trace succeed; the list receives the pk under masterId.
        obj("fa_initcard_fin", "number", "R1", "realcardmasterid", real.getPkValue(), "bizperiod", 0L);
        view.invokeOperation("trackdowninitfin");
        ListShowParameter lp = (ListShowParameter) view.shownForms.get(0);
        assertEquals("fa_initcard_fin", lp.getBillFormId());
        assertEquals(List.of(real.getPkValue()), lp.getCustomParam("masterId"));
        // a new card has no org yet; a closed initialization hides saving
        FormView fresh = FormView.open("fa_initcard_real");
        // A new card has its delete button hidden and prompts the user to choose an accounting
        // org.
        assertFalse(fresh.visible.get("bar_del"));
        assertEquals("请选择核算组织。", fresh.notifications.get(0));
        book.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {book});
        // The book status C is saved before reopening; the reopened form then hides save and
        // notifies that initialization has ended.
        FormView closed = FormView.open("fa_initcard_real", real.getPkValue());
        assertFalse(closed.visible.get("bar_save"));
        assertEquals("对应账簿已结束初始化，不能操作。", closed.notifications.get(0));
    }

    @Test
    void importRejectsCardsWithFinCardAndMarksOthersInitial() {
        seed();
        obj("fa_initcard_fin", "number", "R1", "bizperiod", 0L);
        FormView view = FormView.open("fa_initcard_real");
        // done's number R1 matches the existing initial fin card, while fresh's number R2 matches
        // none.
        Map<String, Object> done = new HashMap<>(Map.of("number", "R1")), fresh = new HashMap<>(Map.of("number", "R2"));
        view.initImport(List.of(done, fresh));
        // initImport marks the matching row with __exist__ 1, and importBill then refuses to
        // update it.
        assertEquals(1, done.get("__exist__"));
        KDBizException e = assertThrows(KDBizException.class, () -> view.importBill(done, null));
        assertEquals("实物卡片已生成财务卡片，不能更新数据。", e.getMessage());
        // The unmatched row imports into a built card, and the form marks it with initialcard "1"
        // and originaldata TRUE.
        view.importBill(fresh, build("fa_initcard_real", "number", "R2"));
        assertEquals("1", view.getModel().getValue("initialcard"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("originaldata"));
    }

    @Test
    void importRejectsANumericCardNumberThatHasAFinCard() {
        seed();
        obj("fa_initcard_fin", "number", "1001", "bizperiod", 0L);
        FormView view = FormView.open("fa_initcard_real");
        // The number is an Integer here, while the fin card's number is the string "1001"; the
        // match must still be found.
        Map<String, Object> done = new HashMap<>(Map.of("number", 1001));
        view.initImport(List.of(done));
        KDBizException e = assertThrows(KDBizException.class, () -> view.importBill(done, null));
        assertEquals("实物卡片已生成财务卡片，不能更新数据。", e.getMessage());
    }

    @Test
    void listShowsOriginalInitialCardsAndTracesDown() {
        seed();
        DynamicObject shown = card("R1");
        // R2 is saved with originaldata false, so the list must leave it out.
        card("R2", "originaldata", false);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_initcard_real_list");
        p.setBillFormId("fa_initcard_real");
        p.setCustomParam("initGuide.orgId", org.getPkValue());
        org.set("fisasset", true);
        // The org is saved with fisasset true before the list opens with the guide's org id.
        SaveServiceHelper.save(new DynamicObject[] {org});
        ListView list = (ListView) FormView.open(p);
        // opened from the initialization guide, the asset unit filter offers and chooses only the guide's org
        kd.bos.filter.CommonFilterColumn unit = (kd.bos.filter.CommonFilterColumn) list.filterColumns.get(0);
        // The caption and the default values are joined so that one assertion checks both the name
        // Org1 and the default holding the org's pk.
        assertEquals("Org1/[" + org.getPkValue() + "]", unit.getComboItems().get(0).getCaption() + "/" + unit.getDefaultValues());
        assertEquals(List.of(shown.getPkValue()), list.queryListData().stream().map(DynamicObject::getPkValue).toList());
        list.selectRows(shown.getPkValue());
        // Before any fin card references R1, tracing down from the list throws.
        assertThrows(KDBizException.class, () -> list.invokeOperation("trackdowninitfin"));
        obj("fa_initcard_fin", "realcardmasterid", shown.getPkValue());
        list.invokeOperation("trackdowninitfin");
        assertEquals("fa_initcard_fin", ((ListShowParameter) list.shownForms.get(0)).getBillFormId());
        // The list passes the fin card number R1 under finNumber, whereas the form passes master
        // ids under masterId.
        assertEquals(List.of("R1"), list.shownForms.get(0).getCustomParam("finNumber"));
    }
}
