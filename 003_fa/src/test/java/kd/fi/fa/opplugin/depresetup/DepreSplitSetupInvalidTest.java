/*
 * Invalidates three depreciation split setups in one operation against a book whose current period
 * is p3. Only the setup starting in p2 succeeds, and its end period becomes the book's current
 * period, 202403. The other two fail with the two expected messages, and superseded keeps an empty
 * end period.
 */
package kd.fi.fa.opplugin.depresetup;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Invalidating depreciation split setups. */
class DepreSplitSetupInvalidTest extends FaSeed003 {

    @Test
    void invalidSetupEndsAtBookPeriod() {
        DynamicObject org = org(1), use = depreUse(11, "main"), p1 = period(2024, 1), p2 = period(2024, 2), p3 = period(2024, 3);
        book(org, use, p3, true);
        DynamicObject r1 = realCard(org, "R1", 1, "READY"), r2 = realCard(org, "R2", 1, "READY");
        DynamicObject good = save("fa_depresplitsetup", "org", org, "depreuse", use, "beginperiod", p2, "realcard", r1);
        DynamicObject early = save("fa_depresplitsetup", "org", org, "depreuse", use, "beginperiod", p3, "realcard", r2);
        // This setup starts in p1 on the same real card as early, which starts in p3, so a later
        // setup exists for that card.
        DynamicObject superseded = save("fa_depresplitsetup", "org", org, "depreuse", use, "beginperiod", p1, "realcard", r2);

        OperationResult r = op("invalid", "fa_depresplitsetup", good, early, superseded);

        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("账簿当前期间早于折旧分摊设置生效期间，不可以失效。"), msgs(r));
        assertTrue(msgs(r).contains("存在后续期间的折旧分摊设置，无法失效。"), msgs(r));
        assertEquals(202403L, load("fa_depresplitsetup", good.getPkValue()).getLong("endperiod.id"));
        assertEquals(0L, load("fa_depresplitsetup", superseded.getPkValue()).getLong("endperiod.id"));
    }
}
