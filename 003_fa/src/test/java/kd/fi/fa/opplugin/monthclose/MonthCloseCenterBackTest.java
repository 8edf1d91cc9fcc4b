/*
 * Exercises the monthclosecenterback operation on asset books. Each selected row names an org, a
 * depreciation use and the target period in curperiod. A passing row moves its book's curperiod to
 * the target and its mxcloseperiod to the period before the target, and adds a close/open book
 * record. A refused row adds a message and leaves its book unchanged. The limits checked are the
 * book's start period, its current period, the tax book's start period and a migration record's
 * period.
 */
package kd.fi.fa.opplugin.monthclose;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Month-close centre anti-close (反结账) back to a chosen period, with automatic reopen; tax-book and migration limits. */
class MonthCloseCenterBackTest extends FaSeed003 {

    @Test
    void antiCloseBooksBackToChosenPeriod() {
        DynamicObject use = depreUse(11, "main"), p1 = period(2024, 1), p2 = period(2024, 2), p4 = period(2024, 4);
        period(2024, 3);
        DynamicObject org = org(1), young = org(2);
        // book starts in 2024-01 and fresh starts in 2024-02, and both currently stand in 2024-04.
        DynamicObject book = book(org, use, p4, true), fresh = book(young, use, p4, true);
        book.set("startperiod", p1);
        book.set("autoopen", true);
        book.set("mxcloseperiod", p4);
        fresh.set("startperiod", p2);
        save(book, fresh);

        // The first row targets 2024-02 for org 1 and passes. The second targets 2024-01 for org
        // 2, which is before fresh's start of 2024-02, and is refused.
        OperationResult r = op("monthclosecenterback", "fa_assetbook", obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p2),
                obj("fa_assetbook", "org", young, "depreuse", use, "curperiod", p1));

        assertTrue(msgs(r).contains("选择期间小于启用期间，请重新选择"), msgs(r));
        DynamicObject back = load("fa_assetbook", book.getPkValue());
        assertEquals(202402L, back.getLong("curperiod.id"));
        // Going back to 2024-02 leaves 2024-01 as the latest closed period.
        assertEquals(202401L, back.getLong("mxcloseperiod.id"));
        assertEquals(202404L, load("fa_assetbook", fresh.getPkValue()).getLong("curperiod.id"));
        // Only the passing row writes a close/open book record, so the table holds exactly one.
        assertEquals(1, QueryServiceHelper.query("fa_closeopenbookrecord", "id", null).size());
        // A target equal to the current period 2024-04 is refused with the
        // greater-than-current-period message.
        r = op("monthclosecenterback", "fa_assetbook", obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p4));
        assertTrue(msgs(r).contains("选择期间大于当前期间，请重新选择"), msgs(r));
    }

    @Test
    void refusedRowLeavesItsBookAlone() {
        DynamicObject use = depreUse(11, "main"), p1 = period(2024, 1), p2 = period(2024, 2), p4 = period(2024, 4);
        period(2024, 3);
        DynamicObject org = org(1);
        DynamicObject book = book(org, use, p4, true);
        book.set("startperiod", p2);
        book.set("autoopen", true);
        book.set("mxcloseperiod", p4);
        save(book);

        // Target 2024-01 precedes the start period 2024-02. The refused row must leave curperiod,
        // mxcloseperiod and the record table unchanged.
        OperationResult r = op("monthclosecenterback", "fa_assetbook", obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p1));

        assertTrue(msgs(r).contains("选择期间小于启用期间，请重新选择"), msgs(r));
        DynamicObject kept = load("fa_assetbook", book.getPkValue());
        assertEquals(202404L, kept.getLong("curperiod.id"));
        assertEquals(202404L, kept.getLong("mxcloseperiod.id"));
        assertEquals(0, QueryServiceHelper.query("fa_closeopenbookrecord", "id", null).size());
    }

    @Test
    void antiCloseStopsAtTaxBookStartAndMigrationPeriod() {
        // The tax use is saved with taxdepre true. Its book, taxBook of org 1, starts in 2024-03,
        // while the main books start in 2024-01.
        DynamicObject use = depreUse(11, "main"), tax = save("fa_depreuse", "number", "TX", "name", "tax", "taxdepre", true);
        DynamicObject p1 = period(2024, 1), p2 = period(2024, 2), p3 = period(2024, 3), p4 = period(2024, 4);
        DynamicObject org = org(1), moved = org(2);
        DynamicObject book = book(org, use, p4, true), other = book(moved, use, p4, true), taxBook = book(org, tax, p4, false);
        book.set("startperiod", p1);
        other.set("startperiod", p1);
        taxBook.set("startperiod", p3);
        save(book, other, taxBook);
        // A migration record for org 2 in 2024-02 bars org 2 from going back to that period or to
        // any earlier one.
        save("fa_migrate_record", "org", moved, "period", p2);

        // Row 1 (org 1, target 2024-03) is refused by the tax book start rule, and row 2 (org 2,
        // target 2024-02) by the migration rule, so neither main book moves from 2024-04.
        OperationResult r = op("monthclosecenterback", "fa_assetbook", obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p3),
                obj("fa_assetbook", "org", moved, "depreuse", use, "curperiod", p2));

        assertTrue(msgs(r).contains("选择期间不能小于税务账簿启用期间，请重新选择。"), msgs(r));
        // The date in the migration message, 2024-02-29, is the last day of the migration period
        // 2024-02.
        assertTrue(msgs(r).contains("不能反结账到异构迁移日期2024-02-29对应期间以及之前的期间。"), msgs(r));
        assertEquals(202404L, load("fa_assetbook", book.getPkValue()).getLong("curperiod.id"));
        assertEquals(202404L, load("fa_assetbook", other.getPkValue()).getLong("curperiod.id"));
        // Going back on the tax book itself does not hit the tax start rule and moves it to
        // 2024-03.
        r = op("monthclosecenterback", "fa_assetbook", obj("fa_assetbook", "org", org, "depreuse", tax, "curperiod", p3));
        assertFalse(msgs(r).contains("税务账簿"), msgs(r));
        assertEquals(202403L, load("fa_assetbook", taxBook.getPkValue()).getLong("curperiod.id"));
    }
}
