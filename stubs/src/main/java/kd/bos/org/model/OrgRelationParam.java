/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.org.model;

public class OrgRelationParam {
    private Long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;
    private boolean includeSelf;

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getFromViewType() { return fromViewType; }
    public void setFromViewType(String fromViewType) { this.fromViewType = fromViewType; }
    public String getToViewType() { return toViewType; }
    public void setToViewType(String toViewType) { this.toViewType = toViewType; }
    public String getDirectViewType() { return directViewType; }
    public void setDirectViewType(String directViewType) { this.directViewType = directViewType; }
    public boolean isIncludeSelf() { return includeSelf; }
    public void setIncludeSelf(boolean includeSelf) { this.includeSelf = includeSelf; }
}
