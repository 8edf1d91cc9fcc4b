/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();
    String getAlias();
    DataEntityPropertyCollection getProperties();
    IDataEntityProperty getPrimaryKey();
    String getExtendName();
}
