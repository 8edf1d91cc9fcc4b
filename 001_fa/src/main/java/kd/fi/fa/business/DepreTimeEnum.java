package kd.fi.fa.business;

/**
 * 折旧时机 (asset policy depretime): the name is stored.
 */
public enum DepreTimeEnum {
    /** 新增当期计提 */
    NEW,
    /** 清理当期计提 */
    CLEAR,
    /** 新增和清理当期都计提 */
    NEW_AND_CLEAR
}
