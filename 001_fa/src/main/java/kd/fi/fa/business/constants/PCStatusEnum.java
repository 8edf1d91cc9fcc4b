package kd.fi.fa.business.constants;

/**
 * 账簿结转状态 (fa_assetbook.pcStatus): the name is stored.
 */
public enum PCStatusEnum {
    /** 未结转 */
    UNCLOSED,
    /** 结转中 */
    CLOSING,
    /** 已结转 */
    CLOSED
}
