/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {
    /**
     * The admin division (bd_admindivision) of the id with its parents: countryName, and
     * adminvisionAry with the names from the top level down to the division itself. Empty when not found.
     */
    public static Map<String, Object> getAdminDivisionInfo(String divisionId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject division = divisionId == null || divisionId.isEmpty() || "null".equals(divisionId) ? null
                : BusinessDataServiceHelper.loadSingle(Long.valueOf(divisionId), "bd_admindivision");
        if (division == null) {
            return info;
        }
        List<String> names = new ArrayList<>();
        DynamicObject country = division.getDynamicObject("country");
        for (DynamicObject d = division; d != null; d = d.getDynamicObject("parent")) {
            names.add(d.getString("name"));
            if (country == null) {
                country = d.getDynamicObject("country");
            }
        }
        Collections.reverse(names);
        info.put("countryName", country == null ? "" : country.getString("name"));
        info.put("adminvisionAry", names.toArray(new String[0]));
        return info;
    }
}
