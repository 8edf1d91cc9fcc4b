/*
 * Sets up one main book and four assist books in different states, runs the abandon operation on
 * all five at once, and checks that only the enabled assist book that started before its current
 * period and has no business is abandoned. The abandoned book must carry the abandoning user and
 * time. A second abandon of that book must then be refused as a repeat.
 */
package kd.fi.fa.opplugin.abandon;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Abandoning assist asset books. */
class AbandonAssetBookTest extends FaSeed003 {

    @Test
    void abandonAssistBookOnlyWhenFree() {
        DynamicObject org = org(1), p2 = period(2024, 2), p3 = period(2024, 3);
        DynamicObject main = save("fa_depreuse", "name", "main", "default", true, "taxdepre", false);
        DynamicObject u1 = depreUse(21, "a1"), u2 = depreUse(22, "a2"), u3 = depreUse(23, "a3"), u4 = depreUse(24, "a4");
        DynamicObject mainBook = book(org, main, p3, true), good = book(org, u1, p3, false);
        DynamicObject notEnabled = book(org, u2, p3, false), fresh = book(org, u3, p3, false), busy = book(org, u4, p3, false);
        // Moving the start period back to February puts it before the March current period, so
        // these two books are not refused as fresh.
        for (DynamicObject b : new DynamicObject[]{good, busy}) {
            b.set("startperiod", p2);
        }
        notEnabled.set("status", "B");
        save(good, busy, notEnabled);
        // A fin card under u4's depreciation use, dated inside March, is what gives the busy book
        // business in its current period.
        save("fa_card_fin", "org", org, "depreuse", u4, "finaccountdate", d("2024-03-09"));
        // This user id is the one read back as abandonuser_id on the abandoned book.
        RequestContext.get().setUserId("77");

        OperationResult r = op("abandon", "fa_assetbook", load("fa_assetbook", good.getPkValue()), load("fa_assetbook", mainBook.getPkValue()),
                load("fa_assetbook", notEnabled.getPkValue()), load("fa_assetbook", fresh.getPkValue()), load("fa_assetbook", busy.getPkValue()));

        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        String m = msgs(r);
        assertTrue(m.contains("main非辅助账簿，无法废弃。"), m);
        assertTrue(m.contains("账簿未启用，无法废弃。"), m);
        assertTrue(m.contains("废弃账簿当前期间等于启用期间，无需废弃，请删除账簿。"), m);
        assertTrue(m.contains("废弃账簿当前期间及后续期间存在业务，无法废弃。"), m);
        DynamicObject done = load("fa_assetbook", good.getPkValue());
        assertEquals("D", done.getString("status"));
        assertEquals(77L, done.getLong("abandonuser_id"));
        assertNotNull(done.getDate("abandontime"));
        r = op("abandon", "fa_assetbook", done);
        assertTrue(msgs(r).contains("账簿已废弃，不允许重复操作。"), msgs(r));
    }
}
