/*
 * Runs the fa_initcard_fin delete operation on three financial cards of one real card in a single
 * call, then checks what the operation undoes around them. The cards sit in three books: bookA and
 * the tax book are saved with status A, and bookC comes from book(..., true). The assertions
 * expect one card refused with the book-already-enabled message and the other two deleted. They
 * also expect the real card set back to ADD, the later version and the dynamic row removed, and
 * the sync row on finC emptied.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Deleting an initial financial card. */
class InitFinCardDeleteTest extends FaSeed003 {

    @Test
    void deleteInitFinCardResetsRealCardAndRemovesLaterCards() {
        DynamicObject org = org(1L), use = depreUse(11L, "use"), p = period(2024, 1);
        DynamicObject bookA = save("fa_assetbook", "org", org, "depreuse", use, "status", "A", "startperiod", p, "curperiod", p);
        DynamicObject bookC = book(org, use, p, true);
        DynamicObject real = save("fa_card_real", "number", "R1", "billno", "R1", "org", org, "assetunit", org, "bizstatus", "READY", "isbak", false, "sourceflag", "INITIAL");
        // masterid points at the card's own id, which exists only after the first save, so the
        // card has to be saved a second time.
        real.set("masterid", real.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{real});
        DynamicObject fin = save("fa_card_fin", "realcard", real, "realcardmasterid", real.getPkValue(), "assetbook", bookA, "depreuse", use, "org", org, "number", "R1", "sourcetype", "INITIAL", "endperiod", 99999999999L);
        // A later version of the same real card, with bizperiod and period set and no number; it
        // is never passed to the operation, yet it must be gone afterwards.
        DynamicObject later = save("fa_card_fin", "realcard", real, "assetbook", bookA, "depreuse", use, "org", org, "bizperiod", p, "period", p);
        save("fa_card_dynamic", "realcard", real, "depreuse", use);
        DynamicObject finC = save("fa_card_fin", "realcard", real, "assetbook", bookC, "depreuse", use, "org", org, "number", "R1");
        DynamicObject tax = depreUse(12L, "tax"); // finC was synced into the book of use 12: its sync row goes with the synced card
        DynamicObject synced = save("fa_card_fin", "realcard", real, "realcardmasterid", real.getPkValue(), "assetbook", save("fa_assetbook", "org", org,
                "depreuse", tax, "status", "A", "startperiod", p, "curperiod", p), "depreuse", tax, "org", org, "sourcetype", "SYNC", "endperiod", 99999999999L);
        row(finC, "destcardentry", "destcard", synced);
        save(finC);

        // finC is the card in the book made by book(..., true), and it still loads afterwards, so
        // it is the one refused: two of three succeed.
        OperationResult r = op("delete", "fa_initcard_fin", load("fa_card_fin", fin.getPkValue()), load("fa_card_fin", finC.getPkValue()),
                load("fa_card_fin", synced.getPkValue()));

        assertTrue(msgs(r).contains("资产账簿已经启用，不允许删除。"), msgs(r));
        assertEquals(2, r.getSuccessPkIds().size());
        assertEquals("ADD", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        assertNull(load("fa_card_fin", later.getPkValue()));
        // finC survives, but its row pointing at the deleted synced card is cleared.
        assertTrue(load("fa_card_fin", finC.getPkValue()).getDynamicObjectCollection("destcardentry").isEmpty());
        assertEquals(0, kd.bos.servicehelper.QueryServiceHelper.query("fa_card_dynamic", "id", null).size());
    }
}
