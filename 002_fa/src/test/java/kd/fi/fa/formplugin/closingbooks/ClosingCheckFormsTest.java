/*
 * Exercises the closing check record form and the check item form. In the record, a failed entry
 * carries its item's business object and a serialized filter, so its jump link opens that object's
 * list limited to matching bills; a passed entry only posts a notice. In the item form, the
 * condition button needs a business object and opens a condition picker whose callback JSON fills
 * both the condition text and its tag. Changing the object clears both.
 */
package kd.fi.fa.formplugin.closingbooks;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.test.FaSeed002;

/** Rows 58-59: closing check results (jump to failing bills) and editing a check item condition. */
class ClosingCheckFormsTest extends FaSeed002 {
    @Test
    void closingLogJumpsToFailingBills() {
        // Only the status A bill matches the stored filter billstatus != C, so the jump lists
        // exactly that bill.
        DynamicObject bad = obj("fa_clearbill", "billstatus", "A");
        obj("fa_clearbill", "billstatus", "C");
        DynamicObject item = obj("fa_closingcheckitem", "name", "Unaudited clear bills",
                "bizobject", obj("bos_entityobject", "id", "fa_clearbill", "number", "fa_clearbill"));
        // The record is built, given two entries and then saved: entry 0 failed and carries the
        // filter, and entry 1 passed with no item.
        DynamicObject log = build("fa_closeopenbookrecord", "optstatus", "0", "org", obj("bos_org", "number", "O1"));
        DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
        row.set("checkitem", item);
        row.set("checkstatus", "0");
        row.set("bizfilterjson", new QFilter("billstatus", "!=", "C").toSerializedString());
        log.getDynamicObjectCollection("entryentity").addNew().set("checkstatus", "1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {log});

        FormView view = FormView.open("fa_closeopenbookrecord", log.getPkValue());
        // A failed entry shows the link text for handling unfinished business.
        assertEquals("处理未完成业务", view.getModel().getValue("bizjump", 0));
        view.hyperLinkClick("entryentity", "bizjump", 0);
        ListShowParameter list = (ListShowParameter) view.shownForms.get(0);
        assertEquals("fa_clearbill", list.getBillFormId());
        assertEquals(1, list.getLinkQueryPkIdCollection().size());
        assertEquals(bad.getPkValue(), list.getLinkQueryPkIdCollection().iterator().next());
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        // Clicking the item name on the current row opens the check item form.
        view.hyperLinkClick("entryentity", "checkitem", 0);
        assertEquals("fa_closingcheckitem", view.shownForms.get(1).getFormId());
        // Entry 1 is also given the item, but because it passed, its jump only posts a notice that
        // nothing needs handling.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.getModel().setValue("checkitem", item, 1);
        view.hyperLinkClick("entryentity", "bizjump", 1);
        assertEquals("检查成功，不需要处理未完成业务。", view.notifications.get(0));
    }

    @Test
    void checkItemConditionFromPickerAndClearedOnNewObject() {
        obj("fa_card_real", "number", "A001");
        FormView view = FormView.open("fa_closingcheckitem");
        // Before a business object is chosen, the button only asks for one.
        view.click("checkconditionexprbtn");
        assertEquals("请先选择“业务对象”。", view.notifications.get(0));
        view.getModel().setValue("bizobject", obj("bos_entityobject", "id", "fa_card_real", "number", "fa_card_real"));
        view.click("checkconditionexprbtn");
        FormShowParameter picker = view.shownForms.get(0);
        assertEquals("fa_checkcondition", picker.getFormId());
        assertEquals("fa_card_real", picker.getCustomParam("entitynumber"));
        // The callback's exprTran becomes the shown condition, and the whole JSON string is kept
        // as the tag.
        String json = "{\"expression\":\"number = 'A001'\",\"exprTran\":\"Number = A001\"}";
        view.closedCallBack(picker.getCloseCallBack(), json);
        assertEquals("Number = A001", view.getModel().getValue("condition"));
        assertEquals(json, view.getModel().getValue("condition_tag"));
        // Choosing another business object resets both the condition and its tag to null.
        view.getModel().setValue("bizobject", obj("bos_entityobject", "id", "fa_clearbill"));
        assertNull(view.getModel().getValue("condition"));
        assertNull(view.getModel().getValue("condition_tag"));
    }
}
