/*
 * Tests save, batch save, audit and unaudit of fa_workload records for one card whose fin card
 * uses a workload method. seed builds a book at 2024-3 and a card in a depreciating use status. It
 * then builds a fin card from 2024-2 with depreSetup, swaps the method and sets an expected total
 * of 1000 with 300 used. record makes an unsaved draft in 2024-3 for that card, so the range cases
 * below follow from those two numbers.
 */
package kd.fi.fa.opplugin.workload;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, batch save, audit and unaudit of workload records. */
class WorkloadOpsTest extends FaSeed003 {

    static final String WL = "fa_workload";

    DynamicObject org, use, p2, p3, book, card, fin;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p2 = period(2024, 2);
        p3 = period(2024, 3);
        book = book(org, use, p3, true);
        card = realCard(org, "W1", 1, "READY");
        // Set after realCard stored the card; depreSetup's save(book, real, fin) stores it with
        // the card.
        card.set("usestatus", save("fa_usestatus", "number", "IN", "isdepre", true));
        fin = finCard(card, use, p2, 1000, 300);
        depreSetup(book, card, fin);
        // workload method: 1000 expected, 300 used so far
        fin.set("depremethod", save("fa_depremethod", "number", "GZL", "type", "5"));
        fin.set("preusingamount", dec(1000));
        fin.set("depredamount", dec(300));
        save(fin);
    }

    /**
     * workload is an Object so an int or double turns into a BigDecimal through obj; each draft
     * has bill status A.
     */
    DynamicObject record(Object workload) {
        return obj(WL, "org", org, "depreuse", use, "period", p3, "realcard", card, "date", d("2024-03-15"), "workload", workload, "billstatus", "A");
    }

    @Test
    void saveChecksWorkloadRangeAndWholeNumbers() {
        // 700 + 300 = 1000 equals the expected total and passes; 701 gives 1001 and is refused.
        OperationResult r = op("save", WL, record(700));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("本期工作量+期初累计工作量，不能超过预计总工作量。", msgs(op("save", WL, record(701))));
        assertEquals("卡片的本期工作量必须是整数。", msgs(op("save", WL, record(1.5))));
        // -301 + 300 = -1 falls below zero.
        assertEquals("本期工作量+期初累计工作量，不能小于0。", msgs(op("save", WL, record(-301))));
        DynamicObject old = record(10);
        // Moving the record to 2024-2, before the book's current period, is refused.
        old.set("period", p2);
        assertEquals("只能录入当前期间的工作量。", msgs(op("save", WL, old)));
        // A record without realcard is refused for the missing asset code.
        assertEquals("请填写“资产编码”。", msgs(op("save", WL, obj(WL, "org", org, "depreuse", use, "period", p3))));
    }

    @Test
    void batchSaveCreatesOneRecordPerRow() {
        DynamicObject batch = obj("fa_workload_batch", "org", org, "depreuse", use, "period", p3, "date", d("2024-03-15"));
        // One row of 40 should yield one stored fa_workload record with workload 40 and status A.
        row(batch, "workloadentry", "realcard", card, "workload", 40);
        OperationResult r = op("batchsave", "fa_workload_batch", batch);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject saved = QueryServiceHelper.queryOne(WL, "workload,billstatus", new QFilter[]{new QFilter("realcard", "=", card.getPkValue())});
        // compareTo ignores scale, which BigDecimal.equals would not.
        assertEquals(0, dec(40).compareTo(saved.getBigDecimal("workload")));
        assertEquals("A", saved.getString("billstatus"));
        // The new second row is for the same card and period; the error names row 1 because the
        // first batch save already stored a workload for that card in 2024-3.
        row(batch, "workloadentry", "realcard", card, "workload", 2000);
        assertTrue(msgs(op("batchsave", "fa_workload_batch", batch)).contains("分录第1行：卡片在本资产账簿所在期间内已维护工作量。"));
    }

    @Test
    void auditMarksCurrentFinCardForDepreciationUnauditChecksPeriod() {
        DynamicObject w = record(100);
        assertTrue(op("save", WL, w).isSuccess());
        // Audits the reloaded record, so the stored state is checked.
        OperationResult r = op("audit", WL, load(WL, w.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        // The seeded fin card has bizperiod 2024-2, so the test expects a fin card for 2024-3 to
        // exist after audit, with isneeddepre set.
        DynamicObject cur = QueryServiceHelper.queryOne("fa_card_fin", "isneeddepre", new QFilter[]{
                new QFilter("realcard", "=", card.getPkValue()), new QFilter("bizperiod", "=", p3.getPkValue())});
        assertTrue(cur.getBoolean("isneeddepre"));
        // With the book moved on to 2024-4, records of 2024-3 are outside the current period; both
        // messages carry the card number W1.
        book.set("curperiod", period(2024, 4));
        save(book);
        assertEquals("W1：审核失败，只能审核当前期间的数据。", msgs(op("audit", WL, record(5))));
        assertEquals("“W1”反审核失败，只能反审核当前期间的数据。", msgs(op("unaudit", WL, load(WL, w.getPkValue()))));
    }
}
