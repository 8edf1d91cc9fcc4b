/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

/** A query over an entity; its main entity type is that entity's. */
public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(getName());
    }
}
