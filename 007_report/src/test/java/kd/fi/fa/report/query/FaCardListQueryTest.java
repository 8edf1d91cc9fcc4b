/*
 * Tests the asset card list report. Books and cards are made with their period and status. The
 * report is run through the report helper, and list prints "number=value" for each row, with
 * trailing zeros stripped and the total row shown as 合计. The tests check which cards show for a
 * query period, the initial-card filter, and that each org gets its own total row.
 */
package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The asset card list report fa_rpt_card. */
class FaCardListQueryTest extends FaSeed007 {
    /**
     * stripTrailingZeros makes 100.00 print as 100, so the expected strings can use whole numbers.
     */
    static String list(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString("number") + "=" + (r.get(field) instanceof BigDecimal ? ((BigDecimal) r.get(field)).stripTrailingZeros().toPlainString() : r.get(field)))
                .collect(Collectors.joining(","));
    }

    @Test
    void cardListReadsEachOrgAtTheEarlierOfQueryAndCurrentPeriodWithATotalRow() {
        // The book's current period is 202402.
        DynamicObject book = book(100L, depreuse(), 202401L, 202402L);
        card(book, "C1", "C", 202402L, 100);
        card(book, "C2", "C", 202401L, 50);
        // C3 is added after 202402 and C4 has status A, so neither shows in the list.
        card(book, "C3", "C", 202403L, 70);
        card(book, "C4", "A", 202401L, 30);
        DynamicObjectCollection rows = report("fa_rpt_card", "q_org", many(load("bos_org", 100L)), "depreuse", depreuse(),
                "q_period", period(202402L), "periodtype", periodType());
        // C1 and C2 show, and the total row is 100 + 50 = 150.
        assertEquals("C1=100,C2=50,合计=150", list(rows, "originalval"));
        assertEquals("C1=5,C2=0,合计=5", list(rows, "monthdepre"));
        // Row 0 is read at the book period 202402 in currency 1; detail rows have summary type 0
        // and the total row (index 2) has type 4.
        assertEquals("202402/1/0/4", rows.get(0).get("assetbookcurperiod") + "/" + rows.get(0).get("currency") + "/"
                + rows.get(0).get("summarytype") + "/" + rows.get(2).get("summarytype"));
        // a later period is read at the book's current period; initial cards are picked by bizperiod 0 alone
        assertEquals("C1=100,C2=50,合计=150", list(report("fa_rpt_card", "q_org", many(load("bos_org", 100L)), "depreuse", depreuse(),
                "q_period", period(202403L), "periodtype", periodType()), "originalval"));
        // I1 has period 0 and status A, yet with list_initcard on it is the only card listed.
        card(book, "I1", "A", 0L, 20);
        assertEquals("I1=20,合计=20", list(report("fa_rpt_card", "q_org", many(load("bos_org", 100L)), "depreuse", depreuse(),
                "q_period", period(202402L), "periodtype", periodType(), "list_initcard", true), "originalval"));
    }

    @Test
    void eachOrgsTotalRowSumsThatOrgsCardsOnly() {
        DynamicObject book = book(100L, depreuse(), 202401L, 202402L);
        card(book, "C1", "C", 202401L, 100);
        // C2 is in a second category, which puts org 100's cards in two batches.
        card(book, "C2", "C", 202401L, 50, "assetcat", save("fa_assetcategory", "id", 2L, "number", "CAT2", "level", 1));
        card(book(200L, depreuse(), 202401L, 202402L), "D1", "C", 202401L, 40);
        // org 100 runs in two batches, one per category; org 200's total holds none of them
        assertEquals("C1=100,C2=50,合计=150,D1=40,合计=40", list(report("fa_rpt_card", "q_org", many(load("bos_org", 100L), load("bos_org", 200L)),
                "depreuse", depreuse(), "q_period", period(202402L), "periodtype", periodType()), "originalval"));
    }
}
