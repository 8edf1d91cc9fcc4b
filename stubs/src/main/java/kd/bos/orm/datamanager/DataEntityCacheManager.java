/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/** The cache of loaded objects of a table; the stand-in store has none, so removing is at once done. */
public class DataEntityCacheManager {
    private final String name;

    public DataEntityCacheManager(String tableOrEntity) {
        this.name = tableOrEntity;
    }

    public DataEntityCacheManager(IDataEntityType type) {
        this.name = type.getName();
    }

    public String getName() {
        return name;
    }

    public void removeByDt() {
    }

    public void removeByPrimaryKey(Object... pks) {
    }
}
