/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.fa.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Bill parameters: rows of fa_billparam (org, depreuse, entity, param, value, value_tag) with the given key. */
public class FiBillParamUtil {
    static final String ENTITY = "fa_billparam";

    public static DynamicObjectCollection query(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("param", "=", paramKey));
        if (customFilters != null) {
            filters.addAll(customFilters);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,org,depreuse,entity,param,value,value_tag,enable",
                filters.toArray(new QFilter[0]));
        DynamicObjectCollection col = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            col.add(row);
        }
        return col;
    }

    public static DynamicObject queryOne(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
        DynamicObjectCollection col = query(cloudId, appId, paramKey, customFilters);
        return col.isEmpty() ? null : col.get(0);
    }
}
