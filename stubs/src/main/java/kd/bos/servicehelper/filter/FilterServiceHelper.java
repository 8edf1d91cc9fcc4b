/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

/** Default filter schemes per form, in memory; a run sets them. */
public class FilterServiceHelper {
    private static final Map<String, FilterScheme> DEFAULTS = new ConcurrentHashMap<>();

    public static void setDefaultScheme(String formId, FilterScheme scheme) {
        DEFAULTS.put(formId, scheme);
    }

    public static FilterScheme getDefaultScheme(String formId) {
        return DEFAULTS.get(formId);
    }

    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, String entityNumber) {
        FilterBuilder b = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber == null ? formId : entityNumber),
                scheme.getFilterCondition());
        b.buildFilter(false);
        return b.getQFilter();
    }
}
