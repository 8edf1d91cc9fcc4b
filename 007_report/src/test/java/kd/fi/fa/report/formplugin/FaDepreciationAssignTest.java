/*
 * Tests the depreciation allocation report. seed stores one card of org 100 with three split rows
 * across 202401 and 202402, each tagged with a cost centre and with project P1 from assistant
 * group 900. It also stores one depreciation summary per period that lists the dimension types of
 * that period. list joins the chosen fields of every row with ":" and the rows with "|", printing
 * decimals as whole numbers. The first test checks defaults, the rows and their total, the column
 * captions, the input checks and the Qing button. The second checks the filter of the card number
 * picker once the org is cleared.
 */
package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The depreciation allocation report fa_rpt_depre_assgin. */
class FaDepreciationAssignTest extends FaSeed007 {
    static final String F = "fa_rpt_depre_assgin";

    /**
     * Org 100's book (202401..202402); card A1 split in 202401 (60 to cost centre CC1, 40 to CC2) and in 202402 (50 to CC1);
     * every split row also has project P1 (an assistant-data group 900).
     */
    static void seed() {
        DynamicObject book = book(100L, depreuse(), 202401L, 202402L);
        DynamicObject real = save("fa_card_real", "number", "A1", "assetname", "Lathe", "billno", "B1", "org", book.get("org"));
        DynamicObject fin = card(book, "A1", "C", 202401L, 100, "realcard", real);
        save("bos_entityobject", "id", "bos_costcenter", "name", "Cost centre");
        save("bos_costcenter", "id", 501L, "number", "CC1", "name", "Sales");
        save("bos_costcenter", "id", 502L, "number", "CC2", "name", "Plant");
        DynamicObject group = save("bos_assistantdatagroup", "id", 900L, "name", "Project");
        save("bos_assistantdata_detail", "id", 901L, "number", "P1", "name", "Alpha", "group", group);
        DynamicObject detail = make("fa_depresplitdetail");
        // Each entry is {period, split amount, cost centre id}; together they give 60 + 40 in
        // 202401 and 50 in 202402.
        Object[][] splits = {{202401L, 60, 501L}, {202401L, 40, 502L}, {202402L, 50, 501L}};
        for (Object[] s : splits) {
            // The copy* fields are the values the report reads for org, use, period, category and
            // cards.
            DynamicObject entry = row(detail, "assentry", "copyorg", book.get("org"), "copydepreuse", depreuse(), "copyperiod", period((Long) s[0]),
                    "copyassetcat", fin.get("assetcat"), "copyrealcard", real, "copyfincard", fin, "splitamount", new BigDecimal((Integer) s[1]));
            // The dimension type is the entity id for base data and the group id "900" for
            // assistant data; the report builds its column keys tp__<type> from these.
            row(entry, "asssubentry", "asstype", "bos_costcenter", "assid", s[2]);
            row(entry, "asssubentry", "asstype", "900", "assid", 901L);
        }
        store(detail);
        // the summaries of the two periods with the dimensions of their split
        for (Object[] p : new Object[][] {{202401L, "bos_costcenter", "900"}, {202402L, "bos_costcenter"}}) {
            DynamicObject sum = make("fa_depre_sum", "org", book.get("org"), "depreuse", depreuse(), "period", period((Long) p[0]));
            for (int i = 1; i < p.length; i++) {
                // The loop starts at 1 because index 0 holds the period.
                row(sum, "assentry", "asstype", p[i]);
            }
            store(sum);
        }
    }

    static String list(ReportView view, String... fields) {
        return ((ReportListModel) view.getReportList().getReportModel()).getRows().stream().map(r -> java.util.Arrays.stream(fields)
                .map(f -> r.get(f) instanceof BigDecimal ? String.valueOf(r.getBigDecimal(f).intValue()) : String.valueOf(r.get(f))).collect(Collectors.joining(":")))
                .collect(Collectors.joining("|"));
    }

    @Test
    void allocationReportListsSplitAmountsByDimensionWithATotal() {
        seed();
        ReportView view = view(F);
        // The defaults are org 100, use 7, and both periods at the book's current period 202402.
        assertEquals("100/7/202402/202402", ((DynamicObject) view.getModel().getValue("q_org")).getPkValue() + "/"
                + ((DynamicObject) view.getModel().getValue("depreuse")).getPkValue() + "/"
                + ((DynamicObject) view.getModel().getValue("period_start")).getPkValue() + "/" + ((DynamicObject) view.getModel().getValue("period_end")).getPkValue());
        assertEquals(Boolean.FALSE, view.visible.get("qinganalysisap"));
        assertEquals(Boolean.FALSE, view.visible.get("depreuse"));
        view.getModel().setValue("period_start", 202401L);
        // Display type "2" shows each dimension value as "number,name", for example "CC1,Sales".
        view.getModel().setValue("asstshowtype", "2");
        assertTrue(view.search());
        // The last row is the total, 60 + 40 + 50 = 150, with no card name, dimensions or period.
        assertEquals("A1:Lathe:60:CC1,Sales:P1,Alpha:202401|A1:Lathe:40:CC2,Plant:P1,Alpha:202401|A1:Lathe:50:CC1,Sales:P1,Alpha:202402|合计:null:150:null:null:null",
                list(view, "realnumber", "realcardname", "monthdepre", "tp__bos_costcenter", "tp__900", "assperiod"));
        // Index 3 of the summarytype list is the total row.
        assertEquals("1/1", list(view, "currency").split("\\|")[0] + "/" + list(view, "summarytype").split("\\|")[3]);
        // The dimension captions come from the entity name and the assistant group name, next to
        // the amount column.
        assertEquals("Cost centre,Project,本期分摊金额", view.getReportList().getColumns().stream().map(c -> c.getCaption().toString()).sorted()
                .collect(Collectors.joining(",")));
        // a start after the end is refused; no org is refused
        view.getModel().getDataEntity().set("period_start", period(202402L));
        view.getModel().getDataEntity().set("period_end", period(202401L));
        assertFalse(view.search());
        // With the org cleared as well, the last notification is the org message.
        view.getModel().getDataEntity().set("q_org", null);
        assertFalse(view.search());
        assertEquals("请选择核算组织。", view.notifications.get(view.notifications.size() - 1));
        view.itemClick("tool_qing");
        assertEquals("fa_qing_assgin", view.shownForms.get(0).getFormId());
    }

    @Test
    void cardNumberPickerOpensWithTheOrgCleared() {
        seed();
        ReportView view = view(F);
        kd.bos.form.control.FilterGrid grid = view.getControl("filtergridap");
        view.getModel().setValue("q_org", null);
        // The event is built by hand for the copyrealcard.number field and passed to every
        // registered listener.
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(grid, "copyrealcard.number");
        grid.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        // With no org chosen, the picker filter keeps only the billstatus = C condition.
        assertEquals("[billstatus = C]", e.getQfilters().toString());
    }
}
