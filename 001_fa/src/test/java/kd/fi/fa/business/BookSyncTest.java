/*
 * Tests the book sync flow. books() seeds an org with two asset books, and the tests call the
 * dispatch, the opening-card sync service and the task queries directly. They then assert on the
 * stored tasks, the opening cards in the target depreciation use, and the sync entry tables. Each
 * sync test builds its books first. taskStateQueries inserts task rows only.
 */
package kd.fi.fa.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.booksync.BookCardTaskDispatch;
import kd.fi.fa.business.booksync.BookSyncTaskHelper;
import kd.fi.fa.business.booksync.BookSyncTaskResult;
import kd.fi.fa.business.booksync.init.InitBookCardSyncService;
import kd.fi.fa.test.FaSeed001;

/** Book data sync dispatch, the opening-card sync worker, and the task state queries. */
public class BookSyncTest extends FaSeed001 {
    /**
     * Shared fixtures filled by books(); they stay null in a test that does not call it.
     */
    DynamicObject org, mainUse, taxUse, p1, p2;

    /** Org 100 with an enabled main book (start p1, current p2) and a target book starting at p2. */
    void books() {
        org = obj("bos_org", "id", 100L, "name", "Org A", "number", "A");
        mainUse = obj("fa_depreuse", "id", 1L, "default", true, "taxdepre", false, "name", "Main");
        taxUse = obj("fa_depreuse", "id", 2L, "default", false, "taxdepre", false, "name", "Second");
        p1 = period(201L, 9L, 2024, 1);
        p2 = period(202L, 9L, 2024, 2);
        obj("fa_assetbook", "id", 11L, "org", org, "depreuse", mainUse, "ismainbook", true, "status", "C",
                "periodtype", 9L, "startperiod", p1, "curperiod", p2, "name", "Main book");
        obj("fa_assetbook", "id", 12L, "org", org, "depreuse", taxUse, "ismainbook", false, "status", "A",
                "periodtype", 9L, "startperiod", p2, "curperiod", p2, "name", "Second book");
    }

    /**
     * Builds the form parameters the dispatch expects: sync type code, a mutable set of org ids,
     * the target depreciation use 2 (book 12) and period 202.
     */
    Map<String, Object> params(String syncType) {
        Map<String, Object> p = new HashMap<>();
        p.put("syncType", syncType);
        p.put("orgIds", new java.util.HashSet<>(Arrays.asList(100L)));
        p.put("destDepreuse", 2L);
        p.put("periodId", 202L);
        return p;
    }

    @Test
    void dispatchInitSyncCreatesOneTaskPerOrgAndRunsIt() {
        books();
        // Dispatch runs the task before returning, which is why the task read back already has
        // status C.
        BookCardTaskDispatch.dispatchFormTask(null, params("A"), null);
        List<DynamicObject> tasks = Arrays.asList(kd.bos.servicehelper.BusinessDataServiceHelper.load("fa_booksync_task",
                "id", new QFilter[0]));
        // Exactly one task, because params holds a single org, 100.
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        assertEquals("A", task.getString("synctype"));
        assertEquals("C", task.getString("status"));
        assertEquals(2L, task.getLong("destdepreuse"));
        assertEquals(202L, task.getLong("period"));
        BookSyncTaskResult res = BookSyncTaskHelper.queryBatchTaskInfo(task.getString("batchno"));
        assertEquals(1, res.getSuccessOrg());
        // With one org done out of one, the batch reports 100 percent.
        assertEquals(100, BookSyncTaskHelper.queryBatchTaskProcess(task.getString("batchno"), true));
        // from another page: the request's trace id is the batch number
        BookCardTaskDispatch.batchCreateAsyncTask(kd.fi.fa.business.booksync.BookSyncTypeEnum.INIT, java.util.Set.of(100L), 2L, 202L);
        // The task created here is looked up through the trace id rather than a batch number
        // returned to the caller.
        assertEquals(1, BookSyncTaskHelper.queryBatchTaskInfo(RequestContext.get().getTraceId()).getSuccessOrg());
    }

    @Test
    void dispatchRejectsOrgWithUnfinishedTask() {
        books();
        // An existing task for org 100 with sync type A and status B is what blocks a second
        // dispatch.
        obj("fa_booksync_task", "batchno", "old", "org", 100L, "synctype", "A", "status", "B");
        KDBizException ex = assertThrows(KDBizException.class,
                () -> BookCardTaskDispatch.dispatchFormTask(null, params("A"), null));
        // The message carries a common prefix and then the specific reason, so the test checks
        // both parts separately.
        assertTrue(ex.getMessage().startsWith("同步任务异常"));
        assertTrue(ex.getMessage().contains("存在正在同步中的组织，不可重复操作。"));
    }

