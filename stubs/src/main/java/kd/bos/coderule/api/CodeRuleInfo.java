/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

/** A numbering rule of an entity: prefix plus a running serial of fixed length. */
public class CodeRuleInfo {
    private String id;
    private String bizObjectId;
    private String orgId;
    private String prefix = "";
    private int serialLength = 4;
    private boolean isAddView;
    private List<String> conditionEntry = new ArrayList<>();
    private List<String> ruleEntry = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBizObjectId() { return bizObjectId; }
    public void setBizObjectId(String bizObjectId) { this.bizObjectId = bizObjectId; }
    public String getOrgId() { return orgId; }
    public void setOrgId(String orgId) { this.orgId = orgId; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public int getSerialLength() { return serialLength; }
    public void setSerialLength(int serialLength) { this.serialLength = serialLength; }
    public boolean getIsAddView() { return isAddView; }
    public void setIsAddView(boolean isAddView) { this.isAddView = isAddView; }
    /** Fields the rule's conditions read. */
    public List<String> getConditionEntry() { return conditionEntry; }
    /** Fields the rule's number parts read. */
    public List<String> getRuleEntry() { return ruleEntry; }
}
