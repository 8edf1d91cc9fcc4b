/*
 * Tests the mobile transfer form opened from a list of card keys. The form fills the applier's
 * company, the card's asset org and the card amount. It rejects submit until a receiver is set,
 * and fills the receiver's department from that receiver. On success it closes with CloseAndUpdate
 * and marks the card TRANSFERING. A card that is no longer READY makes the form warn and close at
 * once.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MobileFormShowParameter;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Row 86: a mobile transfer application made from picked cards and submitted. */
class FaAssetTransferMobTest extends FaSeed002 {
    /**
     * Passes the card keys as the ids custom parameter, so one call can name several cards.
     */
    static FormView open(Object... cardIds) {
        DynamicObject o = build("bos_org"), u = build("bos_user");
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fa_asset_transfer_mob");
        p.setCustomParam("ids", List.of(cardIds));
        return FormView.open(p);
    }

    @Test
    void transferFromCardsSubmitted() {
        DynamicObject company = obj("bos_org", "name", "Co", "orgfunctions", "01");
        DynamicObject unit = obj("bos_org", "name", "U", "orgfunctions", "09");
        user(1L, obj("bos_org", "name", "D", "parent", company));
        DynamicObject dept2 = obj("bos_org", "name", "D2", "parent", unit);
        DynamicObject receiver = user(2L, dept2);
        DynamicObject place = obj("fa_storeplace", "name", "P");
        DynamicObject card = obj("fa_card_real", "number", "A1", "bizstatus", "READY", "assetunit", unit, "org", unit,
                "storeplace", place, "assetamount", new BigDecimal("2"), "isbak", false);
        card.set("masterid", card.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {card});

        FormView view = open(card.getPkValue());
        // org is the company above the current user's department, while assetorg is the card's
        // unit.
        assertEquals(company.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertEquals(unit.getPkValue(), ((DynamicObject) view.getModel().getValue("assetorg")).getPkValue());
        assertEquals(new BigDecimal("2"), view.getModel().getValue("amount", 0));
        // Submitting with no receiver fails validation, returns the receiver message as the first
        // error, and leaves the view open.
        OperationResult noReceiver = view.invokeOperation("submit");
        assertEquals("请填写接收人。", noReceiver.getAllErrorOrValidateInfo().get(0).getMessage());
        assertFalse(view.closed);

        // Setting receiver by key fills receiver_dpt with that user's department, D2.
        view.getModel().setValue("receiver", receiver.getPkValue());
        assertEquals(dept2.getPkValue(), ((DynamicObject) view.getModel().getValue("receiver_dpt")).getPkValue());
        OperationResult ok = view.invokeOperation("submit");
        assertTrue(ok.isSuccess(), () -> ok.getAllErrorOrValidateInfo().toString());
        assertTrue(view.closed);
        assertEquals(ReturnDataBean.ActionCode.CloseAndUpdate, ((ReturnDataBean) view.returnData).getActionCode());
        assertEquals("TRANSFERING", BusinessDataServiceHelper.loadSingle(card.getPkValue(), "fa_card_real").getString("bizstatus"));

        // The same card is now TRANSFERING after the submit, so a second transfer form notifies
        // and closes itself.
        FormView busy = open(card.getPkValue());
        assertEquals("实物卡片不是就绪状态，无法进行移交操作。", busy.notifications.get(0));
        assertTrue(busy.closed);
    }
}