    /** The target book 12 gets cur, a year of periods and a system whose one policy row is on cat. */
    void targetBookWithPolicyOn(DynamicObject cat, DynamicObject cur) {
        // Gives book 12 a depreciation system whose single policy row covers only cat: residual
        // rate 5 and expected use 3.
        DynamicObject sys = obj("fa_depresystem", "id", 51L, "name", "Sys");
        DynamicObject pol = sys.getDynamicObjectCollection("assetpolicy_entry").addNew();
        pol.set("assetcat", cat);
        pol.set("depremethod", obj("fa_depremethod", "id", 41L, "type", "1"));
        pol.set("netresidualvalrate", new BigDecimal("5"));
        pol.set("expectuse", new BigDecimal("3"));
        kd.bos.orm.ORM.create().save(new DynamicObject[] {sys});
        DynamicObject book = load("fa_assetbook", 12L);
        book.set("basecurrency", cur);
        book.set("depresystem", sys);
        book.set("periodtype", obj("bd_periodtype", "id", 9L));
        kd.bos.orm.ORM.create().save(new DynamicObject[] {book});
        // Creates twelve regular periods of type 9 for the current calendar year. The conversion
        // asserted below depends on this period count, for example 3 × 12 = 36.
        for (int m = 1; m <= 12; m++) {
            period(300L + m, 9L, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), m);
        }
    }

    /** Runs the opening-card sync of org 100 into use 2 as one task of the batch. */
    DynamicObject initSync(String batchNo) {
        // The task starts with status A. The sync itself must move it on, as the later status
        // assertions show.
        DynamicObject task = obj("fa_booksync_task", "batchno", batchNo, "org", 100L, "synctype", "A", "status", "A");
        Map<String, Object> p = new HashMap<>();
        // taskId travels as a String although the id is a long.
        p.put("taskId", "" + task.getLong("id"));
        p.put("syncType", "INIT");
        p.put("orgId", 100L);
        p.put("destDepreuse", 2L);
        p.put("periodId", 202L);
        // Runs the service synchronously on the current request context. The caller reloads the
        // task to see its final status.
        new InitBookCardSyncService().execute(RequestContext.get(), p);
        return task;
    }

    @Test
    void initSyncClonesOpeningCardIntoTargetBook() {
        books();
        DynamicObject cat = obj("fa_assetcategory", "id", 31L, "number", "01", "longnumber", "01");
        DynamicObject cur = obj("bd_currency", "id", 1L, "amtprecision", 2);
        targetBookWithPolicyOn(cat, cur);
        DynamicObject real = obj("fa_card_real", "id", 61L, "org", org, "isbak", false, "sourceflag", "ADD");
        DynamicObject lease = obj("fa_card_real", "id", 62L, "org", org, "isbak", false, "sourceflag", "LEASECONTRACT");
        // Card 71 is an ordinary opening card from an ADD real card, so it is the one expected to
        // be copied.
        DynamicObject card = obj("fa_initcard_fin", "id", 71L, "org", org, "depreuse", mainUse, "originaldata", false,
                "bizperiod", p1, "endperiod", 99999999999L, "clearperiod", 0L, "realcardmasterid", 61L, "realcard", real,
                "assetcat", cat, "currency", cur, "originalval", new BigDecimal("1000"),
                "accumdepre", new BigDecimal("100"), "networth", new BigDecimal("900"), "billstatus", "C");
        // Card 72 belongs to a real card from a lease contract and is expected to be skipped with
        // an info message.
        obj("fa_initcard_fin", "id", 72L, "org", org, "depreuse", mainUse, "originaldata", false, "bizperiod", p1,
                "endperiod", 99999999999L, "clearperiod", 0L, "realcardmasterid", 62L, "realcard", lease);
        DynamicObject task = initSync("b1");

        assertEquals("C", load("fa_booksync_task", task.getLong("id")).getString("status"));
        // The total counts only card 71, so the skipped lease-contract card is not part of the
        // batch data.
        assertEquals(1, BookSyncTaskHelper.queryBatchTaskInfo("b1").getTotalData());
        DynamicObject synced = QueryServiceHelper.queryOne("fa_initcard_fin", "id,originalval,accumdepre,networth,"
                + "preresidualval,preusingamount,sourcetype,billstatus,assetbook",
                new QFilter[] {new QFilter("depreuse", "=", 2L)});
        assertEquals("SYNC", synced.getString("sourcetype"));
        assertEquals(12L, synced.getLong("assetbook"));
        // The copied card's net worth is 1000, the original value, not the source card's 900.
        assertEquals(0, new BigDecimal("1000").compareTo(new BigDecimal(synced.getString("networth"))));
        // 1000 × 5% residual rate = 50, kept at the currency's 2 decimal places.
        assertEquals(0, new BigDecimal("50.00").compareTo(synced.getBigDecimal("preresidualval")));
        // Expected use 3 becomes 36 against the 12 periods set up for the year.
        assertEquals(0, new BigDecimal("36").compareTo(synced.getBigDecimal("preusingamount")));
        // Sync entry rows are keyed by the source card id, and ffincardid links each one to the
        // card that was created.
        Map<String, Object> ok = rows("select * from t_fa_cardsyncentry where fid = ?", 71L).get(0);
        assertEquals("C", ok.get("fsyncstatus"));
        assertEquals(synced.getLong("id"), ((Number) ok.get("ffincardid")).longValue());
        assertEquals("来源于租赁合同，无需同步。", rows("select * from t_fa_cardsyncentry where fid = ?", 72L).get(0).get("fsyncinfo"));
        assertEquals("C", rows("select fstatus from t_fa_booksynctaskentry").get(0).get("fstatus"));
    }

    @Test
    void initSyncDoesNotCountCardsThatFailConversion() {
        books();
        DynamicObject cat = obj("fa_assetcategory", "id", 31L, "number", "01", "longnumber", "01");
        DynamicObject noPolicyCat = obj("fa_assetcategory", "id", 32L, "number", "02", "longnumber", "02");
        DynamicObject cur = obj("bd_currency", "id", 1L, "amtprecision", 2);
        targetBookWithPolicyOn(cat, cur);
        // Two ADD cards with equal values. Only cat has a policy row in the target system, so the
        // card in noPolicyCat cannot be converted.
        for (DynamicObject c : new DynamicObject[] {cat, noPolicyCat}) {
            DynamicObject real = obj("fa_card_real", "org", org, "isbak", false, "sourceflag", "ADD");
            obj("fa_initcard_fin", "org", org, "depreuse", mainUse, "originaldata", false, "bizperiod", p1,
                    "endperiod", 99999999999L, "clearperiod", 0L, "realcardmasterid", real.getPkValue(), "realcard", real,
                    "assetcat", c, "currency", cur, "originalval", new BigDecimal("1000"), "billstatus", "C");
        }
        initSync("b2");

        BookSyncTaskResult res = BookSyncTaskHelper.queryBatchTaskInfo("b2");
        // Both cards count toward the total, but only the convertible one counts as a success.
        assertEquals(2, res.getTotalData());
        assertEquals(1, res.getSuccessData());
    }

    @Test
    void taskStateQueries() {
        // An unknown batch number gives null rather than an empty result.
        assertNull(BookSyncTaskHelper.queryBatchTaskInfo("none"));
        obj("fa_booksync_task", "batchno", "m", "org", 1L, "synctype", "A", "status", "C");
        obj("fa_booksync_task", "batchno", "m", "org", 2L, "synctype", "A", "status", "B");
        obj("fa_booksync_task", "batchno", "m", "org", 3L, "synctype", "B", "status", "A");
        BookSyncTaskResult multi = BookSyncTaskHelper.queryBatchTaskInfo("m");
        assertEquals(3, multi.getTotalOrg());
        // Only the org whose task has status C counts as succeeded.
        assertEquals(1, multi.getSuccessOrg());
        // 1 finished org out of 3 gives a whole-number percentage of 33.
        assertEquals(33, BookSyncTaskHelper.queryBatchTaskProcess("m", false));
        // Only org 2 is reported. Org 1 has status C, and org 3 differs in both sync type and
        // status.
        assertEquals(java.util.Collections.singleton(2L), BookSyncTaskHelper.existsUnFinishedTask(
                kd.fi.fa.business.booksync.BookSyncTypeEnum.INIT, new java.util.HashSet<>(Arrays.asList(1L, 2L, 3L))));
        DynamicObject failed = obj("fa_booksync_task", "batchno", "f", "org", 1L, "status", "D", "errormsg_tag", "boom");
        assertEquals("boom", BookSyncTaskHelper.queryBatchTaskInfo("f").getMessage());
        // A 120-character message is used so the test can observe truncation of the stored error.
        BookSyncTaskHelper.failTask(failed.getLong("id"), new KDBizException(String.join("", java.util.Collections.nCopies(120, "x"))));
        Map<String, Object> row = rows("select fstatus, ferrormsg from t_fa_booksynctask where fid = ?", failed.getLong("id")).get(0);
        assertEquals("D", row.get("fstatus"));
        // The stored error keeps only 100 characters, and the task is set to status D.
        assertEquals(100, row.get("ferrormsg").toString().length());
    }
}
