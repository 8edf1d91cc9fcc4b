/*
 * Maps the lease contract depreciation type codes A and B to the monthly and daily constants.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同折旧方式 (fa_lease_contract.depretype).
 */
public enum LeaseContractDepreTypeEnum {
    /** 按月 */
    MONTH("A"),
    /** 按天 */
    DAY("B");

    private final String value;

    LeaseContractDepreTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
