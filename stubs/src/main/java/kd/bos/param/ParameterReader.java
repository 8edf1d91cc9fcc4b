/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.param;

import kd.bos.entity.param.ParamPublishObject;

public class ParameterReader {
    /** Every application has one parameter form; its id is the application id. */
    public static ParamPublishObject getParameterObject(String formId, String appId) {
        return appId == null ? null : new ParamPublishObject(appId, appId);
    }
}
