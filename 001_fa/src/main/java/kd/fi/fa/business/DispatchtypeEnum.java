package kd.fi.fa.business;

/**
 * 调拨类型（dispatchtype）取值；同一组织内调拨只能为 A
 */
public enum DispatchtypeEnum {
    /** 组织内调拨 */
    A,
    /** 跨组织调拨 */
    B
}
