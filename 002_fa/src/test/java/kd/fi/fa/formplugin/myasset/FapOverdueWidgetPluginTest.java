/*
 * Builds three READY cards in a unit managed by user 1, each with a financial card whose
 * depredamount and preusingamount differ. It puts the third card on a clear bill in status B and
 * saves a warning setting for the category with the rule <= 6. The overdue widget, opened under a
 * home page that has the unit chosen, splits the cards into overdue, soon overdue and clearing
 * lists. Clicks then switch the tab and open the warning setting, which needs a unit on the home
 * page.
 */
package kd.fi.fa.formplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Row 78: the overdue widget lists overdue, soon overdue and clearing cards of the managed unit. */
class FapOverdueWidgetPluginTest extends FaSeed002 {
    @Test
    void overdueUpcomingAndClearingRows() {
        DynamicObject unit = obj("bos_org", "name", "U");
        DynamicObject keeper = build("fa_storekeeper", "org", unit, "role", "2", "enable", "1");
        keeper.getDynamicObjectCollection("orgmanager").addNew().set("fbasedataid", obj("bos_user", "id", 1L));
        SaveServiceHelper.save(new DynamicObject[] {keeper});
        DynamicObject cat = obj("fa_assetcategory", "name", "PC"), end = obj("bd_period", "id", 99999999999L);
        DynamicObject[] cards = new DynamicObject[3];
        // Pairs of depreciated and expected use amounts: 60/60 leaves 0, 10/14 leaves 4, and 1/60
        // leaves 59.
        String[][] amounts = {{"60", "60"}, {"10", "14"}, {"1", "60"}};
        for (int i = 0; i < 3; i++) {
            cards[i] = obj("fa_card_real", "assetunit", unit, "isbak", false, "isstoraged", false, "billstatus", "C", "bizstatus", "READY");
            obj("fa_card_fin", "realcardmasterid", cards[i].getPkValue(), "endperiod", end, "clearperiod", 0L, "originaldata", false,
                    "billstatus", "C", "assetcat", cat, "depredamount", new BigDecimal(amounts[i][0]),
                    "preusingamount", new BigDecimal(amounts[i][1]), "netamount", new BigDecimal("100"), "preresidualval", new BigDecimal("5"));
        }
        DynamicObject clear = build("fa_clearbill", "billstatus", "B");
        DynamicObject d = clear.getDynamicObjectCollection("detail_entry").addNew();
        d.set("realcard", cards[2]);
        d.set("clearqty", BigDecimal.ONE);
        DynamicObject setting = build("fap_warn_setting", "org", unit, "creator", 1L);
        DynamicObject rule = setting.getDynamicObjectCollection("entryentity").addNew();
        rule.set("assetcategory", cat);
        rule.set("condition", "<=");
        rule.set("value", 6);
        // The clear bill and the setting are saved together, after their entries are added.
        SaveServiceHelper.save(new DynamicObject[] {clear, setting});

        FormView home = FormView.open("fap_apphome");
        home.getModel().setValue("m_assetunit", unit);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fap_overdue_widget");
        FormView w = FormView.open(p, home);
        IDataModel m = w.getModel();
        // Only card 0 is overdue, one of three, so the percent is the float 1f / 3.
        assertEquals(1, m.getValue("overduecnt"));
        assertEquals(1f / 3, m.getValue("overduepercent"));
        assertEquals(cards[0].getPkValue(), m.getValue("o_realcard", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("o_remain", 0)));
        assertEquals(2, m.getValue("overdueingcnt")); // remain 0 and 4 are both within 6
        // Row 1 of the soon-overdue list holds card 1, whose remainder 4 is within 6.
        assertEquals(cards[1].getPkValue(), m.getValue("i_realcard", 1));
        // Card 2 counts as clearing through its entry on the clear bill.
        assertEquals(1, m.getValue("clearingcnt"));
        assertEquals(cards[2].getPkValue(), m.getValue("c_realcard", 0));

        w.click("clearingbtn");
        assertEquals("clearingap", ((Tab) w.getControl("tabap")).getCurrentTab());
        w.click("noticesetting");
        BillShowParameter sp = (BillShowParameter) w.shownForms.get(0);
        assertEquals(setting.getPkValue(), sp.getPkId());
        // With the unit cleared on the parent page, the next click notifies instead of opening a
        // form.
        home.getModel().setValue("m_assetunit", null);
        w.click("noticesetting");
        assertEquals("请先选择资产组织。", w.notifications.get(0));
    }
}
