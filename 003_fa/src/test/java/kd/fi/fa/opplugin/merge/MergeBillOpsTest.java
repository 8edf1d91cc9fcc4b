/*
 * Tests the merge bill's operations end to end. Each test seeds one org, a main depreciation use,
 * periods 2024-02 to 2024-04, a main book whose current period is 2024-03, and two READY real
 * cards: A1 with a fin card of 1000 original and 100 depreciation, and A2 with 500 and 50. bill()
 * builds a draft that merges A2 into A1. Results are judged by the joined messages from msgs, by
 * the card status read back by status, and by fin cards, card dynamics and clear bills queried
 * afterwards. Unaudit needs an audited bill and audit needs a submitted one, so both tests build
 * on audited().
 */
package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit, unaudit, delete and voucher of a merge bill (card A2 merged into A1). */
class MergeBillOpsTest extends FaSeed003 {
    /**
     * Entity number of the merge bill, used for the bill's operations and loads in this class.
     */
    static final String MB = "fa_mergebill";
    /**
     * Set again before each test: into is the receiving card A1, out is the card A2 merged away,
     * and finInto and finOut are their fin cards.
     */
    DynamicObject org, use, p2, p3, p4, book, into, out, finInto, finOut;

    @BeforeEach
    void seed() {
        org = org(1L);
        use = depreUse(11L, "main");
        p2 = period(2024, 2);
        p3 = period(2024, 3);
        p4 = period(2024, 4);
        // The book's current period is 2024-03, so the bill's merge date 2024-03-15 falls inside
        // it and the later date 2024-04-10 does not.
        book = book(org, use, p3, true);
        into = realCard(org, "A1", 1, "READY");
        out = realCard(org, "A2", 1, "READY");
        // A1 holds 1000 original and 100 depreciation, A2 holds 500 and 50; after audit A1 is
        // expected to carry 1500 and 150.
        finInto = finCard(into, use, p3, 1000, 100);
        finOut = finCard(out, use, p3, 500, 50);
    }

    /** A draft bill that still carries an old merge period (2024-02). */
    DynamicObject bill(Object residual) {
        // The head starts in bill status A with voucher flag A, and mergeperiod is the stale p2,
        // so the save test can see it replaced by p3.
        DynamicObject b = obj(MB, "billno", "MB1", "org", org, "type", "1", "mergedate", d("2024-03-15"), "realcard", into,
                "billstatus", "A", "voucherflag", "A", "mergeperiod", p2);
        // One in-entry for A1 with a nested out-entry for A2. The residual argument goes into both
        // preresidual fields, so bill(600) puts the in residual above the in original value of
        // 500.
        DynamicObject in = row(b, "inentryentity", "inrealcard", into, "infincard", finInto, "indepreuse", use, "inoriginalval", 500,
                "inaccumdepre", 50, "inpreresidualval", residual, "indecval", 0, "inrealcardmasterid", into.getPkValue());
        row(in, "outentryentity", "outrealcard", out, "outfincard", finOut, "OUTREALCARDMASTERID", out.getPkValue(),
                "outoriginalval", 500, "outaccumdepre", 50, "outpreresidualval", residual, "outdecval", 0);
        return b;
    }

    /**
     * Reads bizstatus from the stored card rather than from the in-memory object, because the
     * operations change the database record.
     */
    String status(DynamicObject card) {
        return load("fa_card_real", card.getPkValue()).getString("bizstatus");
    }

