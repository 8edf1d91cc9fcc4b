/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.image.pojo;

import java.util.Date;

/** An image record of a bill. */
public class ImageInfo {
    private Date createtime;
    private String creator;
    private String orgId;
    private String billtype;
    private String billNo;
    private String billId;

    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getOrgId() { return orgId; }
    public void setOrgId(String orgId) { this.orgId = orgId; }
    public String getBilltype() { return billtype; }
    public void setBilltype(String billtype) { this.billtype = billtype; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
}
