/*
 * Tests the asset change record report. seed builds one book with two cards, links each card's
 * financial record to vouchers through tracker rows, and returns the report filter as key/value
 * pairs. list turns each result row into "rowtype:assetnumber:originalval:vouchernumber" and joins
 * the rows, so a whole result is checked with one string. The tests run the report through the
 * report helper, through FaAssetRecordListQuery with a hand-set batch, and through a ReportView
 * with its search and hyperlink events. Each test calls seed first; the last two use it only for
 * the data it stores.
 */
package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.fi.fa.report.query.FaAssetRecordListQuery;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The asset change record report fa_asset_record and its drill to vouchers. */
class FaAssetRecordTest extends FaSeed007 {
    /** Org 100's book (202401..202402) with card A1 added in 202402 (voucher V9) and card A2 added in 202401 and cleared in 202402. */
    static Object[] seed() {
        // The default card numbers; the tests expect these exact numbers in their result strings.
        return seed("A1", "A2");
    }

    /** As seed(), with the two cards numbered as given. */
    static Object[] seed(String a1, String a2) {
        // Period 202403 is made available here because the returned filter uses it as period_end.
        DynamicObject book = book(100L, depreuse(), 202401L, 202402L);
        period(202403L);
        DynamicObject add = save("fa_changemode", "id", 5L, "name", "Purchase", "type", "ADD");
        DynamicObject cat = save("fa_assetcategory", "id", 1L, "masterid", 1L, "number", "CAT", "name", "Cat", "level", 1);
        long[] fin = new long[2];
        for (String n : new String[] {a1, a2}) {
            // The first card is added in 202402 and the second in 202401, which is why A1 has two
            // 202402 vouchers and A2 one 202401 voucher below.
            long p = n.equals(a1) ? 202402L : 202401L;
            DynamicObject real = save("fa_card_real", "number", n, "assetname", "Lathe " + n, "org", book.get("org"), "originmethod", add,
                    "sourceflag", "PURCHASE", "assetamount", BigDecimal.ONE);
            // The primary key exists only after the first save, so masterid is set afterwards and
            // the row is stored again.
            real.set("masterid", real.getPkValue());
            store(real);
            // finaccountdate is built from the period, for example 202402 gives 2024-02-01; the
            // fixed "-0" only gives a valid date for months 1 to 9.
            fin[n.equals(a1) ? 0 : 1] = (Long) card(book, n, "C", p, 100, "realcard", real, "period", period(p), "init_originalval", new BigDecimal(-1),
                    "originaldata", false, "finaccountdate", java.sql.Date.valueOf(p / 100 + "-0" + p % 100 + "-01"), "assetcat", cat).getPkValue();
        }
        // Rows 1 and 2 give A1's fin card vouchers 9 and 8 in 202402, and row 3 gives A2's card
        // voucher 7 in 202401; this produces the expected "V8,V9" and "V7".
        sql("insert into t_ai_daptracker (fid, forgid, fperiodid, fbilltype, fsourcebillid, fvoucherid) values (1, 100, 202402, 'fa_card_fin', ?, 9), "
                + "(2, 100, 202402, 'fa_card_fin', ?, 8), (3, 100, 202401, 'fa_card_fin', ?, 7)", fin[0], fin[0], fin[1]);
        sql("insert into t_gl_voucher (fid, fnumber) values (9, 'V9'), (8, 'V8'), (7, 'V7')");
        return new Object[] {"q_org", many(org(100L)), "depreuse", depreuse(), "period_start", period(202401L), "period_end", period(202403L),
                "showdispatch", false};
    }

