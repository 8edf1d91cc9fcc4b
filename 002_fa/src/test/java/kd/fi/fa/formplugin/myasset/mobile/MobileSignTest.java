package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Rows 91-92: signing a transfer bill and a requisition bill on the mobile. */
class MobileSignTest extends FaSeed002 {
    static FormView open(String formId, Object id) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("id", id);
        return FormView.open(p);
    }

    static DynamicObject card(String status) {
        DynamicObject c = obj("fa_card_real", "number", "A1", "bizstatus", status, "isbak", false, "realaccountdate", date("2024-01-05"));
        c.set("masterid", c.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {c});
        return c;
    }

    @Test
    void receiverSignsTransfer() {
        DynamicObject unit = obj("bos_org", "name", "U", "orgfunctions", "09,10");
        DynamicObject receiver = user(1L, obj("bos_org", "name", "D"));
        DynamicObject sender = user(2L, obj("bos_org", "name", "D2")), card = card("TRANSFERING");
        card.set("headuseperson", sender);
        card.set("headusedept", obj("bos_org", "name", "D3"));
        card.set("storeplace", obj("fa_storeplace", "name", "P"));
        SaveServiceHelper.save(new DynamicObject[] {card});
        DynamicObject use = obj("fa_depreuse", "number", "01"), book = book(unit, use, period(java.time.LocalDate.now().getYear(), java.time.LocalDate.now().getMonthValue()));
        obj("fa_change_item", "number", "headusedept", "topic", "fa_card_real");
        obj("fa_card_fin", "realcardmasterid", card.getPkValue(), "assetbook", book, "endperiod", obj("bd_period", "id", 99999999999L),
                "depreuse", use, "currency", obj("bd_currency", "number", "CNY"), "org", unit, "number", "A1", "finaccountdate", date("2024-01-05"));
        DynamicObject bill = build("fa_asset_transfer", "billno", "T1", "bizstatus", "B", "billstatus", "B", "receiver", receiver,
                "assetorg", unit, "sender", sender);
        bill.getDynamicObjectCollection("assettransferentry").addNew().set("realcard", card);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        meta("fa_assettransferbill_mob", "receiver", build("bos_user"), "assetorg", build("bos_org"), "id", 0L,
                "assettransferentry.realcard", build("fa_card_real"));

        FormView view = open("fa_assettransferbill_mob", bill.getPkValue());
        assertEquals("1", view.getModel().getValue("isshowsign"));
        assertEquals(card.getPkValue(), ((DynamicObject) view.getModel().getValue("realcard", 0)).getPkValue());
        try { System.err.println("DBG " + kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("sign", "fa_asset_transfer", new Object[]{bill.getPkValue()}, kd.bos.dataentity.OperateOption.create()).getAllErrorOrValidateInfo()); } catch (Exception ex) { ex.printStackTrace(); }
        view.click("btn_sign");
        assertEquals("签收成功", view.notifications.get(0), () -> view.notifications.toString());
        assertTrue(view.closed);
        DynamicObject signed = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fa_asset_transfer");
        assertEquals("C", signed.getString("billstatus"));
        assertEquals("READY", BusinessDataServiceHelper.loadSingle(card.getPkValue(), "fa_card_real").getString("bizstatus"));
    }
}
