package kd.fi.fa.business.enums;

/**
 * 变动类型明细 (chtypedetail of change bills and business-change records).
 */
public enum BusyTypeDetailEnum {
    /** 财务变动 */
    FIN_CHG("1"),
    /** 实物变动 */
    REAL_CHG("2"),
    /** 实物和财务变动 */
    REAL_FIN_CHG("3");

    private final String value;

    BusyTypeDetailEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
