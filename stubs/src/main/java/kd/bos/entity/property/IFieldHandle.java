/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property that is a field of a form. */
public interface IFieldHandle extends IDataEntityProperty {
    /** The filter fields of this field: a reference offers its number and name, others themselves. */
    default java.util.List<kd.bos.entity.filter.FilterField> createFilterFields(kd.bos.entity.MainEntityType type) {
        java.util.List<kd.bos.entity.filter.FilterField> out = new java.util.ArrayList<>();
        if (this instanceof BasedataProp) {
            out.add(new kd.bos.entity.filter.FilterField(getName() + ".number"));
            out.add(new kd.bos.entity.filter.FilterField(getName() + ".name"));
        } else {
            out.add(new kd.bos.entity.filter.FilterField(getName()));
        }
        return out;
    }
}
