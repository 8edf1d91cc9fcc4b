/*
 * Drives save, submit and delete of initial real cards (fa_initcard_real) and unaudit of asset
 * cards through op(...), several bills per call. Each call mixes acceptable and unacceptable
 * bills, and the assertions check that only the acceptable ones change while the rest each add
 * their own message. card(...) builds an unsaved draft card, and the tests seed the blocking data
 * (fin cards, clear-apply rows, an ended book, disabled product lines) before the call.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Initial real cards (save, submit, delete) and the card unaudit guard. */
class InitRealCardOpsTest extends FaSeed003 {

    /**
     * Unsaved draft (status A) with org and asset unit both set to the same org; each call yields
     * a new object, so it gets its own id on save.
     */
    private DynamicObject card(DynamicObject org) {
        return obj("fa_initcard_real", "org", org, "assetunit", org, "number", "IR", "billstatus", "A");
    }

    @Test
    void saveInitRealCardSetsAuditedAndRejectsCardsWithFinCardsOrClearApplies() {
        DynamicObject org = org(1L);
        DynamicObject fresh = card(org);
        DynamicObject withFin = save("fa_initcard_real", "org", org, "assetunit", org, "billstatus", "C");
        save("fa_card_fin", "realcard", withFin);
        DynamicObject applied = save("fa_initcard_real", "org", org, "assetunit", org, "billstatus", "C");
        DynamicObject apply = obj("fa_clearapplybill", "assetunit", org, "billstatus", "B");
        row(apply, "clrapplybill_entry", "realcard", applied);
        save(apply);

        OperationResult r = op("save", "fa_initcard_real", fresh, load("fa_initcard_real", withFin.getPkValue()),
                load("fa_initcard_real", applied.getPkValue()));

        assertEquals("C", load("fa_initcard_real", fresh.getPkValue()).getString("billstatus"));
        assertEquals(1, r.getSuccessPkIds().size());
        assertTrue(msgs(r).contains("已生成财务卡片，不可以修改。"), msgs(r));
        assertTrue(msgs(r).contains("卡片在清理申请单中，不能操作。"), msgs(r));

        // Once the org has a book from book(..., true), even a new draft card is refused with the
        // book-has-finished-initialization message.
        book(org, depreUse(11L, "use"), period(2024, 1), true);
        r = op("save", "fa_initcard_real", card(org));
        assertEquals("对应账簿已结束初始化，不能操作。", msgs(r));
    }

    @Test
    void submitInitRealCardChecksProductLineRange() {
        DynamicObject org = org(1L);
        // enable "1" marks a usable product line and "0" an unusable one; only the card on PL2
        // fails.
        DynamicObject on = save("bd_productline", "number", "PL1", "enable", "1", "createorg", org);
        DynamicObject off = save("bd_productline", "number", "PL2", "enable", "0", "createorg", org);
        DynamicObject good = card(org), bad = card(org);
        good.set("productline", on);
        bad.set("productline", off);

        OperationResult r = op("submit", "fa_initcard_real", good, bad);

        assertEquals("产品线“PL2”不在可用范围内，操作失败。", msgs(r));
        // The accepted card moves from A to B; the refused one was never stored, so load returns
        // null.
        assertEquals("B", load("fa_initcard_real", good.getPkValue()).getString("billstatus"));
        assertNull(load("fa_initcard_real", bad.getPkValue()));
    }

    @Test
    void deleteInitRealCardOnlyWithoutFinCard() {
        DynamicObject org = org(1L);
        DynamicObject free = save("fa_initcard_real", "org", org, "assetunit", org);
        DynamicObject used = save("fa_initcard_real", "org", org, "assetunit", org);
        // A fin card pointing at used is enough to block its manual delete, while free is removed
        // in the same call.
        save("fa_card_fin", "realcard", used);

        OperationResult r = op("delete", "fa_initcard_real", load("fa_initcard_real", free.getPkValue()),
                load("fa_initcard_real", used.getPkValue()));

        assertEquals("存在下游初始化财务卡片，不允许手工删除。", msgs(r));
        assertNull(load("fa_initcard_real", free.getPkValue()));
        assertNotNull(load("fa_initcard_real", used.getPkValue()));
    }

    @Test
    void cardUnauditGuardRefusesUnlessOriginMethodIs50() {
        // Both cards start audited (C); only the one with origin method 50 goes back to A, and the
        // other stays C with the guard's message.
        DynamicObject ok = save("fa_asset_card", "originmethod", "50", "billstatus", "C");
        DynamicObject other = save("fa_asset_card", "originmethod", "10", "billstatus", "C");
        OperationResult r = op("unaudit", "fa_asset_card", ok, other);
        assertEquals("只有已审核的卡片才能反审核。", msgs(r));
        assertEquals("A", load("fa_asset_card", ok.getPkValue()).getString("billstatus"));
        assertEquals("C", load("fa_asset_card", other.getPkValue()).getString("billstatus"));
    }
}
