package kd.fi.fa.cache;

/**
 * 缓存模块：每个模块一块独立的缓存区域
 */
public enum CacheModule {

    /**
     * 影响折旧的变更项目
     */
    haschangeitem
}
