/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();
    String getAlias();
    LocaleString getDisplayName();
    Class<?> getPropertyType();
    String getTableGroup();
    IDataEntityType getParent();
    Object getValue(Object dataEntity);
    void setValue(Object dataEntity, Object value);
}
