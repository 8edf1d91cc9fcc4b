/*
 * Tests the depreciation forecast report through a ReportView. seed creates periods 202401 to
 * 202406, a depreciation system that maps category 1 to method 41, a book at current period
 * 202403, and two cards worth 1200 each. C1 has 12 periods of life and C2 none. list shows each
 * page row as number=predicted depreciation. The first test checks the defaults, the zero-forecast
 * parameter and the period checks. The second checks when the depreciation help button appears and
 * what data it passes.
 */
package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The depreciation forecast report fa_rpt_depre_forecast and its depreciation help. */
class FaDepreForecastTest extends FaSeed007 {
    /**
     * The report form id, shared by both tests.
     */
    static final String F = "fa_rpt_depre_forecast";

    /** Org 100's book on use 7 in 202403 (average method for category 1); cards C1 (1200 over 12 periods) and C2 (no life left). */
    static DynamicObject seed() {
        // Periods are made up to 202406 so that the forecast end 202405 exists.
        for (long p = 202401L; p <= 202406L; p++) {
            period(p);
        }
        DynamicObject cat = save("fa_assetcategory", "id", 1L, "number", "CAT", "longnumber", "CAT", "level", 1);
        DynamicObject method = save("fa_depremethod", "id", 41L, "type", "2");
        DynamicObject sys = make("fa_depresystem");
        // The policy row ties category 1 to method 41; the system is stored before the book refers
        // to it.
        row(sys, "assetpolicy_entry", "assetcat", cat, "depremethod", method, "depretime", "NEW");
        DynamicObject book = book(100L, depreuse(), 202401L, 202403L, "depresystem", store(sys));
        for (String n : new String[] {"C1", "C2"}) {
            DynamicObject real = save("fa_card_real", "number", n, "org", book.get("org"), "assetcat", cat, "bizstatus", "READY", "isbak", false,
                    "billstatus", "C", "sourceflag", "ADD");
            store(set(real, "masterid", real.getPkValue()));
            // preusingamount gives C1 12 periods of life and C2 none, which is why C2 later
            // forecasts zero.
            card(book, n, "C", 202401L, 1200, "realcard", real, "realcardmasterid", real.getPkValue(), "period", period(202401L),
                    "accumdepre", BigDecimal.ZERO, "preusingamount", new BigDecimal(n.equals("C1") ? 12 : 0), "depremethod", method,
                    "finaccountdate", java.sql.Date.valueOf("2024-01-01"), "networth", new BigDecimal(1200), "originaldata", false);
        }
        return book;
    }

    static String list(ReportView view) {
        // intValue truncates the predicted amount, so 300.00 prints as 300.
        return rows(view).stream().map(r -> r.get("number") + "=" + r.getBigDecimal("predictdepre").intValue()).collect(Collectors.joining(","));
    }

    static DynamicObjectCollection rows(ReportView view) {
        return ((ReportListModel) view.getReportList().getReportModel()).getRows();
    }

    @Test
    void forecastReportShowsEachCardsPredictedDepreciationFromTheBooksPeriod() {
        seed();
        ReportView view = view(F);
        // The defaults are org 100, use 7, and both start and end set to the book's current period
        // 202403.
        assertEquals("100/7/202403/202403", ((DynamicObject) view.getModel().getValue("q_org")).getPkValue() + "/"
                + ((DynamicObject) view.getModel().getValue("depreuse")).getPkValue() + "/"
                + ((DynamicObject) view.getModel().getValue("q_startperiod")).getPkValue() + "/" + ((DynamicObject) view.getModel().getValue("q_period")).getPkValue());
        // The help button stays hidden until a list cell is clicked.
        assertEquals(Boolean.FALSE, view.visible.get("deprehelp"));
        view.getModel().setValue("q_period", 202405L);
        assertTrue(view.search());
        // C2 has no forecast: dropped from the page and counted for the export
        assertEquals("C1=300", list(view));
        assertEquals("1", view.getPageCache().get("delete_total"));
        assertNull(view.invokeOperation("exportexcel", null));
        assertEquals("没有可以导出的数据，请先查询后再导出。", view.messages.get(0));
        // with depreforecast.zero.show on, C2 shows its latest data with no predicted depreciation
        save("fa_billparam", "org", 0L, "depreuse", 0L, "entity", " ", "param", "depreforecast.zero.show", "value", "true", "enable", true);
        assertTrue(view.search());
        assertEquals("C1=300,C2=0", list(view));
        // C2's row carries its latest original value, 1200, although its forecast is 0.
        assertEquals(1200, rows(view).get(1).getBigDecimal("predictoriginalval").intValue());
        // the end before the start, a start before the current period, a missing period
        view.getModel().setValue("q_startperiod", 202404L);
        view.getModel().getDataEntity().set("q_period", period(202403L));
        // The end 202403 is before the start 202404.
        assertFalse(view.search());
        view.getModel().getDataEntity().set("q_startperiod", period(202402L));
        // The start 202402 is before the book's current period 202403.
        assertFalse(view.search());
        view.getModel().getDataEntity().set("q_period", null);
        assertFalse(view.search());
        // The three checks post their messages in the order the cases ran.
        assertEquals("[预测结束期间不能早于开始期间。, 预测开始期间不能小于当前期间。, 请先选择预测结束期间。]", view.notifications.toString());
    }

    @Test
    void depreHelpOpensForTheSelectedCards() {
        seed();
        ReportView view = view(F);
        view.getModel().setValue("q_period", 202405L);
        save("fa_billparam", "org", 0L, "depreuse", 0L, "entity", " ", "param", "depreforecast.zero.show", "value", "true", "enable", true);
        assertTrue(view.search());
        // Clicking the seq cell of a card row makes the help button visible.
        view.cellClick("reportlistap", "fseq", 1, true);
        assertEquals(Boolean.TRUE, view.visible.get("deprehelp"));
        // row 0 is the list's total row, the cards C1 and C2 are rows 1 and 2
        ReportList list = view.getReportList();
        // Selecting only the total row passes no card, so no form opens.
        list.selectRows(0);
        view.itemClick("deprehelp");
        assertTrue(view.shownForms.isEmpty());
        list.selectRows(0, 1);
        view.itemClick("deprehelp");
        // getRows holds no total row, so index 0 is C1 even though it is list row 1.
        DynamicObject c1 = rows(view).get(0);
        Map<String, Object> data = (Map<String, Object>) view.shownForms.get(0).getCustomParam("data");
        // The help form receives the book, whose name is Book100, and the forecast end period
        // 202405.
        assertEquals("fa_deprehelp/" + load("fa_assetbook", data.get("assetBookId")).getString("name") + "/202405", view.shownForms.get(0).getFormId()
                + "/Book100/" + data.get("depreEndPeriodId"));
        // Only C1 was selected, so the master id set holds just its real card's masterid.
        assertEquals(Set.of(load("fa_card_real", c1.get("realcard.id")).get("masterid")), data.get("masterids"));
    }
}
