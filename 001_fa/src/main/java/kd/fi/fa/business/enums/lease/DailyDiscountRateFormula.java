/*
 * Daily discount rate formula choice, compound or simple interest, stored as the single-letter
 * codes A and B and returned by getValue.
 */
package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

public enum DailyDiscountRateFormula {

    /**
     * 复利
     */
    COMPOUND_INTEREST("A"),

    /**
     * 单利
     */
    SIMPLE_INTEREST("B");


    private final String value;

    DailyDiscountRateFormula(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }
}
