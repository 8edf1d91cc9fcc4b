/*
 * Exercises AssetBookBusyChecker for org 100 with a main book on use 1 and a target book on use 2.
 * books() fills the shared fields, and the first test calls it twice with resetHost() in between,
 * so the second setup reuses the same fixed ids. bookStatusCheck is tested for the INIT and PERIOD
 * sync types, including a use with no book. The second test seeds later business on the main book
 * (a finance card, a department change and a clear bill). It then checks the busy list, the
 * per-card future check and when the initial card sync counts as finished.
 */
package kd.fi.fa.business.checker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.fi.fa.business.booksync.BookSyncTypeEnum;
import kd.fi.fa.test.FaSeed001;

/** Book checks before a book sync, later business on the main book and on cards. */
public class AssetBookBusyCheckerTest extends FaSeed001 {
    /**
     * These fields are shared by both tests and are only set once books() has run.
     */
    DynamicObject org, mainUse, second, p1, p2, mainBook, destBook;

    /** Main book (use 1, C, Jan..Feb) and a target book (use 2) in the given status starting in the given month. */
    void books(String destStatus, int destStart) {
        org = obj("bos_org", "id", 100L, "name", "Org A");
        mainUse = obj("fa_depreuse", "id", 1L, "default", true);
        second = obj("fa_depreuse", "id", 2L, "default", false);
        p1 = period(201L, 9L, 2024, 1);
        p2 = period(202L, 9L, 2024, 2);
        // A destStart of 1 picks January. Any other value picks February, and the target book both
        // starts and currently sits in that period.
        DynamicObject start = destStart == 1 ? p1 : p2;
        mainBook = obj("fa_assetbook", "org", org, "depreuse", mainUse, "ismainbook", true, "status", "C",
                "periodtype", 9L, "startperiod", p1, "curperiod", p2);
        destBook = obj("fa_assetbook", "org", org, "depreuse", second, "ismainbook", false, "status", destStatus,
                "periodtype", 9L, "startperiod", start, "curperiod", start);
    }

    /**
     * Runs bookStatusCheck for org 100 and use 2 with the given type and period, expects a
     * KDBizException, and returns its message.
     */
    String fails(BookSyncTypeEnum type, long period) {
        return assertThrows(KDBizException.class, () -> AssetBookBusyChecker.bookStatusCheck(type, 100L, "Org A", 2L, period)).getMessage();
    }

    @Test
    void bookStatusCheckForInitAndPeriodSync() {
        books("A", 2);
        // Period 202 equals the target book's start period, so INIT passes, and item2 of the
        // result carries the target book's id.
        assertEquals(destBook.getPkValue(),
                AssetBookBusyChecker.bookStatusCheck(BookSyncTypeEnum.INIT, 100L, "Org A", 2L, 202L).item2.get("id"));
        // Period 201 is not the target start (202), so INIT is refused.
        assertEquals("组织Org A筛选期间等于目标账簿启用期间，才允许财务初始化卡片同步。", fails(BookSyncTypeEnum.INIT, 201L));
        // For PERIOD, 202 equals the main book's current period rather than following it, so the
        // sync is refused.
        assertEquals("组织Org A筛选期间晚于主账簿当期期间才允许数据同步。", fails(BookSyncTypeEnum.PERIOD, 202L));
        // Use 3 has no book for the org, so the check stops with the message that there is nothing
        // to sync.
        assertEquals("组织Org A不存在目标账簿，无需同步。", assertThrows(KDBizException.class,
                () -> AssetBookBusyChecker.bookStatusCheck(BookSyncTypeEnum.INIT, 100L, "Org A", 3L, 202L)).getMessage());
        resetHost();
        // The target book is now in status C and starts in January. INIT is refused because the
        // target book is already in use, even before the period is compared.
        books("C", 1);
        assertEquals("组织Org A目标账簿未启用，才允许财务初始化卡片同步。", fails(BookSyncTypeEnum.INIT, 202L));
    }

    @Test
    void laterBusinessOnMainBookAndCards() {
        books("A", 2);
        DynamicObject real = obj("fa_card_real", "org", org, "masterid", 61L, "isbak", false, "sourceflag", "ADD");
        // This finance card belongs to the main use and sits in period p2. Together with the
        // department change and the clear bill, it is later business that the checker must report
        // for period 202.
        obj("fa_card_fin", "org", org, "depreuse", mainUse, "period", p2, "realcardmasterid", 61L, "originaldata", false,
                "bizperiod", p1, "endperiod", 99999999999L, "clearperiod", 0L);
        obj("fa_change_dept", "org", org, "changedate", p2.getDate("begindate"));
        DynamicObject clear = obj("fa_clearbill", "org", org, "billno", "CL-1", "clearperiod", p2);
        // The clear bill's detail row ties it to real card 61 on the main use. The bill is saved
        // only after the row is added, so the row is stored with it.
        DynamicObject row = clear.getDynamicObjectCollection("detail_entry").addNew();
        row.set("realcard", real);
        row.set("depreuse", mainUse);
        ORM.create().save(new DynamicObject[] {clear});

        List<String> busy = AssetBookBusyChecker.bookExistsFinBusy(mainBook, 202L, p2.getDate("begindate"));
        assertTrue(busy.containsAll(Arrays.asList("新增财务卡片", "fa_change_dept", "fa_clearbill")), busy.toString());
        // Only the clear bill row names the card on use 1, so use 1 reports "fa_clearbill：CL-1".
        // Asking for use 2 yields an empty result.
        assertEquals("fa_clearbill：CL-1", AssetBookBusyChecker.syncCardFutureFinBusy(100L, 1L, 202L,
                p2.getDate("begindate"), Arrays.asList(real.getPkValue())).get());
        assertFalse(AssetBookBusyChecker.syncCardFutureFinBusy(100L, 2L, 202L, p2.getDate("begindate"),
                Arrays.asList(real.getPkValue())).isPresent());

        // The initial sync is not finished until a finance card for the target use exists with the
        // same realcardmasterid, 61.
        assertFalse(AssetBookBusyChecker.cardInitSyncFinishedCheck(mainBook, destBook));
        obj("fa_card_fin", "org", org, "depreuse", second, "realcardmasterid", 61L);
        assertTrue(AssetBookBusyChecker.cardInitSyncFinishedCheck(mainBook, destBook));
    }
}
