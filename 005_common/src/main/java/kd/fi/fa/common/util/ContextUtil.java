/*
 * Reads the current user's id and name from the request context.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkDeprecated;

public class ContextUtil {

    /**
     * 获取当前用户id
     */
    @SdkDeprecated
    public static Long getUserId() {
        // The context holds the id as a string, so a non-numeric value makes parseLong throw.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /** 获取当前用户名 */
    public static String getUsername() {
        return RequestContext.get().getUserName();
    }

}
