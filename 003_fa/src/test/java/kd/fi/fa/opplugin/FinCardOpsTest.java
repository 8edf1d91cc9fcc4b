/*
 * Exercises the financial card's save, submit, audit, unaudit and delete, the initial card's save,
 * and a book sync of initial cards into a second depreciation use. seed() sets up a book whose
 * depreciation system has one policy row tying the category to a method; card() builds a draft
 * card on a new real card in ADD, and initCard() turns it into an opening card dated before the
 * book start. Tests mix good and failing cards in one batch and check stored values, real card
 * status and the asset card entry read by finEntry(); the sync test calls the init sync service
 * directly and checks task counts and the links between source and target cards.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit, unaudit and delete of a financial card (fa_card_fin); save of an initial card. */
public class FinCardOpsTest extends FaSeed003 {

    /**
     * Shared seed objects, reassigned by seed(); card() reads org, use, p3, book, method and cat
     * from them.
     */
    DynamicObject org, use, p3, book, method, cat;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        book = book(org, use, p3, true);
        method = save("fa_depremethod", "number", "PJ", "name", "PJ", "type", "1");
        cat = save("fa_assetcategory", "number", "01", "longnumber", "01", "name", "cat");
        DynamicObject ds = obj("fa_depresystem", "number", "DS", "name", "DS");
        // The single policy row maps cat to method with depretime NEW; the sync test adds
        // expectuse to this same row.
        row(ds, "assetpolicy_entry", "assetcat", cat, "depretime", "NEW", "depremethod", method);
        save(ds);
        book.set("depresystem", ds);
        save(book);
    }

    /** A draft fin card of a new real card of the number (status ADD). */
    DynamicObject card(String no, String status) {
        // Each call creates its own real card, so cards never share one; originalval 1000,
        // accumdepre 100 and preresidualval 50 give the 900 net values, and the large endperiod
        // marks the current version, unlike the old card of the unaudit test.
        DynamicObject real = realCard(org, no, 1, "ADD");
        return obj("fa_card_fin", "number", no, "org", org, "realcard", real, "depreuse", use, "assetbook", book,
                "depremethod", method, "billstatus", status, "originalval", 1000, "accumdepre", 100, "preresidualval", 50, "assetcat", cat,
                "finaccountdate", d("2024-03-05"), "endperiod", 99999999999L, "period", p3, "bizperiod", p3);
    }

    Object finEntry(DynamicObject fin) {
        // Reads the fin card id stored under the real card id in the asset entry table; sql1
        // yields null when no row is found, as the delete test expects.
        return sql1("select ffincardid from t_fa_asset_finentry where fid = ?", fin.getLong("realcard.id"));
    }

    @Test
    void saveFinCardComputesNetAndKeepsAssetCardEntry() {
        seed();
        DynamicObject good = card("C1", "A"), noReal = card("C2", "A"), tooHigh = card("C3", "A");
        noReal.set("realcard", null);
        // A residual of 2000 over an original value of 1000 is refused.
        tooHigh.set("preresidualval", dec(2000));
        OperationResult r = op("save", "fa_card_fin", good, noReal, tooHigh);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("未找到对应的实物卡片。"), msgs(r));
        assertTrue(msgs(r).contains("预计净残值不能大于资产原值。"), msgs(r));
        DynamicObject s = load("fa_card_fin", good.getPkValue());
        // networth is 1000 − 100 = 900; with no impairment netamount equals it.
        assertEquals(0, dec(900).compareTo(s.getBigDecimal("networth")));
        assertEquals(0, dec(900).compareTo(s.getBigDecimal("netamount")));
        assertEquals(good.getLong("realcard.id"), s.getLong("realcardmasterid"));
        // Save writes the card's pk into the asset entry row of its real card.
        assertEquals(good.getPkValue(), finEntry(good));
        // an abandoned book refuses every card
        book.set("status", "D");
        save(book);
        r = op("save", "fa_card_fin", card("C4", "A"));
        assertTrue(msgs(r).contains("账簿已经废弃，不允许操作。"), msgs(r));
    }

    @Test
    void submitFinCardSetsPeriodAndChanges() {
        seed();
        DynamicObject good = card("C1", "A"), noMethod = card("C2", "A"), early = card("C3", "A");
        // good has no bizperiod, which submit fills with p3.
        good.set("bizperiod", null);
        noMethod.set("depremethod", null);
        // This date is earlier than the real card's accounting date and is refused.
        early.set("finaccountdate", d("2022-12-31"));
        // entered in 2024-01: at most the 2 periods up to 2024-03 may be depreciated already
        period(2024, 1);
        period(2024, 2);
        DynamicObject tooLong = card("C4", "A");
        tooLong.getDynamicObject("realcard").set("realaccountdate", d("2024-01-10"));
        save(tooLong.getDynamicObject("realcard"));
        // Five depreciated periods exceed the maximum of two and give the maximum-periods message.
        tooLong.set("depredamount", dec(5));
        OperationResult r = op("submit", "fa_card_fin", good, noMethod, early, tooLong);
        assertTrue(msgs(r).contains("录入的已折旧期数超过根据资产政策应计提的最大期数：2。"), msgs(r));
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("请录入折旧方法。"), msgs(r));
        assertTrue(msgs(r).contains("财务入账日期不能早于实物卡片的入账日期。"), msgs(r));
        DynamicObject s = load("fa_card_fin", good.getPkValue());
        assertEquals("B", s.getString("billstatus"));
        // On a new card the monthly and yearly original-value changes both equal the full 1000.
        assertEquals(0, dec(1000).compareTo(s.getBigDecimal("monthorigvalchg")));
        assertEquals(0, dec(1000).compareTo(s.getBigDecimal("yearorigvalchg")));
        assertEquals(0, dec(900).compareTo(s.getBigDecimal("networth")));
        assertEquals(202403L, s.getLong("bizperiod.id"));
    }

    @Test
    void submitWithPeriodSplitKeepsInitialCardDepreciating() {
        seed();
        // Turns on period splitting for org, which the submit below depends on.
        save("fa_billparam", "org", org, "param", "split.currentperiod.enable", "value", "true");
        DynamicObject init = card("C1", "A"), cur = card("C2", "A");
        // init is an initial card with no period; cur is an ordinary card; both ask for
        // depreciation.
        init.set("period", null);
        init.getDynamicObject("realcard").set("initialcard", true);
        save(init.getDynamicObject("realcard"));
        init.set("isneeddepre", true);
        cur.set("isneeddepre", true);
        OperationResult r = op("submit", "fa_card_fin", init, cur);
        assertEquals(2, r.getSuccessPkIds().size(), msgs(r));
        DynamicObject i = load("fa_card_fin", init.getPkValue()), c = load("fa_card_fin", cur.getPkValue());
        assertTrue(i.getBoolean("isneeddepre"));
        assertFalse(i.getBoolean("originaldata"));
        // With splitting on, the initial card keeps isneeddepre and originaldata false, while the
        // current card gets isneeddepre false and originaldata true.
        assertFalse(c.getBoolean("isneeddepre"));
        assertTrue(c.getBoolean("originaldata"));
    }

    @Test
    void auditAndUnauditFinCardMoveRealCard() {
        seed();
        DynamicObject good = card("C1", "B"), future = card("C2", "B");
        // bizperiod p4 is later than the book's current period p3, so this card cannot be audited.
        future.set("bizperiod", period(2024, 4));
        save(good, future);
        OperationResult r = op("audit", "fa_card_fin", good, future);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("卡片所在期间晚于账簿当前期间，不能审核。"), msgs(r));
        assertEquals("C", load("fa_card_fin", good.getPkValue()).getString("billstatus"));
        // Audit takes good to C and its real card from ADD to READY.
        assertEquals("READY", load("fa_card_real", good.getLong("realcard.id")).getString("bizstatus"));
        // an old version cannot be unaudited; the current one goes back to draft and its real card to ADD
        DynamicObject old = card("C3", "C");
        // An endperiod below the current value marks this card as an old version.
        old.set("endperiod", 202402L);
        save(old);
        r = op("unaudit", "fa_card_fin", load("fa_card_fin", good.getPkValue()), old);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("卡片不是最新版本，不能反审核。"), msgs(r));
        assertEquals("A", load("fa_card_fin", good.getPkValue()).getString("billstatus"));
        // Unaudit puts good back to draft (A) and its real card back to ADD.
        assertEquals("ADD", load("fa_card_real", good.getLong("realcard.id")).getString("bizstatus"));
    }

    @Test
    void deleteFinCardRemovesAssetCardEntry() {
        seed();
        DynamicObject a = card("C1", "A"), b = card("C2", "A");
        assertTrue(op("save", "fa_card_fin", a, b).isSuccess());
        assertTrue(op("delete", "fa_card_fin", load("fa_card_fin", a.getPkValue())).isSuccess());
        assertNull(load("fa_card_fin", a.getPkValue()));
        // An ordinary delete also removes the asset entry row, so finEntry gives null.
        assertNull(finEntry(a));
        OperateOption keep = OperateOption.create();
        keep.setVariableValue("fromOriFinCard", "true");
        // With fromOriFinCard set to "true" the delete leaves the asset entry row, which still
        // names b.
        assertTrue(op("delete", "fa_card_fin", keep, load("fa_card_fin", b.getPkValue())).isSuccess());
        assertEquals(b.getPkValue(), finEntry(b));
    }

    /** A card of an initial real card of the category, entered before the book start with its depreciated life. */
    DynamicObject initCard(String no) {
        DynamicObject c = card(no, "A"), real = c.getDynamicObject("realcard");
        // The INITIAL source flag and the category are set on the real card and saved before the
        // card is returned unsaved.
        real.set("sourceflag", "INITIAL");
        real.set("assetcat", cat);
        save(real);
        c.set("finaccountdate", d("2023-06-01"));
        // Depreciated life 8 with accumdepre 100: both above zero, as the life check requires.
        c.set("depredamount", dec(8));
        c.set("preusingamount", dec(60));
        c.set("addupyeardepre", dec(20));
        return c;
    }

    @Test
    void saveInitialFinCardAuditsItAndReadiesRealCard() {
        seed();
        // Status A on a disabled book keeps initialization open, which saving initial cards needs.
        book.set("status", "A");
        book.set("enable", false);
        save(book);
        DynamicObject good = initCard("C1"), dup = initCard("C1"), life = initCard("C2"), late = initCard("C3");
        // dup reuses number C1 under the same use; life has life 0 with accumdepre 100; late is
        // dated inside the book's start period.
        life.set("depredamount", dec(0));
        late.set("finaccountdate", d("2024-03-05"));
        OperationResult r = op("save", "fa_initcard_fin", good, dup, life, late);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("同一折旧用途下，财务卡片编码已存在，不允许重复导入。"), msgs(r));
        assertTrue(msgs(r).contains("已折旧寿命和累计折旧必须同时为0，或者同时大于0。"), msgs(r));
        assertTrue(msgs(r).contains("财务入账日期(2024-03-05)应早于资产账簿启用期间的开始时间(2024-03-01)。"), msgs(r));
        // Looked up by number because saving an initial card stores it as audited (C) with
        // networth 900 and its real card READY.
        DynamicObject s = kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_card_fin", "billstatus,networth,realcard",
                new kd.bos.orm.query.QFilter("number", "=", "C1").toArray());
        assertEquals("C", s.getString("billstatus"));
        assertEquals(0, dec(900).compareTo(s.getBigDecimal("networth")));
        assertEquals("READY", load("fa_card_real", s.getLong("realcard")).getString("bizstatus"));
        // an enabled book has finished initialization
        book.set("status", "C");
        book.set("enable", true);
        save(book);
        r = op("save", "fa_initcard_fin", initCard("C4"));
        assertTrue(msgs(r).contains("资产账簿已结束初始化，不能保存初始化财务卡片。"), msgs(r));
    }

    /** With 003's plug-ins: two opening cards saved in the main book, synced into the book of a second use. */
    @Test
    void bookSyncSavesBothOpeningCardsIntoTargetBook() {
        seed();
        // p2 becomes the book start period, and expectuse 5 is set on the shared policy row.
        DynamicObject p2 = period(2024, 2), cur = save("bd_currency", "amtprecision", 2), ds = book.getDynamicObject("depresystem");
        ds.getDynamicObjectCollection("assetpolicy_entry").get(0).set("expectuse", dec(5));
        // The main use is marked default and the book is set back to open initialization.
        use.set("default", true);
        book.set("startperiod", p2);
        book.set("status", "A");
        book.set("enable", false);
        save(ds, use, book);
        DynamicObject a = initCard("C1"), b = initCard("C2");
        for (DynamicObject c : new DynamicObject[]{a, b}) {
            // Both cards are saved as opening data of p2 with no period and a currency of
            // precision 2.
            c.set("period", null);
            c.set("bizperiod", p2);
            c.set("originaldata", false);
            c.set("currency", cur);
        }
        assertTrue(op("save", "fa_initcard_fin", a, b).isSuccess());
        // Closing initialization (status C, enabled) comes after the cards are saved, as initial
        // cards are only accepted while it is open.
        book.set("status", "C");
        book.set("enable", true);
        save(book);
        // The target book for use 12 starts disabled and open (status A), with the same
        // depreciation system and base currency.
        DynamicObject target = book(org, depreUse(12, "tax"), p3, false);
        target.set("status", "A");
        target.set("depresystem", ds);
        target.set("basecurrency", cur);
        save(target);
        for (int m = 1; m <= 12; m++) {
            // Creates all twelve periods of the current year before the sync runs.
            period(java.time.LocalDate.now().getYear(), m);
        }
        // The task row is keyed by batch number b1, which queryBatchTaskInfo reads back below.
        DynamicObject task = save("fa_booksync_task", "batchno", "b1", "org", org.getPkValue(), "synctype", "A", "status", "A");
        java.util.Map<String, Object> p = new java.util.HashMap<>();
        // taskId is passed as a string, while orgId and destDepreuse stay longs.
        p.put("taskId", "" + task.getPkValue());
        p.put("syncType", "INIT");
        p.put("orgId", org.getPkValue());
        p.put("destDepreuse", 12L);
        p.put("periodId", p3.getPkValue());
        // Runs the init sync directly under the current request context.
        new kd.fi.fa.business.booksync.init.InitBookCardSyncService().execute(kd.bos.context.RequestContext.get(), p);

        // A finished task has status C, with two cards counted and both synced.
        assertEquals("C", load("fa_booksync_task", task.getPkValue()).getString("status"));
        kd.fi.fa.business.booksync.BookSyncTaskResult res = kd.fi.fa.business.booksync.BookSyncTaskHelper.queryBatchTaskInfo("b1");
        assertEquals(2, res.getTotalData());
        assertEquals(2, res.getSuccessData());
        // each main card's sync row names its card in the target book
        assertEquals("[C SYNC 12, C SYNC 12]", kd.bos.servicehelper.QueryServiceHelper.query("fa_card_fin", "destcardentry.syncstatus s,"
                + "destcardentry.destcard.sourcetype t,destcardentry.destdepreuse.id u", new kd.bos.orm.query.QFilter("depreuse", "!=", 12L)
                .toArray()).stream().map(r -> r.getString("s") + " " + r.getString("t") + " " + r.getString("u")).toList().toString());
        for (DynamicObject c : kd.bos.servicehelper.QueryServiceHelper.query("fa_card_fin", "realcard,billhead_lk.billhead_lk_sid lk",
                new kd.bos.orm.query.QFilter("depreuse", "=", 12L).toArray())) {
            // Each target card's billhead_lk_sid equals its real card id.
            assertEquals(c.getLong("realcard"), c.getLong("lk"));
        }
    }
}
