/*
 * Runs operations through the FaSeed003 helpers. One test checks that a fin-card batch mixing tax
 * and non-tax depreciation uses is refused as a whole. The other drives a change bill through
 * save, submit and audit, checks the report mediate row it writes, then unaudits and deletes it
 * and checks the cleanup.
 */
package kd.fi.fa.business;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** The 001_fa op plug-in bases as the 003_fa plug-ins run them. */
public class BusyPluginBaseTest extends FaSeed003 {

    @Test
    void finCardBatchMustAgreeOnTaxBook() {
        DynamicObject org = org(100L), p = period(2024, 3);
        // Only the second use sets taxdepre, so the two cards disagree on the tax-book flag.
        DynamicObject main = depreUse(1L, "main"), tax = save("fa_depreuse", "id", 2L, "name", "tax", "taxdepre", true);
        DynamicObject a = finCard(realCard(org, "A1", 1, "READY"), main, p, 100, 0);
        DynamicObject b = finCard(realCard(org, "A2", 1, "READY"), tax, p, 100, 0);
        // Both cards go in one delete batch, so the check compares them against each other.
        OperationResult r = op("delete", "fa_card_fin", a, b);
        assertFalse(r.isSuccess());
        assertEquals("同一批数据折旧用途的税务账簿字段值必须相同。", msgs(r));
        // The first card survives, which shows the whole batch was refused and not just the odd
        // card.
        assertNotNull(load("fa_card_fin", a.getPkValue()));
    }

    @Test
    void changeBillAuditRecordsMediateRowsInItsPeriodAndDeleteMarksChangeRecords() {
        DynamicObject org = org(100L), use = depreUse(1L, "main"), p2 = period(2025, 2), p5 = period(2025, 5);
        period(2023, 1);
        // The book's current period is May while the fin card was created in February.
        DynamicObject book = book(org, use, p5, true);
        DynamicObject real = realCard(org, "A1", 1, "READY");
        DynamicObject fin = finCard(real, use, p2, 1000, 0);
        depreSetup(book, real, fin);
        // The change item targets originalval on fa_card_fin and is marked as a change item.
        DynamicObject item = save("fa_change_item", "number", "originalval", "name", "原值", "ischange", true, "topic", "fa_card_fin");
        save("fa_change_type", "number", "0001", "name", "preset workload change");
        DynamicObject type = obj("fa_change_type", "number", "CT1");
        row(type, "changetypeentry", "changeitem", item);
        save(type);
        DynamicObject bill = obj("fa_change_dept", "billno", "CH-1", "changetype", type, "org", org, "billstatus", "A", "sourcetype", "2",
                "changedate", d("2025-05-10"));
        row(row(bill, "realentry", "realcard", real), "finentry", "fincard", fin, "depreuse", use);
        // The field row records the original value going from 1000 to 1200 on the change date in
        // May.
        row(bill, "fieldentry", "realcard1", real, "fincard1", fin, "depreuse1", use, "field", "fa_card_fin.originalval",
                "beforevalue", "1000", "aftervalue", "1200", "bizdate1", d("2025-05-10"));
        row(bill, "changeitem", "fbasedataid", item);
        for (String key : new String[]{"save", "submit", "audit"}) {
            // Save uses the in-memory bill, while submit and audit reload it so that they see the
            // stored state after each step.
            OperationResult r = op(key, "fa_change_dept", key.equals("save") ? bill : load("fa_change_dept", bill.getPkValue()));
            assertTrue(r.isSuccess(), key + msgs(r));
        }
        DynamicObject mediate = load("fa_rpt_mediate", QueryServiceHelper.queryOne("fa_rpt_mediate", "id", null).get("id"));
        // The mediate row lands in the May period of the book and change date, not in the card's
        // February period.
        assertEquals(p5.getPkValue(), mediate.getDynamicObject("period").getPkValue());
        // 1200 − 1000 = 200. compareTo is used so that a difference in scale does not fail the
        // check.
        assertEquals(0, dec(200).compareTo(mediate.getBigDecimal("originalvalchg")));
        for (String key : new String[]{"unaudit", "delete"}) {
            OperationResult r = op(key, "fa_change_dept", load("fa_change_dept", bill.getPkValue()));
            assertTrue(r.isSuccess(), key + msgs(r));
        }
        // Unaudit and delete remove the mediate row, but the change record is only flagged
        // isdelete "1" and not removed. The card's business status returns to READY.
        assertNull(load("fa_rpt_mediate", mediate.getPkValue()));
        assertEquals("1", QueryServiceHelper.queryOne("fa_busy_chg_record", "isdelete", null).getString("isdelete"));
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }
}
