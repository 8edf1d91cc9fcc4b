/*
 * Tests the hand-over bill opened with a card id, an asset unit id and a card status as custom
 * parameters. For a READY card it checks the header defaults taken from user 1 and the card, and
 * the receiver's department after receiver 2 is chosen. It evaluates the card F7 filter against
 * seeded cards and checks that the receiver F7 excludes user 1. A CLEARING status closes the form
 * with a message.
 */
package kd.fi.fa.formplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Row 71: a PC hand-over bill opened for a ready card of the user. */
class FaAssetTransferPluginTest extends FaSeed002 {
    /**
     * The ids pass through String.valueOf, so a null id arrives as the text "null"; all three
     * parameters are strings.
     */
    static FormView open(Object card, Object unit, String status) {
        DynamicObject o = build("bos_org");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fa_asset_transfer");
        p.setCustomParam("realcardid", String.valueOf(card));
        p.setCustomParam("assetunitid", String.valueOf(unit));
        p.setCustomParam("cardstatus", status);
        return FormView.open(p);
    }

    /**
     * Returns the primary key, or null for an empty value, so assertEquals can compare ids
     * directly.
     */
    static Object id(Object o) {
        return o == null ? null : ((DynamicObject) o).getPkValue();
    }

    @Test
    void transferBillFilledFromUserAndCard() {
        DynamicObject company = obj("bos_org", "name", "Co", "orgfunctions", "01");
        DynamicObject dept = obj("bos_org", "name", "D", "parent", company), dept2 = obj("bos_org", "name", "D2", "parent", company);
        DynamicObject unit = obj("bos_org", "name", "U", "orgfunctions", "09");
        user(1L, dept);
        DynamicObject receiver = user(2L, dept2);
        DynamicObject card = obj("fa_card_real", "number", "A1", "headusedept", dept, "assetamount", new BigDecimal("2"), "org", company);

        FormView view = open(card.getPkValue(), unit.getPkValue(), "READY");
        assertEquals(company.getPkValue(), id(view.getModel().getValue("org")));
        assertEquals(dept.getPkValue(), id(view.getModel().getValue("dptnames")));
        assertEquals(unit.getPkValue(), id(view.getModel().getValue("assetorg")));
        // Row 0 of the entry comes from the card: its id, its head use department and its
        // assetamount of 2.
        assertEquals(card.getPkValue(), id(view.getModel().getValue("realcard", 0)));
        assertEquals(dept.getPkValue(), id(view.getModel().getValue("usedept", 0)));
        assertEquals(new BigDecimal("2"), view.getModel().getValue("amount", 0));

        view.getModel().setValue("receiver", receiver.getPkValue());
        assertEquals(dept2.getPkValue(), id(view.getModel().getValue("receiver_dpt")));
        // The F7 parameter is captured before the extra cards exist. Its filter is applied later
        // through BusinessDataServiceHelper.load to see which rows it actually selects.
        ListShowParameter f7 = (ListShowParameter) view.beforeF7Select("realcard", 0).getFormShowParameter();
        // The three candidates differ in one condition each: mine matches user 1, the unit and
        // source A, the next belongs to user 2, and the last has source DATAASSET.
        DynamicObject mine = obj("fa_card_real", "assetunit", unit, "headuseperson", 1L, "sourceflag", "A");
        obj("fa_card_real", "assetunit", unit, "headuseperson", 2L, "sourceflag", "A");
        obj("fa_card_real", "assetunit", unit, "headuseperson", 1L, "sourceflag", "DATAASSET");
        // The original card is moved to the same unit and user without a source flag, and it is
        // not returned either.
        card.set("assetunit", unit);
        card.set("headuseperson", 1L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {card});
        DynamicObject[] pickable = kd.bos.servicehelper.BusinessDataServiceHelper.load("fa_card_real", "id",
                f7.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        assertEquals(1, pickable.length);
        assertEquals(mine.getPkValue(), pickable[0].getPkValue());
        ListShowParameter r7 = (ListShowParameter) view.beforeF7Select("receiver", -1).getFormShowParameter();
        // The receiver list excludes user id 1.
        assertEquals("[id not in 1]", r7.getListFilterParameter().getQFilters().toString());

        FormView notReady = open(card.getPkValue(), unit.getPkValue(), "CLEARING");
        assertEquals("实物卡片不是就绪状态，无法进行移交操作。", notReady.messages.get(0));
        assertTrue(notReady.closed);
    }
}
