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

/** Row 49: import of a clear bill through the import entry of its form, which reaches ClearBillImportHandler. */
class ClearBillImportHandlerTest extends FaSeed002 {
    DynamicObject use, period, org;

    void seed() {
        DynamicObject cur = obj("bd_currency", "number", "CNY", "amtprecision", 2);
        period = obj("bd_period", "id", 20240001L, "begindate", date("2024-01-01"), "enddate", date("2024-01-31"));
        use = obj("fa_depreuse", "number", "01", "taxdepre", false);
        org = obj("bos_org", "number", "O1", "status", "C");
        DynamicObject book = obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", period, "ismainbook", true,
                "status", "C", "basecurrency", cur);
        DynamicObject real = obj("fa_card_real", "number", "A001", "assetname", "Lathe", "org", org, "isbak", "0",
                "bizstatus", "READY", "billstatus", "C", "assetamount", BigDecimal.ONE);
        obj("fa_card_fin", "org", org, "realcard", real, "realcardmasterid", real.getPkValue(), "number", "A001",
                "depreuse", use, "assetbook", book, "bizperiod", period, "endperiod", obj("bd_period", "id", 99999999999L), "originalval", new BigDecimal("1000"),
                "accumdepre", new BigDecimal("100"), "netamount", new BigDecimal("900"), "preresidualval", new BigDecimal("50"));
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Imports one clear bill through the form's import entry; bound is what the host's binder made of the values. */
    static BeforeImportDataEventArgs check(FormView view, DynamicObject bound, String org, String date, Map<String, Object>... rows) {
        Map<String, Object> src = row("org", row("number", org), "cleardate", date, "detail_entry", new ArrayList<>(List.of(rows)));
        view.initImport(List.of(src));
        return view.importBill(src, bound);
    }

    static BeforeImportDataEventArgs check(String org, String date, Map<String, Object>... rows) {
        return check(FormView.open("fa_clearbill"), null, org, date, rows);
    }

    @Test
    void importPartialClearBuildsRowsFromFinCards() {
        seed();
        DynamicObject bound = build("fa_clearbill", "org", org);
        DynamicObject r = bound.getDynamicObjectCollection("detail_entry").addNew();
        r.set("number", "A001");
        r.set("depreuse", use);
        r.set("assetvalue", new BigDecimal("300"));
        r.set("clearfare", new BigDecimal("5"));
        FormView view = FormView.open("fa_clearbill");
        BeforeImportDataEventArgs e = check(view, bound, "O1", "2024-01-15", row("number", "A001", "depreuse", row("number", "01"),
                "assetvalue", "300", "clearfare", "5", "bizdate", "2024-01-10"));
        assertFalse(e.isCancel(), e.getCancelMessage());

        IDataModel model = view.getModel();
        assertEquals("A", String.valueOf(model.getValue("billstatus")));
        assertEquals(1, model.getEntryEntity("detail_entry").size());
        DynamicObject d = model.getEntryEntity("detail_entry").get(0);
        assertEquals("Lathe", d.getString("assetname"));
        assertEquals("0", d.getString("isclearall"));
        assertEquals(0, new BigDecimal("0.3").compareTo(d.getBigDecimal("clearrate")));
        assertEquals(new BigDecimal("300.00"), d.getBigDecimal("assetvalue"));
        assertEquals(new BigDecimal("30.00"), d.getBigDecimal("addupdepre"));
        assertEquals(new BigDecimal("270.00"), d.getBigDecimal("netamount"));
        assertEquals(new BigDecimal("5"), d.getBigDecimal("clearfare"));
    }

    @Test
    void importRejectsBadOrgDateNumbersAndValues() {
        seed();
        assertTrue(check("", "2024-01-15").getCancelMessage().contains("核算组织为空"));
        assertTrue(check("O9", "2024-01-15").getCancelMessage().contains("核算组织不存在"));
        assertTrue(check("O1", "2024-02-15").getCancelMessage().contains("记账日期不在主账簿当前期间范围内"));
        assertTrue(check("O1", "x").getCancelMessage().contains("记账日期的日期为空"));
        assertTrue(check("O1", "2024-01-15", row("number", "A001", "bizdate", "2024-01-10"), row("number", "A001", "bizdate", "2024-01-10"))
                .getCancelMessage().contains("资产编码存在重复：A001"));
        assertTrue(check("O1", "2024-01-15", row("number", "A001", "bizdate", "2024-03-01"))
                .getCancelMessage().contains("业务日期大于当前期间：A001"));
        assertTrue(check("O1", "2024-01-15", row("number", "B002", "bizdate", "2024-01-10"))
                .getCancelMessage().contains("不存在已就绪的实物卡片"));
        assertTrue(check("O1", "2024-01-15", row("number", "A001", "depreuse", row("number", "01"), "assetvalue", "2000", "bizdate", "2024-01-10"))
                .getCancelMessage().contains("清理资产原值不能大于资产原值：A001_01"));
        assertFalse(check(FormView.open("fa_clearbill"), build("fa_clearbill", "org", org), "O1", "2024-01-15",
                row("number", "A001", "bizdate", "2024-01-10", "clearfare", "1")).isCancel());
    }
}
