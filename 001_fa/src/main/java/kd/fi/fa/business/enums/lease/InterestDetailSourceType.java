package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 利息来源类型
 */
@SdkDeprecated
public enum InterestDetailSourceType {

    /**
     * 生成
     */
    A,

    /**
     * 终止重估
     */
    B,

    /**
     * 取消重估
     */
    C
}
