/*
 * Carries one audited lease change: amortization date and period, audit date, and the contracts
 * before and after the change. These are all fixed at construction, plus one flag set later.
 */
package kd.fi.fa.upgradeservice.util;

import java.util.Date;

/**
 * 已审核租赁变更单：摊销日期、摊销期间、审核日期、变更前后合同。
 */
public class FaLeaseChangeDTO {

    private final Date amortizationdate;
    private final Long amortizationPeriodId;
    private final Date auditdate;
    private final Long befcontractid;
    private final Long aftcontractid;
    /** 变更后合同已生成利息明细 */
    private boolean genInterDetail;

    /**
     * Stores the five values as given; none is checked for null.
     */
    public FaLeaseChangeDTO(Date amortizationdate, Long amortizationPeriodId, Date auditdate, Long befcontractid, Long aftcontractid) {
        this.amortizationdate = amortizationdate;
        this.amortizationPeriodId = amortizationPeriodId;
        this.auditdate = auditdate;
        this.befcontractid = befcontractid;
        this.aftcontractid = aftcontractid;
    }

    public Date getAmortizationdate() {
        return amortizationdate;
    }

    public Long getAmortizationPeriodId() {
        return amortizationPeriodId;
    }

    public Date getAuditdate() {
        return auditdate;
    }

    public Long getBefcontractid() {
        return befcontractid;
    }

    public Long getAftcontractid() {
        return aftcontractid;
    }

    /**
     * Returns false until setGenInterDetail is called, since the field is a primitive boolean.
     */
    public boolean isGenInterDetail() {
        return genInterDetail;
    }

    /**
     * This is the only mutable state; the other fields are final.
     */
    public void setGenInterDetail(boolean genInterDetail) {
        this.genInterDetail = genInterDetail;
    }
}
