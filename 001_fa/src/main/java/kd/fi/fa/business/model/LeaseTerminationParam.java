/*
 * Carries the four inputs of a lease termination (contract ID, termination date, change mode ID
 * and renewal end date) as final fields that the constructor sets once and plain getters read
 * back.
 */
package kd.fi.fa.business.model;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 租赁终止参数
 */
public class LeaseTerminationParam {
    /** 合同ID */
    private final long contractId;
    /** 终止日期 */
    private final Date  terminationDate;
    /** 变动方式ID */
    private final long  changeModeId;
    /** 续租结束日期 */
    private final Date  renewalEndDate;

    /**
     * 租赁终止参数
     */
    @SdkDeprecated
    public LeaseTerminationParam(long contractId, Date terminationDate, long changeModeId, Date renewalEndDate) {
        // No argument is checked, so either Date may be null and the IDs may be zero. Each getter
        // returns exactly what was passed in.
        this.contractId = contractId;
        this.terminationDate = terminationDate;
        this.changeModeId = changeModeId;
        this.renewalEndDate = renewalEndDate;
    }

    /**
     * 合同ID
     */
    @SdkDeprecated
    public long getContractId() {
        return contractId;
    }

    /**
     * 终止日期
     */
    @SdkDeprecated
    public Date getTerminationDate() {
        return terminationDate;
    }

    /**
     * 变动方式ID
     */
    @SdkDeprecated
    public long getChangeModeId() {
        return changeModeId;
    }

    /**
     * 续租结束日期
     */
    @SdkDeprecated
    public Date getRenewalEndDate() {
        return renewalEndDate;
    }
}
