/*
 * Covers several my-asset forms opened directly or as widgets under the home page. The helpers set
 * the unit on a fresh home page, open a widget with a parent, and create a current card of user 1
 * in the unit with a given status. Another helper saves a role 2 storekeeper setting that makes
 * user 1 org manager. The tests check the card list closing, the role switch putting the home page
 * into manager mode, and the hidden row operations and transfer of the card list widget. They also
 * check the counts of the managed assets widget and the unit passed to the warning setting.
 */
package kd.fi.fa.formplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Rows 74-77 and 79: the my-asset card list, the home page widgets and the warning setting. */
class FapWidgetsTest extends FaSeed002 {
    /**
     * Each test assigns it before calling home, card or manager, which all read it.
     */
    DynamicObject unit;

    /**
     * Sets m_assetunit on the page that widgets opened with it as parent use.
     */
    FormView home() {
        FormView home = FormView.open("fap_apphome");
        home.getModel().setValue("m_assetunit", unit);
        return home;
    }

    static FormView widget(String formId, FormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormView.open(p, parent);
    }

    /** The user is org manager of the unit (role 2 setting), and its cards are current. */
    DynamicObject card(String status) {
        // Each card gets its own store place, and its number is "C" plus the status, so two cards
        // with the same status share a number.
        return obj("fa_card_real", "assetunit", unit, "isbak", false, "isstoraged", false, "billstatus", "C", "bizstatus", status,
                "headuseperson", 1L, "storeplace", obj("fa_storeplace", "name", "P"), "number", "C" + status);
    }

    /**
     * Role 2 with user 1 in orgmanager, as in the other home page tests.
     */
    void manager() {
        DynamicObject s = build("fa_storekeeper", "org", unit, "role", "2", "enable", "1");
        s.getDynamicObjectCollection("orgmanager").addNew().set("fbasedataid", obj("bos_user", "id", 1L));
        SaveServiceHelper.save(new DynamicObject[] {s});
    }

    @Test
    void cardListNeedsALicence() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fap_asset_list");
        p.setBillFormId("fa_card_real");
        p.setCustomParam("role", "person");
        FormView list = FormView.open(p);
        // The list closes at once and shows no other form.
        assertTrue(list.closed);
        assertTrue(list.shownForms.isEmpty());
    }

    @Test
    void roleSwitchRefreshesTheHomePage() {
        unit = obj("bos_org", "name", "U", "orgfunctions", "09");
        manager();
        FormView home = home();
        home.getPageCache().put("pgCache_currentScheme", "5");
        FormView sw = widget("fap_role_switch", home);
        // The label reads 1 here and 0 in a widget opened after the switch.
        assertEquals("1", sw.getModel().getValue("label"));
        sw.click("switchap");
        assertEquals(true, home.getModel().getValue("ismanager"));
        // The second element of the first client action carries the home page id, so the refresh
        // targets the parent page.
        assertEquals(home.getPageId(), sw.clientActions.get(0)[1]);
        assertEquals("0", widget("fap_role_switch", home).getModel().getValue("label"));
    }

    @Test
    void cardListWidgetHidesOpsAndOpensBills() {
        unit = obj("bos_org", "name", "U");
        // repairing is READY as well; it differs from ready only through the saved repair bill.
        DynamicObject ready = card("READY"), repairing = card("READY"), moving = card("TRANSFERING");
        DynamicObject bill = build("fa_apply_repair", "billstatus", "B");
        bill.getDynamicObjectCollection("entryentity").addNew().set("realcard", repairing);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormView w = FormView.open("fa_assetcardlist_widget");
        assertEquals(3, w.getModel().getEntryRowCount("entryentity"));
        EntryGrid grid = w.getControl("entryentity");
        // Hidden operations are keyed by row: row 1 hides repair, row 2 (TRANSFERING) hides
        // withdraw and transfer, and row 0 has no entry.
        assertEquals(List.of("repair"), grid.getHiddenOperateItems().get(1));
        assertEquals(List.of("withdraw", "transfer"), grid.getHiddenOperateItems().get(2));
        assertNull(grid.getHiddenOperateItems().get(0));

        // The current row decides which card the transfer operation passes on.
        w.getModel().setEntryCurrentRowIndex("entryentity", 0);
        w.invokeOperation("transfer");
        FormShowParameter p = w.shownForms.get(0);
        assertEquals("fa_asset_transfer", p.getFormId());
        assertEquals(String.valueOf(ready.getPkValue()), p.getCustomParam("realcardid"));
        assertEquals(String.valueOf(unit.getPkValue()), p.getCustomParam("assetunitid"));
    }

    @Test
    void managedAssetsWidgetCountsBillsOfManagedCards() {
        unit = obj("bos_org", "name", "U");
        manager();
        DynamicObject c1 = card("READY"), c2 = card("READY");
        // The transfer is in status A and the drawback in B, and each counts once. The repair bill
        // is in status C, and reparicnt is 0.
        DynamicObject t = build("fa_asset_transfer", "billstatus", "A", "assetorg", unit);
        t.getDynamicObjectCollection("assettransferentry").addNew().set("realcard", c1);
        DynamicObject d = build("fa_asset_drawback", "billstatus", "B", "assetorg", unit);
        d.getDynamicObjectCollection("assetdrawbackentry").addNew().set("realcard", c2);
        DynamicObject r = build("fa_apply_repair", "billstatus", "C", "org", unit);
        r.getDynamicObjectCollection("entryentity").addNew().set("realcard", c1);
        SaveServiceHelper.save(new DynamicObject[] {t, d, r});
        // An inventory record in state B for c2 gives inventcnt 1.
        obj("fa_inventory_record", "inventorystate", "B", "realcard", c2);

        FormView w = widget("fap_manageassets_widget", home());
        // Two managed cards, c1 and c2, give managecnt 2.
        assertEquals("2", ((Label) w.getControl("managecnt")).getText());
        assertEquals("1", ((Label) w.getControl("transfercnt")).getText());
        assertEquals("1", ((Label) w.getControl("drawbackcnt")).getText());
        assertEquals("0", ((Label) w.getControl("reparicnt")).getText());
        assertEquals("1", ((Label) w.getControl("inventcnt")).getText());
    }

    @Test
    void warnSettingTakesTheAssetUnit() {
        unit = obj("bos_org", "name", "U");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fap_warn_setting");
        // The unit id is passed as the key object itself, not as a string as in the other forms.
        p.setCustomParam("assetunitid", unit.getPkValue());
        assertEquals(unit.getPkValue(), ((DynamicObject) FormView.open(p).getModel().getValue("org")).getPkValue());
    }
}
