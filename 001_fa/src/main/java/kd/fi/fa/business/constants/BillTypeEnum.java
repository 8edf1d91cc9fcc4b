/*
 * Maps the fixed-asset bill types clearing, depreciation summary and devaluation to a type code
 * and a name.
 */
package kd.fi.fa.business.constants;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 固定资产单据类型
 */
public enum BillTypeEnum {

    /**
     * 清理单
     */
    CLEARBILL("0", "clearbill"),

    /**
     * 折旧汇总单
     */
    DEPRESUM("1", "depresum"),

    /**
     * 减值单
     */
    DEVALUEASSERT("2", "devalueassert");

    private String type;
    private String name;

    private BillTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @SdkDeprecated
    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans all constants, not only this one, and compares codes case-insensitively. getName("1")
     * gives "depresum"; an unmatched or null code gives null.
     */
    public String getName(String type) {
        for (BillTypeEnum val : BillTypeEnum.values()) {
            if (val.getType().equalsIgnoreCase(type)) {
                return val.getName();
            }
        }
        return null;
    }
}
