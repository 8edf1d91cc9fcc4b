/*
 * Tests the save, submit, audit, unaudit and delete operations of clear bills over one book in
 * period 2024-03 and a single-unit real card. seed builds the shared book and cards, and every
 * test calls it first. bill stores a bill directly through SaveServiceHelper, skipping the
 * operation checks, for the audit, unaudit and delete tests. draft builds an unsaved draft for the
 * save and submit tests. adjusted moves a draft onto a second card that had a depreciation
 * adjustment this period and gives it a February business date.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit, unaudit and delete of a clear bill (fa_clearbill). */
public class ClearBillOpsTest extends FaSeed003 {

    /**
     * Set by seed and shared by the builder methods.
     */
    DynamicObject org, use, p3, real, fin;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        book(org, use, p3, true);
        // The card starts in CLEAR_ALL. Several asserts check that refused operations leave this
        // status unchanged.
        real = realCard(org, "C1", 1, "CLEAR_ALL");
        fin = finCard(real, use, p3, 1000, 200);
    }

    /**
     * Stores the bill without running any operation, so no save checks apply. billno, cleardate
     * and auditdate all come from clearDate, and qty is written as the asset quantity before the
     * clear.
     */
    DynamicObject bill(String clearDate, Object qty, String status) {
        DynamicObject b = obj("fa_clearbill", "billno", "QL" + clearDate, "org", org, "cleardate", d(clearDate),
                "clearperiod", p3, "billstatus", status, "clearsource", "ADDNEW", "auditdate", d(clearDate));
        row(b, "detail_entry", "realcard", real, "fincard", fin, "depreuse", use, "assetqty", qty, "isclearall", "1",
                "realcardmasterid", real.getPkValue(), "bizdate", d(clearDate));
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b;
    }

    DynamicObject draft(String no) {
        // Each draft first sets the card back to READY and saves it, which undoes any status that
        // an earlier save gave it.
        real.set("bizstatus", "READY");
        save(real);
        DynamicObject b = obj("fa_clearbill", "billno", no, "org", org, "cleardate", d("2024-03-10"), "billstatus", "A",
                "clearsource", "ADDNEW", "depreuse", use);
        // Clears 1 of 1 unit, at value 1000 and clearrate 1, dated 2024-03-10 inside the book's
        // period.
        row(b, "detail_entry", "realcard", real, "fincard", fin, "depreuse", use, "assetqty", 1, "clearqty", 1,
                "isclearall", "1", "bizdate", d("2024-03-10"), "assetvalue", 1000, "clearrate", 1);
        return b;
    }

    /** A draft of card C2, whose depreciation was adjusted this period (an adjustment bill saved), dated in the last period. */
    DynamicObject adjusted(String no) {
        // draft runs inside this call too, so C1 is reset to READY. The adjustment bill is audited
        // (C), is in the book's period and lists card C2.
        DynamicObject real2 = realCard(org, "C2", 1, "READY"), b = draft(no), adjust = obj("fa_depreadjustbill", "org", org,
                "depreuse", use, "period", p3, "billstatus", "C");
        row(adjust, "entryentity", "realcard", real2);
        save(adjust);
        DynamicObject e = b.getDynamicObjectCollection("detail_entry").get(0);
        e.set("realcard", real2);
        e.set("fincard", finCard(real2, use, p3, 1000, 200));
        // 2024-02-20 falls before the current period, which the adjustment on C2 does not allow.
        e.set("bizdate", d("2024-02-20"));
        return b;
    }

    @Test
    void saveClearBillClaimsCards() {
        seed();
        DynamicObject good = draft("QL1"), empty = obj("fa_clearbill", "billno", "QL2", "org", org,
                "cleardate", d("2024-03-10"), "clearsource", "ADDNEW"), noDate = draft("QL3");
        noDate.getDynamicObjectCollection("detail_entry").get(0).set("bizdate", null);
        // the adjusted card's bill is checked although a bill before it in the call has no adjusted card
        OperationResult r = op("save", "fa_clearbill", good, empty, noDate, adjusted("QL4"));
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("清理单的分录为空。"), msgs(r));
        assertTrue(msgs(r).contains("第1行，资产编码“C1”，折旧用途“main”，业务日期不能为空。"), msgs(r));
        assertTrue(msgs(r).contains("折旧用途“main”，资产编码“C2”本期做了折旧调整，业务日期只能在当前期间。"), msgs(r));
        DynamicObject e = load("fa_clearbill", good.getPkValue()).getDynamicObjectCollection("detail_entry").get(0);
        // The save fills realcardmasterid from the card and clearperiod 202403 from the book's
        // period.
        assertEquals(real.getPkValue(), e.get("realcardmasterid"));
        assertEquals(202403L, load("fa_clearbill", good.getPkValue()).getLong("clearperiod.id"));
        // The successful save has set the card, made READY by draft, back to CLEAR_ALL.
        assertEquals("CLEAR_ALL", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }

    @Test
    void submitClearBillChecksQtyAndMigration() {
        seed();
        DynamicObject good = draft("QL1"), tooMany = draft("QL2");
        // Two units are cleared from a one-unit card.
        tooMany.getDynamicObjectCollection("detail_entry").get(0).set("clearqty", dec(2));
        OperationResult r = op("submit", "fa_clearbill", good, tooMany, adjusted("QL4"));
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("第1行，资产编码“C1”，折旧用途“main”，清理数量不能大于资产数量。"), msgs(r));
        assertTrue(msgs(r).contains("折旧用途“main”，资产编码“C2”本期做了折旧调整，业务日期只能在当前期间。"), msgs(r));
        // good is now submitted (B), and the card stays CLEAR_ALL.
        assertEquals("B", load("fa_clearbill", good.getPkValue()).getString("billstatus"));
        assertEquals("CLEAR_ALL", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // A migration record for the book's period means bookings must fall after its last day,
        // 2024-03-31, so the draft dated 2024-03-10 is refused.
        save("fa_migrate_record", "org", org, "period", p3);
        r = op("submit", "fa_clearbill", draft("QL3"));
        assertTrue(msgs(r).contains("记账日期只能在异构迁移日期对应期间最后一天2024-03-31之后。"), msgs(r));
    }

    @Test
    void auditClearBillVoidsFullyClearedCard() {
        seed();
        DynamicObject good = bill("2024-03-10", 1, "B");
        DynamicObject late = bill("2024-04-05", 1, "B");
        // good is dated in the current period and late in April, outside it. qty claims 3 units
        // before the clear against the card's 1.
        DynamicObject qty = bill("2024-03-12", 3, "B");
        OperationResult r = op("audit", "fa_clearbill", good, late, qty);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("记账日期不在账簿当前期间:main"), msgs(r));
        assertTrue(msgs(r).contains("卡片[C1]清理前资产数量[3]与实物卡片的数量[1]不一致"), msgs(r));
        assertEquals("C", load("fa_clearbill", good.getPkValue()).getString("billstatus"));
        // The full clear voids the card (DELETE) and stamps the fin card's clearperiod with
        // 202403.
        assertEquals("DELETE", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        assertEquals(202403L, load("fa_card_fin", fin.getPkValue()).getLong("clearperiod"));
    }

    @Test
    void unauditClearBillRestoresCard() {
        seed();
        DynamicObject b = bill("2024-03-10", 1, "B");
        // Audited first, so the unaudit has a cleared card to restore.
        assertTrue(op("audit", "fa_clearbill", b).isSuccess());
        OperationResult r = op("unaudit", "fa_clearbill", load("fa_clearbill", b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("A", load("fa_clearbill", b.getPkValue()).getString("billstatus"));
        assertEquals("CLEAR_ALL", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // The unaudit sets the bill back to A, the card to CLEAR_ALL and the fin card's
        // clearperiod to 0.
        assertEquals(0L, load("fa_card_fin", fin.getPkValue()).getLong("clearperiod"));
        // a bill dated in the migrated period cannot be unaudited
        save("fa_migrate_record", "org", org, "period", p3);
        DynamicObject again = load("fa_clearbill", b.getPkValue());
        // The audit still succeeds after the migration record is saved; only the unaudit that
        // follows is refused.
        assertTrue(op("audit", "fa_clearbill", again).isSuccess());
        r = op("unaudit", "fa_clearbill", load("fa_clearbill", b.getPkValue()));
        assertFalse(r.isSuccess());
        assertTrue(msgs(r).contains("记账日期只能在异构迁移日期对应期间最后一天2024-03-31之后。"), msgs(r));
    }

    @Test
    void deleteClearBillFreesCards() {
        seed();
        DynamicObject b = bill("2024-03-10", 1, "A");
        DynamicObject apply = bill("2024-03-11", 1, "A");
        // Marked as made from an application only in memory. The delete refuses it because it was
        // not added by hand.
        apply.set("clearsource", "APPLY");
        OperationResult r = op("delete", "fa_clearbill", b, apply);
        assertEquals(1, r.getSuccessPkIds().size());
        assertTrue(msgs(r).contains("清理单非手工新增，不允许删除。"), msgs(r));
        assertNull(load("fa_clearbill", b.getPkValue()));
        // Deleting the hand-made bill frees the card to READY.
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        OperateOption opt = OperateOption.create();
        // With deleteClearBillByUnAudit set, the delete of the application-sourced bill goes
        // through.
        opt.setVariableValue("deleteClearBillByUnAudit", "true");
        assertTrue(op("delete", "fa_clearbill", opt, apply).isSuccess());
        assertNull(load("fa_clearbill", apply.getPkValue()));
    }
}
