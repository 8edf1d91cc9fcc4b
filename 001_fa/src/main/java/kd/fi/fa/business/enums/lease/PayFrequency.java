/*
 * Lease payment frequencies, each holding a month interval read through getIntervalMonth;
 * irregular F holds -1 rather than a count, and depreciation-period G holds 4.
 */
package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum PayFrequency {

    /**
     * 月
     */
    A(1),

    /**
     * 双月
     */
    B(2),

    /**
     * 季
     */
    C(3),

    /**
     * 半年
     */
    D(6),

    /**
     * 年
     */
    E(12),

    /**
     * 不定期，自然月递增
     */
    F(-1),

    /**
     * 折旧期间
     */
    G(4);

    private final int intervalMonth;

    PayFrequency(int intervalMonth) {
        this.intervalMonth = intervalMonth;
    }

    public int getIntervalMonth() {
        return intervalMonth;
    }
}
