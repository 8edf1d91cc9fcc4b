/*
 * Tests the mobile drawback form, which opens for one card of an asset unit and fills itself from
 * the unit's enabled storekeeper. seed must run before open, because open reads the unit and card
 * fields that seed sets. open makes user 1 the current applier and passes the unit and card keys
 * as custom parameters. With a storekeeper, the form fills signer and the entry row, and
 * submitting moves the card to DRAWBACKING. Without one, it warns, disables submit and adds no
 * rows.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.test.FaSeed002;

/** Row 87: a mobile drawback application for a card, with the unit's storekeeper, submitted. */
class FaAssetDrawbackMobTest extends FaSeed002 {
    /**
     * Null until seed runs, so calling open before seed would fail on getPkValue.
     */
    DynamicObject unit, card;

    FormView open() {
        user(1L, obj("bos_org", "name", "D", "parent", obj("bos_org", "orgfunctions", "01"))); // the current user applies
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fa_asset_drawback_mob");
        p.setCustomParam("assetunit", unit.getPkValue());
        p.setCustomParam("id", card.getPkValue());
        return FormView.open(p);
    }

    void seed() {
        unit = obj("bos_org", "name", "U", "orgfunctions", "09");
        DynamicObject place = obj("fa_storeplace", "name", "P");
        card = obj("fa_card_real", "number", "A1", "bizstatus", "READY", "assetunit", unit, "storeplace", place, "isbak", false);
        // masterid points at the card's own key, so the card is saved again once that key exists.
        card.set("masterid", card.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {card});
    }

    @Test
    void drawbackFilledWithStorekeeperAndSubmitted() {
        seed();
        DynamicObject keeper = user(3L, obj("bos_org", "name", "DK"));
        // This enabled storekeeper record for the card's unit is what the second test leaves out,
        // and there the form refuses to proceed.
        obj("fa_storekeeper", "org", unit, "role", "1", "enable", "1", "storekeeper", keeper);
        FormView view = open();
        IDataModel m = view.getModel();
        assertEquals(keeper.getPkValue(), ((DynamicObject) m.getValue("signer")).getPkValue());
        assertEquals(keeper.getPkValue(), ((DynamicObject) m.getValue("storekeeper", 0)).getPkValue());
        assertEquals(card.getPkValue(), ((DynamicObject) m.getValue("realcard", 0)).getPkValue());
        // The entry's store_place is taken from the card's storeplace.
        assertEquals(card.get("storeplace.id"), ((DynamicObject) m.getValue("store_place", 0)).getPkValue());

        OperationResult r = view.invokeOperation("submit");
        assertTrue(r.isSuccess(), () -> r.getAllErrorOrValidateInfo().toString());
        assertTrue(view.closed);
        // Submit closes the view with CloseAndUpdate and moves the card from READY to DRAWBACKING.
        assertEquals(ReturnDataBean.ActionCode.CloseAndUpdate, ((ReturnDataBean) view.returnData).getActionCode());
        assertEquals("DRAWBACKING", BusinessDataServiceHelper.loadSingle(card.getPkValue(), "fa_card_real").getString("bizstatus"));
    }

    @Test
    void noStorekeeperBlocksSubmit() {
        seed();
        FormView view = open();
        assertEquals("库管员为空，请联系管理员设置。", view.notifications.get(0));
        assertEquals(false, view.enabled.get("btn_submit"));
        assertEquals(0, view.getModel().getEntryRowCount("assetdrawbackentry"));
    }
}
