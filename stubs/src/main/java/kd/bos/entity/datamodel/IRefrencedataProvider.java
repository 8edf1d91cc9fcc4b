/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Fills the reference (basedata) values of loaded objects. */
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType dataEntityType);
}