    /**
     * intValue drops any fraction of originalval, so 100.00 prints as 100.
     */
    static String list(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.get("rowtype") + ":" + r.get("assetnumber") + ":" + r.getBigDecimal("originalval").intValue() + ":"
                + r.get("vouchernumber")).collect(Collectors.joining("|"));
    }

    @Test
    void recordReportListsAdditionsWithVouchersAndSubtotals() {
        DynamicObjectCollection rows = report("fa_asset_record", seed());
        // There are two detail rows of type 1 and then one subtotal row of type 2 whose original
        // value is 100 + 100 = 200, with no number or voucher.
        assertEquals("1:A1:100:V8,V9|1:A2:100:V7|2:null:200:null", list(rows));
        // The subtotal row (index 2) carries the addition label of the change type.
        assertEquals("增加", rows.get(2).get("addredtype"));
    }

    @Test
    void anAssetNumberWithAnUnderscoreKeepsItsVouchers() {
        DynamicObjectCollection rows = report("fa_asset_record", seed("A_1", "A_2"));
        // The result is the same as with A1/A2, so an underscore in the number changes neither the
        // rows nor their voucher lists.
        assertEquals("1:A_1:100:V8,V9|1:A_2:100:V7|2:null:200:null", list(rows));
    }

    /** An extra fin-card column makes the detail sets wider than their totals; the totals still come out. */
    @Test
    void anExtraColumnKeepsTheSubtotals() {
        ReportQueryParam qp = param(seed());
        FaAssetRecordListQuery query = new FaAssetRecordListQuery();
        query.setQueryParam(qp);
        // The query reads its current batch from the parameter, so the first batch from
        // queryBatchBy is set before query runs; that batch holds every row expected below.
        qp.byBatchInfo().setCurrentBatchRows(new ArrayList<>(List.of(query.queryBatchBy(qp).iterator().next())));
        // The set requests monthdepre as an extra column on top of the report's own fields.
        DynamicObjectCollection rows = ReportView.toRows(query.query(qp, Set.of("monthdepre"), true, false));
        assertEquals("1:A1:100:V8,V9|1:A2:100:V7|2:null:200:null", list(rows));
    }

    /** Org 200 has a second book, on another depreciation use, not yet given a start period. */
    @Test
    void anOrgWithABookWithoutAStartPeriodIsReported() {
        seed();
        DynamicObject other = save("fa_depreuse", "id", 8L, "number", "DU2", "name", "Use 2");
        book(200L, depreuse(), 202401L, 202402L);
        // This book is saved without start or current period fields, unlike the books made through
        // book().
        save("fa_assetbook", "name", "Book200b", "org", org(200L), "depreuse", other, "periodtype", periodType(), "ismainbook", false);
        ReportView view = view("fa_asset_record");
        // Choosing both orgs brings in org 200's unstarted book: a notification is posted and
        // period_start is left empty.
        view.getModel().setValue("q_org", new Long[] {100L, 200L});
        assertEquals("该资产账簿未设置启用期间。", view.notifications.get(view.notifications.size() - 1));
        assertNull(view.getModel().getValue("period_start"));
    }

    @Test
    void voucherNumberOpensTheVoucherOrTheVoucherList() {
        seed();
        ReportView view = view("fa_asset_record");
        view.getModel().setValue("showdispatch", false);
        // The search starts at 202401 so that both cards' additions fall inside the range.
        view.getModel().setValue("period_start", 202401L);
        assertTrue(view.search());
        DynamicObjectCollection rows = ((kd.bos.mvc.report.ReportListModel) view.getReportList().getReportModel()).getRows();
        assertEquals("1:A1:100:V8,V9|1:A2:100:V7|2:null:200:null", list(rows));
        // An empty category reads as an empty string, not null.
        assertEquals("", rows.get(0).get("assetcat"));
        // the list numbers its rows after the total row 0
        view.hyperLinkClick("reportlistap", "vouchernumber", 1);
        ListShowParameter vouchers = (ListShowParameter) view.shownForms.get(0);
        assertEquals("gl_voucher", vouchers.getBillFormId());
        // Row 2 is A2, which has the single voucher 7, so the click opens that voucher's bill
        // directly.
        view.hyperLinkClick("reportlistap", "vouchernumber", 2);
        assertEquals("gl_voucher/7", view.shownForms.get(1).getFormId() + "/" + ((kd.bos.bill.BillShowParameter) view.shownForms.get(1)).getPkId());
        // Row 3 is the subtotal, which has no voucher; the notifications list holds only this
        // message, so the first two clicks posted none.
        view.hyperLinkClick("reportlistap", "vouchernumber", 3);
        assertEquals(List.of("凭证ID不存在。"), view.notifications);
        // An empty org array fails the search before any query runs.
        view.getModel().setValue("q_org", new Long[0]);
        assertFalse(view.search());
        assertEquals("请先选择核算组织。", view.notifications.get(view.notifications.size() - 1));
    }
}
