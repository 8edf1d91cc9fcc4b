package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 使用状态
 */
@SdkDeprecated
public enum LeaseContractBizStatus {

    /**
     * 未开始
     */
    A,

    /**
     * 使用权
     */
    B,

    /**
     * 终止
     */
    C
}
