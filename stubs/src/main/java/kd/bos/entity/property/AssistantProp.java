/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;
    private String asstParentId;

    public AssistantProp() {
    }

    public String getAsstTypeId() { return asstTypeId; }
    public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
    public String getAsstParentId() { return asstParentId; }
    public void setAsstParentId(String asstParentId) { this.asstParentId = asstParentId; }

    public AssistantProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
