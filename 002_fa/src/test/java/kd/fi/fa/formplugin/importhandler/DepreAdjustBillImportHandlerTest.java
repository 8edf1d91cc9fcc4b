package kd.fi.fa.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Row 50: import of a depreciation adjust bill through the import entry of its form, which reaches DepreAdjustBillImportHandler. */
class DepreAdjustBillImportHandlerTest extends FaSeed002 {
    DynamicObject org, use, period, book, a1, b2;

    void seed() {
        period = obj("bd_period", "id", 20240001L);
        org = obj("bos_org", "number", "O1");
        use = obj("fa_depreuse", "number", "01");
        book = obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", period, "status", "C",
                "basecurrency", obj("bd_currency", "number", "CNY"));
        a1 = obj("fa_card_real", "number", "A001", "org", org, "isbak", "0");
        b2 = obj("fa_card_real", "number", "B002", "org", org, "isbak", "0");
        obj("fa_card_fin", "number", "A001", "assetbook", book, "bizperiod", period, "isneeddepre", false,
                "realcard", a1, "realcardmasterid", a1.getPkValue(), "monthdepre", new BigDecimal("12.5"),
                "depremethod", obj("fa_depremethod", "type", "1"));
    }

    static Map<String, Object> num(String n) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", n);
        return m;
    }

    /** Imports one adjust bill through the form's import entry; bound is what the host's binder made of the values. */
    static BeforeImportDataEventArgs check(FormView view, DynamicObject bound, String org, String... cards) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String c : cards) {
            Map<String, Object> r = new HashMap<>();
            r.put("realcard", num(c));
            rows.add(r);
        }
        Map<String, Object> src = new HashMap<>(Map.of("org", num(org), "depreuse", num("01"), "entryentity", rows));
        view.initImport(List.of(src));
        return view.importBill(src, bound);
    }

    static BeforeImportDataEventArgs check(String org, String... cards) {
        return check(FormView.open("fa_depreadjustbill"), null, org, cards);
    }

    @Test
    void importAdjustBillTakesPeriodCurrencyAndMonthDepre() {
        seed();
        DynamicObject bound = build("fa_depreadjustbill", "org", org, "depreuse", use);
        bound.getDynamicObjectCollection("entryentity").addNew().set("realcard", a1);
        bound.getDynamicObjectCollection("entryentity").addNew().set("realcard", b2);
        FormView view = FormView.open("fa_depreadjustbill");
        BeforeImportDataEventArgs e = check(view, bound, "O1", "A001");
        assertFalse(e.isCancel(), () -> e.getCancelMessages().toString());
        Map<?, ?> card = (Map<?, ?>) ((List<Map<?, ?>>) e.getSourceData().get("entryentity")).get(0).get("realcard");
        assertEquals(a1.getPkValue(), card.get("id"));
        IDataModel model = view.getModel();
        assertEquals(period.getPkValue(), ((DynamicObject) model.getValue("period")).getPkValue());
        assertEquals(new BigDecimal("12.5"), model.getValue("bfrdepreamount", 0));
        assertEquals(BigDecimal.ZERO, model.getValue("bfrdepreamount", 1));
    }

    @Test
    void importRejectsUnknownOrgDuplicatesAdjustedAndUndepreciatedCards() {
        seed();
        assertEquals("[核算组织不存在。]", check("O9", "A001").getCancelMessages().get(0).toString());
        assertEquals("[存在重复的资产编码。]", check("O1", "A001", "A001").getCancelMessages().get(1).toString());
        assertTrue(check("O1", "A001", "B002").getCancelMessages().get(1).get(0).contains("本期已计提折旧或上期已折旧完"));
        DynamicObject bill = build("fa_depreadjustbill", "org", org, "depreuse", use, "period", period);
        bill.getDynamicObjectCollection("entryentity").addNew().set("realcard", a1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bill});
        assertTrue(check("O1", "A001").getCancelMessages().get(0).get(0).contains("卡片编码：A001当期存在折旧调整业务"));
    }
}
