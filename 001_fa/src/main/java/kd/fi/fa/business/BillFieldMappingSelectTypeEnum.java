package kd.fi.fa.business;

/**
 * 字段映射取值方式 (fa_billfieldmapping.colsmap.selecttype).
 */
public enum BillFieldMappingSelectTypeEnum {
    /** 取源单字段 */
    ENTITYFIELD("ENTITYFIELD"),
    /** 固定值 */
    FIXEDVAL("FIXEDVAL");

    private final String val;

    BillFieldMappingSelectTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The constant of the value, or null for an unknown value. */
    public static BillFieldMappingSelectTypeEnum getEnumByVal(String val) {
        for (BillFieldMappingSelectTypeEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
