package kd.fi.fa.business.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 账簿功能互斥：折旧、结账、启用等按账簿持总锁（与 FunctionMutexHelperV2Utils 的账簿锁同一个键），
 * 持锁期间其他总锁和业务单据的分锁都不能进入。
 */
public class FunctionMutexHelper {

    /** Locks kept after the call (release false) until releaseLockWithBook. */
    private static final Map<String, DLock> KEPT = new ConcurrentHashMap<>();

    public static void lockWithBook(String entityName, DynamicObject book, Runnable work) {
        lockWithBook(entityName, book, true, work);
    }

    /**
     * Runs the work holding the book's lock. Fails when another function holds it or business bills
     * hold the book's sub locks. With release false the lock stays held after the work succeeds.
     */
    public static void lockWithBook(String entityName, DynamicObject book, boolean release, Runnable work) {
        lockWithKey(FunctionMutexHelperV2Utils.getBookLockKey(book.getPkValue()), book.getPkValue(),
                book.getString("name"), release, work);
    }

    /** Releases a lock kept on the book. */
    public static void releaseLockWithBook(String entityName, DynamicObject book) {
        DLock lock = KEPT.remove(FunctionMutexHelperV2Utils.getBookLockKey(book.getPkValue()));
        if (lock != null) {
            lock.unlock();
        }
    }

    static void lockWithKey(String key, Object bookId, String bookName, boolean release, Runnable work) {
        DLock lock = DLock.create(key);
        if (KEPT.containsKey(key) || !lock.tryLock()) {
            throw new KDBizException(String.format(ResManager.loadKDString("账簿“%s”正在执行其他功能，请稍后再试。",
                    "FunctionMutexHelper_0", "fi-fa-business"), bookName));
        }
        boolean keep = false;
        try {
            if (bookId != null && FunctionMutexHelperV2Utils.hasChildLock(bookId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("账簿“%s”有业务单据正在处理，请稍后再试。",
                        "FunctionMutexHelper_1", "fi-fa-business"), bookName));
            }
            work.run();
            keep = !release;
        } finally {
            if (keep) {
                KEPT.put(key, lock);
            } else {
                lock.unlock();
            }
        }
    }
}
