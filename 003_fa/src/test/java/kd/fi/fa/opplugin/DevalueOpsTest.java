/*
 * Exercises the impairment bill's save, submit, audit, unaudit and delete against one
 * organisation, depreciation use, period, book and a single real/financial card pair. Each test
 * calls seed() to refill the shared fields, builds bills with bill(), runs an operation, then
 * reloads the stored bill and cards to check sums, card business status, the submit snapshot and
 * card dynamic rows. Two tests then change shared state, by abandoning the book or adding a
 * migration record, and run a second operation to get the matching rejection message.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit, unaudit and delete of an impairment bill (fa_asset_devalue). */
public class DevalueOpsTest extends FaSeed003 {

    /**
     * Shared seed objects, reassigned by seed() at the start of each test; bill() reads org, use,
     * p3, real and fin, so seed() must run before any bill is built.
     */
    DynamicObject org, use, p3, book, real, fin;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        book = book(org, use, p3, true);
        real = realCard(org, "C1", 1, "READY");
        // The 1000 here is the originalval that the submit snapshot later records for this card.
        fin = finCard(real, use, p3, 1000, 200);
        depreSetup(book, real, fin);
    }

    /**
     * Builds an unsaved draft (billstatus A) numbered from the value; a null value adds no
     * changebillentry row, which the save test uses as its empty bill.
     */
    DynamicObject bill(Object decval) {
        DynamicObject b = obj("fa_asset_devalue", "billno", "JZ" + decval, "org", org, "depreuse", use, "devalueperiod", p3,
                "businessdate", d("2024-03-20"), "billstatus", "A", "currency", save("bd_currency", "amtprecision", 2));
        if (decval != null) {
            row(b, "changebillentry", "realcard", real, "fincard", fin, "decval", decval, "bizdate", d("2024-03-20"));
        }
        return b;
    }

    @Test
    void saveDevalueBillSumsDecvalAndMarksCards() {
        seed();
        DynamicObject good = bill(50), empty = bill(null);
        // Saved together, only good succeeds; the row-less bill fails with the empty-detail
        // message while the batch still goes on.
        OperationResult r = op("save", "fa_asset_devalue", good, empty);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("减值明细不能为空。"), msgs(r));
        DynamicObject stored = load("fa_asset_devalue", good.getPkValue());
        // decvalsum is the total of the row values, so one row of 50 gives 50; compareTo ignores
        // scale, so 50.00 also passes.
        assertEquals(0, dec(50).compareTo(stored.getBigDecimal("decvalsum")));
        DynamicObject e = stored.getDynamicObjectCollection("changebillentry").get(0);
        // Save fills realcardmasterid from the row's real card and leaves isadjustdepre false.
        assertEquals(real.getPkValue(), e.get("realcardmasterid"));
        assertFalse(e.getBoolean("isadjustdepre"));
        // Saving the bill moves the real card from READY to DEVALUE.
        assertEquals("DEVALUE", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // an abandoned book stops the bill
        book.set("status", "D");
        save(book);
        r = op("save", "fa_asset_devalue", bill(60));
        assertTrue(msgs(r).contains("账簿已经废弃，不允许操作。"), msgs(r));
    }

    @Test
    void submitDevalueBillSnapshotsFinCard() {
        seed();
        DynamicObject good = bill(50);
        OperationResult r = op("submit", "fa_asset_devalue", good);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject e = load("fa_asset_devalue", good.getPkValue()).getDynamicObjectCollection("changebillentry").get(0);
        // Submit stores the card's compared fields as one JSON string, taken before the 50 is
        // applied (decval still 0); the string is compared as a whole, so key order and number
        // forms must match.
        assertEquals("{\"decval\":0,\"originalval\":1000,\"preresidualval\":0,\"style\":\"S1\"}", e.getString("compfieldsv"));
        // With a migration record for org in p3, submit refuses a bill whose business date is not
        // after the last day of that period, and this bill's date lies inside it.
        save("fa_migrate_record", "org", org, "period", p3);
        r = op("submit", "fa_asset_devalue", bill(60));
        assertTrue(msgs(r).contains("记账日期只能在异构迁移日期对应期间最后一天2024-03-31之后。"), msgs(r));
    }

    @Test
    void submitWithoutDepreUseAsksForIt() {
        seed();
        DynamicObject b = bill(50);
        b.set("depreuse", null);
        // Without a depreciation use this is the only message, so msgs must equal it exactly.
        assertEquals("折旧用途不能为空。", msgs(op("submit", "fa_asset_devalue", b)));
    }

    @Test
    void auditAndUnauditDevalueBillMoveFinCardValues() {
        seed();
        DynamicObject b = bill(50);
        assertTrue(op("submit", "fa_asset_devalue", b).isSuccess());
        OperationResult r = op("audit", "fa_asset_devalue", load("fa_asset_devalue", b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject card = load("fa_card_fin", fin.getPkValue());
        assertEquals(0, dec(50).compareTo(card.getBigDecimal("decval")));
        // Audit adds 50 to the card's decval and lowers netamount to 750, which is 1000 − 200 −
        // 50, and returns the real card to READY.
        assertEquals(0, dec(750).compareTo(card.getBigDecimal("netamount")));
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // The query has no filter, so it counts every card dynamic row: one after audit, none
        // after unaudit.
        assertEquals(1, QueryServiceHelper.query("fa_card_dynamic", "id", null).size());
        r = op("unaudit", "fa_asset_devalue", load("fa_asset_devalue", b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(0, load("fa_card_fin", fin.getPkValue()).getBigDecimal("decval").signum());
        // Unaudit zeroes decval and puts the real card back to DEVALUE, the status a saved but
        // unaudited bill holds.
        assertEquals("DEVALUE", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        assertEquals(0, QueryServiceHelper.query("fa_card_dynamic", "id", null).size());
    }

    @Test
    void deleteDevalueBillFreesCards() {
        seed();
        DynamicObject b = bill(50);
        assertTrue(op("save", "fa_asset_devalue", b).isSuccess());
        assertTrue(op("delete", "fa_asset_devalue", load("fa_asset_devalue", b.getPkValue())).isSuccess());
        assertNull(load("fa_asset_devalue", b.getPkValue()));
        // Deleting the saved bill frees its card, taking it from DEVALUE back to READY.
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }
}
