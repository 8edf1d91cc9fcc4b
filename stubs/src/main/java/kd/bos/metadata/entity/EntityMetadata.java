/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.entity;

/** Designer metadata of an entity. */
public class EntityMetadata {
    private String key;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
