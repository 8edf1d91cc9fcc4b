/*
 * Tests import updates of fa_card_fin. Rows built by row() are checked by initImport, whose cancel
 * messages are keyed by row index. The one accepted row is then applied by importBill to a card
 * built by bound(), and the computed values are read from the model.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Import updates of draft financial cards. */
class FaFinCardImportTest extends FaSeed002 {
    /**
     * Each row names org O1 and depreciation use U1. The id is left out when null, and the
     * trailing arguments are read as key and value pairs, so their count must be even.
     */
    static Map<String, Object> row(Object id, String number, Object... kv) {
        Map<String, Object> r = new HashMap<>(Map.of("number", number, "org", Map.of("number", "O1"), "depreuse", Map.of("number", "U1")));
        if (id != null) {
            r.put("id", id);
        }
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    /** A bound card: original value 1000, depreciation 100, impairment 10, residual rate 5%. */
    static DynamicObject bound(String entity) {
        // preresidualval starts at 7, so a value of 50 after import shows that it was computed
        // from the 5% rate.
        return build(entity, "originalval", new BigDecimal("1000"), "accumdepre", new BigDecimal("100"), "decval", BigDecimal.TEN,
                "netresidualvalrate", new BigDecimal("5"), "preresidualval", new BigDecimal("7"), "basecurrency", obj("bd_currency", "amtprecision", 2));
    }

    @Test
    void importUpdatesOnlyUnchangedDraftCardsAndComputesValues() {
        DynamicObject org = obj("bos_org", "number", "O1"), use = obj("fa_depreuse", "number", "U1");
        obj("bd_measureunits", "number", "km");
        // Only A1 is a draft in status A, while A2 is audited in status C.
        DynamicObject draft = obj("fa_card_fin", "number", "A1", "org", org, "depreuse", use, "billstatus", "A");
        DynamicObject audited = obj("fa_card_fin", "number", "A2", "org", org, "depreuse", use, "billstatus", "C");
        DynamicObject card = bound("fa_card_fin");
        FormView view = FormView.open("fa_card_fin");
        Map<String, Object> ok = row(draft.getPkValue(), "A1", "workloadunit", Map.of("number", "km"));
        // Row 0 has no id. Row 1 points at the audited A2 under a new number, with year
        // depreciation and an unknown unit mi. Row 2 is a valid update of A1 with unit km.
        Map<Integer, List<String>> msgs = view.initImport(List.of(row(null, "A1"),
                row(audited.getPkValue(), "A9", "addupyeardepre", "5", "workloadunit", Map.of("number", "mi")), ok)).getCancelMessages();
        assertEquals(List.of("财务卡片引入更新缺少内码。"), msgs.get(0));
        // Row 1 gathers four messages at once: changed number, not a draft, year depreciation not
        // importable, and unknown unit.
        assertEquals(List.of("A9：“资产编码”不允许修改。", "A9：只能更新暂存状态的财务卡片。", "资产卡片、财务卡片不支持引入本年累计折旧。",
                "工作量单位：mi 不存在。"), msgs.get(1));
        // The accepted row has no messages. It is flagged to recompute the residual value, with
        // m0AndAccumdepreE0 false.
        assertNull(msgs.get(2));
        assertEquals(Boolean.TRUE, ok.get("calpreresidualval"));
        assertEquals(Boolean.FALSE, ok.get("m0AndAccumdepreE0"));
        view.importBill(ok, card);
        IDataModel m = view.getModel();
        // Net worth is 1000 - 100 = 900, net amount is 900 - 10 = 890, and the residual value is
        // 1000 × 5% = 50.
        assertEquals(0, new BigDecimal("900").compareTo(new BigDecimal(m.getValue("networth").toString())));
        assertEquals(0, new BigDecimal("890").compareTo(new BigDecimal(m.getValue("netamount").toString())));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(m.getValue("preresidualval").toString())));
    }
}
