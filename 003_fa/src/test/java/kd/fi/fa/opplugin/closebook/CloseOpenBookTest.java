/*
 * Runs the close (faclosebook) and reopen (faopenbook) operations of fa_closeopenbooks on asset
 * books. It checks the message for each book and the mxcloseperiod id that a close moves. A preset
 * closing check item bound to fa_card_fin is seeded, so a financial card saved with billstatus A
 * in the period makes its book fail to close. The second test holds the depreciation function lock
 * on a book during the close, and releases the lock in finally.
 */
package kd.fi.fa.opplugin.closebook;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.test.FaSeed003;

/** Closing (关账) and reopening the books of the current period. */
class CloseOpenBookTest extends FaSeed003 {

    @Test
    void closeThenReopenBooks() {
        DynamicObject org = org(1), main = depreUse(11, "main"), tax = depreUse(12, "tax"), other = depreUse(13, "other");
        DynamicObject p2 = period(2024, 2), p3 = period(2024, 3);
        // This preset check item makes the close look at financial cards. The card saved below in
        // the tax book, dated 2024-03-05 and in status A, is what makes the tax book fail.
        save("fa_closingcheckitem", "number", "FIN", "issyspreset", '1', "bizobject", obj("bos_entityobject", "id", "fa_card_fin"));
        DynamicObject ok = book(org, main, p3, true), busy = book(org, tax, p3, false), off = book(org, other, p3, false);
        // The start period p2 is where the reopen sends the close period back to: 202402 at the
        // end of the test.
        ok.set("startperiod", p2);
        // Status B on this book leads to the message that the book is not enabled.
        off.set("status", "B");
        save(ok, off);
        save("fa_card_fin", "org", org, "depreuse", tax, "finaccountdate", d("2024-03-05"), "billstatus", "A");

        OperationResult r = op("faclosebook", "fa_closeopenbooks", load("fa_assetbook", ok.getPkValue()),
                load("fa_assetbook", busy.getPkValue()), load("fa_assetbook", off.getPkValue()));

        // The overall message reports that the close finished, even though only one of the three
        // books closed.
        assertEquals("关账执行完成。", r.getMessage());
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("核算组织\"org1\"、 折旧用途\"other\"未启用。"), msgs(r));
        assertTrue(msgs(r).contains("核算组织“org1”、折旧用途“tax”2024-3关账失败，请在关账结果查看失败原因。"), msgs(r));
        // Period ids are year*100+month here, so 202403 is p3, and 0 means no close period is set.
        assertEquals(202403L, load("fa_assetbook", ok.getPkValue()).getLong("mxcloseperiod.id"));
        assertEquals(0L, load("fa_assetbook", busy.getPkValue()).getLong("mxcloseperiod.id"));
        // Closing an already closed period is refused with its own message; nothing is closed
        // twice.
        r = op("faclosebook", "fa_closeopenbooks", load("fa_assetbook", ok.getPkValue()));
        assertTrue(msgs(r).contains("核算组织“org1”、折旧用途“main”当前期间已关账，无需重复关账。"), msgs(r));

        // busy was never closed, so the reopen reports that there is nothing to reopen for it.
        r = op("faopenbook", "fa_closeopenbooks", load("fa_assetbook", ok.getPkValue()), load("fa_assetbook", busy.getPkValue()));
        assertEquals("反关账执行完成。", r.getMessage());
        assertTrue(msgs(r).contains("核算组织“org1”、折旧用途“tax”当前期间未关账，不需要反关账。"), msgs(r));
        assertEquals(202402L, load("fa_assetbook", ok.getPkValue()).getLong("mxcloseperiod.id"));
    }

    /** A book that depreciation still holds cannot be closed, and the result says so for that book. */
    @Test
    void closingABookHeldByAnotherFunctionReportsItsFailure() {
        DynamicObject org = org(1), main = depreUse(11, "main");
        save("fa_closingcheckitem", "number", "FIN", "issyspreset", '1', "bizobject", obj("bos_entityobject", "id", "fa_card_fin"));
        DynamicObject book = book(org, main, period(2024, 3), true);

        // The depreciation lock on the book is held until the finally block, so the lock is
        // released even when op throws.
        FunctionMutexHelper.lockWithBook("fa_new_depre", book, false, () -> { });
        OperationResult r;
        try {
            r = op("faclosebook", "fa_closeopenbooks", load("fa_assetbook", book.getPkValue()));
        } finally {
            FunctionMutexHelper.releaseLockWithBook("fa_new_depre", book);
        }

        assertEquals(0, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("核算组织“org1”、折旧用途“main”2024-3关账失败，请在关账结果查看失败原因。"), msgs(r));
        // The failed close leaves mxcloseperiod at 0.
        assertEquals(0L, load("fa_assetbook", book.getPkValue()).getLong("mxcloseperiod.id"));
    }
}
