/*
 * Two change modes, ADD and REDUCE, each holding a string code identical to its constant name,
 * returned by getValue.
 */
package kd.fi.fa.business.enums.changemode;

import kd.sdk.annotation.SdkDeprecated;

public enum ChangeModeTypeEnum {
    /**
     * 增加，加速折旧
     */
    ADD("ADD"),

    /**
     * 减少，放缓折旧
     */
    REDUCE("REDUCE");


    private final String value;

    ChangeModeTypeEnum(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }
}
