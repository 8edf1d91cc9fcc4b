package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 支付时点
 */
@SdkDeprecated
public enum PayPoint {

    /**
     * 期初
     */
    A,

    /**
     * 期末
     */
    B
}
