/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

/** Designer metadata of a field. */
public class Field {
    private String key;
    private EntityMetadata entityMetadata;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public EntityMetadata getEntityMetadata() { return entityMetadata; }
    public void setEntityMetadata(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; }

    /** The field's part of a grid column. */
    public Map<String, Object> createEditor() {
        Map<String, Object> map = new HashMap<>();
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        return map;
    }
}
