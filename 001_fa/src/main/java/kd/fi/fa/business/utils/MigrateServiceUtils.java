/*
 * Looks up, per organization, the period up to which data was migrated in from another system,
 * returning that period's id and end date.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 异构系统数据迁移：每个组织迁移到的期间（fa_migrate_record），迁移期间及之前的业务不允许在本系统处理
 */
public class MigrateServiceUtils {

    public static final String ENTITY = "fa_migrate_record";

    /**
     * @return 组织ID → {"periodId": 迁移期间ID, "enddate": 迁移期间结束日期}；未迁移的组织不在结果中
     */
    public static Map<Long, Map<String, Object>> getMigratePeriodDate(Set<Long> orgIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.size());
        // An empty id set returns an empty map without querying.
        if (orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org,period,period.enddate enddate",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("periodId", row.getLong("period"));
            data.put("enddate", row.getDate("enddate"));
            // If an org has several records, the last row read overwrites the earlier ones.
            result.put(row.getLong("org"), data);
        }
        return result;
    }
}
