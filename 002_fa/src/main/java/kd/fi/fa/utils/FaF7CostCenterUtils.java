/*
 * Narrows the cost-center F7 lookup and checks whether a cost center is valid for an accounting
 * org. Both methods first read the org's department-sharing flag from FaAssetUnitAndUseDeptUnits.
 * When sharing is off, selection is filtered to cost centers whose accountorg is the org.
 * Validation then checks the id against the org's enabled cost centers, which are cached per
 * thread.
 */
package kd.fi.fa.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/**
 * 成本中心F7过滤工具类
 *
 */

public class FaF7CostCenterUtils {

    /**
     * 组织字段
     */
    private static final String ORG = "accountorg";

    /**
     * 成本中心F7选择之前
     **/
    public static void beforeCostCenterSelect(BeforeF7SelectEvent evt, DynamicObject org) {

        // 单一控制：true：不分配 false：分配
        boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
        // 不分配：根据成本中心的核算组织去过滤
        if (!departSharing) {
            // The org filter is added only when sharing is off; with sharing on, every cost center
            // stays selectable.
            List<QFilter> customQFilters = evt.getCustomQFilters();
            customQFilters.add(new QFilter(ORG, "=", org.getPkValue())); //  设置过滤条件
        }
        // Single selection is forced in both branches.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.setMultiSelect(Boolean.FALSE);


    }

    /**
     * 校验成本中心是否有对应的分配方
     */
    public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {


        // 未分配
        boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharingByOrgId(orgId);
        // With sharing on, any cost center id is accepted and no query is run.
        if (departSharing) {
            return true;
        }


        // The key holds the org id, so each org's enabled set is queried once per thread and
        // reused by later checks.
        Set<Long> costCenterIds = ThreadCache.get("org_costCenter" + orgId, () -> {
            DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter",
                    "id",
                    new QFilter[]{
                            new QFilter("accountorg", "=", orgId),
                            new QFilter("enable", "=", true)
                    });
            return costCenters.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        }, true);

        // Example: if org 100 has enabled centers {1, 2}, then costCenterId 3 returns false.
        return costCenterIds.contains(costCenterId);
    }
}
