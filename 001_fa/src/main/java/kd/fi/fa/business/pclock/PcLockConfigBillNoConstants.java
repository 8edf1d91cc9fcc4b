package kd.fi.fa.business.pclock;

/**
 * 总分锁配置（fa_pc_lock_config_n）单号
 */
public class PcLockConfigBillNoConstants {
    /** 资产处置：锁清理清单 */
    public static final String FA_DISPOSAL_CONFIG_01 = "FA_DISPOSAL_CONFIG_01";
    /** 租赁变更 */
    public static final String FA_LEASE_CHANGE_DEFAULT_CONFIG = "FA_LEASE_CHANGE_DEFAULT_CONFIG";
}
