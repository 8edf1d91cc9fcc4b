/*
 * Exercises the repair apply form, which is opened with asset unit and real card ids as custom
 * parameters. Opening fills the applier's department from the user's job row that is not
 * part-time. The applier org is the department's parent company. The entry's original value and
 * net amount come from the card's financial card in the main book's use, and the two burden
 * amounts add up to the repair amount. The list shows only the bills whose applier is user 1, and
 * a user with no department gets a message and an empty entry.
 */
package kd.fi.fa.formplugin.repair;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.test.FaSeed002;

/** Rows 68-69: a repair apply bill opened for a card, and the list of the user's own repair bills. */
class FaRepairApplyTest extends FaSeed002 {
    /**
     * Both ids are passed through String.valueOf, so a Long such as 5 arrives as "5"; the form is
     * opened with no parent view.
     */
    static FormView open(Object unit, Object card) {
        DynamicObject o = build("bos_org"), c = build("fa_card_real");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fa_apply_repair");
        p.setCustomParam("assetunitid", String.valueOf(unit));
        p.setCustomParam("realcardid", String.valueOf(card));
        return FormView.open(p);
    }

    @Test
    void repairBillFilledFromUserAndCard() {
        DynamicObject company = obj("bos_org", "name", "Co", "orgfunctions", "01");
        DynamicObject dept = obj("bos_org", "name", "Dept", "parent", company, "orgfunctions", "04");
        DynamicObject unit = obj("bos_org", "name", "Unit", "orgfunctions", "01,09,10");
        DynamicObject user = build("bos_user", "id", 1L, "name", "Ann");
        // The job row is added after build, which is why the user is then saved explicitly rather
        // than created through obj.
        DynamicObject job = user.getDynamicObjectCollection("entryentity").addNew();
        job.set("dpt", dept);
        // A row with ispartjob false is the main job, and its dpt becomes applierdept.
        job.set("ispartjob", false);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {user});
        DynamicObject use = obj("fa_depreuse", "number", "01");
        obj("fa_assetbook", "org", unit, "depreuse", use, "ismainbook", true, "basecurrency", obj("bd_currency", "number", "CNY"));
        DynamicObject card = obj("fa_card_real", "number", "A001", "assetamount", BigDecimal.ONE, "headusedept", dept);
        // The fin card is tied to the real card by realcardmasterid and to the same use as the
        // main book, which is how the entry finds 500 and 400.
        obj("fa_card_fin", "realcardmasterid", card.getPkValue(), "depreuse", use, "endperiod", obj("bd_period", "id", 99999999999L),
                "originalval", new BigDecimal("500"), "netamount", new BigDecimal("400"));

        FormView view = open(unit.getPkValue(), card.getPkValue());
        assertEquals(dept.getPkValue(), ((DynamicObject) view.getModel().getValue("applierdept")).getPkValue());
        // The applier org is the company, the parent of Dept, not Dept itself.
        assertEquals(company.getPkValue(), ((DynamicObject) view.getModel().getValue("applierorg")).getPkValue());
        assertEquals(new BigDecimal("500"), view.getModel().getValue("originalval", 0));
        assertEquals(new BigDecimal("400"), view.getModel().getValue("netamount", 0));
        view.getModel().setValue("cburdenamount", new BigDecimal("30"), 0);
        view.getModel().setValue("eburdenamount", new BigDecimal("12"), 0);
        // 30 + 12 gives 42 once both burden amounts are set on row 0.
        assertEquals(new BigDecimal("42"), view.getModel().getValue("repairamount", 0));

        obj("fa_apply_repair", "billno", "R1", "applier", user);
        // Bob's bill has a different applier, so the list filters it out and only R1 remains.
        obj("fa_apply_repair", "billno", "R2", "applier", obj("bos_user", "name", "Bob"));
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("fa_apply_repair_list");
        lp.setBillFormId("fa_apply_repair");
        ListView list = (ListView) FormView.open(lp);
        assertEquals(1, list.queryListData().size());
        assertEquals("R1", list.queryListData().get(0).getString("billno"));
    }

    @Test
    void userWithoutDepartmentCannotApply() {
        obj("bos_user", "id", 1L, "name", "Ann");
        DynamicObject unit = obj("bos_org", "name", "Unit", "orgfunctions", "01,09,10");
        // User 1 is saved with no job rows, so the form stops with the department message; card id
        // 5 is not a saved card, and no entry row is added.
        FormView view = open(unit.getPkValue(), 5L);
        assertEquals("该用户没有主部门，无法进行维修报账申请。", view.messages.get(0));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }
}
