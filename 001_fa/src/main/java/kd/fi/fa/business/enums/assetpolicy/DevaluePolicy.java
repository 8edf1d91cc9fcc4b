/*
 * Maps the stored impairment policy codes 1 to 4 to named constants; getValue returns the code to
 * store or compare.
 */
package kd.fi.fa.business.enums.assetpolicy;

/**
 * 减值政策 (asset policy decpolicy).
 */
public enum DevaluePolicy {
    /** 小于等于净值 */
    LESS_EQUALS_NET_WORTH("1"),
    /** 小于等于累计减值 */
    LESS_EQUALS_ACCUM_DEVALUE("2"),
    /** 不允许减值转回 */
    NOT_REVERSAL("3"),
    /** 不允许减值 */
    NOT_DEVALUE("4");

    private final String value;

    DevaluePolicy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
