/*
 * Tests clear bill import in two ways: a full file import through the batch import plug-in, which
 * must save a bill with no log entries, and direct checks of a single bill whose cancel message
 * names each rejected value. The seed makes org O1 with a 2024-01 book in CNY and a ready card
 * A001 with original value 1000, accumulated depreciation 100 and net amount 900. check builds the
 * source map the importer receives, starts the import on the form, and passes it one bill with an
 * optional bound bill.
 */
package kd.fi.fa.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.formplugin.lease.LeaseChangeImportTest;
import kd.fi.fa.test.FaSeed002;

/** Import of a clear bill file through the host's import, which reaches ClearBillImportHandler and saves the bill. */
class ClearBillImportHandlerTest extends FaSeed002 {
    /**
     * Records shared by the seed and both tests.
     */
    DynamicObject use, period, org, book;

    void seed() {
        DynamicObject cur = obj("bd_currency", "number", "CNY", "amtprecision", 2);
        period = period(2024, 1);
        use = obj("fa_depreuse", "number", "01", "taxdepre", false);
        org = obj("bos_org", "number", "O1", "status", "C");
        book = book(org, use, period, "basecurrency", cur);
        // A001 is a ready single-unit real card with status C; its fin card in use 01 has original
        // value 1000, accumulated depreciation 100, net amount 900 and preresidual value 50.
        DynamicObject real = obj("fa_card_real", "id", 5001L, "masterid", 5001L, "number", "A001", "assetname", "Lathe", "org", org, "isbak", "0",
                "bizstatus", "READY", "billstatus", "C", "assetamount", BigDecimal.ONE, "realaccountdate", date("2023-12-01"));
        obj("fa_card_fin", "org", org, "realcard", real, "realcardmasterid", real.getPkValue(), "number", "A001",
                "depreuse", use, "assetbook", book, "bizperiod", period, "finaccountdate", date("2023-12-01"), "endperiod", obj("bd_period", "id", 99999999999L), "originalval", new BigDecimal("1000"),
                "accumdepre", new BigDecimal("100"), "netamount", new BigDecimal("900"), "preresidualval", new BigDecimal("50"));
    }

    /**
     * Pairs the arguments as key, value, key, value; an odd count fails on the missing value, and
     * a key that is not a String fails the cast.
     */
    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Imports one clear bill through the form's import entry; bound is what the host's binder made of the values. */
    static BeforeImportDataEventArgs check(FormView view, DynamicObject bound, String org, String date, Map<String, Object>... rows) {
        // Org is nested as a number map and the rows go under detail_entry as a mutable list, the
        // same shape a file row produces.
        Map<String, Object> src = row("org", row("number", org), "cleardate", date, "detail_entry", new ArrayList<>(List.of(rows)));
        view.initImport(List.of(src));
        return view.importBill(src, bound);
    }

    /**
     * Runs the same check on a fresh clear bill form with no bound bill.
     */
    static BeforeImportDataEventArgs check(String org, String date, Map<String, Object>... rows) {
        return check(FormView.open("fa_clearbill"), null, org, date, rows);
    }

