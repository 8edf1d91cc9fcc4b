/*
 * Tests the my-bills schedule, the transfer bill form and the detail line forms against a fixture
 * that seed rebuilds before each test. The schedule counts bills in progress, fills a row per bill
 * type, and opens a bill's mobile form on row click. From its own buttons it signs a received
 * transfer or audits a requisition. A successful sign updates the list and the count, while a
 * failed audit leaves the row in place. A detail page's close callback makes the schedule close
 * with Update. On the bill form, a transfer saved without an asset org fails to sign.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.test.FaSeed002;

/** The mobile my-bills schedule, signing transfer and requisition bills (and a refused sign), and the detail line forms. */
class FaMyAssetScheduleMobTest extends FaSeed002 {
    /**
     * me is user 1 in department D1; sender is a second user and is the card's head use person.
     */
    DynamicObject org, me, sender, card;

    /** The current user (1) receives a ready card of an org whose main book holds its current fin card. */
    @BeforeEach
    void seed() {
        LocalDate n = LocalDate.now();
        // The period is built from today's date, so the book and the fin card's period follow the
        // month in which the test runs.
        DynamicObject p = period(n.getYear(), n.getMonthValue()), use = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        org = obj("bos_org", "number", "O1", "name", "O1", "orgfunctions", "09,10");
        DynamicObject book = book(org, use, p);
        DynamicObject dept = obj("bos_org", "number", "D1", "name", "D1", "parent", org);
        me = user(1L, dept);
        sender = obj("bos_user", "number", "U2", "name", "U2");
        // The card starts TRANSFERING with billstatus C, used by sender in dept, so it can sit
        // under the pending transfer bills below.
        card = obj("fa_card_real", "number", "A1", "assetname", "Desk", "model", "M1", "org", org, "assetunit", org,
                "bizstatus", "TRANSFERING", "billstatus", "C", "isbak", false, "headusedept", dept, "headuseperson", sender,
                "realaccountdate", date("2023-01-01"));
        card.set("masterid", card.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {card});
        // Links the fin card to the real card both by reference and by master id, in the org's
        // book and the current period.
        obj("fa_card_fin", "number", "A1", "org", org, "realcard", card, "realcardmasterid", card.getPkValue(), "depreuse", use,
                "assetbook", book, "bizperiod", p, "period", p, "endperiod", 99999999999L, "clearperiod", 0L, "billstatus", "C",
                "currency", obj("bd_currency", "number", "CNY"), "finaccountdate", date("2023-01-01"));
        obj("fa_change_type", "id", 733953285719123968L, "number", "CT");
        obj("fa_change_type", "number", "0001"); // the preset workload change type
        obj("fa_change_item", "number", "headusedept", "topic", "fa_card_real");
    }

    /**
     * Saves a transfer bill of the shared card from one user to another, using status as both
     * bizstatus and billstatus.
     */
    DynamicObject transfer(DynamicObject from, DynamicObject to, DynamicObject assetOrg, String status) {
        // billno and applydate derive from status: for "B", charAt(0) is 66 and 66 % 9 is 3, so
        // billno is YJB and applydate is 2024-01-03.
        DynamicObject b = build("fa_asset_transfer", "billno", "YJ" + status, "assetorg", assetOrg, "sender", from, "receiver", to,
                "receiver_dpt", org, "bizstatus", status, "billstatus", status, "applydate", date("2024-01-0" + status.charAt(0) % 9),
                "reason", "move");
        b.getDynamicObjectCollection("assettransferentry").addNew().set("realcard", card);
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /**
     * Opens a form with the key as the id custom parameter under an optional parent view; the
     * schedule itself is opened with both null.
     */
    static FormView open(String formId, Object id, FormView parent) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("id", id);
        return FormView.open(p, parent);
    }

