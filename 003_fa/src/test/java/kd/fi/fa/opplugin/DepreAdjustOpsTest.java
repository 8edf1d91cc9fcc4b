/*
 * Tests the save, delete, audit and unaudit operations of depreciation adjustment bills over one
 * book in period 2024-03 and one real card. The card's financial card depreciates 10 a month. seed
 * builds the data and sets the period end both on the object and in t_bd_period. bill builds an
 * unsaved draft with one row that adjusts the card from a given before-amount to 20. A row passes
 * only when its before-amount equals the card's monthly depreciation of 10.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save, audit, unaudit and delete of a depreciation adjustment bill (fa_depreadjustbill). */
public class DepreAdjustOpsTest extends FaSeed003 {

    /**
     * Set by seed and used by bill and the tests.
     */
    DynamicObject org, use, p3, real, fin;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        // the period ends at the end of its last day: FutureBizChecker looks the period up by the end date's last second
        java.util.Date end = new java.util.Date(d("2024-04-01").getTime() - 1000L);
        p3.set("enddate", end);
        save(p3);
        // Also written straight to the table row, so a read of t_bd_period sees the same end date
        // as the saved object.
        sql("update t_bd_period set fenddate = ? where fid = ?", end, 202403L);
        book(org, use, p3, true);
        real = realCard(org, "C1", 1, "READY");
        fin = finCard(real, use, p3, 1200, 100);
        // Monthly depreciation of 10 is the value that each row's bfrdepreamount is checked
        // against.
        fin.set("monthdepre", dec(10));
        save(fin);
    }

    DynamicObject bill(String no, DynamicObject period, Object bfr) {
        DynamicObject b = obj("fa_depreadjustbill", "billno", no, "org", org, "depreuse", use, "period", period, "billstatus", "A");
        row(b, "entryentity", "realcard", real, "bfrdepreamount", bfr, "aftdepreamount", 20);
        return b;
    }

    @Test
    void saveDepreAdjustBillMarksCards() {
        seed();
        DynamicObject good = bill("TZ1", p3, 10);
        // Adds an empty second row. The stored bill keeps only the one row that has a card.
        row(good, "entryentity");
        DynamicObject dup = bill("TZ2", p3, 12);
        // dup lists C1 twice, and its first row's before-amount of 12 differs from the card's 10.
        row(dup, "entryentity", "realcard", real, "bfrdepreamount", 10);
        DynamicObject noUse = bill("TZ3", p3, 10);
        // noUse has no depreciation use.
        noUse.set("depreuse", null);
        OperationResult r = op("save", "fa_depreadjustbill", good, dup, noUse);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("资产编码：C1 存在重复值。"), msgs(r));
        assertTrue(msgs(r).contains("分录第1行：卡片当期折旧额与调整前折旧额不相等，请重新选择卡片。"), msgs(r));
        assertTrue(msgs(r).contains("折旧用途为空"), msgs(r));
        assertEquals(1, load("fa_depreadjustbill", good.getPkValue()).getDynamicObjectCollection("entryentity").size());
        // The saved bill marks the card DEPREADJUST.
        assertEquals("DEPREADJUST", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // the same number again on a new bill
        r = op("save", "fa_depreadjustbill", bill("TZ1", p3, 10));
        assertTrue(msgs(r).contains("折旧调整单号：TZ1 存在重复值。"), msgs(r));
    }

    @Test
    void saveRefusesAStoredBillRenumberedToAnotherBillsNumber() {
        seed();
        assertTrue(op("save", "fa_depreadjustbill", bill("TZ1", p3, 10)).isSuccess());
        DynamicObject real2 = realCard(org, "C2", 1, "READY"), fin2 = finCard(real2, use, p3, 1200, 100);
        fin2.set("monthdepre", dec(10));
        save(fin2);
        DynamicObject second = obj("fa_depreadjustbill", "billno", "TZ2", "org", org, "depreuse", use, "period", p3, "billstatus", "A");
        row(second, "entryentity", "realcard", real2, "bfrdepreamount", 10, "aftdepreamount", 20);
        // A second bill, TZ2 on card C2, which saves without error.
        assertTrue(op("save", "fa_depreadjustbill", second).isSuccess());
        DynamicObject edited = load("fa_depreadjustbill", second.getPkValue());
        edited.set("billno", "TZ1");
        // Renumbering the stored TZ2 to TZ1 is refused, and the stored number stays TZ2.
        assertEquals("折旧调整单号：TZ1 存在重复值。", msgs(op("save", "fa_depreadjustbill", edited)));
        assertEquals("TZ2", load("fa_depreadjustbill", second.getPkValue()).getString("billno"));
    }

    @Test
    void deleteDepreAdjustBillOnlyInCurrentPeriod() {
        seed();
        DynamicObject cur = bill("TZ1", p3, 10), old = bill("TZ2", period(2024, 2), 10);
        // TZ2 is in 2024-02, before the book's current period, so only TZ1 can be deleted.
        save(cur, old);
        // The card starts in DEPREADJUST, so the delete can be seen setting it back to READY.
        real.set("bizstatus", "DEPREADJUST");
        save(real);
        OperationResult r = op("delete", "fa_depreadjustbill", load("fa_depreadjustbill", cur.getPkValue()),
                load("fa_depreadjustbill", old.getPkValue()));
        assertEquals(1, r.getSuccessPkIds().size());
        assertTrue(msgs(r).contains("不允许删除非当期的调整单"), msgs(r));
        assertNull(load("fa_depreadjustbill", cur.getPkValue()));
        assertNotNull(load("fa_depreadjustbill", old.getPkValue()));
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }

    @Test
    void auditAndUnauditDepreAdjustBillRewriteFinCard() {
        seed();
        // Creates period 2024-04. The card change record asserted below is dated on its first day.
        period(2024, 4);
        DynamicObject b = bill("TZ1", p3, 10), wrong = bill("TZ2", p3, 12);
        b.getDynamicObjectCollection("entryentity").get(0).set("isadjustdepre", true);
        real.set("bizstatus", "DEPREADJUST");
        save(real);
        save(b, wrong);
        // wrong has a before-amount of 12 against the card's 10, so only b is audited.
        OperationResult r = op("audit", "fa_depreadjustbill", load("fa_depreadjustbill", b.getPkValue()),
                load("fa_depreadjustbill", wrong.getPkValue()));
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("卡片“C1”当期折旧额“10”与调整前折旧额“12”不相等，请检查。"), msgs(r));
        DynamicObject f = load("fa_card_fin", fin.getPkValue());
        // Monthly depreciation becomes the adjusted 20. Accumulated depreciation grows by the
        // difference, 100 + (20 − 10) = 110, and net amount is 1200 − 110 = 1090. The monthly rate
        // is 20/1200 = 0.01667, which rounds to 0.0167.
        assertEquals(0, dec(20).compareTo(f.getBigDecimal("monthdepre")));
        assertEquals(0, dec(110).compareTo(f.getBigDecimal("accumdepre")));
        assertEquals(0, dec(1090).compareTo(f.getBigDecimal("netamount")));
        assertEquals(dec("0.0167"), f.getBigDecimal("monthdeprerate"));
        assertFalse(f.getBoolean("isneeddepre"));
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // The audit has written a fa_card_dynamic row dated 2024-04-01.
        DynamicObject dyn = kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_card_dynamic", "date,changebillid", null);
        assertEquals(d("2024-04-01"), dyn.getDate("date"));
        // a card cleared after the audit blocks the unaudit; without it the bill is reversed
        DynamicObject clear = obj("fa_clearbill", "org", org, "clearperiod", p3,
                "createtime", new java.util.Date(load("fa_depreadjustbill", b.getPkValue()).getDate("auditdate").getTime() + 1000));
        row(clear, "detail_entry", "realcard", real);
        save(clear);
        r = op("unaudit", "fa_depreadjustbill", load("fa_depreadjustbill", b.getPkValue()));
        assertTrue(msgs(r).contains("选择的卡片“[C1]”当期折旧调整后存在清理业务，不能反审核。"), msgs(r));
        // Removes the clear bill so the second unaudit is not blocked.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("fa_clearbill", null);
        r = op("unaudit", "fa_depreadjustbill", load("fa_depreadjustbill", b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        f = load("fa_card_fin", fin.getPkValue());
        // The unaudit restores monthly depreciation 10 and accumulated depreciation 100. It also
        // returns the card to DEPREADJUST and removes the change record.
        assertEquals(0, dec(10).compareTo(f.getBigDecimal("monthdepre")));
        assertEquals(0, dec(100).compareTo(f.getBigDecimal("accumdepre")));
        assertEquals("DEPREADJUST", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        assertNull(kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_card_dynamic", "id", null));
    }
}