    @Test
    void importPartialClearBuildsRowsFromFinCards() throws Exception {
        seed();
        // K1 has four units and original value 400; its masterid needs its own pk, so it is set
        // after creation and the card is saved again.
        DynamicObject k1 = obj("fa_card_real", "number", "K1", "org", org, "isbak", "0", "bizstatus", "READY", "billstatus", "C",
                "assetamount", new BigDecimal("4"), "realaccountdate", date("2023-12-01"));
        k1.set("masterid", k1.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {k1});
        obj("fa_card_fin", "org", org, "realcard", k1, "realcardmasterid", k1.getPkValue(), "number", "K1", "depreuse", use,
                "assetbook", book, "bizperiod", period, "finaccountdate", date("2023-12-01"), "endperiod", obj("bd_period", "id", 99999999999L),
                "originalval", new BigDecimal("400"));
        // Sheet rows are a title with the entity, a blank row, the field keys, the captions, then
        // two data rows; the second leaves org and date empty and so lands in the same bill as the
        // first.
        String[][] rows = {{"清理单 # fa_clearbill"}, {}, {"org.number", "cleardate", "detail_entry.number", "detail_entry.depreuse.number",
                "detail_entry.assetvalue", "detail_entry.clearqty", "detail_entry.clearfare", "detail_entry.bizdate"}, {"核算组织", "记账日期",
                "资产编码", "折旧用途", "清理资产原值", "清理数量", "清理费用", "业务日期"}, {"O1", "2024-01-15", "K1", "01", "100", "1", "", "2024-01-10"},
                {"", "", "A001", "01", "300", "", "5", "2024-01-10"}};
        LeaseChangeImportTest.upload("clear.xls", rows);
        ImportContext ctx = BatchImportPlugin.importFiles("fa_clearbill", List.of("clear.xls"), null);
        // An empty log list means every row was accepted.
        assertEquals(List.of(), ctx.getLogger("clear.xls").getLogs());

        DynamicObject bill = BusinessDataServiceHelper.load("fa_clearbill", "", new QFilter[] {new QFilter("org", "=", org.getPkValue())})[0];
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(date("2024-01-15"), bill.getDate("cleardate"));
        assertEquals(2, bill.getDynamicObjectCollection("detail_entry").size());
        // A001 is cleared by value (300 of 1000), K1 by quantity (1 of 4): both stay partial through the save
        assertEquals(List.of("A001 0 0.3", "K1 2 0.25"), bill.getDynamicObjectCollection("detail_entry").stream().map(r -> r.getString("realcard.number")
                + " " + r.getString("isclearall") + " " + r.getBigDecimal("clearrate").stripTrailingZeros().toPlainString()).sorted().toList());
        // A001 is scaled by 300 of 1000, which is 0.3: depreciation 100 × 0.3 = 30.00 and net 900
        // × 0.3 = 270.00, both at two decimals. Its name comes from the real card and its clear
        // fee is the file's 5.
        DynamicObject d = bill.getDynamicObjectCollection("detail_entry").stream().filter(r -> "A001".equals(r.getString("realcard.number"))).findFirst().get();
        assertEquals("Lathe", d.getString("assetname"));
        assertEquals(date("2024-01-10"), d.getDate("bizdate"));
        assertEquals(new BigDecimal("300.00"), d.getBigDecimal("assetvalue"));
        assertEquals(new BigDecimal("30.00"), d.getBigDecimal("addupdepre"));
        assertEquals(new BigDecimal("270.00"), d.getBigDecimal("netamount"));
        assertEquals(0, new BigDecimal("5").compareTo(d.getBigDecimal("clearfare")));
    }

    @Test
    void importRejectsBadOrgDateNumbersAndValues() {
        seed();
        // Empty and unknown org numbers are rejected; a date in 2024-02 lies outside the book's
        // current period 2024-01, and an unparsable date is reported as an empty date.
        assertTrue(check("", "2024-01-15").getCancelMessage().contains("核算组织为空"));
        assertTrue(check("O9", "2024-01-15").getCancelMessage().contains("核算组织不存在"));
        assertTrue(check("O1", "2024-02-15").getCancelMessage().contains("记账日期不在主账簿当前期间范围内"));
        assertTrue(check("O1", "x").getCancelMessage().contains("记账日期的日期为空"));
        // The same card twice in one bill is reported as a duplicate, and a business date in March
        // is later than the current period.
        assertTrue(check("O1", "2024-01-15", row("number", "A001", "bizdate", "2024-01-10"), row("number", "A001", "bizdate", "2024-01-10"))
                .getCancelMessage().contains("资产编码存在重复：A001"));
        assertTrue(check("O1", "2024-01-15", row("number", "A001", "bizdate", "2024-03-01"))
                .getCancelMessage().contains("业务日期大于当前期间：A001"));
        // B002 has no ready real card in O1.
        assertTrue(check("O1", "2024-01-15", row("number", "B002", "bizdate", "2024-01-10"))
                .getCancelMessage().contains("不存在已就绪的实物卡片"));
        // Clearing 2000 of a card valued at 1000 is rejected, and the message names the card and
        // use numbers joined by an underscore.
        assertTrue(check("O1", "2024-01-15", row("number", "A001", "depreuse", row("number", "01"), "assetvalue", "2000", "bizdate", "2024-01-10"))
                .getCancelMessage().contains("清理资产原值不能大于资产原值：A001_01"));
        // With a bound bill for O1 and a valid row, the import is not cancelled.
        assertFalse(check(FormView.open("fa_clearbill"), build("fa_clearbill", "org", org), "O1", "2024-01-15",
                row("number", "A001", "bizdate", "2024-01-10", "clearfare", "1")).isCancel());
    }
}
