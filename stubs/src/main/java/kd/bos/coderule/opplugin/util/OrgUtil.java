/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.coderule.opplugin.util;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUtil {
    /** The id of the bill's main org ("org"), as text; null when the bill has none. */
    public static String getMainOrgId(DynamicObject bill) {
        Object org = bill.get("org");
        if (org instanceof DynamicObject) {
            org = ((DynamicObject) org).getPkValue();
        }
        return org == null ? null : String.valueOf(org);
    }
}
