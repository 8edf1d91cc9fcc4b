/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

public class AssistantField extends BasedataField {
    private String asstTypeId;
    private String asstParentId;

    public String getAsstTypeId() { return asstTypeId; }
    public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
    public String getAsstParentId() { return asstParentId; }
    public void setAsstParentId(String asstParentId) { this.asstParentId = asstParentId; }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("asstTypeId", asstTypeId);
        return map;
    }
}
