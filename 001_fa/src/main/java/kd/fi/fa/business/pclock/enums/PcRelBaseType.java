package kd.fi.fa.business.pclock.enums;

/**
 * 引用基础资料的字段位置.
 */
public enum PcRelBaseType {
    /** 单据头 */
    HEAD,
    /** 单据体 */
    ONEENTITY,
    /** 暂不支持 */
    UNSUPPORTED
}
