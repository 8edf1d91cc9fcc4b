/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.param;

/** The published parameter form of an application. */
public class ParamPublishObject {
    private final String id;
    private final String appId;

    public ParamPublishObject(String id, String appId) {
        this.id = id;
        this.appId = appId;
    }

    public String getId() { return id; }
    public String getAppId() { return appId; }
}
