/*
 * Drives the mobile asset request forms through a test view harness. The model picker passes the
 * picked names to the confirm form as the assetList custom parameter. The confirm form opens a
 * second picker to add more models, and submitting closes both the confirm form and the picker
 * that opened it. A second test saves a request bill and checks that the detail form loads it from
 * the id parameter, and that it warns when that parameter is absent.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Rows 89-90: a mobile asset request (models picked, confirmed with quantities, more added, submitted) and its detail. */
class AssetApplyMobTest extends FaSeed002 {
    /**
     * Picks one model row by making it the entry's current row before clicking flex_asset, so the
     * click acts on that row.
     */
    static void pick(FormView picker, int row) {
        picker.getModel().setEntryCurrentRowIndex("asset_entity", row);
        picker.click("flex_asset");
    }

    @Test
    void pickConfirmAddAndSubmit() {
        obj("fa_asset_apply_real", "asset_name", "Laptop");
        obj("fa_asset_apply_real", "asset_name", "Phone");
        DynamicObject company = obj("bos_org", "name", "Co", "orgfunctions", "01");
        DynamicObject dept = obj("bos_org", "name", "D", "parent", company);
        user(1L, dept);
        DynamicObject o = build("bos_org");

        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fa_assetapply_mob");
        FormView models = FormView.open(p);
        // Both seeded fa_asset_apply_real names appear as picker rows.
        assertEquals(2, models.getModel().getEntryRowCount("asset_entity"));
        // Next with nothing picked is refused with a notification and opens no form, so the
        // confirm form's parameter is still at index 0 of shownForms below.
        models.click("btn_next");
        assertEquals("请至少选择一种资产。", models.notifications.get(0));
        pick(models, 0);
        assertEquals("1", ((Label) models.getControl("isselected_num")).getText());
        models.click("btn_next");
        FormShowParameter cp = models.shownForms.get(0);
        assertEquals(List.of("Laptop"), cp.getCustomParam("assetList"));

        // The confirm form is opened as the picker's child; after its submit, both views report
        // closed and the picker's returnData is true.
        FormView confirm = FormView.open(cp, models);
        IDataModel m = confirm.getModel();
        // org resolves to the company, which is the parent of the user's department, not the
        // department itself.
        assertEquals(company.getPkValue(), ((DynamicObject) m.getValue("org")).getPkValue());
        assertEquals("Laptop", m.getValue("asset_name", 0));
        confirm.click("b_add_asset");
        FormView more = FormView.open(confirm.shownForms.get(0), confirm);
        pick(more, 0);
        pick(more, 1);
        // Laptop, picked again, raises its quantity from 1 to 2 rather than adding a duplicate
        // row, and Phone becomes a new second row; entery_num counts rows, so it reads 2.
        more.click("btn_next");
        assertTrue(more.closed);
        assertEquals(2, m.getValue("number", 0));
        assertEquals("Phone", m.getValue("asset_name", 1));
        assertEquals("2", ((Label) confirm.getControl("entery_num")).getText());

        confirm.click("b_submit");
        assertTrue(confirm.closed && models.closed);
        assertEquals(true, models.returnData);
    }

    @Test
    void requestDetailShowsTheBill() {
        DynamicObject bill = build("fa_asset_apply", "billno", "AP1", "apply_reason", "new staff");
        for (String name : new String[] {"Laptop", "Phone"}) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("asset_name", name);
            row.set("number", name.length());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bill});
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fa_assetapply_detail");
        p.setCustomParam("id", bill.getPkValue());
        FormView detail = FormView.open(p);
        assertEquals("AP1", detail.getModel().getValue("billno"));
        assertEquals("new staff", detail.getModel().getValue("apply_reason"));
        // Phone's quantity was set to its name length, 5, when the rows were built.
        assertEquals(5, detail.getModel().getValue("number", 1));
        assertEquals("2", ((Label) detail.getControl("lab_total_items")).getText());
        assertEquals(false, detail.visible.get("approvalrecordap"));

        // Reopening the same parameter without id gives the missing-key notification instead of a
        // loaded bill.
        p.getCustomParams().remove("id");
        assertEquals("未接收到父页面传递过来的资产申请单主键。", FormView.open(p).notifications.get(0));
    }
}
