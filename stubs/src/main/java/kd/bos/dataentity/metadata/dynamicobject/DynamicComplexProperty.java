/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference to another data entity. */
public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() { return complexType; }
    public DynamicObjectType getComplexType(Object dataEntityOrEntityId) { return complexType; }
    public void setComplexType(DynamicObjectType complexType) { this.complexType = complexType; }
    public DynamicObjectType getDynamicComplexPropertyType() { return complexType; }
}
