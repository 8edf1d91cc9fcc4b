/*
 * Builds a one-entry map keyed "dpt" for the user avatar area, holding the id of the user's
 * administrative organisation as looked up through FaUserUtils.
 */
package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.FaUserUtils;

/**
 * 用户头像区域的信息：用户主职部门
 */
public class FaAddHeadPicture {

    /**
     * 返回 "dpt" → 用户主职部门 id；用户不存在或没有主职部门时为 0L
     */
    public static Map<String, Object> getDptNameByUserId(Long userId) {
        Map<String, Object> result = new HashMap<>(2);
        // A null userId skips the user lookup and passes a null user on.
        DynamicObject user = userId == null ? null : FaUserUtils.getUserById(String.valueOf(userId));
        DynamicObject dpt = FaUserUtils.getAdminOrgByUser(user);
        // 0L marks "no department", so the map value is never null.
        result.put("dpt", dpt == null ? 0L : dpt.getLong("id"));
        return result;
    }
}
