/*
 * Opens a saved asset card that holds one financial card in finentry, changes its category and
 * entry date, and checks what reached the fin cards the form keeps in the page cache under
 * depreUseCard. cached() decodes that base64 map and picks the card by the depreciation use's pk.
 * The category change fills in the policy's method, unit, expected use and residual value. The
 * date change moves the card to p2, and a date with no period is reverted with a notification.
 */
package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** The asset card pushes its category and entry date to the financial cards it holds. */
class FaAssetCardEditTest extends FaSeed002 {
    @Test
    void categoryAndDateChangesReachCachedFinCards() {
        DynamicObject p1 = period(2024, 1), p2 = period(2024, 2);
        DynamicObject method = obj("fa_depremethod", "number", "WL", "type", "5"), unit = obj("bd_measureunits", "number", "km");
        DynamicObject ds = build("fa_depresystem", "number", "DS");
        DynamicObject policy = ds.getDynamicObjectCollection("assetpolicy_entry").addNew();
        // The policy is keyed on category 01; the test later picks the subcategory 01.01, and the
        // policy values still reach the card.
        policy.set("assetcat", obj("fa_assetcategory", "number", "01", "longnumber", "01"));
        policy.set("depremethod", method);
        policy.set("workloadunit", unit);
        policy.set("netresidualvalrate", new BigDecimal("5"));
        policy.set("expectuse", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[] {ds});
        DynamicObject org = obj("bos_org", "number", "O1"), use = obj("fa_depreuse", "number", "U1");
        DynamicObject fin = obj("fa_card_fin", "depreuse", use, "assetbook", book(org, use, p1, "depresystem", ds), "period", p1,
                "bizperiod", p1, "originalval", new BigDecimal("2000"), "preusingamount", BigDecimal.ZERO,
                "preresidualval", BigDecimal.ZERO, "basecurrency", obj("bd_currency", "amtprecision", 2));
        DynamicObject card = build("fa_asset_card", "number", "A1", "org", org, "masterid", 1L, "billstatus", "A", "realaccountdate", date("2024-01-05"));
        card.getDynamicObjectCollection("finentry").addNew().set("fincard", fin);
        SaveServiceHelper.save(new DynamicObject[] {card});
        FormView view = FormView.open("fa_asset_card", card.getPkValue());
        // Opening the card embeds the fin card form as the first shown form.
        assertEquals("fa_asset_card_fin", view.shownForms.get(0).getFormId());
        IDataModel m = view.getModel();
        m.setValue("assetcat", obj("fa_assetcategory", "number", "0101", "longnumber", "01.01"));
        // After the category change, the cached card takes the method and unit from the policy,
        // preusingamount 1000 from expectuse, and preresidualval 2000 × 5% = 100.
        DynamicObject cached = cached(view, use);
        assertEquals(method.getPkValue(), cached.getDynamicObject("depremethod").getPkValue());
        assertEquals(unit.getPkValue(), cached.getDynamicObject("workloadunit").getPkValue());
        assertEquals(0, new BigDecimal("1000").compareTo(cached.getBigDecimal("preusingamount")));
        assertEquals(0, new BigDecimal("100").compareTo(cached.getBigDecimal("preresidualval")));
        // Moving the entry date to 2024-02-05 sets finaccountdate to that date and period to p2.
        m.setValue("realaccountdate", date("2024-02-05"));
        cached = cached(view, use);
        assertEquals(date("2024-02-05"), cached.getDate("finaccountdate"));
        assertEquals(p2.getPkValue(), cached.getDynamicObject("period").getPkValue());
        // a date no period covers is refused and put back
        m.setValue("realaccountdate", date("2031-01-01"));
        assertEquals(date("2024-02-05"), m.getValue("realaccountdate"));
        // The refusal is the most recent notification and names the uncovered date.
        assertEquals("请维护财务入账日期[2031-01-01]对应的会计期间。", view.notifications.get(view.notifications.size() - 1));
    }

    static DynamicObject cached(FormView view, DynamicObject use) {
        Map<?, ?> map = (Map<?, ?>) SerializationUtils.deSerializeFromBase64(view.getPageCache().get("depreUseCard"));
        return (DynamicObject) map.get(use.getPkValue());
    }
}
