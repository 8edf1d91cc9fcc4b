/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.org.model;

public class OrgTreeParam {
    private Long id;
    private String orgViewType;
    private OrgTreeBuildType treeBuildType;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getOrgViewType() { return orgViewType; }
    public void setOrgViewType(String orgViewType) { this.orgViewType = orgViewType; }
    public OrgTreeBuildType getTreeBuildType() { return treeBuildType; }
    public void setTreeBuildType(OrgTreeBuildType treeBuildType) { this.treeBuildType = treeBuildType; }
}
