/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

/** The type of an entity's main objects. */
public class MainEntityType extends EntityType {
    private String appId = "fa";

    public MainEntityType() {
    }

    /** Its table is "t_" and the entity name (t_fa_card_real), as the project's schema names them. */
    public MainEntityType(String name) {
        super(name);
        setAlias("t_" + name);
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getBizAppId() { return appId; }
}