    @Test
    void scheduleListsMyBillsAndSignsAReceivedTransfer() {
        // Together with the apply and requisition bills in status B, these two transfers make the
        // four in-progress bills counted below; the drawback, with bizstatus C, appears in the
        // finished entry instead.
        DynamicObject in = transfer(sender, me, org, "B");
        transfer(me, sender, org, "B");
        obj("fa_asset_drawback", "billno", "TK1", "applier", me, "bizstatus", "C", "applydate", date("2024-01-02"), "reason", "back");
        DynamicObject apply = build("fa_asset_apply", "applyuser", me, "billstatus", "B", "apply_date", date("2024-01-03"));
        apply.getDynamicObjectCollection("entryentity").addNew().set("asset_name", "Desk");
        apply.getDynamicObjectCollection("entryentity").addNew().set("asset_name", "Chair");
        DynamicObject req = build("fa_asset_requisition", "req_user", me, "billstatus", "B", "operate_date", date("2024-01-01"));
        req.getDynamicObjectCollection("entryentity").addNew().set("real_card", card);
        SaveServiceHelper.save(new DynamicObject[] {apply, req});

        FormView s = open("fa_myasset_schedule_mob", null, null);
        assertEquals("4", ((Label) s.getControl("lab_indoingbills")).getText());
        assertEquals("Desk", s.getModel().getValue("lab_assetnames", 0));
        assertEquals(sender.getPkValue(), ((DynamicObject) s.getModel().getValue("fld_applier", 0)).getPkValue());
        assertEquals(sender.getPkValue(), ((DynamicObject) s.getModel().getValue("fld_receiver", 0)).getPkValue());
        // The apply row joins its entry asset names with a comma and a space, in entry order.
        assertEquals("Desk, Chair", s.getModel().getValue("fld_assetnames_apply", 0));
        assertEquals("Desk", s.getModel().getValue("req_assetname", 0));
        assertEquals("fa_drawbackdetail_mob", s.getModel().getValue("fld_showformid_finished", 0));
        // A finished row opens the form named by its fld_showformid_finished value.
        s.entryRowClick("entryentity_finished", 0);
        assertEquals("fa_drawbackdetail_mob", s.shownForms.get(0).getFormId());

        // The transfer row opens the transfer bill form keyed by the received bill's id; p is kept
        // for the close callback further down.
        s.entryRowClick("transfer_entry", 0);
        FormShowParameter p = s.shownForms.get(1);
        assertEquals("fa_assettransferbill_mob", p.getFormId());
        assertEquals(in.getPkValue(), p.getCustomParam("id"));
        // Signing moves the received bill's bizstatus from B to C, drops it from transfer_entry
        // and lowers the count from 4 to 3.
        s.click("btn_sign");
        assertEquals("签收成功。", s.notifications.get(0));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(in.getPkValue(), "fa_asset_transfer").getString("bizstatus"));
        assertEquals(0, s.getModel().getEntryRowCount("transfer_entry"));
        assertEquals("3", ((Label) s.getControl("lab_indoingbills")).getText());

        // a requisition whose audit fails stays listed with the operation's result
        s.entryRowClick("req_entry", 0);
        // In this fixture the requisition audit fails; the failure is recorded as an operation
        // result and the row stays listed.
        s.click("req_button");
        assertFalse(s.operationResults.get(0).isSuccess());
        assertEquals(1, s.getModel().getEntryRowCount("req_entry"));

        // a detail page that closes itself asks the schedule to update and close too
        s.closedCallBack(p.getCloseCallBack(), new ReturnDataBean(ReturnDataBean.ActionCode.Close));
        assertTrue(s.closed);
        assertEquals(ReturnDataBean.ActionCode.Update, ((ReturnDataBean) s.returnData).getActionCode());
    }

    @Test
    void transferSignRefusedByItsRulesKeepsTheButton() {
        // A bill saved with no asset org fails to sign: the form notifies, keeps btn_sign enabled
        // and stays open.
        FormView bill = open("fa_assettransferbill_mob", transfer(sender, me, null, "B").getPkValue(), null);
        bill.click("btn_sign");
        assertEquals("签收失败，请联系管理员。", bill.notifications.get(0));
        assertEquals(true, bill.enabled.get("btn_sign"));
        assertFalse(bill.closed);
        // For a bill the current user sent rather than received, isshowsign is "0".
        assertEquals("0", open("fa_assettransferbill_mob", transfer(me, sender, org, "B").getPkValue(), null).getModel().getValue("isshowsign"));
    }

    @Test
    void detailLinesTakeTheCardAndStorekeeper() {
        // Detail line forms read the card, storekeeper and comment from custom parameters rather
        // than from a saved bill.
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fa_withdraw_detail");
        p.setCustomParam("realcardid", card.getPkValue());
        p.setCustomParam("storekeeperid", sender.getPkValue());
        p.setCustomParam("comment", "keep");
        FormView d = FormView.open(p);
        assertEquals("A1", ((DynamicObject) d.getModel().getValue("realcard")).getString("number"));
        assertEquals(sender.getPkValue(), ((DynamicObject) d.getModel().getValue("storekeeper")).getPkValue());
        assertEquals("keep", d.getModel().getValue("comment"));

        // The same parameters on fa_transfer_detail fill the card but leave comment null.
        p.setFormId("fa_transfer_detail");
        d = FormView.open(p);
        assertEquals(card.getPkValue(), ((DynamicObject) d.getModel().getValue("realcard")).getPkValue());
        assertNull(d.getModel().getValue("comment"));
    }
}
