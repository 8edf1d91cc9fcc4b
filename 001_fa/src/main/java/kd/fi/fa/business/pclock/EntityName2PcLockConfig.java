/*
 * Maps bill entity names to lock config bill numbers in a map wrapped read-only at class load, so
 * attempts to change it throw UnsupportedOperationException.
 */
package kd.fi.fa.business.pclock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务单据标识 → 分锁使用的总分锁配置单号
 */
public class EntityName2PcLockConfig {

    public static final Map<String, Object> entityName2Config;

    static {
        Map<String, Object> map = new HashMap<>(2);
        // 租赁付款计划下推：锁租赁合同
        map.put("fa_lease_pay_plan", "FA_LEASE_PAY_PLAN_CONFIG_01");
        entityName2Config = Collections.unmodifiableMap(map);
    }
}
