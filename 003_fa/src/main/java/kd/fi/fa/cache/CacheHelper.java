/*
 * Hands out one DistributeCache per CacheModule, created on the first request and shared by every
 * later caller in this process.
 */
package kd.fi.fa.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按模块取缓存：同一模块总是同一块缓存
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
