/*
 * Opens the initial fin card list for an org whose main book is in initialization. It checks the
 * filter defaults, that the list contains only the card with bizperiod 0, and the button states
 * under book status B. It then checks the switch to dynamic depreciation, which is refused once
 * the book's current period has moved past its start period.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.test.FaSeed002;

/** Initial fin card list (filter defaults, initial cards only, buttons by book status) and switch to dynamic depreciation. */
class FaInitFinListTest extends FaSeed002 {
    @Test
    void listShowsInitialCardsAndSwitchesToDynamicDepreciation() {
        DynamicObject org = obj("bos_org", "number", "O1");
        DynamicObject use = obj("fa_depreuse", "number", "01");
        DynamicObject p1 = obj("bd_period", "number", "202401");
        DynamicObject book = obj("fa_assetbook", "org", org, "depreuse", use, "startperiod", p1, "curperiod", p1,
                "ismainbook", true, "status", "B");
        // bizperiod 0 is what distinguishes I1; C1, which has a real period, must not appear in
        // the list.
        DynamicObject init = obj("fa_initcard_fin", "org", org, "depreuse", use, "bizperiod", 0L, "number", "I1");
        obj("fa_initcard_fin", "org", org, "depreuse", use, "bizperiod", p1.getPkValue(), "number", "C1");
        // This org structure row, marked as a business unit in a default view schema, is seeded
        // together with the book behind the org filter default.
        obj("bos_org_structure", "org", org, "isbizunit", true, "view", obj("bos_org_viewschema", "treetype", "10", "isdefault", true));
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_initcard_fin_list");
        p.setBillFormId("fa_initcard_fin");
        ListView list = (ListView) FormView.open(p);
        list.setMainOrgQFilter(new QFilter("org.id", "in", List.of(org.getPkValue())));
        // the filter panel offers and chooses the org with a book and the first depreciation use
        assertEquals(List.of(org.getPkValue().toString()), list.filterColumns.get(0).getDefaultValues());
        // Filter default values are compared as pk strings, not as numbers.
        assertEquals(List.of(use.getPkValue().toString()), list.filterColumns.get(1).getDefaultValues());
        assertEquals(List.of(init.getPkValue()), list.queryListData().stream().map(DynamicObject::getPkValue).toList());
        // Book status B enables ending initialization and disables reversing it.
        assertTrue(list.enabled.get("closeinit"));
        assertFalse(list.enabled.get("anticloseinit"));
        list.invokeOperation("switch");
        assertEquals("fa_dyndepre", list.shownForms.get(0).getFormId());
        // switch opens fa_dyndepre and passes the book's pk as bookid.
        assertEquals(book.getPkValue(), list.shownForms.get(0).getCustomParam("bookid"));
        // a book past its initialization
        book.set("curperiod", obj("bd_period", "number", "202402"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {book});
        // The status is still B here, so the refusal comes from curperiod 202402 no longer
        // matching startperiod 202401.
        KDBizException e = assertThrows(KDBizException.class, () -> list.invokeOperation("switch"));
        assertEquals("对应账簿已结束初始化，不允许操作。", e.getMessage());
    }
}
