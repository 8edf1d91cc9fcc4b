/*
 * Invoice kinds, dedicated and common, each stored as the single-letter code A or B and returned
 * by getValue.
 */
package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

public enum InvoiceType {

    /**
     * 专票
     */
    DEDICATED("A"),

    /**
     * 普票
     */
    COMMON("B");


    private final String value;

    InvoiceType(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }
}
