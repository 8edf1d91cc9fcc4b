/*
 * Drives the asset card operations against a seeded org with one enabled main book, a category and
 * a department. Saving a merged card creates and links its fin card. Audit passes on only to fin
 * cards whose period is not after the book's. The initial-card save and delete depend on the
 * book's status. An integration save builds the fin card from entry fields alone. seed runs before
 * every test, and stored results are checked by reloading entities and by counting rows in tables
 * through direct SQL.
 */
package kd.fi.fa.opplugin.assetcard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save, audit, initial save, initial delete and integration save of asset cards (real card with fin cards). */
class AssetCardOpsTest extends FaSeed003 {

    /**
     * Shared fixture rebuilt before each test, so a test may change the book's status without
     * affecting the others.
     */
    DynamicObject org, use, p3, book, cat, dept;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        book = book(org, use, p3, true);
        cat = save("fa_assetcategory", "number", "CAT1");
        dept = save("bos_adminorg", "number", "D1");
    }

    DynamicObject card(String number, Object orig, Object accum) {
        return card("fa_asset_card", number, orig, accum);
    }

    /** An unsaved asset card with one new fin card of the book. */
    DynamicObject card(String entity, String number, Object orig, Object accum) {
        // The card's masterid is set to its own key before saving; the initial-card test clears it
        // to show that the operation fills it in itself.
        DynamicObject c = obj(entity, "number", number, "billno", number, "org", org, "mergedcard", true,
                "assetcat", cat, "headusedept", dept, "realaccountdate", d("2024-03-01"));
        c.set("masterid", c.getPkValue());
        DynamicObject fin = obj("fa_card_fin", "assetbook", book, "depreuse", use, "originalval", orig, "accumdepre", accum,
                "bizperiod", p3, "finaccountdate", d("2024-03-01"), "depremethod", save("fa_depremethod", "number", "M1"));
        // The fin card goes in with id 0, so the id read back from the stored finentry afterwards
        // is the one the save gave it.
        fin.set("id", 0L);
        row(c, "finentry", "fincard", fin);
        return c;
    }

    /**
     * Counts the rows of a one-parameter query on the fa route by stepping through the result set;
     * used for link and tracker tables that have no entity to load.
     */
    static int rows(String sql, Object id) {
        return DB.query(DBRoute.of("fa"), sql, new Object[]{id}, rs -> { int n = 0; while (rs.next()) n++; return n; });
    }

    @Test
    void saveAssetCardBuildsFinCardsAndLinks() {
        // good has net worth 1000 - 100 = 900, bad's accumulated depreciation of 200 exceeds its
        // original value of 100, and notMerged is refused as not an asset card once mergedcard is
        // false.
        DynamicObject good = card("A1", 1000, 100), bad = card("A2", 100, 200), notMerged = card("A3", 10, 0);
        notMerged.set("mergedcard", false);
        OperationResult r = op("save", "fa_asset_card", good, bad, notMerged);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("累计折旧不能大于资产原值。"), msgs(r));
        assertTrue(msgs(r).contains("非资产卡片，不允许操作。"), msgs(r));
        DynamicObject stored = load("fa_asset_card", good.getPkValue());
        // The fin card is reached through the fincard id that the save wrote into the stored
        // card's first finentry row.
        DynamicObject fin = load("fa_card_fin", stored.getDynamicObjectCollection("finentry").get(0).getLong("fincard.id"));
        assertEquals("A1", fin.getString("number"));
        assertEquals(dept.getPkValue(), fin.getLong("depredept.id"));
        assertEquals(good.getPkValue(), fin.getLong("realcardmasterid"));
        assertEquals(0, dec(900).compareTo(fin.getBigDecimal("networth")));
        assertEquals(good.getPkValue(), fin.getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sbillid"));
        // Exactly one row of t_fa_card_fin_tc must name the card as its source bill.
        assertEquals(1, rows("select fid from t_fa_card_fin_tc where fsbillid = ?", good.getPkValue()));
        // an org whose main book is still initialising
        book.set("status", "B");
        save(book);
        r = op("save", "fa_asset_card", card("A4", 10, 0));
        assertTrue(msgs(r).contains("操作失败，资产账簿未启用，请先结束初始化。"), msgs(r));
    }

    @Test
    void auditAssetCardAuditsFinCards() {
        DynamicObject good = card("A1", 1000, 100), late = card("A2", 10, 0);
        // Both cards are saved first so each has a stored fin card; late's fin card is then moved
        // to April, after the book's March period.
        assertTrue(op("save", "fa_asset_card", good, late).isSuccess());
        DynamicObject lateFin = load("fa_card_fin", late.getDynamicObjectCollection("finentry").get(0).getLong("fincard.id"));
        lateFin.set("bizperiod", period(2024, 4));
        save(lateFin);
        OperationResult r = op("audit", "fa_asset_card", load("fa_asset_card", good.getPkValue()), load("fa_asset_card", late.getPkValue()));
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("卡片所在期间晚于账簿当前期间，不能审核。"), msgs(r));
        long finId = good.getDynamicObjectCollection("finentry").get(0).getLong("fincard.id");
        // Only good's fin card is expected to reach status C; late's stays unaudited.
        assertEquals("C", load("fa_card_fin", finId).getString("billstatus"));
        assertNotEquals("C", load("fa_card_fin", lateFin.getPkValue()).getString("billstatus"));
        assertEquals(1, load("fa_card_fin", finId).getDynamicObjectCollection("billhead_lk").size());
        // The audited fin card's id is also expected in the depreciation-split white list.
        assertEquals(finId, kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_depresplit_whitelist", "billid", null).getLong("billid"));
    }

    @Test
    void initSaveAndDeleteInitialCard() {
        // Status A with masterid set to the book's own key puts the main book into initialisation,
        // which the initial save needs; other belongs to org2, whose own book is expected to
        // refuse it as past initialisation.
        book.set("status", "A");
        book.set("masterid", book.getPkValue());
        save(book);
        DynamicObject org2 = org(2), other = card("fa_asset_initcard", "X1", 10, 0);
        book(org2, use, p3, true);
        other.set("org", org2);
        DynamicObject good = card("fa_asset_initcard", "I1", 1000, 100);
        // Clearing masterid lets the later assertion show that the operation sets it to the card's
        // own key.
        good.set("masterid", 0L);
        OperationResult r = op("assetcardinitsave", "fa_asset_initcard", good, other);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("账簿已结束初始化，不能操作。"), msgs(r));
        DynamicObject c = load("fa_asset_initcard", good.getPkValue());
        assertEquals("C", c.getString("billstatus"));
        assertEquals("READY", c.getString("bizstatus"));
        assertEquals("INITIAL", c.getString("sourceflag"));
        assertTrue(c.getBoolean("initialcard"));
        assertEquals(good.getPkValue(), c.getLong("masterid"));
        long finId = c.getDynamicObjectCollection("finentry").get(0).getLong("fincard.id");
        DynamicObject fin = load("fa_card_fin", finId);
        assertEquals("C", fin.getString("billstatus"));
        assertEquals(good.getPkValue(), fin.getLong("realcardmasterid"));
        // The fin card's link row must name the real-card table as its source table.
        assertEquals(kd.bos.entity.botp.runtime.TableDefine.of("fa_card_real", "fa_card_real").getTableId(),
                fin.getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_stableid"));

        // With the book at C the delete is refused; back at A, it removes the card, its fin card
        // and the fin card's link rows.
        book.set("status", "C");
        save(book);
        r = op("delete", "fa_asset_initcard", load("fa_asset_initcard", good.getPkValue()));
        assertTrue(msgs(r).contains("资产账簿已经启用，不允许删除。"), msgs(r));
        book.set("status", "A");
        save(book);
        r = op("delete", "fa_asset_initcard", load("fa_asset_initcard", good.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertNull(load("fa_asset_initcard", good.getPkValue()));
        assertNull(load("fa_card_fin", finId));
        assertEquals(0, rows("select fid from t_fa_card_fin_lk where fid = ?", finId));
    }

    @Test
    void iscCardGetsFinCardAndVoucherLinks() {
        // A currency with id 1 becomes the book's base currency before the integration save.
        save("bd_currency", "id", 1L, "number", "CNY");
        book.set("basecurrency", load("bd_currency", 1L));
        save(book);
        // masterid 5555 is the voucher id that the daptracker row is expected to carry, while the
        // stored card's masterid must end up as its own key.
        DynamicObject c = obj("fa_asset_card", "number", "S1", "billno", "S1", "org", org, "mergedcard", true, "assetcat", cat,
                "headusedept", dept, "initialcard", true, "masterid", 5555L);
        // Only the entry-level fin fields are given, with no fincard object, and the fin card
        // built by iscsave is then loaded under the card's own key.
        row(c, "finentry", "fin_originalval", dec(800), "fin_finaccountdate", d("2024-03-01"));
        OperateOption opt = OperateOption.create();
        // Both options are passed as strings on the operation option.
        opt.setVariableValue("op_from_isc", "true");
        opt.setVariableValue("need_relation", "true");
        OperationResult r = op("iscsave", "fa_asset_card", opt, c);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject fin = load("fa_card_fin", c.getPkValue());
        assertEquals(0, dec(800).compareTo(fin.getBigDecimal("originalval")));
        assertEquals("C", fin.getString("billstatus"));
        assertTrue(fin.getBoolean("hasvoucher"));
        assertEquals(0L, fin.getLong("period_id"));
        assertEquals(c.getPkValue(), load("fa_asset_card", c.getPkValue()).getLong("masterid"));
        assertEquals(1, rows("select fid from t_ai_daptracker where fvoucherid = 5555 and fsourcebillid = ?", c.getPkValue()));
    }
}
