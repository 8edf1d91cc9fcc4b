/*
 * Tests the interrupt operation on distributed depreciation logs and the splitbilldatawriteback
 * operation on asset split bills. Results are checked by querying the fa database route directly.
 * exec runs statements and col reads the first column of a query as a list. Book locks are taken
 * and tested through FunctionMutexHelper under the key fa_new_depre.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.test.FaSeed003;

/** Interrupting distributed depreciation runs; the split-bill data write-back. */
class DepreLogAndSplitRepairTest extends FaSeed003 {
    /**
     * Route of the fa database, used by exec and col.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    /**
     * Runs each statement in the order given.
     */
    private static void exec(String... statements) {
        Arrays.stream(statements).forEach(s -> DB.execute(FA, s));
    }

    /**
     * Collects column 1 of every row in result order. An empty result gives an empty list.
     */
    private static List<Object> col(String sql) {
        return DB.query(FA, sql, new Object[0], rs -> {
            List<Object> l = new java.util.ArrayList<>();
            while (rs.next()) {
                l.add(rs.getObject(1));
            }
            return l;
        });
    }

    @Test
    void interruptStopsPendingTasksAndReleasesTheBookLock() {
        DynamicObject book = book(org(1L), depreUse(11L, "use"), period(2024, 1), true);
        // log (status B) is interrupted first. busy and later are in status A, and later belongs
        // to a second book.
        DynamicObject log = save("fa_disdepre_log", "needlock", true, "assetbook", book, "status", "B");
        DynamicObject busy = save("fa_disdepre_log", "needlock", true, "assetbook", book, "status", "A");
        DynamicObject book2 = book(org(2L), depreUse(12L, "use2"), period(2024, 1), true);
        DynamicObject later = save("fa_disdepre_log", "needlock", true, "assetbook", book2, "status", "A");
        // Inserts a task row in state A for log and one in state B for busy. later gets no task
        // rows.
        exec("insert into t_fa_disdepre_task (fid, fentrystatus) values (" + log.getPkValue() + ", 'A'), (" + busy.getPkValue() + ", 'B')");
        // Takes the book's lock with the false flag, which leaves it held after the empty action,
        // as the release in the finally block shows.
        FunctionMutexHelper.lockWithBook("fa_new_depre", book, false, () -> { });

        OperationResult r = op("interrupt", "fa_disdepre_log", log);
        assertTrue(r.isSuccess(), msgs(r));
        // Interrupting log moves both its pending task and the log itself to E.
        assertEquals(List.of("E"), col("select fentrystatus from t_fa_disdepre_task where fid = " + log.getPkValue()));
        assertEquals(List.of("E"), col("select fstatus from t_fa_disdepre_log where fid = " + log.getPkValue()));
        // This passes only because the interrupt released the book's lock; it would throw if the
        // lock were still held.
        FunctionMutexHelper.lockWithBook("fa_new_depre", book, () -> { });

        // Both books are locked again before the second interrupt.
        FunctionMutexHelper.lockWithBook("fa_new_depre", book, false, () -> { });
        FunctionMutexHelper.lockWithBook("fa_new_depre", book2, false, () -> { });
        try {
            op("interrupt", "fa_disdepre_log", busy, later);
            assertEquals(List.of("E"), col("select fstatus from t_fa_disdepre_log where fid = " + busy.getPkValue()));
            assertEquals(List.of("E"), col("select fstatus from t_fa_disdepre_log where fid = " + later.getPkValue()));
            // After the interrupt, busy's book is still locked, since its task row is in state B.
            // book2, whose log has no tasks, is free again.
            assertThrows(RuntimeException.class, () -> FunctionMutexHelper.lockWithBook("fa_new_depre", book, () -> { }));
            FunctionMutexHelper.lockWithBook("fa_new_depre", book2, () -> { });
        } finally {
            // Releases the lock that is still held, so it does not outlast the test.
            FunctionMutexHelper.releaseLockWithBook("fa_new_depre", book);
        }
    }

    @Test
    void splitBillWriteBackFillsVoucherFlagDepreUseAndDetailRows() {
        DynamicObject use = depreUse(11L, "use"), cat = save("fa_assetcategory", "number", "CAT");
        DynamicObject real = realCard(org(1L), "C1", 1, "READY");
        real.set("barcode", "BC");
        save(real);
        DynamicObject fin = finCard(real, use, period(2024, 1), 100, 30);
        fin.set("assetcat", cat);
        save(fin);
        // The audited bill's voucherflag is expected to become A. The draft's B is left as it is.
        DynamicObject bill = obj("fa_assetsplitbill", "billstatus", "C", "voucherflag", "");
        // One entry for card C1, whose accumulated depreciation before the split is 30, with two
        // detail rows for after the split.
        DynamicObject entry = row(bill, "assetsplitentry", "realcard", real, "bef_fincard", fin, "bef_accumdepre", 30);
        row(entry, "subassetsplitentry", "aft_accumdepre", 50, "aft_preusingamount", 12);
        row(entry, "subassetsplitentry", "aft_accumdepre", 20, "aft_preusingamount", 0);
        save(bill, obj("fa_assetsplitbill", "billstatus", "A", "voucherflag", "B"));

        // The operation runs on a blank bill object, yet the asserts show that it updates the
        // bills already stored.
        OperationResult r = op("splitbilldatawriteback", "fa_assetsplitbill", obj("fa_assetsplitbill"));

        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(List.of("A", "B"), col("select fvoucherflag from t_fa_assetsplitbill order by fid"));
        // Entry and detail rows take depreciation use 11 from the fin card.
        assertEquals(List.of(11L), col("select fdepreuseid from t_fa_assetsplitentry"));
        // The first detail row is marked as the source card, and the second is not.
        assertEquals(List.of("1", "0"), col("select fissourcecard from t_fa_assetsplitentry_d order by fdetailid"));
        assertEquals(List.of(cat.getPkValue(), cat.getPkValue()), col("select fassetcatid from t_fa_assetsplitentry_d order by fdetailid"));
        assertEquals(List.of(11L, 11L), col("select fdepreuseid from t_fa_assetsplitentry_d order by fdetailid"));
        List<Object> chg = col("select fmonthaccumdeprechg from t_fa_assetsplitentry_d order by fdetailid");
        // Both changes are 20: the first row's 50 less the entry's 30 before the split, and the
        // second row's own 20.
        assertEquals(0, dec(20).compareTo((java.math.BigDecimal) chg.get(0)));
        assertEquals(0, dec(20).compareTo((java.math.BigDecimal) chg.get(1)));
        // the split bill read back has the detail rows as written
        DynamicObjectCollection rows = load("fa_assetsplitbill", bill.getPkValue()).getDynamicObjectCollection("assetsplitentry").get(0)
                .getDynamicObjectCollection("subassetsplitentry");
        // Both detail rows take the real card's barcode, BC.
        assertEquals(List.of("BC", "BC"), rows.stream().map(d -> d.getString("aft_barcode")).toList());
    }
}
