/*
 * Takes per-record distributed locks keyed by entity, mutex group, operation and record id, and
 * keeps them until a matching release call. requireMutexBatch stores each lock it wins in a shared
 * map, and batchRelease looks the same key up there. Both calls therefore need identical entity,
 * group and operation arguments.
 */
package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dlock.DLock;

/**
 * 数据互斥：按 实体 + 互斥组 + 操作 + 数据 id 加锁，锁一直保持到 batchRelease
 */
public class FaMutexRequireUtil {

    /**
     * Locks won but not yet released, by key. Release only finds locks recorded in this static
     * map.
     */
    private static final Map<String, DLock> HELD_LOCKS = new ConcurrentHashMap<>();

    private static String lockKey(String entityNumber, String groupId, String operationKey, Long id) {
        return "fi/fa/mutex/" + entityNumber + "/" + groupId + "/" + operationKey + "/" + id;
    }

    /**
     * 逐个申请互斥锁，返回申请成功（此前无人持有）的 id
     */
    public static Set<Long> requireMutexBatch(String entityNumber, Collection<Long> ids, String groupId, String operationKey) {
        Set<Long> locked = new HashSet<>(ids.size());
        for (Long id : ids) {
            String key = lockKey(entityNumber, groupId, operationKey, id);
            DLock lock = DLock.create(key);
            // An id whose lock is already taken is left out of the result rather than failing the
            // batch.
            if (lock.tryLock()) {
                HELD_LOCKS.put(key, lock);
                locked.add(id);
            }
        }
        return locked;
    }

    /**
     * 释放 requireMutexBatch 申请到的锁；未持有的 id 忽略
     */
    public static void batchRelease(String entityNumber, Collection<Long> ids, String groupId, String operationKey) {
        for (Long id : ids) {
            DLock lock = HELD_LOCKS.remove(lockKey(entityNumber, groupId, operationKey, id));
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
