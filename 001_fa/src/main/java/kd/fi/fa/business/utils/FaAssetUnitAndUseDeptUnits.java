/*
 * Decides whether a use department is allowed for an asset unit. It is allowed if the organization
 * has the depart_sharing parameter on, or if it is among the orgs listed for the asset unit. Both
 * lookups are memoized per thread through ThreadCache, keyed by org or asset-unit id, so repeated
 * calls in one thread reuse the first result.
 */
package kd.fi.fa.business.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 资产管理单元与使用部门共用
 */
public class FaAssetUnitAndUseDeptUnits {

    /**
     * 判断是否开启部门共用
     * @param org 资产组织
     * @return boolean
     */
    public static boolean checkDepartSharing(DynamicObject org) {
        if (org == null) {
            return false;
        }
        long orgId = org.getLong("id");
        return checkDepartSharingByOrgId(orgId);
    }

    /**
     * 判断是否开启部门共用
     * @param orgId orgId
     */
    public static boolean checkDepartSharingByOrgId(long orgId) {
        // An id of 0 never reaches the parameter lookup and is treated as sharing off.
        if (orgId == 0) {
            return false;
        }
        // Cached per thread under a key built from the org id, with false passed as the
        // parameter's default.
        return (boolean) ThreadCache.get("dep_shareParam_" + orgId, () -> {
           return SystemParamHelper.getBooleanParam("depart_sharing", orgId, false);
        }, true);
    }
    /**
     * 根据资产管理单元查询有效使用部门
     * @param assetUnitId 资产管理单元id
     * @return 使用部门id列表
     */
    public static List<Long> queryEnableDeptByOrg(Long assetUnitId) {
        return ThreadCache.get("dep_orgList_" + assetUnitId, () -> {
            // On a cache miss, uses the orgs returned by getAllToOrg for the asset unit. If that
            // list is empty, it falls back to the unit's subordinate orgs.
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", assetUnitId);
            if (allToOrg.isEmpty()) {
                List<Long> assetUnitIdList = Collections.singletonList(assetUnitId);
                return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, assetUnitIdList, true);
            }
            return allToOrg;
        },true);
    }
    /**
     * 校验使用部门
     * @param org 组织
     * @param assetUnit 资产管理单元
     * @param useDept 使用部门
     * @return 是否可用
     */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org,DynamicObject assetUnit,Long useDept){
        // A null or 0 department needs no check and is accepted.
        if (useDept == null || useDept == 0) {
            return true;
        }
        boolean departSharing = checkDepartSharing(org);
        if(departSharing){
            return true;
        }
        // assetUnit must be non-null here, because it is read only when sharing is off and a
        // department is given.
        Long assetOrgId = assetUnit.getLong("id");
        List<Long> resultList = queryEnableDeptByOrg(assetOrgId);
        return resultList.contains(useDept) ? true :false;
    }

}
