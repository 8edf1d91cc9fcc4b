/*
 * Resolves a user's main-job department and phone, and maps organizations to related asset units,
 * companies and accounting organizations. The department and asset lookups all go through
 * getOrgIdsByRelation, which reads an organization relation, narrows the candidates against the
 * org table and moves the default candidate to the front. initCompanyByDept uses a relation lookup
 * first and falls back to the org's company when that yields nothing.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;

/**
 * 获取用户相关信息
 */
public class FaUserUtil {

	/**
	 * Key of the department reference inside each row of the user's "entryentity" job collection.
	 */
	private static final String DEPTMENT = "dpt";
	private static final String PHONE = "phone";

	/**
	 * Returns the department of the first row whose "ispartjob" flag is false, in collection
	 * order; returns null when every row is a part-time job or the collection is empty.
	 */
	public static DynamicObject getFirstDeptment(DynamicObject user) {

		DynamicObjectCollection collection = (DynamicObjectCollection) user.get("entryentity");
		List<DynamicObject> mainJob = collection.stream()
				.filter(dyn -> dyn.getBoolean("ispartjob") == false)
				.collect(Collectors.toList());
		if (mainJob.isEmpty()) {
			return null;
		}
		return (DynamicObject) mainJob.get(0).get(DEPTMENT);
	}

	public static Object getUserPhone(DynamicObject user) {

		return user.get(PHONE);
	}


    /**
     * Tries the relation lookup first; any exception it throws is swallowed, so a failure there
     * behaves like a missing result.
     */
    public static Long initCompanyByDept(Long deptId) {
        Long companyId = null;
        try {
            String fromOrgType = "01";
            String toOrgType = "01";
            Long billTypeId = 0L;
            companyId = OrgServiceHelper.getToOrg(fromOrgType, toOrgType, deptId, billTypeId);
        } catch (Exception e) {
            //ignore
        }
        // Both null and 0 count as "not found"; only then is the company read from the "id" key of
        // getCompanyfromOrg, which may still leave null.
        if (companyId == null || companyId.equals(0L)) {
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            if (company != null && company.containsKey("id")) {
                companyId = (Long) company.get("id");
            }
        }
        return companyId;
    }

    /**
     * Starts from the department's related asset units and appends the first leaf asset org under
     * the nearest parent asset org, when one exists.
     */
    public static List<Long> getAssetUnitForAssetApply(Long orgId) {
        List<Long> assetUnitIds = getAssetUnitIdSetByDepartment(orgId);

        // 获取组织最近的上级资产组织
        Long assetOrg = FaAssetUnitUtils.parentNodeAssetOrg(orgId);
        // 取其下第一个叶子资产组织
        List<Long> leafOrgs = FaPermissionUtils.getLeafOrgs(false, Collections.singletonList(assetOrg), "09");
        if (!leafOrgs.isEmpty()) {
            assetUnitIds.add(leafOrgs.get(0));
        }

        return assetUnitIds;
    }


    /**
     * Passes no extra id filter, so only the relation, view, leaf and enable conditions in
     * getOrgIdsByRelation narrow the list.
     */
    public static List<Long> getAssetUnitIdSetByDepartment(Long orgId) {
        // 部门本身具有资产职能时，结果包含部门自身
        boolean isSelfAsset = OrgUnitServiceHelper.checkOrgFunction(orgId, "09");

        return getOrgIdsByRelation(orgId, "15", "01", isSelfAsset, null);
    }


    /**
     * The asset unit can only be part of its own result when it is itself one of the book
     * organizations; otherwise includeSelf is forced off, and the book-org list also filters the
     * related ids.
     */
    public static List<Long> getAccountingIdsByAssetUnit(Long assetUnitId, boolean includeSelf, boolean bookEnabled,
        boolean isMainBook) {

        List<Long> allBookOrgs = FaPermissionUtils.getAllBookOrgs(bookEnabled, isMainBook);
        if (!allBookOrgs.contains(assetUnitId)) {
            includeSelf = false;
        }

        return getOrgIdsByRelation(assetUnitId, "10", "09", includeSelf,
            allBookOrgs);
    }


    /**
     * Returns an empty list when there is no relation data and includeSelf is false; with
     * includeSelf true the candidates are just orgId and the default stays 0.
     */
    public static List<Long> getOrgIdsByRelation(Long orgId, String fromViewType, String toViewType, boolean includeSelf,
        List<Long> filterOrgIds) {
        Long defaultAssetUnitId = 0L;

        OrgRelationParam orgRelationParam = new OrgRelationParam();
        orgRelationParam.setOrgId(orgId);
        orgRelationParam.setFromViewType(fromViewType);
        orgRelationParam.setToViewType(toViewType);
        Map<String, Object> orgRelation = OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
        // The empty-relation case with includeSelf true falls through to the next check, which
        // builds the one-element candidate list.
        if (orgRelation == null || ((List<Map<String, Object>>)orgRelation.get("data")).isEmpty()) {
            if (!includeSelf) {
                return new ArrayList<>(0);
            }
            //includeSelf == true, continue
        }

        List<Long> assetUnitIdSet;
        if (orgRelation == null || ((List<Map<String, Object>>)orgRelation.get("data")).isEmpty()) {
            assetUnitIdSet = new ArrayList<>(1);
            assetUnitIdSet.add(orgId);
        } else {
            // Without self, the default is the related row flagged isDefault; if several are
            // flagged, the last one wins.
            if (!includeSelf) {
                List<Map<String, Object>> data = (List<Map<String, Object>>)orgRelation.get("data");
                assetUnitIdSet = new ArrayList<>(data.size());
                for (Map<String, Object> map : data) {
                    Object isDefault = map.get("isDefault");
                    if (Boolean.TRUE.equals(isDefault)) {
                        defaultAssetUnitId = (Long)map.get("orgId");
                    }
                    assetUnitIdSet.add((Long)map.get("orgId"));
                }
            } else {
                // With self, orgId is both the first candidate and the default, ahead of the
                // related ids.
                List<Map<String, Object>> data = (List<Map<String, Object>>)orgRelation.get("data");
                assetUnitIdSet = new ArrayList<>(data.size() + 1);
                assetUnitIdSet.add(orgId);
                defaultAssetUnitId = orgId;
                for (Map<String, Object> map : data) {
                    assetUnitIdSet.add((Long)map.get("orgId"));
                }
            }
        }

        // Candidates only survive when they are enabled leaves in the chosen view, so the result
        // can be shorter than the candidate list or empty.
        QFilter filter = new QFilter("id", "in", assetUnitIdSet);
        // 部门视图类型固定使用视图 9，其他视图类型按类型查询视图
        long viewId = 9L;
        if (!"15".equals(fromViewType)) {
            viewId = OrgUnitServiceHelper.getViewIdByType(fromViewType);
        }
        filter.and("structure.view", "=", viewId);
        filter.and("structure.isleaf", "=", true);
        filter.and("enable", "=", "1");
        if (filterOrgIds != null) {
            filter.and("id", "in", filterOrgIds);
        }

        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", filter.toArray());
        List<Long> result = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            result.add(org.getLong("id"));
        }
        // 将默认id放到第一位
        int index = result.indexOf(defaultAssetUnitId);
        if (index >= 0) {
            result.set(index, result.get(0));
            result.set(0, defaultAssetUnitId);
        }
        return result;
    }
}
