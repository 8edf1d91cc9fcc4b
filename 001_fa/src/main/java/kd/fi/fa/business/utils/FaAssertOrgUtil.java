/*
 * Loads the single fa_storekeeper record for an organization, filtered to rows with enable '1' and
 * role "1". It returns the id, dimension, storekeeper and entry-id fields.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 固定资产业务
 */
public class FaAssertOrgUtil {
    /**
     * 根据组织id获取保管人
     */
    public static DynamicObject getStoreKeeper(Long orgId) {
        QFilter qorg = new QFilter("org", "=", orgId);
        QFilter qenable = new QFilter("enable", "=", '1');
        QFilter role = new QFilter("role", "=", "1");
        return BusinessDataServiceHelper.loadSingle("fa_storekeeper", "id,dimension,storekeeper,storekeeperentry.id", new QFilter[]{qorg, qenable, role});
    }
}
