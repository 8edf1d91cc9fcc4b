/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A reference to a basedata object; the referenced entity is the complex type's name. */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }

    private boolean mustInput;

    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    public void setBaseEntityId(String entityId) {
        setComplexType(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId));
    }

    /** The designer's default: "current" is the current user of a user field, the current org otherwise. */
    @Override
    public Object getDefValue() {
        if (!"current".equals(super.getDefValue()) || getComplexType() == null) {
            return super.getDefValue();
        }
        kd.bos.context.RequestContext c = kd.bos.context.RequestContext.get();
        return kd.bos.orm.ORM.create().load(getBaseEntityId(), "bos_user".equals(getBaseEntityId()) ? c.getCurrUserId() : c.getOrgId());
    }

    public String getBaseEntityId() {
        return getComplexType() == null ? null : getComplexType().getName();
    }
}
