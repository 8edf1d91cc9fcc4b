package kd.fi.fa.business.pclock.enums;

/**
 * 锁类型: P 总锁（引用基础资料的是父单）, C 分锁（子单）.
 */
public enum PcLockType {
    P,
    C
}
