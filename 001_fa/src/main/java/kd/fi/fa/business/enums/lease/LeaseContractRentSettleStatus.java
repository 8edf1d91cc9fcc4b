package kd.fi.fa.business.enums.lease;

/**
 * 租金计息状态
 */
public enum LeaseContractRentSettleStatus {

    /**
     * 未计息
     */
    A,

    /**
     * 部分计息
     */
    B,

    /**
     * 已计息
     */
    C
}
