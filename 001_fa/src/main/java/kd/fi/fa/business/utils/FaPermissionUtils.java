/*
 * Works out which organizations the current user may use for a fixed-asset entity and turns them
 * into id lists or ComboItem drop-down entries. Each public entry point asks
 * PermissionServiceHelper for the user's permitted orgs in tree type "09" or "10". It then narrows
 * them through a bos_org_structure query in getLeafOrgs or getLeafOrgDyns. Book-based variants
 * also intersect the result with org ids read from fa_assetbook by getAllBookOrgs. Methods without
 * the V2 suffix pass the fixed app id "fa"; V2 methods read the app id from the form show
 * parameter of the given pageId, so they need a current session that holds that page. Apart from
 * the ThreadCache entries of two combo methods, calls share no state.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

public class FaPermissionUtils {
   private static final Log logger = LogFactory.getLog(FaPermissionUtils.class);

    /**
     * Permission item ids, passed as the funcID or permId argument of getAllPermOrgs; NEWID and
     * VIEWID are the ones the methods below pass.
     */
    public static  final String AUDITID = "47162f66000000ac";
    public static  final String NEWID = "47156aff000000ac";
	public static  final String VIEWID = "47150e89000000ac";

	/**
	 * Returns every permitted org id for the page's app, with no tree-type or leaf filtering.
	 */
	public static List<Long> getPermissionOrgIdsV2(String pageId, String entityNum, String funcID) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				appId,
				entityNum,
				funcID);
		List<Long> allPermissionOrgs = null;

		// With all-org permission the ids come from a second call, getAllPermissionOrgs. Otherwise
		// the explicit permitted list from the first call is returned as it is.
		if (allPermOrgs.hasAllOrgPerm()) {
			allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(ContextUtil.getUserId(), appId, entityNum, funcID);

		} else {
			allPermissionOrgs = allPermOrgs.getHasPermOrgs();
		}

		return allPermissionOrgs;
	}

    @Deprecated
    public static List<Long> getPermissionOrgIds(String entityNum, String funcID){

        // Uses the fixed app id "fa" instead of one read from a page, and applies no leaf
        // filtering.
        return PermissionServiceHelper.getAllPermissionOrgs(ContextUtil.getUserId(), "fa", entityNum, funcID);
    }

    //旧的获取叶子节点的方法
	@Deprecated
    public static List<Long> getPermissionLeafOrgIds(String entityNum, String funcID, String orgViewType) {
        // Unlike getPermissionOrgIdsV2, this call passes orgViewType, so the permission lookup is
        // scoped to that tree type before the leaf query.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                ContextUtil.getUserId(),
                orgViewType,
                "fa",
                entityNum,
                funcID);
        // The true flag makes getLeafOrgs skip the id filter, so the empty list is never read.
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true,Collections.emptyList(),orgViewType);
        } else {
            return getLeafOrgs(false,allPermOrgs.getHasPermOrgs(),orgViewType);
        }
    }

	//新的获取叶子节点的方法
	public static List<Long> getPermissionLeafOrgIdsV2(String pageId, String entityNum, String funcID, String orgViewType) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				orgViewType,
				appId,
				entityNum,
				funcID);
		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgs(true, Collections.emptyList(), orgViewType);
		} else {
			return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), orgViewType);
		}
	}

    /**
     * 根据给定的结构ids 拿到底层的结构个体
     * @param orgIds 结构ids
     * @param orgViewType 组织类型 09 资产单元 10 财务组织
     * @return 底层叶子节点结构的id的范围
     */
	@Deprecated
    public static List<Long> getLeafOrgs(List<Long> orgIds, String orgViewType) {

        QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);

        QFilter idFilter = new QFilter("org","in",orgIds);
        // Here a "leaf" means a row flagged isbizunit in the default view of the requested tree
        // type.
        QFilter leafFilter = new QFilter("isbizunit","=",true);
        QFilter[] filters = new QFilter[] { treeTypeFilter,defaultViewFilter,idFilter,leafFilter};
        logger.info("开始查询叶子组织");
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id", filters);
        logger.info("结束查询叶子组织");
        List<Long> leafOrgs=new ArrayList<>();
        for (DynamicObject s : orgs){

            leafOrgs.add(s.getLong("org.id"));

        }
        // Ids are sorted ascending so callers get a stable order regardless of the query's row
        // order.
        leafOrgs.sort((v1,v2)->v1.compareTo(v2));
		logger.info(String.format("跟踪返回的叶子组织大小为: %s", leafOrgs.size()));
        return leafOrgs;
    }

	/**
	 * 由于使用id in()效率不高,用提供参数控制
	 */
	public static List<Long> getLeafOrgs(boolean hasAllPerm, List<Long> orgIds, String orgViewType) {
		List<QFilter> filterList = new ArrayList<>(4);
		QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
		QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
		QFilter leafFilter = new QFilter("isbizunit", "=", true);

		filterList.add(treeTypeFilter);
		filterList.add(defaultViewFilter);
		filterList.add(leafFilter);
		// The "org in" filter is added only when the user lacks all-org permission. With
		// hasAllPerm true, orgIds is ignored, which is why callers pass Collections.emptyList() in
		// that case.
		if (!hasAllPerm) {
			QFilter idFilter = new QFilter("org", "in", orgIds);
			filterList.add(idFilter);
		}

		logger.info("开始查询叶子组织");
		DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id",
				filterList.toArray(new QFilter[0]));
		logger.info("结束查询叶子组织");

		List<Long> leafOrgs = new ArrayList<>();
		for (DynamicObject s : orgs) {
			leafOrgs.add(s.getLong("org.id"));

		}
		leafOrgs.sort((v1, v2) -> v1.compareTo(v2));

		logger.info(String.format("跟踪返回的叶子组织大小为: %s", leafOrgs.size()));
		return leafOrgs;
	}

	/**
	 * 由于使用id in()效率不高,用提供参数控制
	 */
	private static List<DynamicObject> getLeafOrgDyns(boolean hasAllPerm, List<Long> orgIds, String orgViewType) {
		List<QFilter> filterList = new ArrayList<>(4);
		QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
		QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
		QFilter leafFilter = new QFilter("isbizunit", "=", true);

		filterList.add(treeTypeFilter);
		filterList.add(defaultViewFilter);
		filterList.add(leafFilter);
		if (!hasAllPerm) {
			QFilter idFilter = new QFilter("org", "in", orgIds);
			filterList.add(idFilter);
		}

		logger.info("开始查询叶子组织");
		DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.number,org.name",
				filterList.toArray(new QFilter[0]));
		logger.info("结束查询叶子组织");

		// Rows are sorted ascending by org.id, matching the order getLeafOrgs gives for ids.
		List<DynamicObject> leafOrgs = orgs.stream()
				.sorted(Comparator.comparingLong(v -> v.getLong("org.id")))
				.collect(Collectors.toList());

		logger.info(String.format("跟踪返回的叶子组织大小为: %s", leafOrgs.size()));
		return leafOrgs;
	}

    /**
     * 检查该组织是否为叶子节点
     * @param orgViewType  09 资产单元 10 财务组织
     */
    public static boolean checkOrgIsLeaf(Long orgId, String orgViewType) {

        QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);

        QFilter idFilter = new QFilter("org","=",orgId);
        QFilter leafFilter = new QFilter("isleaf","=",true);
        QFilter[] filters = new QFilter[] { treeTypeFilter,defaultViewFilter,idFilter,leafFilter};
        return QueryServiceHelper.exists("bos_org_structure", filters);
    }

    @Deprecated
    public static List<Long> getNewPermissionLeafAssetOrg(String entityNum){
       return getPermissionLeafOrgIds(entityNum,FaPermissionUtils.NEWID, "09");
    }

    /**
     * Same as getNewPermissionLeafAssetOrg, but the app id comes from the page.
     */
    public static List<Long> getNewPermissionLeafAssetOrgV2(String pageId, String entityNum){
        return getPermissionLeafOrgIdsV2(pageId, entityNum,FaPermissionUtils.NEWID, "09");
    }

    @Deprecated
    private static List<Long> getLeafAssetOrgs(List<Long> orgIds) {
        return getLeafOrgs(orgIds, "10");
    }

    @Deprecated
    private static List<Long> getLeafAssetAssetUnits(List<Long> orgIds) {
        return getLeafOrgs(orgIds, "09");
    }

    /**
     * Runs its own "09" business-unit query over the given ids and makes one ComboItem per row.
     * Duplicates are not merged, and the order is whatever the query returns.
     */
    public static List<ComboItem> getLeafAssetUnitCombos(List<Long> allPermissionOrgs) {

        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "09");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);

        QFilter idFilter = new QFilter("org","in",allPermissionOrgs);
        QFilter leafFilter = new QFilter("isbizunit","=",true);
        QFilter[] filters = new QFilter[] { treeTypeFilter,defaultViewFilter,idFilter,leafFilter};

        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);

        List<ComboItem> leafOrgs=new ArrayList<>();
        for (DynamicObject s : orgs){
            ComboItem c = new ComboItem();
            // The combo value is the org id as a decimal string, e.g. 1024 becomes "1024"; the
            // caption is the org name.
            c.setValue(Long.valueOf(s.getLong("org.id")).toString());
            c.setCaption(new LocaleString(s.getString("org.name")));
            leafOrgs.add(c);
        }

        return leafOrgs;
    }

	/**
	 * Builds combos from rows that were already queried. A null collection gives an empty list,
	 * and item order follows the collection's iteration order.
	 */
	private static List<ComboItem> getLeafAssetUnitCombosV2(Collection<DynamicObject> orgs){
        if (orgs == null){
			return Collections.emptyList();
		}
		List<ComboItem> leafOrgs=new ArrayList<>(4);
		for (DynamicObject s : orgs){
			ComboItem c = new ComboItem();
			c.setValue(Long.valueOf(s.getLong("org.id")).toString());
			c.setCaption(new LocaleString(s.getString("org.name")));
			leafOrgs.add(c);
		}
		return leafOrgs;
	}

    /**
     * Same query as getLeafAssetUnitCombos, but for tree type "10", and it merges rows that share
     * an id.
     */
    public static List<ComboItem> getLeafOrgCombos(List<Long> allPermissionOrgs) {

        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);

        QFilter idFilter = new QFilter("org","in",allPermissionOrgs);
        QFilter leafFilter = new QFilter("isbizunit","=",true);
        QFilter[] filters = new QFilter[] { treeTypeFilter,defaultViewFilter,idFilter,leafFilter};

        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);
        // The LinkedHashMap keeps each id at its first position, while a later row overwrites the
        // name. For example, rows (5,"A"), (8,"C"), (5,"B") give items "5"/"B" then "8"/"C".
        Map<String, String> orgIdAndNameMap=new LinkedHashMap<>();
        for (DynamicObject s : orgs){

            orgIdAndNameMap.put(Long.valueOf(s.getLong("org.id")).toString(),s.getString("org.name"));
        }
		Set<Map.Entry<String, String>> entrySet = orgIdAndNameMap.entrySet();
		List<ComboItem> leafOrgs = new ArrayList<>(entrySet.size());
		for (Map.Entry<String, String> m : entrySet) {
            ComboItem c = new ComboItem();
            c.setValue(m.getKey());
            c.setCaption(new LocaleString(m.getValue()));
            leafOrgs.add(c);
        }

        return leafOrgs;
    }

	/**
	 * Id-merging version of getLeafAssetUnitCombosV2. When it is given a Set from
	 * Collectors.toSet, the items follow that set's iteration order, not ascending id.
	 */
	private static List<ComboItem> getLeafOrgCombosV2(Collection<DynamicObject> orgs) {
		if (orgs == null){
			return Collections.emptyList();
		}
		Map<String, String> orgIdAndNameMap=new LinkedHashMap<>(4);
		for (DynamicObject s : orgs){
			orgIdAndNameMap.put(Long.valueOf(s.getLong("org.id")).toString(),s.getString("org.name"));
		}
		Set<Map.Entry<String, String>> entrySet = orgIdAndNameMap.entrySet();
		List<ComboItem> leafOrgs = new ArrayList<>(entrySet.size());
		for (Map.Entry<String, String> m : entrySet) {
			ComboItem c = new ComboItem();
			c.setValue(m.getKey());
			c.setCaption(new LocaleString(m.getValue()));
			leafOrgs.add(c);
		}

		return leafOrgs;
	}

    /**
     * Turns fa_depreuse ids into combos captioned with their names. The map keys here are depreuse
     * ids, and repeated ids are merged the same way as in getLeafOrgCombos.
     */
    public static List<ComboItem> getDepreuses(List<Long> depreusesIds) {

        QFilter idFilter = new QFilter("id","in",depreusesIds);

        QFilter[] filters = new QFilter[] { idFilter};

        DynamicObjectCollection depreuses = QueryServiceHelper.query("fa_depreuse", "id,name", filters);
        Map<String, String> orgIdAndNameMap=new LinkedHashMap<>();
        for (DynamicObject s : depreuses){
            orgIdAndNameMap.put(Long.valueOf(s.getLong("id")).toString(),s.getString("name"));
        }
		Set<Map.Entry<String, String>> entrySet = orgIdAndNameMap.entrySet();
		List<ComboItem> leafDepreuses = new ArrayList<>(entrySet.size());
		for (Map.Entry<String, String> m : entrySet) {
            ComboItem c = new ComboItem();
            c.setCaption(new LocaleString(m.getValue()));
            c.setValue(m.getKey());
            leafDepreuses.add(c);
        }

        return leafDepreuses;
    }




    //旧的查询叶子组织的接口
    @Deprecated
    public static List<Long> getViewPermissionLeafOrg(String entityNum) {

        			HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                    ContextUtil.getUserId(),
                    "10",
                    "fa",
                    entityNum,
                    FaPermissionUtils.VIEWID);

                    if (allPermOrgs.hasAllOrgPerm()) {
                        return getLeafOrgs(true,Collections.emptyList(),"10");
                    } else {

                       return getLeafOrgs(false,allPermOrgs.getHasPermOrgs(),"10");
                    }

    }

	//新的查询叶子组织的接口
	public static List<Long> getViewPermissionLeafOrgV2(String pageId, String entityNum) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				"10",
				appId,
				entityNum,
				FaPermissionUtils.VIEWID);

		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgs(true, Collections.emptyList(), "10");
		} else {

			return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "10");
		}

	}

	/**
	 * Same permission lookup as getViewPermissionLeafOrgV2, but it returns the org rows so names
	 * can be reused for combos.
	 */
	private static List<DynamicObject> getViewPermissionLeafOrgDyns(String pageId, String entityNum) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				"10",
				appId,
				entityNum,
				FaPermissionUtils.VIEWID);

		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgDyns(true, Collections.emptyList(), "10");
		} else {

			return getLeafOrgDyns(false, allPermOrgs.getHasPermOrgs(), "10");
		}

	}

    //旧的查询资产单元的接口
    @Deprecated
    public static List<Long> getViewPermissionLeafAssetUnit(String entityNum) {


        			HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                    ContextUtil.getUserId(),
                    "09",
                    "fa",
                    entityNum,
                    FaPermissionUtils.VIEWID);

                    if (allPermOrgs.hasAllOrgPerm()) {
                        return getLeafOrgs(true,Collections.emptyList(),"09");
                    } else {

                       return getLeafOrgs(false,allPermOrgs.getHasPermOrgs(),"09");
                    }

    }

	/**
	 * View-permission leaf asset unit ids in tree "09" for the page's app.
	 */
	public static List<Long> getViewPermissionLeafAssetUnitV2(String pageId, String entityNum) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				"09",
				appId,
				entityNum,
				FaPermissionUtils.VIEWID);

		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgs(true, Collections.emptyList(), "09");
		} else {

			return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
		}

	}

	/**
	 * Row-returning form of getViewPermissionLeafAssetUnitV2, used by the asset-unit combo
	 * builders.
	 */
	private static List<DynamicObject> getViewPermissionLeafAssetUnitDyns(String pageId, String entityNum) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				"09",
				appId,
				entityNum,
				FaPermissionUtils.VIEWID);

		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgDyns(true, Collections.emptyList(), "09");
		} else {

			return getLeafOrgDyns(false, allPermOrgs.getHasPermOrgs(), "09");
		}

	}

	@SdkDeprecated
	@Deprecated
    public static List<Long> getAllEnableBookAndPermissionOrgs(String entityId) {
        // Delegates with VIEWID, giving enabled books of any kind under the "fa" app.
        return getAllEnableBookAndPermissionOrgs(entityId, FaPermissionUtils.VIEWID);
    }

	public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId) {
		return getAllEnableBookAndPermissionOrgsV2(pageId, entityId, FaPermissionUtils.VIEWID);
	}

	@Deprecated
    public static List<Long> getAllBookAndPermissionOrgs(String entityId) {
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                ContextUtil.getUserId(),
                "10",
                "fa",
                entityId,
                FaPermissionUtils.VIEWID);

        // The book orgs are queried before the branch because both paths need them.
        List<Long> bookOrgIds = getAllBookOrgs();
        if (allPermOrgs.hasAllOrgPerm()) {
            // With all-org permission, the book org ids themselves become the candidate set. The
            // false flag keeps the "org in" filter, so only book orgs are returned.
            return getLeafOrgs(false, bookOrgIds, "10");
        }
        List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
        // retainAll keeps only permitted ids that also own a book. For example, permitted [1, 2,
        // 3] and book orgs [2, 3, 4] leave [2, 3], which then pass through the leaf filter.
        permOrgs.retainAll(bookOrgIds);
        return getLeafOrgs(false, permOrgs, "10");
    }

	/**
	 * Same intersection as getAllBookAndPermissionOrgs, with the app id taken from the page.
	 */
	public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityId) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				"10",
				appId,
				entityId,
				FaPermissionUtils.VIEWID);

		List<Long> bookOrgIds = getAllBookOrgs();
		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgs(false, bookOrgIds, "10");
		}
		List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
		permOrgs.retainAll(bookOrgIds);
		return getLeafOrgs(false, permOrgs, "10");
	}

    //旧的查询资产单元的接口
	@Deprecated
    public static List<Long> getAllPermissionAsseUnits(String entityId) {
        // Delegates to getAllPermissionAssetUnits with VIEWID.
        return getAllPermissionAssetUnits(entityId, FaPermissionUtils.VIEWID);
    }

	public static List<Long> getAllPermissionAsseUnitsV2(String pageId, String entityId) {
		return getAllPermissionAssetUnitsV2(pageId, entityId, FaPermissionUtils.VIEWID);
	}

	@Deprecated
    public static List<Long> getAllEnableBookAndPermissionOrgs(String entityId, String permId) {
        // enable true, isMain false: only books with status "C", main or not.
        return getAllBookAndPermissionOrgs(entityId, permId, true, false);
    }

	public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId, String permId) {
		return getAllBookAndPermissionOrgsV2(pageId, entityId, permId, true, false);
	}

	@Deprecated
    public static List<Long> getAllBookAndPermissionOrgs(String entityId, String permId, boolean enable, boolean isMain) {
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                ContextUtil.getUserId(),
                "10",
                "fa",
                entityId,
				permId);

        List<Long> bookOrgIds = getAllBookOrgs(enable,isMain);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(false,bookOrgIds,"10");
        }
        List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
        permOrgs.retainAll(bookOrgIds);
        return getLeafOrgs(false,permOrgs,"10");
    }

	/**
	 * Page-app version of the five-argument getAllBookAndPermissionOrgs.
	 */
	public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityId, String permId, boolean enable, boolean isMain) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				"10",
				appId,
				entityId,
				permId);

		List<Long> bookOrgIds = getAllBookOrgs(enable, isMain);
		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgs(false, bookOrgIds, "10");
		}
		List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
		permOrgs.retainAll(bookOrgIds);
		return getLeafOrgs(false, permOrgs, "10");
	}

	@Deprecated
    public static List<Long> getAllPermissionAssetUnits(String entityId, String permId) {

        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                ContextUtil.getUserId(),
                "09",
                "fa",
                entityId,
				permId);

        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "09");
        } else {
            return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
        }
    }

	/**
	 * Page-app version of getAllPermissionAssetUnits.
	 */
	public static List<Long> getAllPermissionAssetUnitsV2(String pageId, String entityId, String permId) {
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				ContextUtil.getUserId(),
				"09",
				appId,
				entityId,
				permId);

		if (allPermOrgs.hasAllOrgPerm()) {
			return getLeafOrgs(true, Collections.emptyList(), "09");
		} else {
			return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
		}
	}

    /**
     * Performs the same lookup as getAllPermissionAssetUnits, under the fixed "fa" app.
     */
    public static List<Long> getAllPermissionAssetunits(String entityId, String permId) {

        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                ContextUtil.getUserId(),
                "09",
                "fa",
                entityId,
				permId);

        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "09");
        } else {
            return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
        }
    }

	@SdkDeprecated
	@Deprecated
    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombos(String entityId) {
        //1、获取用户有权限的组织
        List<Long> permissionOrgIds = getViewPermissionLeafOrg(entityId);
        //2、找出有权限的组织和账簿组织的交集，即为需要查询的组织范围
        Set<Long> resultOrgs = new HashSet<>(permissionOrgIds);
        // Only orgs with an enabled book (status "C", any main flag) are kept.
        Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs(true,false));
        resultOrgs.retainAll(bookOrgIds);
        // The HashSet intersection drops the ascending order; getLeafOrgCombos then queries again,
        // so the final order comes from that query.
        permissionOrgIds = new ArrayList<>(resultOrgs);

        //3*、查询前端组织的表示字符
        return getLeafOrgCombos(permissionOrgIds);
    }

	/**
	 * Result is stored in ThreadCache under a key built from pageId and entityId, so repeated
	 * calls with both values equal get the cached list instead of new queries.
	 */
	public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombosV2(String pageId, String entityId) {
		return ThreadCache.get("getAllEnableBookAndPermissionOrgsCombosV2-" + pageId + "-" + entityId, () -> {
			List<DynamicObject> permissionOrgDyns = getViewPermissionLeafOrgDyns(pageId, entityId);
			List<Long> permissionOrgIds = permissionOrgDyns.stream()
					.map(s -> s.getLong("org.id"))
					.collect(Collectors.toList());
			// Book lookup is restricted to the permitted ids. If that list is empty,
			// getAllBookOrgs adds no org filter and returns all book orgs, but the filter below
			// still leaves nothing, because it walks the empty permitted rows.
			Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs(true, false, permissionOrgIds));
			// Keeps the permitted rows whose org owns a matching book, reusing their names so no
			// further org query is needed.
			Set<DynamicObject> resultOrgs = permissionOrgDyns.stream()
					.filter(s -> bookOrgIds.contains(s.getLong("org.id")))
					.collect(Collectors.toSet());
			return getLeafOrgCombosV2(resultOrgs);
		});
	}

	@Deprecated
    public static List<ComboItem> getAllBookAndPermissionOrgsCombos(String entityId) {
        //1、获取用户有权限的组织
        List<Long> permissionOrgIds = getViewPermissionLeafOrg(entityId);
        //2、找出有权限的组织和账簿组织的交集，即为需要查询的组织范围
        Set<Long> resultOrgs = new HashSet<>(permissionOrgIds);
        // Any book with a nonzero startperiod counts here, whatever its status.
        Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs());
        logger.debug("getAllBookAndPermissionOrgsCombos size = {} step1",permissionOrgIds.size());
        resultOrgs.retainAll(bookOrgIds);
        logger.debug("getAllBookAndPermissionOrgsCombos size = {} step2",bookOrgIds.size());
        permissionOrgIds = new ArrayList<>(resultOrgs);

        //3*、查询前端组织的表示字符
        return getLeafOrgCombos(permissionOrgIds);
    }

	/**
	 * Cached per thread under pageId and entityId like the enabled-book variant, but books of any
	 * status count.
	 */
	public static List<ComboItem> getAllBookAndPermissionOrgsCombosV2(String pageId, String entityId) {
		return ThreadCache.get("getAllBookAndPermissionOrgsCombosV2-" + pageId + "-" + entityId, () -> {
			List<DynamicObject> permissionOrgDyns = getViewPermissionLeafOrgDyns(pageId, entityId);
			logger.info("getAllBookAndPermissionOrgsCombos size = {} step1", permissionOrgDyns.size());
			List<Long> permissionOrgIds = permissionOrgDyns.stream()
					.map(s -> s.getLong("org.id"))
					.collect(Collectors.toList());
			// Same empty-list behaviour as in getAllEnableBookAndPermissionOrgsCombosV2: no org
			// filter is added, and the intersection is still empty.
			Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs(permissionOrgIds));
			Set<DynamicObject> resultOrgs = permissionOrgDyns.stream()
					.filter(s -> bookOrgIds.contains(s.getLong("org.id")))
					.collect(Collectors.toSet());
			logger.info("getAllBookAndPermissionOrgsCombos size = {} step2", resultOrgs.size());
			return getLeafOrgCombosV2(resultOrgs);
		});
	}

	//旧的查询资产单元的接口
	@Deprecated
    public static List<ComboItem> getAllPermissionAssetUnitCombos(String entityId) {
        //1、获取用户有权限组织 资产单元
        List<Long> permissionOrgIds = getViewPermissionLeafAssetUnit(entityId);

        //查询前端组织的表示字符
        return getLeafAssetUnitCombos(permissionOrgIds);
    }

	/**
	 * One permission lookup and one structure query, with combos built straight from the returned
	 * rows.
	 */
	public static List<ComboItem> getAllPermissionAssetUnitCombosV2(String pageId, String entityId) {
		List<DynamicObject> permissionOrgDyns = getViewPermissionLeafAssetUnitDyns(pageId, entityId);
		return getLeafAssetUnitCombosV2(permissionOrgDyns);
	}

	/**
     * 找出有查看权限组织下的组织combos（叶子）
     *
     */
	@Deprecated
    public static List<ComboItem> getAllPermissionOrgsCombos(String entityId) {
        //1、获取用户有权限组织
        List<Long> permissionOrgIds = getViewPermissionLeafOrg(entityId);

        //2*、查询前端组织的表示字符
        return getLeafOrgCombos(permissionOrgIds);
    }

	/**
	 * Row-based form of getAllPermissionOrgsCombos, needing no second name query.
	 */
	public static List<ComboItem> getAllPermissionOrgsCombosV2(String pageId, String entityId) {
		List<DynamicObject> permissionOrgDyns = getViewPermissionLeafOrgDyns(pageId, entityId);
		return getLeafOrgCombosV2(permissionOrgDyns);
	}

    /**
     *
     * @param enable 是否为启用的
     * @param isMain 是否为主账簿
     * @return 账簿使用的组织的id列表
     */
    public static List<Long> getAllBookOrgs(boolean enable, boolean isMain) {
        return getAllBookOrgs(enable, isMain, null);
    }

	private static List<Long> getAllBookOrgs(boolean enable, boolean isMain, Collection<Long> orgIds) {
		// Books with a zero startperiod are always excluded.
		QFilter peroidQF = new QFilter("startperiod", "!=", 0L);
		if (isMain) {
			peroidQF = peroidQF.and(new QFilter("ismainbook", "=", true));
		}
		// Example: enable true, isMain false gives startperiod != 0 and status "C"; enable false
		// keeps every status except "C".
		if (enable) {
			peroidQF = peroidQF.and(new QFilter("status", "=", "C"));
		} else {
			peroidQF = peroidQF.and(new QFilter("status", "!=", "C"));
		}
		// A null or empty orgIds adds no org filter, so books of all orgs are read.
		if (orgIds != null && !orgIds.isEmpty()) {
			peroidQF = peroidQF.and(new QFilter("org", "in", orgIds));
		}

		DynamicObjectCollection coll = QueryServiceHelper.query("fa_assetbook", "org", peroidQF.toArray());
		List<Long> list = new ArrayList<>();
		for (DynamicObject db : coll) {
			list.add(db.getLong("org"));
		}
		return list;
	}

    public static List<Long> getAllBookOrgs() {
        // The cast picks the single-argument overload for a null argument.
        return  getAllBookOrgs((Collection<Long>) null);
    }

	/**
	 * Same as the three-argument overload without the status and main-book conditions: only
	 * startperiod != 0 and the optional org filter.
	 */
	private static List<Long> getAllBookOrgs(Collection<Long> orgIds) {
		QFilter peroidQF = new QFilter("startperiod", "!=", 0L);
		if (orgIds != null && !orgIds.isEmpty()) {
			peroidQF = peroidQF.and(new QFilter("org", "in", orgIds));
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("fa_assetbook", "org", peroidQF.toArray());
		List<Long> list = new ArrayList<>();
		for (DynamicObject db : coll) {
			list.add(db.getLong("org"));
		}
		return list;
	}

	/**
	 * 账簿状态只需要初始化，未初始化的账簿都不能选中，不检查账簿同步。
	 *
	 * @return 多账簿组织
	 */
	public static Set<String> getMoreBookOrgs(boolean hasMain, boolean isMainInited) {
		List<QFilter> filters = new ArrayList<>(2);
		// 1. 多账薄需要满足：只存在一个账簿,此账簿为主账簿,且已经初始化,或者多账簿情况。
		if (hasMain && isMainInited) {
			QFilter mainBookFilter = new QFilter("ismainbook", "=", true)
					.and("status", "=", "C");
			QFilter otherBookFilter = new QFilter("ismainbook", "=", false)
					.and("status", "!=", "D");
			filters.add(mainBookFilter.or(otherBookFilter));
		}

		// 2. 账簿同步关系：带有可以作为参照的账簿，这个暂时不考虑。

		Set<String> moreBookOrgs = new HashSet<>();
		// Both DataSets are declared as resources, so they are closed when the loop ends or
		// throws.
		try (DataSet bookDataSet = QueryServiceHelper.queryDataSet("BookCardSyncInitList",
				"fa_assetbook",
				Fa.comma(new String[] { "org", "ismainbook", "status" }),
				filters.toArray(new QFilter[0]), "");
				// 3. 按组织统计状态满足上述条件的账簿。
				DataSet moreBookDataSet = bookDataSet.groupBy(new String[] { "org" })
						.count("bookcnt")
						.groupConcat("ismainbook", "morebook")
						.finish()
						.filter("bookcnt > 1")) {
			// 4. 收集多账簿的组织集。
			for (Row orgRow : moreBookDataSet) {
				// The org id is read as a string, which is the element type of the returned set.
				String orgId = orgRow.getString("org");
				moreBookOrgs.add(orgId);
			}
		}
		// 5. 返回收集的组织集。
		return moreBookOrgs;
	}

	/**
	 * Prefers the current login org if the list contains it, otherwise the first element, or null
	 * for an empty list. For example, with [7, 3], login org 3 gives 3 and login org 9 gives 7.
	 */
	public static Long getDefaultAcctOrg(List<Long> orgPkList) {
		Long curLoginOrg = RequestContext.get().getOrgId();       	// 当前登录组织
		if (orgPkList.contains(curLoginOrg)) {
			return curLoginOrg;
		} else {
			return orgPkList.isEmpty() ? null : orgPkList.get(0);
		}
	}

	//根据财务组织id获取从属资产单元，并与有权限的资产单元取交集
	public static List<ComboItem> getFromOrgsAndPermissionOrgsCombos(String pageId, String entityId, Long toOrgId) {
		// Ids come from OrgServiceHelper.getFromOrgs for toOrgId, with tree type "09" first, "10"
		// second and 0L last.
		List<Long> fromOrgIds = OrgServiceHelper.getFromOrgs("09", toOrgId, "10", 0L);
		// toOrgId itself is added so that, when it is also a permitted asset unit, it appears in
		// the combos too.
		fromOrgIds.add(toOrgId);
		List<DynamicObject> permissionOrgDyns = getViewPermissionLeafAssetUnitDyns(pageId, entityId);
		// Keeps permitted asset-unit rows whose id is in fromOrgIds. Collecting to a set means the
		// combos follow the set's iteration order.
		Set<DynamicObject> resultOrgs = permissionOrgDyns.stream()
				.filter(s -> fromOrgIds.contains(s.getLong("org.id")))
				.collect(Collectors.toSet());
		return getLeafAssetUnitCombosV2(resultOrgs);
	}
}
