/*
 * Tests the my-asset home page for user 1. The first test seeds one qualifying card of the user, a
 * card of user 2, and bills where the user is applicant, sender or applier. It expects each count
 * label to sum the entry quantities of matching bills and the asset list to show the user's card.
 * It also expects the transfer button and the transfer count label to open the transfer bill and
 * its list. The second test turns on fap_params, makes user 1 org manager of a unit, and checks
 * the manager view, the scheme cache and the notice for a user with no manager role.
 */
package kd.fi.fa.formplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Row 73: the PC my-asset home page counts the user's bills, lists the cards and opens bills from them. */
class FapAssetHomePagePluginTest extends FaSeed002 {
    /**
     * Casts to Label, so the key must name a label control.
     */
    static String label(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    static FormView open() {
        return FormView.open("fap_apphome");
    }

    @Test
    void homePageCountsAndOpensTransferForCard() {
        DynamicObject unit = obj("bos_org", "name", "U"), place = obj("fa_storeplace", "name", "P");
        DynamicObject card = obj("fa_card_real", "number", "A1", "assetname", "Laptop", "headuseperson", 1L, "isbak", false,
                "isstoraged", false, "bizstatus", "READY", "billstatus", "C", "assetunit", unit, "storeplace", place);
        // Each bill carries one entry, and the quantity field differs by bill type: number for
        // apply, amount for transfer and drawback, assetamount for repair.
        bill("fa_asset_apply", "entryentity", new Object[] {"number", 2}, "applyuser", 1L, "billstatus", "A");
        bill("fa_asset_transfer", "assettransferentry", new Object[] {"amount", 3}, "sender", 1L, "bizstatus", "B");
        // Only the transfer in bizstatus B counts, so the label shows 3 rather than 3 + 9.
        bill("fa_asset_transfer", "assettransferentry", new Object[] {"amount", 9}, "sender", 1L, "bizstatus", "C");
        bill("fa_asset_drawback", "assetdrawbackentry", new Object[] {"amount", 4}, "applier", 1L, "bizstatus", "A");
        // The repair bill names no user; it is linked only through its card.
        bill("fa_apply_repair", "entryentity", new Object[] {"assetamount", 1, "realcard", card}, "billstatus", "A");
        obj("fa_inventory_record", "inventorytask", inventTask(1L, "entrystatus", "C"));
        // User 2's card stays out of lab_myasset_cnt, which remains 1.
        obj("fa_card_real", "number", "A2", "headuseperson", 2L, "isbak", false, "isstoraged", false, "bizstatus", "READY", "billstatus", "C");

        FormView view = open();
        assertEquals("2", label(view, "lab_apply_cnt"));
        assertEquals("3", label(view, "lab_transfer_cnt"));
        assertEquals("4", label(view, "lab_drawback_cnt"));
        assertEquals("1", label(view, "lab_repairing_cnt"));
        assertEquals("1", label(view, "lab_inventory_cnt"));
        assertEquals("1", label(view, "lab_myasset_cnt"));
        assertEquals("Laptop", view.getModel().getValue("assetname", 0));

        // The clicked button passes the listed card's id, unit, store place and status as string
        // parameters.
        view.click("btn_trans");
        FormShowParameter p = view.shownForms.get(0);
        assertEquals("fa_asset_transfer", p.getFormId());
        assertEquals(String.valueOf(card.getPkValue()), p.getCustomParam("realcardid"));
        assertEquals(String.valueOf(unit.getPkValue()), p.getCustomParam("assetunitid"));
        assertEquals(String.valueOf(place.getPkValue()), p.getCustomParam("storeplaceid"));
        assertEquals("READY", p.getCustomParam("cardstatus"));
        view.click("lab_transfer_cnt");
        assertEquals("fa_asset_transfer", ((ListShowParameter) view.shownForms.get(1)).getBillFormId());
    }

    @Test
    void newVersionSwitchesManagersToTheirAssetUnit() {
        // Turns on the fap_params bill parameter before the page opens.
        obj("fa_billparam", "param", "fap_params", "value", true);
        DynamicObject unit = obj("bos_org", "name", "U", "orgfunctions", "09");
        // A role 2 setting with user 1 in orgmanager makes that user a manager of the unit.
        DynamicObject keeper = build("fa_storekeeper", "org", unit, "role", "2", "enable", "1");
        keeper.getDynamicObjectCollection("orgmanager").addNew().set("fbasedataid", obj("bos_user", "id", 1L));
        SaveServiceHelper.save(new DynamicObject[] {keeper});
        FormView view = open();
        assertEquals(unit.getPkValue(), ((DynamicObject) view.getModel().getValue("m_assetunit")).getPkValue());
        // The unit is cleared and a scheme id is cached. refreshsc must then restore the unit and
        // copy the scheme into fap_person_scheme.
        view.getModel().setValue("m_assetunit", null);
        view.getPageCache().put("pgCache_currentScheme", "77");
        view.invokeOperation("refreshsc");
        assertEquals(true, view.getModel().getValue("ismanager"));
        assertEquals(unit.getPkValue(), ((DynamicObject) view.getModel().getValue("m_assetunit")).getPkValue());
        assertEquals("77", view.getPageCache().get("fap_person_scheme"));
        assertEquals(true, view.visible.get("controlap"));

        // User 2 appears in no orgmanager entry, which leads to the no-manager-role notice.
        RequestContext.get().setUserId("2");
        FormView other = open();
        other.getPageCache().put("pgCache_currentScheme", "77");
        other.invokeOperation("refreshsc");
        assertEquals("当前用户暂无资产管理员角色配置。", other.notifications.get(0));
    }
}
