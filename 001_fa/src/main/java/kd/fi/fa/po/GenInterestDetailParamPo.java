/*
 * Parameters for generating lease interest details: a fixed contract id plus two optional dates,
 * set through chained build methods.
 */
package kd.fi.fa.po;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

public class GenInterestDetailParamPo {
    /**
     * bill id
     */
    private final long leaseContractId;

    /**
     * 终止确认日期
     */
    private Date terminationDate;

    /**
     * 生效日期
     */
    private Date effectiveDate;

    @SdkDeprecated
    public GenInterestDetailParamPo(long leaseContractId) {
        this.leaseContractId = leaseContractId;
        terminationDate = null;
        effectiveDate = null;
    }

    @SdkDeprecated
    public GenInterestDetailParamPo buildTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
        return this;
    }

    public GenInterestDetailParamPo buildEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
        return this;
    }

    public long getLeaseContractId() {
        return leaseContractId;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }
}
