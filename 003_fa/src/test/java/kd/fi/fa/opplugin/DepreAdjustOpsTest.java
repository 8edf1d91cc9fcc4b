package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Rows C10 and C13: save and delete of a depreciation adjustment bill (fa_depreadjustbill). */
public class DepreAdjustOpsTest extends FaSeed003 {

    DynamicObject org, use, p3, real, fin;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        // the period ends at the end of its last day: FutureBizChecker looks the period up by the end date's last second
        java.util.Date end = new java.util.Date(d("2024-04-01").getTime() - 1000L);
        p3.set("enddate", end);
        save(p3);
        sql("update t_bd_period set fenddate = ? where fid = ?", end, 202403L);
        book(org, use, p3, true);
        real = realCard(org, "C1", 1, "READY");
        fin = finCard(real, use, p3, 1200, 100);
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
        row(good, "entryentity");
        DynamicObject dup = bill("TZ2", p3, 12);
        row(dup, "entryentity", "realcard", real, "bfrdepreamount", 10);
        DynamicObject noUse = bill("TZ3", p3, 10);
        noUse.set("depreuse", null);
        OperationResult r = op("save", "fa_depreadjustbill", good, dup, noUse);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("资产编码：C1 存在重复值。"), msgs(r));
        assertTrue(msgs(r).contains("分录第1行：卡片当期折旧额与调整前折旧额不相等，请重新选择卡片。"), msgs(r));
        assertTrue(msgs(r).contains("折旧用途为空"), msgs(r));
        assertEquals(1, load("fa_depreadjustbill", good.getPkValue()).getDynamicObjectCollection("entryentity").size());
        assertEquals("DEPREADJUST", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // the same number again on a new bill
        r = op("save", "fa_depreadjustbill", bill("TZ1", p3, 10));
        assertTrue(msgs(r).contains("折旧调整单号：TZ1 存在重复值。"), msgs(r));
    }

    @Test
    void deleteDepreAdjustBillOnlyInCurrentPeriod() {
        seed();
        DynamicObject cur = bill("TZ1", p3, 10), old = bill("TZ2", period(2024, 2), 10);
        save(cur, old);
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
}
