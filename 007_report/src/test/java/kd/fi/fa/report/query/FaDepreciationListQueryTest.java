/*
 * Checks the depreciation report over two orgs, one card each, for the single period 202401. It
 * covers each card's actual depreciation with a closing total row, the same query with the total
 * switched off, and a direct query call.
 */
package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The depreciation report fa_rpt_depreciation, queried batch by batch (one org each). */
class FaDepreciationListQueryTest extends FaSeed007 {
    @Test
    void depreciationReportGivesEachOrgsCardsAndTheTotalInTheLastBatch() throws Throwable {
        DynamicObject use = depreuse();
        // Each org gets its own book and card, so each falls in its own batch.
        for (long org : new long[] {100L, 200L}) {
            DynamicObject book = book(org, use, 202401L, 202401L);
            // Each card depreciates 10 a month; its original value equals the org id, and its net
            // worth is that minus 10.
            save("fa_card_fin", "org", book.get("org"), "depreuse", use, "basecurrency", 1L, "number", "C" + org, "bizperiod", 202401L,
                    "endperiod", 99999999999L, "clearperiod", 0L, "originaldata", false, "originalval", new BigDecimal(org),
                    "monthdepre", BigDecimal.TEN, "accumdepre", BigDecimal.TEN, "addupyeardepre", BigDecimal.TEN,
                    "networth", new BigDecimal(org - 10), "realcard", save("fa_card_real", "assetname", "A" + org));
        }
        Object[] filter = {"q_org", many(org(100L), org(200L)), "depreuse", use, "period_start", period(202401L), "period_end", period(202401L)};
        // Each card gives 10, and the total row 合计 sums them to 20.
        assertEquals("C100:10,C200:10,合计:20", report("fa_rpt_depreciation", filter).stream()
                .map(r -> r.get("number") + ":" + r.getBigDecimal("actual_depreciation").intValue()).collect(Collectors.joining(",")));
        ReportQueryParam qp = param(filter);
        // Turning enableSum off drops the total row, leaving the two card rows.
        qp.getCustomParam().put("enableSum", "false");
        assertEquals(2, kd.bos.mvc.report.ReportView.toRows(view("fa_rpt_depreciation").queryDataSet(qp)).size());
        // outside large-data mode the query gives nothing
        assertNull(new FaDepreciationListQuery().query(param(filter), null));
    }
}
