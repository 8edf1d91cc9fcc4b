/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrgProp extends BasedataProp {
    public OrgProp() {
    }

    public OrgProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
