/*
 * Tests signing on the mobile transfer and requisition bill forms. seed builds one card in a given
 * status, plus a fin card in the unit's book for the current month. Each test then saves a bill in
 * status B for that card, opens its form by id and signs. It checks that the bill reaches C, the
 * card goes back to READY, and the sign control is gone when the form reopens.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Rows 91-92: signing a transfer bill and a requisition bill on the mobile (each makes a change bill of the card). */
class MobileSignTest extends FaSeed002 {
    /**
     * Filled by seed, which each test calls first with the card status it needs.
     */
    DynamicObject unit, sender, card;

    /**
     * Opens a mobile form without a parent, passing the bill key as id.
     */
    static FormView open(String formId, Object id) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("id", id);
        return FormView.open(p);
    }

    /** A card of the unit in the status, with its fin card in the unit's main book of the current month. */
    void seed(String status) {
        unit = obj("bos_org", "name", "U", "orgfunctions", "09,10");
        sender = user(2L, obj("bos_org", "name", "D2"));
        card = obj("fa_card_real", "number", "A1", "bizstatus", status, "isbak", false, "realaccountdate", date("2024-01-05"),
                "headuseperson", sender, "headusedept", obj("bos_org", "name", "D3"), "storeplace", obj("fa_storeplace", "name", "P"));
        // masterid needs the card's own key, so the card is saved a second time once it has one.
        card.set("masterid", card.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {card});
        DynamicObject use = obj("fa_depreuse", "number", "01", "taxdepre", false);
        // The book's period is built from today's date, independent of the card's 2024 accounting
        // date.
        DynamicObject book = book(unit, use, period(LocalDate.now().getYear(), LocalDate.now().getMonthValue()));
        obj("fa_change_item", "number", "headusedept", "topic", "fa_card_real");
        obj("fa_card_fin", "realcard", card, "realcardmasterid", card.getPkValue(), "assetbook", book, "endperiod", obj("bd_period", "id", 99999999999L),
                "depreuse", use, "currency", obj("bd_currency", "number", "CNY"), "org", unit, "number", "A1", "finaccountdate", date("2024-01-05"));
    }

    /**
     * Reloads o by its key and its own entity name, so the value is the stored one after signing,
     * not the in-memory object's.
     */
    static String status(DynamicObject o, String field) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDynamicObjectType().getName()).getString(field);
    }

    @Test
    void receiverSignsTransfer() {
        seed("TRANSFERING");
        DynamicObject receiver = user(1L, obj("bos_org", "name", "D"));
        DynamicObject bill = build("fa_asset_transfer", "billno", "T1", "bizstatus", "B", "billstatus", "B", "receiver", receiver,
                "assetorg", unit, "sender", sender);
        bill.getDynamicObjectCollection("assettransferentry").addNew().set("realcard", card);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // Current user 1 is the bill's receiver, so isshowsign is "1" and the entry shows the
        // card.
        FormView view = open("fa_assettransferbill_mob", bill.getPkValue());
        assertEquals("1", view.getModel().getValue("isshowsign"));
        assertEquals(card.getPkValue(), ((DynamicObject) view.getModel().getValue("realcard", 0)).getPkValue());
        view.click("btn_sign");
        assertEquals("签收成功", view.notifications.get(0));
        assertTrue(view.closed);
        assertEquals("C", status(bill, "billstatus"));
        assertEquals("READY", status(card, "bizstatus"));
        // Reopened after signing, the bill shows isshowsign "0".
        assertEquals("0", open("fa_assettransferbill_mob", bill.getPkValue()).getModel().getValue("isshowsign"));
    }

    @Test
    void requisitionSignedByAudit() {
        seed("COLLECTING");
        DynamicObject bill = build("fa_asset_requisition", "billno", "R1", "billstatus", "B", "org", unit, "assetorg", unit);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("real_card", card);
        row.set("store_place", card.get("storeplace"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // The card is seeded as COLLECTING, and the requisition bill in B points at it with its
        // store place.
        FormView view = open("fa_asset_req_mob", bill.getPkValue());
        assertEquals("R1", view.getModel().getValue("billno"));
        // The entry's realaccountdate comes from the card, 2024-01-05.
        assertEquals(date("2024-01-05"), view.getModel().getValue("realaccountdate", 0));
        // The sign button moves the bill's billstatus from B to C and returns the card to READY,
        // then closes the form.
        view.click("sign_bar_button");
        assertEquals("签收成功。", view.notifications.get(0));
        assertTrue(view.closed);
        assertEquals("C", status(bill, "billstatus"));
        assertEquals("READY", status(card, "bizstatus"));
        // Reopened after signing, the form hides mtoolbarap.
        assertEquals(false, open("fa_asset_req_mob", bill.getPkValue()).visible.get("mtoolbarap"));
    }
}
