package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.test.FaSeed003;

/** C75: interrupting distributed depreciation runs; C76: the split-bill data write-back. */
class DepreLogAndSplitRepairTest extends FaSeed003 {
    private static final DBRoute FA = DBRoute.of("fa");

    private static void exec(String... statements) {
        Arrays.stream(statements).forEach(s -> DB.execute(FA, s));
    }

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
        DynamicObject log = save("fa_disdepre_log", "needlock", true, "assetbook", book, "status", "B");
        DynamicObject busy = save("fa_disdepre_log", "needlock", true, "assetbook", book, "status", "A");
        DynamicObject book2 = book(org(2L), depreUse(12L, "use2"), period(2024, 1), true);
        DynamicObject later = save("fa_disdepre_log", "needlock", true, "assetbook", book2, "status", "A");
        exec("insert into t_fa_disdepre_task (fid, fentrystatus) values (" + log.getPkValue() + ", 'A'), (" + busy.getPkValue() + ", 'B')");
        FunctionMutexHelper.lockWithBook("fa_new_depre", book, false, () -> { });

        OperationResult r = op("interrupt", "fa_disdepre_log", log);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(List.of("E"), col("select fentrystatus from t_fa_disdepre_task where fid = " + log.getPkValue()));
        assertEquals(List.of("E"), col("select fstatus from t_fa_disdepre_log where fid = " + log.getPkValue()));
        FunctionMutexHelper.lockWithBook("fa_new_depre", book, () -> { });

        FunctionMutexHelper.lockWithBook("fa_new_depre", book, false, () -> { });
        FunctionMutexHelper.lockWithBook("fa_new_depre", book2, false, () -> { });
        try {
            op("interrupt", "fa_disdepre_log", busy, later);
            assertEquals(List.of("E"), col("select fstatus from t_fa_disdepre_log where fid = " + busy.getPkValue()));
            assertEquals(List.of("E"), col("select fstatus from t_fa_disdepre_log where fid = " + later.getPkValue()));
            assertThrows(RuntimeException.class, () -> FunctionMutexHelper.lockWithBook("fa_new_depre", book, () -> { }));
            FunctionMutexHelper.lockWithBook("fa_new_depre", book2, () -> { });
        } finally {
            FunctionMutexHelper.releaseLockWithBook("fa_new_depre", book);
        }
    }

    @Test
    void splitBillWriteBackFillsVoucherFlagDepreUseAndDetailRows() {
        exec("insert into t_fa_assetsplitbill (fid, fbillstatus, fvoucherflag) values (1, 'C', ''), (2, 'A', 'B')",
                "insert into t_fa_assetsplitentry (fid, fentryid, ffincardid, frealcardid, faccumdepre) values (1, 10, 100, 200, 30)",
                "insert into t_fa_assetsplitentry_d (fdetailid, fentryid, fseq, faccumdepre, fpreusingamount) values (1000, 10, 1, 50, 12), (1001, 10, 2, 20, 0)",
                "insert into t_fa_card_fin (fid, fdepreuseid, fassetcatid) values (100, 11, 7)",
                "insert into t_fa_card_real (fid, fbarcode, fisstoraged) values (200, 'BC', '1')");

        OperationResult r = op("splitbilldatawriteback", "fa_assetsplitbill", obj("fa_assetsplitbill"));

        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(List.of("A", "B"), col("select fvoucherflag from t_fa_assetsplitbill order by fid"));
        assertEquals(List.of(11L), col("select fdepreuseid from t_fa_assetsplitentry"));
        assertEquals(List.of("1", "0"), col("select fissourcecard from t_fa_assetsplitentry_d order by fdetailid"));
        assertEquals(List.of(7L, 7L), col("select fassetcatid from t_fa_assetsplitentry_d order by fdetailid"));
        assertEquals(List.of("BC", "BC"), col("select fbarcode from t_fa_assetsplitentry_d order by fdetailid"));
        assertEquals(List.of(11L, 11L), col("select fdepreuseid from t_fa_assetsplitentry_d order by fdetailid"));
        List<Object> chg = col("select fmonthaccumdeprechg from t_fa_assetsplitentry_d order by fdetailid");
        assertEquals(0, dec(20).compareTo((java.math.BigDecimal) chg.get(0)));
        assertEquals(0, dec(20).compareTo((java.math.BigDecimal) chg.get(1)));
    }
}
