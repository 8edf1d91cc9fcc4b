/*
 * Checks the rate limits that BDUtil.setRateLimit4Bill puts on audit: for purchase bills on the
 * assetsentry count, and for engineering bills separately on added and changed rows. For purchase
 * bills the counted amount depends on the build way and combines rows, generated cards and merged
 * bills. For engineering bills the added-row and changed-row entries each have their own limit.
 */
package kd.fi.fa.opplugin.rateLimit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BDUtil;
import kd.fi.fa.test.FaSeed003;

/** Rate limits of purchase-bill card generation and of engineering-bill rows. */
class RateLimitTest extends FaSeed003 {

    /**
     * Builds an unsaved purchase bill in status B for org 1. The build way is stored and also
     * forms the billno, and each quantity adds one assetsentry row.
     */
    DynamicObject purchase(String buildWay, int... qtys) {
        DynamicObject b = obj("fa_purchasebill", "billno", "P" + buildWay, "org", org(1), "buildway", buildWay, "billstatus", "B");
        for (int q : qtys) {
            row(b, "assetsentry", "assetqty", q);
        }
        return b;
    }

    @Test
    void purchaseAuditCountsRowsCardsAndMergedBillsAgainstTheLimit() {
        BDUtil.setRateLimit4Bill("fa_purchasebill", "audit", "assetsentry", 10);
        // 3 rows + (2 + 5) cards + 1 merged bill = 11
        String m = msgs(op("audit", "fa_purchasebill", purchase("1", 1, 1, 1), purchase("2", 2, 5), purchase("3", 4, 4)));
        assertEquals("The amount of data (11) exceeds the rate limit (10).", m);
        // Without the third bill the count is 3 rows plus 7 cards, which is 10. That equals the
        // limit and does not exceed it, so no rate-limit message appears.
        m = msgs(op("audit", "fa_purchasebill", purchase("1", 1, 1, 1), purchase("2", 2, 5)));
        assertFalse(m.contains("rate limit"), m);
    }

    DynamicObject engineering(String type, int rows) {
        DynamicObject b = obj("fa_engineeringbill", "businesstype", type);
        for (int i = 0; i < rows; i++) {
            // Type "0" fills assetsentryadd and any other type fills assetsentrychange, one row of
            // quantity 1 per iteration.
            row(b, type.equals("0") ? "assetsentryadd" : "assetsentrychange", "new_assetqty", 1);
        }
        return b;
    }

    @Test
    void engineeringRowsOverTheirLimitsFailTheBatchChangeFirst() {
        // No limit is set yet at this point, so 50 added rows pass.
        assertTrue(op("audit", "fa_engineeringbill", engineering("0", 50)).isSuccess());
        BDUtil.setRateLimit4Bill("fa_engineeringbill", "audit", "assetsentryadd", 4);
        BDUtil.setRateLimit4Bill("fa_engineeringbill", "audit", "assetsentrychange", 2);
        // The added rows total 2 + 2 = 4, which equals their limit of 4, and the changed rows
        // total 2, which equals their limit of 2, so the batch passes.
        assertTrue(op("audit", "fa_engineeringbill", engineering("0", 2), engineering("0", 2), engineering("1", 2)).isSuccess());
        // Both entries are over their limits (5 added rows against 4, and 2 + 1 = 3 changed rows
        // against 2), yet only the changed-row message is reported.
        assertEquals("The amount of data (3) exceeds the rate limit (2).",
                msgs(op("audit", "fa_engineeringbill", engineering("0", 5), engineering("1", 2), engineering("1", 1))));
    }
}
