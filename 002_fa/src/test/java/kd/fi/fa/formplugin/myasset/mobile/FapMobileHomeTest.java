/*
 * Tests the my-asset home page and the forms it leads to. home seeds one READY card used by user 1
 * in unit U, then opens the page. The tests check the counters and the bill lists opened with a
 * filter on bill ids. They also check the card picker, whose close callback opens the transfer
 * form, and the scan flow, which finds a card by barcode, opens its mobile bill and applies an
 * access check. Last, they check the picker's list, which leaves out other users' and deleted
 * cards and refuses a selection spanning two asset units.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Rows 82-85: the mobile my-asset home, its card picker, opening a scanned card with its access check, and the card's actions. */
class FapMobileHomeTest extends FaSeed002 {
    /**
     * Set by home; the tests read them only after calling it.
     */
    DynamicObject unit, card;

    FormView home() {
        unit = obj("bos_org", "name", "U");
        DynamicObject user = user(1L, obj("bos_org", "name", "D"));
        // The card is created before the page opens, so the home counters include it.
        card = obj("fa_card_real", "number", "A1", "barcode", "A001", "assetname", "Pump", "headuseperson", user, "isbak", false,
                "isstoraged", false, "bizstatus", "READY", "billstatus", "C", "assetunit", unit,
                "assetcat", obj("fa_assetcategory", "name", "PC"), "usestatus", obj("fa_usestatus", "name", "In use"),
                "storeplace", obj("fa_storeplace", "name", "P"), "realaccountdate", date("2024-01-05"));
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fap_mobile_home");
        return FormView.open(p);
    }

    @Test
    void homeCountsAndOpensBillsFromPickedCards() {
        // applycount reads 3 for this single apply bill, which is the quantity on its one row.
        DynamicObject apply = bill("fa_asset_apply", "entryentity", new Object[] {"number", 3}, "applyuser", 1L, "billstatus", "B");
        long task = inventTask(1L);
        obj("fa_inventory_record", "inventorytask", task, "inventorystate", "B");
        FormView home = home();
        assertEquals("1", ((Label) home.getControl("assetcount")).getText());
        assertEquals("3", ((Label) home.getControl("applycount")).getText());
        // inventtask row 0 holds the inventory task key created for user 1.
        assertEquals(task, home.getModel().getValue("inventtask", 0));
        home.click("applyap");
        MobileListShowParameter bills = (MobileListShowParameter) home.shownForms.get(0);
        assertEquals("fa_asset_apply", bills.getBillFormId());
        // The bill list opens filtered to the ids of the user's in-progress apply bills.
        assertEquals("[id in [" + apply.getPkValue() + "]]", bills.getListFilterParameter().getQFilters().toString());
        // With no drawback bills, the click only notifies and shows no form, so the picker lands
        // at index 1.
        home.click("drawbackap");
        assertEquals("没有在办单据。", home.notifications.get(0));

        home.click("transfer");
        MobileListShowParameter f7 = (MobileListShowParameter) home.shownForms.get(1);
        assertEquals("fa_card_real_base", f7.getBillFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(card.getPkValue()));
        // Feeding the picker's close callback the selected card opens the transfer form, carrying
        // that card's unit as assetunit.
        home.closedCallBack(f7.getCloseCallBack(), picked);
        FormShowParameter bill = home.shownForms.get(2);
        assertEquals("fa_asset_transfer_mob", bill.getFormId());
        assertEquals(unit.getPkValue(), bill.getCustomParam("assetunit"));
    }

    @Test
    void scannedCardOpensOnlyForItsUserOrManager() {
        FormView home = home();
        home.click("scan");
        assertEquals("scanQRCode", home.clientActions.get(0)[0]);
        // The scan text carries the barcode on its ID line; A001 matches the card, so its mobile
        // bill opens keyed by the card.
        home.customEvent("scan", "scanQRCode", "Name:Pump\nID:A001");
        MobileBillShowParameter p = (MobileBillShowParameter) home.shownForms.get(0);
        assertEquals(card.getPkValue(), p.getPkId());

        FormView mine = FormView.open(p, home);
        assertFalse(mine.closed);
        assertEquals("Pump", ((Label) mine.getControl("lab_assetname")).getText());
        assertEquals(true, mine.visible.get("bar_tool"));
        mine.click("drawback");
        assertEquals("fa_asset_drawback_mob", mine.shownForms.get(0).getFormId());
        assertEquals(card.getPkValue(), mine.shownForms.get(0).getCustomParam("id"));
        // Once the card is saved as TRANSFERING, the transfer action on the open card form is
        // refused with a notification.
        card.set("bizstatus", "TRANSFERING");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {card});
        mine.click("transfer");
        assertEquals("移交退库中的资产卡片不能再操作。", mine.notifications.get(0));

        // An unknown barcode only produces a notification naming it.
        home.customEvent("scan", "scanQRCode", "ID:B9");
        assertEquals("未找到条形码为“B9”的资产。", home.notifications.get(0));
        // With user 2, who neither uses nor manages the card, the card form closes at once and the
        // notice goes to the home view.
        RequestContext.get().setUserId("2");
        FormView other = FormView.open(p, home);
        assertTrue(other.closed);
        assertEquals("资产不在我的资产和我管理的资产范围内，无权查看资产信息。", home.notifications.get(1));
    }

    @Test
    void pickerListsOwnCardsOfOneAssetUnit() {
        FormView home = home();
        // Of these three cards only other is listed: the second belongs to user 2 and the third is
        // in DELETE, so the list holds card and other.
        DynamicObject other = obj("fa_card_real", "headuseperson", 1L, "bizstatus", "READY", "assetunit", obj("bos_org", "name", "U2"));
        obj("fa_card_real", "headuseperson", 2L, "bizstatus", "READY", "assetunit", unit);
        obj("fa_card_real", "headuseperson", 1L, "bizstatus", "DELETE", "assetunit", unit);
        MobileListShowParameter p = new MobileListShowParameter();
        p.setFormId("fap_asset_moblist");
        p.setBillFormId("fa_card_real");
        p.setCustomParam("fapMobileHome", true);
        kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) FormView.open(p, home);
        assertEquals(2, list.queryListData().size());
        list.selectRows(card.getPkValue(), other.getPkValue());
        // A selection spanning two asset units is refused and the list stays open; a single card
        // lets it close.
        assertFalse(list.closeByUser());
        assertEquals("所选卡片的资产组织不一致，请重新选择。", list.notifications.get(0));
        list.selectRows(card.getPkValue());
        assertTrue(list.closeByUser());
    }
}
