/*
 * Tests the drawback bill opened with a list of card ids, the asset unit and a card status. A
 * storekeeper setting for the unit, with role 1 and dimension storeplace, names a default keeper
 * and a dimension keeper for place P1. Each entry row gets the keeper matching its card's store
 * place, that keeper's department as use department, and the card's amount and unit. Changing a
 * row's card re-resolves its keeper, and a non-READY status or a unit without a setting stops the
 * bill.
 */
package kd.fi.fa.formplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Row 72: a PC drawback bill picks the storekeeper of each card by the keeper setting's dimensions. */
class FaAssetWithdrawalPluginTest extends FaSeed002 {
    /**
     * Each test assigns it before open, which reads it into the assetunitid parameter.
     */
    DynamicObject unit;

    /**
     * cards is passed as written, for example "[a,b]" for two ids or "5" for one.
     */
    FormView open(String cards, String status) {
        DynamicObject o = build("bos_org"), u = build("bos_user");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fa_asset_drawback");
        p.setCustomParam("realcardid", cards);
        p.setCustomParam("assetunitid", String.valueOf(unit.getPkValue()));
        p.setCustomParam("cardstatus", status);
        return FormView.open(p);
    }

    /**
     * Casts without a null check, so an empty field throws; the tests pass -1 for header fields.
     */
    static Object id(IDataModel m, String field, int row) {
        return ((DynamicObject) m.getValue(field, row)).getPkValue();
    }

    @Test
    void cardsGetTheirDimensionStorekeeper() {
        DynamicObject company = obj("bos_org", "name", "Co", "orgfunctions", "01");
        DynamicObject dept = obj("bos_org", "parent", company), dk = obj("bos_org", "parent", company), dk2 = obj("bos_org", "parent", company);
        unit = obj("bos_org", "name", "U", "orgfunctions", "09");
        user(1L, dept);
        DynamicObject keeper = user(3L, dk), keeper2 = user(4L, dk2);
        DynamicObject p1 = obj("fa_storeplace", "name", "P1"), p2 = obj("fa_storeplace", "name", "P2");
        // storeplace is the only dimension, so the keeper is looked up by the card's store place.
        // keeper applies to places without an entry row.
        DynamicObject setting = build("fa_storekeeper", "org", unit, "role", "1", "enable", "1", "storekeeper", keeper, "dimension", ",storeplace,");
        DynamicObject row = setting.getDynamicObjectCollection("storekeeperentry").addNew();
        row.set("storeplace", p1);
        row.set("dimstorekeeper", keeper2);
        SaveServiceHelper.save(new DynamicObject[] {setting});
        DynamicObject meas = obj("bd_measureunits", "name", "pc");
        // Card a sits in P1, which has an entry row; card b sits in P2, which has none, so b falls
        // back to the default keeper.
        DynamicObject a = obj("fa_card_real", "storeplace", p1, "unit", meas, "assetamount", BigDecimal.ONE);
        DynamicObject b = obj("fa_card_real", "storeplace", p2, "unit", meas, "assetamount", new BigDecimal("3"));

        FormView view = open("[" + a.getPkValue() + "," + b.getPkValue() + "]", "READY");
        IDataModel m = view.getModel();
        assertEquals(company.getPkValue(), id(m, "applierorg", -1));
        assertEquals(keeper.getPkValue(), id(m, "signer", -1));
        // Row 0 (card a) gets keeper2 and dk2. Row 1 (card b) gets the default keeper and dk, with
        // b's amount of 3.
        assertEquals(keeper2.getPkValue(), id(m, "storekeeper", 0));
        assertEquals(dk2.getPkValue(), id(m, "usedept", 0));
        assertEquals(p1.getPkValue(), id(m, "store_place", 0));
        assertEquals(keeper.getPkValue(), id(m, "storekeeper", 1));
        assertEquals(dk.getPkValue(), id(m, "usedept", 1));
        assertEquals(new BigDecimal("3"), m.getValue("amount", 1));
        assertEquals(meas.getPkValue(), id(m, "unit", 1));

        // Switching row 1 to card a moves it to P1, so its keeper, department and place become
        // keeper2, dk2 and P1.
        m.setValue("realcard", a.getPkValue(), 1);
        assertEquals(keeper2.getPkValue(), id(m, "storekeeper", 1));
        assertEquals(dk2.getPkValue(), id(m, "usedept", 1));
        assertEquals(p1.getPkValue(), id(m, "store_place", 1));
    }

    @Test
    void notReadyCardOrNoKeeperStopsTheBill() {
        unit = obj("bos_org", "name", "U", "orgfunctions", "09");
        user(1L, obj("bos_org", "parent", obj("bos_org", "orgfunctions", "01")));
        // No card with id 5 exists; the CLEARING status alone produces the message and closes the
        // form.
        FormView notReady = open("5", "CLEARING");
        assertEquals("实物卡片不是就绪状态，无法进行退库操作。", notReady.messages.get(0));
        assertTrue(notReady.closed);
        // With READY but no setting for the unit, a notification and a message are both raised and
        // no entry row is added.
        FormView noKeeper = open("5", "READY");
        assertEquals("库管员为空，请联系管理员设置。", noKeeper.notifications.get(0));
        assertEquals("该资产组织没有设置组织库管员，无法进行资产退库。", noKeeper.messages.get(0));
        assertEquals(0, noKeeper.getModel().getEntryRowCount("assetdrawbackentry"));
    }
}
