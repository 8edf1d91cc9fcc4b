package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 过渡方案
 */
@SdkDeprecated
public enum TransitionPlan {

    /**
     * 过渡生成
     */
    A,

    /**
     * 过渡导入
     */
    B,

    /**
     * 正常
     */
    C
}
