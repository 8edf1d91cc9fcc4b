/*
 * Tests a draft financial card opened in the card form. On load it takes its residual rate from
 * the policy of the parent category, resets and locks decval, and sets the entry date to its
 * period's begin date. Editing the original value recomputes net worth, net amount, residual value
 * and original amount. Changing the entry date moves period and bizperiod to the covering period,
 * or is rolled back when none covers it.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** A draft financial card follows its policy, depreciation method, values and entry date. */
class FaCurCardFinEditTest extends FaSeed002 {
    @Test
    void draftFinCardComputesValuesFromPolicyAndFollowsEntryDate() {
        DynamicObject p1 = period(2024, 1), p2 = period(2024, 2);
        DynamicObject ds = build("fa_depresystem", "number", "DS");
        DynamicObject policy = ds.getDynamicObjectCollection("assetpolicy_entry").addNew();
        policy.set("assetcat", obj("fa_assetcategory", "number", "01", "longnumber", "01"));
        policy.set("netresidualvalrate", new BigDecimal("5"));
        policy.set("decpolicy", "1");
        SaveServiceHelper.save(new DynamicObject[] {ds});
        DynamicObject org = obj("bos_org", "number", "O1", "name", "Org1");
        DynamicObject book = book(org, obj("fa_depreuse", "number", "U1"), p1, "depresystem", ds);
        // Status A keeps the card a draft; accumdepre 100 is what the net values below subtract.
        DynamicObject fin = obj("fa_card_fin", "number", "A1", "billstatus", "A", "org", org, "assetbook", book,
                "assetcat", obj("fa_assetcategory", "number", "0101", "longnumber", "01.01"), "period", p1, "bizperiod", p1,
                "realcard", obj("fa_card_real", "number", "A1", "sourceflag", "ADD"), "originalval", BigDecimal.ZERO,
                "accumdepre", new BigDecimal("100"), "networth", BigDecimal.ZERO, "netamount", BigDecimal.ZERO,
                "depremethod", obj("fa_depremethod", "number", "RJ", "type", "51"), "decval", new BigDecimal("9"), "showcurrency", false,
                "basecurrency", obj("bd_currency", "number", "CNY", "amtprecision", 2));
        FormView view = FormView.open("fa_card_fin", fin.getPkValue());
        IDataModel m = view.getModel();
        // The rate 5 comes from the policy for category 01, parent of the card's 01.01.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) m.getValue("netresidualvalrate")));
        // decval 9 is reset to 0 and the field disabled under the policy's decpolicy "1".
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("decval")));
        assertFalse(view.enabled.get("decval"));
        assertEquals(p1.getDate("begindate"), m.getValue("finaccountdate"));
        // a day method: the period field is captioned in days, the used and expected amounts take no decimals
        assertEquals("本期折旧天数", view.<kd.bos.form.field.FieldEdit>getControl("monthaddidepreamount").getCaption().getLocaleValue());
        // The metadata for preusingamount sets its scale "sc" to 0.
        assertEquals(java.util.Map.of("item", java.util.Map.of("sc", "0")), view.controlMetadata.get("preusingamount"));
        m.setValue("originalval", new BigDecimal("1000"));
        // networth = originalval − accumdepre = 1000 − 100 = 900; netamount comes out the same.
        assertEquals(0, new BigDecimal("900").compareTo(new BigDecimal(m.getValue("networth").toString())));
        assertEquals(0, new BigDecimal("900").compareTo(new BigDecimal(m.getValue("netamount").toString())));
        // preresidualval = 1000 × 5 / 100 = 50.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(m.getValue("preresidualval").toString())));
        assertEquals(0, new BigDecimal("1000").compareTo(new BigDecimal(m.getValue("originalamount").toString())));
        m.setValue("finaccountdate", date("2024-02-10"));
        // 2024-02-10 falls in p2, so period and bizperiod both move to it.
        assertEquals(p2.getPkValue(), ((DynamicObject) m.getValue("period")).getPkValue());
        assertEquals(p2.getPkValue(), ((DynamicObject) m.getValue("bizperiod")).getPkValue());
        // a date no period covers is rolled back
        m.setValue("finaccountdate", date("2030-01-01"));
        // The previous date is restored, and the last notice asks for the period covering the
        // entry date to be maintained.
        assertEquals(date("2024-02-10"), m.getValue("finaccountdate"));
        assertEquals("请维护入账日期对应的期间。", view.notifications.get(view.notifications.size() - 1));
    }
}
