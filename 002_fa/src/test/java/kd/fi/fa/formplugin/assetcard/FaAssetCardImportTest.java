/*
 * Drives the asset card import in two steps: initImport on the raw source maps, then importBill
 * with a card bound from them. source() wraps one fin row in a card map numbered A1 for org O1.
 * bound() builds the card that importBill receives: id 900, with one fin entry holding the use,
 * original value 1000, accumulated depreciation 100 and the given account date. The generated fin
 * card must carry these values and the period covering the date.
 */
package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Importing asset cards generates their financial cards from the imported fin_ values. */
class FaAssetCardImportTest extends FaSeed002 {
    static Map<String, Object> source(Map<String, Object> fin) {
        return new HashMap<>(Map.of("number", "A1", "org", new HashMap<>(Map.of("number", "O1")), "finentry", List.of(fin)));
    }

    static DynamicObject bound(DynamicObject org, DynamicObject use, String accountDate) {
        DynamicObject card = build("fa_asset_card", "id", 900L, "number", "A1", "org", org);
        DynamicObject row = card.getDynamicObjectCollection("finentry").addNew();
        row.set("fin_depreuse", use);
        row.set("fin_originalval", new BigDecimal("1000"));
        row.set("fin_accumdepre", new BigDecimal("100"));
        row.set("fin_finaccountdate", date(accountDate));
        return card;
    }

    @Test
    void importGeneratesFinCardWithImportedValuesInItsPeriod() {
        DynamicObject org = obj("bos_org", "number", "O1"), use = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        DynamicObject p1 = period(2024, 1);
        book(org, use, p1, "basecurrency", obj("bd_currency", "amtprecision", 2));
        FormView view = FormView.openImport("fa_asset_card");
        Map<String, Object> fin = new HashMap<>(Map.of("fin_originalval", "1000", "fin_accumdepre", "100", "fin_finaccountdate", "2024-01-15"));
        Map<String, Object> src = source(fin);
        // Cancel messages are keyed by row index; the second source, with preresidualval -1, gets
        // the message requiring a residual value of at least 0.
        Map<Integer, List<String>> msgs = view.initImport(List.of(src, source(new HashMap<>(Map.of("fin_preresidualval", "-1"))))).getCancelMessages();
        assertEquals(List.of("预计净残值须大于等于0。"), msgs.get(1));
        // The first row gives no residual value, so initImport flags it with fin_calpreresidualval
        // TRUE.
        assertEquals(Boolean.TRUE, fin.get("fin_calpreresidualval"));
        BeforeImportDataEventArgs e = view.importBill(src, bound(org, use, "2024-01-15"));
        // The supplier prints the cancel reasons only if the assertion fails.
        assertFalse(e.isCancel(), () -> e.getCancelMessages().toString());
        DynamicObject card = view.getModel().getDataEntity(true).getDynamicObjectCollection("finentry").get(0).getDynamicObject("fincard");
        assertEquals(0, new BigDecimal("1000").compareTo(card.getBigDecimal("originalval")));
        // networth is 1000 − 100 = 900, read as a string and compared without regard to scale.
        assertEquals(0, new BigDecimal("900").compareTo(new BigDecimal(card.getString("networth"))));
        // The account date 2024-01-15 resolves to period p1.
        assertEquals(p1.getPkValue(), card.getLong("period_id"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isimport"));
        // a depreciation use the org keeps no book for
        BeforeImportDataEventArgs wrong = view.importBill(src, bound(org, obj("fa_depreuse", "number", "U2"), "2024-01-15"));
        assertEquals(List.of("当前核算组织的所有资产账簿中不存在录入的折旧用途。"), wrong.getCancelMessages().get(0));
    }
}
