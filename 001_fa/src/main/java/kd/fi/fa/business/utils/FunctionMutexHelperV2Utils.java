/*
 * Lets business operations on many bills run in parallel while depreciation, period close and
 * similar functions run alone per asset book. A business operation finds the books its bills touch
 * and holds each book's distributed lock only briefly, to raise a per-book counter in the app
 * cache. It then runs its work and takes the lock again to lower the counter. A function holding
 * the book lock for its whole run makes such an operation fail, and uses hasChildLock to refuse
 * while any counter exists.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.operate.FaOpCmdUtils;
import kd.fi.fa.business.operate.IFaOpHandler;

/**
 * 账簿总分锁：业务单据审核等操作持账簿的分锁（可并行），折旧、结账等持总锁（DLock getBookLockKey）。
 * 持分锁时总锁被占用则操作失败；持总锁的一方用 hasChildLock 判断是否有业务正在进行。
 */
public class FunctionMutexHelperV2Utils {

    /** 各账簿的分锁计数，放在应用缓存里各节点共见，只在持该账簿锁时改动 */
    private static final IAppCache CHILD_LOCKS = AppCache.get("fa");

    public static String getBookLockKey(Object bookId) {
        return "fi/fa/assetbook/" + bookId;
    }

    /**
     * 账簿上是否有业务持分锁
     */
    public static boolean hasChildLock(Object bookId) {
        // A counter is removed instead of kept at zero, so its mere presence means at least one
        // holder.
        return CHILD_LOCKS.get(getBookLockKey(bookId), Integer.class) != null;
    }

    /**
     * 按单据的组织+折旧用途对应账簿加分锁后执行
     */
    public static void doFaOpWithWithBookPcChildLock(String operationKey, String billName, DynamicObject[] dataEntities,
                                                     Map<String, Object> otherParams, IFaOpHandler handler) {
        Set<Object> bookIds = new HashSet<>();
        for (DynamicObject bill : dataEntities) {
            // One query runs per bill, by its org and depreciation use. Duplicate books collapse
            // in the set.
            for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "id", new QFilter[]{
                    new QFilter("org", "=", bill.getLong("org.id")), new QFilter("depreuse", "=", bill.getLong("depreuse.id"))})) {
                bookIds.add(book.get("id"));
            }
        }
        runWithChildLocks(bookIds, () -> handler.doFaOp(operationKey, billName, dataEntities, otherParams));
    }

    /**
     * 按单据组织下的全部账簿加分锁后执行
     */
    public static void doFaOpWithWithOrgPcChildLock(String operationKey, String billName, DynamicObject[] dataEntities,
                                                    Map<String, Object> otherParams, IFaOpHandler handler) {
        runWithChildLocks(getOrgBookIds(dataEntities), () -> handler.doFaOp(operationKey, billName, dataEntities, otherParams));
    }

    /**
     * 同上，handler 执行后在锁内再执行 afterOp（可为空）
     */
    public static void doFaOpWithWithOrgPcChildLock(String operationKey, String billName, DynamicObject[] dataEntities,
                                                    Runnable afterOp, IFaOpHandler handler) {
        runWithChildLocks(getOrgBookIds(dataEntities), () -> {
            // This overload passes null params to the handler. afterOp runs inside the locks,
            // after the handler returns.
            handler.doFaOp(operationKey, billName, dataEntities, null);
            if (afterOp != null) {
                afterOp.run();
            }
        });
    }

    /**
     * 按组织加分锁后执行单据命令（审核 doAudit、反审核 doUnaudit）；给定 handler 时改为回调 handler
     */
    public static void doFaOpWithWithOrgPcChildLock4Cmd(String operationKey, String billName, DynamicObject[] dataEntities,
                                                        Map<String, Object> otherParams, IFaOpHandler handler) {
        runWithChildLocks(getOrgBookIds(dataEntities), () -> {
            if (handler != null) {
                handler.doFaOp(operationKey, billName, dataEntities, otherParams);
                return;
            }
            for (DynamicObject bill : dataEntities) {
                // Any key other than unaudit is treated as audit.
                if ("unaudit".equals(operationKey)) {
                    FaOpCmdUtils.getOpCmd(billName, bill.getPkValue()).doUnaudit();
                } else {
                    FaOpCmdUtils.getOpCmd(billName, bill.getPkValue()).doAudit();
                }
            }
        });
    }

    private static Set<Object> getOrgBookIds(DynamicObject[] dataEntities) {
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject bill : dataEntities) {
            orgIds.add(bill.getLong("org.id"));
        }
        Set<Object> bookIds = new HashSet<>();
        // Takes every book of every org on the bills, whatever the depreciation use.
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "id", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            bookIds.add(book.get("id"));
        }
        return bookIds;
    }

    private static void runWithChildLocks(Set<Object> bookIds, Runnable work) {
        Set<String> held = new HashSet<>(bookIds.size());
        try {
            for (Object bookId : bookIds) {
                String key = getBookLockKey(bookId);
                // The book lock is held only while the counter changes, so parallel operations do
                // not lose increments. The try-with-resources block closes it at block end.
                try (DLock parent = DLock.create(key)) {
                    if (!parent.tryLock()) {
                        // The exception leaves the loop, and the finally below still lowers
                        // counters already raised. A failure on the third book therefore undoes
                        // the first two.
                        throw new KDBizException(ResManager.loadKDString("资产账簿正在执行折旧、结账等业务，请稍后再试。",
                                "FunctionMutexHelperV2Utils_0", "fi-fa-business"));
                    }
                    Integer count = CHILD_LOCKS.get(key, Integer.class);
                    CHILD_LOCKS.put(key, count == null ? 1 : count + 1);
                    // Recorded only after the increment, so the finally never lowers a counter
                    // this call did not raise.
                    held.add(key);
                }
            }
            work.run();
        } finally {
            for (String key : held) {
                try (DLock parent = DLock.create(key)) {
                    // Waits with lock instead of tryLock, because the counter must come down even
                    // when another caller briefly holds the book lock.
                    parent.lock();
                    Integer count = CHILD_LOCKS.get(key, Integer.class);
                    // A count of 2 becomes 1. A count of 1 or a missing entry removes the key.
                    if (count != null && count > 1) {
                        CHILD_LOCKS.put(key, count - 1);
                    } else {
                        CHILD_LOCKS.remove(key);
                    }
                }
            }
        }
    }
}
