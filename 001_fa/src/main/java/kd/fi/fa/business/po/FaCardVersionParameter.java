package kd.fi.fa.business.po;

import java.util.Date;
import java.util.List;

/**
 * The bill that makes a new card version (or restores an old one): its id or ids, its entity and
 * the account date of the new version.
 */
public class FaCardVersionParameter {

    private Date accountdate;
    private Long srcbillid;
    private List<Long> srcBillIdList;
    private String srcbillentityname;

    public Date getAccountdate() {
        return accountdate;
    }

    public void setAccountdate(Date accountdate) {
        this.accountdate = accountdate;
    }

    public Long getSrcbillid() {
        return srcbillid;
    }

    public void setSrcbillid(Long srcbillid) {
        this.srcbillid = srcbillid;
    }

    public List<Long> getSrcBillIdList() {
        return srcBillIdList;
    }

    public void setSrcBillIdList(List<Long> srcBillIdList) {
        this.srcBillIdList = srcBillIdList;
    }

    public String getSrcbillentityname() {
        return srcbillentityname;
    }

    public void setSrcbillentityname(String srcbillentityname) {
        this.srcbillentityname = srcbillentityname;
    }
}
