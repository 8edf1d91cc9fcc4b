/*
 * Tests depreciation adjust bill import through a full file and through direct checks of one bill.
 * seed builds a 2024-03 book for O1 and use 01 in CNY, card A001 with monthly depreciation 12.5
 * under method type 1, and card B002 with no business period. The file test expects the saved bill
 * to take its period and currency from the book and each row's before-adjust amount from the card.
 * The check tests read cancel messages keyed by row index, so a bad org appears at index 0 and a
 * repeated card at index 1.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.formplugin.lease.LeaseChangeImportTest;
import kd.fi.fa.test.FaSeed002;

/** Row 50: import of a depreciation adjust bill, which reaches DepreAdjustBillImportHandler through the bill's import plug-in. */
class DepreAdjustBillImportHandlerTest extends FaSeed002 {
    /**
     * Records shared by the seed and the tests; a1 is kept so that a saved adjust bill can refer
     * to it.
     */
    DynamicObject org, use, period, a1, book;

    /** A book of O1 and use 01 at 2024-03; card A001 depreciated this period (its fin card's originaldata never set), B002 an opening card depreciated to its end (bizperiod never set). */
    void seed() {
        period = period(2024, 3);
        org = obj("bos_org", "number", "O1");
        use = obj("fa_depreuse", "number", "01");
        book = book(org, use, period, "basecurrency", obj("bd_currency", "number", "CNY"));
        a1 = obj("fa_card_real", "number", "A001", "org", org, "isbak", "0", "bizstatus", "READY");
        DynamicObject b2 = obj("fa_card_real", "number", "B002", "org", org, "isbak", "0", "bizstatus", "READY");
        // A001's monthdepre of 12.5 is the value expected as the first row's before-adjust amount.
        obj("fa_card_fin", "number", "A001", "org", org, "depreuse", use, "assetbook", book, "bizperiod", period, "isneeddepre", false,
                "realcard", a1, "realcardmasterid", a1.getPkValue(), "monthdepre", new BigDecimal("12.5"),
                "depremethod", obj("fa_depremethod", "type", "1"));
        // B002 has neither monthdepre nor a depreciation method, and its row is expected to have a
        // before-adjust amount of zero.
        obj("fa_card_fin", "number", "B002", "org", org, "depreuse", use, "assetbook", book, "endperiod", 99999999999L,
                "realcard", b2, "realcardmasterid", b2.getPkValue());
    }

    /**
     * Wraps a number in the nested map the importer uses for a base data reference.
     */
    static Map<String, Object> num(String n) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", n);
        return m;
    }

    /** Runs the import's check of one adjust bill through the form's import entry. */
    static BeforeImportDataEventArgs check(String org, String... cards) {
        // Adds one entry row per card number, each referring to its real card by number.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String c : cards) {
            Map<String, Object> r = new HashMap<>();
            r.put("realcard", num(c));
            rows.add(r);
        }
        // Org and use are number maps, and the use is always 01.
        Map<String, Object> src = new HashMap<>(Map.of("org", num(org), "depreuse", num("01"), "entryentity", rows));
        FormView view = FormView.open("fa_depreadjustbill");
        view.initImport(List.of(src));
        return view.importBill(src, null);
    }

    @Test
    void importAdjustBillTakesPeriodCurrencyAndMonthDepre() throws Exception {
        seed();
        // Sheet rows are a title with the entity, a blank row, the field keys, the captions, then
        // two rows; the second leaves org and use null and so stays in the first bill.
        LeaseChangeImportTest.upload("adj.xls", new String[][] {{"折旧调整单 # fa_depreadjustbill"}, {},
                {"org.number", "depreuse.number", "entryentity.realcard.number"}, {"核算组织", "折旧用途", "资产编码"}, {"O1", "01", "A001"}, {null, null, "B002"}});
        ImportContext ctx = BatchImportPlugin.importFiles("fa_depreadjustbill", List.of("adj.xls"), null);
        assertEquals(List.of(), ctx.getLogger("adj.xls").getLogs());
        DynamicObject bill = BusinessDataServiceHelper.load("fa_depreadjustbill", "", null)[0];
        assertEquals(period.getPkValue(), bill.getDynamicObject("period").getPkValue());
        assertEquals("CNY", bill.getDynamicObject("currency").getString("number"));
        // compareTo ignores scale, so 12.5 matches the stored amount at whatever scale it is
        // stored.
        assertEquals(0, new BigDecimal("12.5").compareTo(bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("bfrdepreamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("bfrdepreamount")));
    }

    @Test
    void importRejectsUnknownOrgDuplicatesAdjustedAndUndepreciatedCards() {
        seed();
        // An unknown org is reported at index 0, and a repeated number at index 1, the second row.
        assertEquals("[核算组织不存在。]", check("O9", "A001").getCancelMessages().get(0).toString());
        assertEquals("[存在重复的资产编码。]", check("O1", "A001", "A001").getCancelMessages().get(1).toString());
        // C003 has no card at all and is reported with the message for cards already depreciated
        // this period or fully depreciated before it.
        assertTrue(check("O1", "A001", "C003").getCancelMessages().get(1).get(0).contains("本期已计提折旧或上期已折旧完"));
        // A saved adjust bill for A001 in this period blocks a second one, which is reported at
        // row 0.
        DynamicObject bill = build("fa_depreadjustbill", "org", org, "depreuse", use, "period", period);
        bill.getDynamicObjectCollection("entryentity").addNew().set("realcard", a1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bill});
        assertTrue(check("O1", "A001").getCancelMessages().get(0).get(0).contains("卡片编码：A001当期存在折旧调整业务"));
    }

    @Test
    void importWithAnUnqualifiedCardStillRejectsAWorkloadCardOnItsRow() {
        seed();
        // W004 uses method type 5 and is expected to be refused as a workload-method card on its
        // own row 0, while C003 is still reported at row 1.
        DynamicObject w = obj("fa_card_real", "number", "W004", "org", org, "isbak", "0", "bizstatus", "READY");
        obj("fa_card_fin", "number", "W004", "org", org, "depreuse", use, "assetbook", book, "bizperiod", period, "isneeddepre", false,
                "realcard", w, "realcardmasterid", w.getPkValue(), "monthdepre", new BigDecimal("5"),
                "depremethod", obj("fa_depremethod", "type", "5"));
        Map<Integer, List<String>> messages = check("O1", "W004", "C003").getCancelMessages();
        assertTrue(messages.get(0).get(0).contains("工作量法"));
        assertTrue(messages.get(1).get(0).contains("本期已计提折旧或上期已折旧完"));
    }
}
