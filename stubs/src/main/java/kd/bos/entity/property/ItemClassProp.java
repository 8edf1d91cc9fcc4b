/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp() {
    }

    /** The property that holds which entity this field refers to (by default the name + "type"). */
    public String getTypePropName() { return typePropName != null ? typePropName : getName() + "type"; }
    public void setTypePropName(String typePropName) { this.typePropName = typePropName; }

    public ItemClassProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