    @Test
    void saveMarksCardsMergingAndSnapshotsFinCards() {
        DynamicObject b = bill(10);
        OperationResult r = op("save", MB, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("MERGING", status(into));
        assertEquals("MERGING", status(out));
        // Save replaces the stale 2024-02 merge period with the book's current period p3 and
        // writes the in-entry snapshot field incompfieldsv.
        assertEquals(p3.getPkValue(), b.getLong("mergeperiod.id"));
        assertNotNull(b.getDynamicObjectCollection("inentryentity").get(0).getString("incompfieldsv"));
        // A new bill with residual 600 against an in original value of 500 is refused, and that
        // message is the only one reported.
        assertEquals("折旧用途为“main”的转入分录，转入净残值大于转入原值。", msgs(op("save", MB, bill(600))));
    }

    @Test
    void submitSetsVoucherFlagByAssetCategory() {
        // Both cards get an asset category before submit; with them, submit is expected to set
        // voucher flag B on the bill.
        into.set("assetcat", save("fa_assetcategory", "number", "CAT1"));
        out.set("assetcat", save("fa_assetcategory", "number", "CAT2"));
        save(into, out);
        DynamicObject b = bill(10);
        OperationResult r = op("submit", MB, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("B", b.getString("voucherflag"));
        assertEquals("B", load(MB, b.getPkValue()).getString("billstatus"));
        assertEquals("MERGING", status(out));
        // A merge date of 2024-04-10 lies after the current period 2024-03 of the main book, so
        // submit refuses the bill with the booking-date message.
        DynamicObject late = bill(10);
        late.set("mergedate", d("2024-04-10"));
        assertEquals("记账日期不在主账簿当前期间范围内。", msgs(op("submit", MB, late)));
    }

    @Test
    void submitWithoutMergePeriodChecksTheCurrentPeriod() {
        // A clear bill and a restart bill for A2 in p3 are seeded. With mergeperiod cleared, the
        // validators can find them only by checking the current period p3.
        DynamicObject clear = obj("fa_clearbill", "org", org, "clearperiod", p3);
        row(clear, "detail_entry", "realcard", out);
        DynamicObject restart = obj("fa_restartrealbill", "org", org, "restartperiod", p3);
        row(restart, "restartentity", "realcard", out);
        save(clear, restart);
        DynamicObject b = bill(10);
        b.set("mergeperiod", null);
        String m = "卡片编码：A2 当期存在清理单，不允许做合并业务。", r = "资产编码“A2”，合并当期存在重启单。";
        // Each validator is run alone through check first. The full submit must then report both
        // messages joined by a newline, the clear message before the restart message.
        assertEquals(m, check(new FaMergeBillClearValidator(), MB, "submit", b));
        assertEquals(r, check(new FaMergeBillReStartRealBillValidator(), MB, "submit", b));
        assertEquals(m + "\n" + r, msgs(op("submit", MB, b)));
    }

    /**
     * A code rule for the clear bill is registered because audit creates a clear bill, as the
     * audit test asserts. The helper then submits and audits a bill with residual 10 and fails
     * fast with the messages of either step.
     */
    DynamicObject audited() {
        codeRule("fa_clearbill", "QL");
        DynamicObject b = bill(10);
        OperationResult r = op("submit", MB, b);
        assertTrue(r.isSuccess(), msgs(r));
        r = op("audit", MB, b);
        assertTrue(r.isSuccess(), msgs(r));
        return b;
    }

    /** The card's current fin card. */
    DynamicObject fin(DynamicObject card) {
        // Picks the fin card of the given card whose endperiod equals 99999999999, which the
        // Javadoc calls the current one; only the listed fields are loaded.
        return BusinessDataServiceHelper.loadSingle("fa_card_fin", "originalval,accumdepre,networth,preresidualval,isneeddepre",
                new QFilter[]{new QFilter("realcard", "=", card.getPkValue()), new QFilter("endperiod", "=", 99999999999L)});
    }

    @Test
    void auditMovesValuesIntoTargetFinCard() {
        // With 5 of monthly depreciation on A2, the before snapshot is expected to show 50 - 5 =
        // 45 accumulated depreciation and 0 monthly depreciation.
        finOut.set("monthdepre", 5);
        save(finOut);
        DynamicObject b = audited();
        assertEquals("READY", status(into));
        assertEquals("DELETE", status(out));
        DynamicObject fi = fin(into), fo = fin(out);
        // Worked values: original 1000 + 500 = 1500, depreciation 100 + 50 = 150, net worth 1500 -
        // 150 = 1350. compareTo is used so that BigDecimal scale does not matter.
        assertEquals(0, dec(1500).compareTo(fi.getBigDecimal("originalval")));
        assertEquals(0, dec(150).compareTo(fi.getBigDecimal("accumdepre")));
        assertEquals(0, dec(1350).compareTo(fi.getBigDecimal("networth")));
        // A2's fin card is emptied and stops depreciating, while the card itself is marked DELETE.
        assertEquals(0, fo.getBigDecimal("originalval").signum());
        assertFalse(fo.getBoolean("isneeddepre"));
        // Audit writes a card dynamic tied to the bill, plus an audited (C) clear bill whose
        // srcbill is the merge bill and whose clear source is MERGE.
        assertTrue(QueryServiceHelper.exists("fa_card_dynamic", new QFilter[]{new QFilter("changebillid", "=", b.getPkValue())}));
        DynamicObject clear = BusinessDataServiceHelper.loadSingle("fa_clearbill", "billstatus,clearsource,srcbill",
                new QFilter[]{new QFilter("srcbill", "=", b.getPkValue())});
        assertEquals("C", clear.getString("billstatus"));
        assertEquals("MERGE", clear.getString("clearsource"));
        // Each entry keeps its card's value before the merge and after it; before it, this
        // period's depreciation is left out.
        DynamicObject in = load(MB, b.getPkValue()).getDynamicObjectCollection("inentryentity").get(0);
        DynamicObject outEntry = in.getDynamicObjectCollection("outentryentity").get(0);
        assertEquals(0, dec(1000).compareTo(in.getBigDecimal("beforeinfin.originalval")));
        assertEquals(0, dec(1500).compareTo(in.getBigDecimal("afterinfin.originalval")));
        assertEquals(0, dec(500).compareTo(outEntry.getBigDecimal("beforeoutfin.originalval")));
        assertEquals(0, outEntry.getBigDecimal("afteroutfin.originalval").signum());
        assertEquals(0, dec(45).compareTo(outEntry.getBigDecimal("beforeoutfin.accumdepre")));
        assertEquals(0, outEntry.getBigDecimal("beforeoutfin.monthdepre").signum());
    }

    @Test
    void unauditRestoresCardsAndRemovesClearBill() {
        DynamicObject b = audited();
        // Unaudit runs on a freshly loaded copy so that it sees the audited status and the stored
        // ids.
        OperationResult r = op("unaudit", MB, load(MB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("MERGING", status(into));
        assertEquals("MERGING", status(out));
        // Fin values return to 1000 and 500. The unfiltered exists checks show that no clear bill
        // and no card dynamic remain at all, and voucherflag stays B.
        assertEquals(0, dec(1000).compareTo(fin(into).getBigDecimal("originalval")));
        assertEquals(0, dec(500).compareTo(fin(out).getBigDecimal("originalval")));
        assertFalse(QueryServiceHelper.exists("fa_clearbill", new QFilter[0]));
        assertFalse(QueryServiceHelper.exists("fa_card_dynamic", new QFilter[0]));
        assertEquals("B", load(MB, b.getPkValue()).getString("voucherflag"));
        // Moving the book to 2024-04 puts the merge date 2024-03-15 outside the current period,
        // which makes unaudit refuse.
        book.set("curperiod", p4);
        save(book);
        assertEquals("当前期间与合并的记账日期不在同一期，不能反审核。", msgs(op("unaudit", MB, load(MB, b.getPkValue()))));
    }

    @Test
    void deleteFreesCardsAndVoucherNeedsFlag() {
        DynamicObject b = bill(10);
        op("save", MB, b);
        // Deleting the saved draft releases both cards back to READY.
        assertTrue(op("delete", MB, b).isSuccess());
        assertEquals("READY", status(into));
        assertEquals("READY", status(out));
        // With voucher flag A the voucher operation reports that nothing needs posting; after the
        // flag is set to B it succeeds.
        assertEquals("合并单（编号：MB1）无需记账。", msgs(op("generatevoucher", MB, b)));
        b.set("voucherflag", "B");
        assertTrue(op("generatevoucher", MB, b).isSuccess());
    }
}
