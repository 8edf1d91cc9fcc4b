/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/** What to push: source and target entity, rule, and the selected source rows. */
public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private Long defOrgId;
    private boolean hasRight = true;
    private boolean buildConvReport;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String s) { this.sourceEntityNumber = s; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String s) { this.targetEntityNumber = s; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public Long getDefOrgId() { return defOrgId; }
    public void setDefOrgId(Long defOrgId) { this.defOrgId = defOrgId; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public boolean isBuildConvReport() { return buildConvReport; }
    public void setBuildConvReport(boolean b) { this.buildConvReport = b; }
    public List<ListSelectedRow> getSelectedRows() { return selectedRows; }
    public void setSelectedRows(List<ListSelectedRow> selectedRows) { this.selectedRows = selectedRows; }
}
