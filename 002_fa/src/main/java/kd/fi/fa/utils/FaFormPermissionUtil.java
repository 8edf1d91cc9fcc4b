/*
 * Limits org and asset-unit pickers on forms and lists to the user's permission scope. The two F7
 * handlers append an id-in filter, taken from FaPermissionUtils, to the picker's list filter. The
 * filter-panel handler does the same for whichever org or asset-unit column is being picked.
 * filterContainerInitV2 and filterContainerSearchClick share the page cache key "org": a search
 * click stores the org chosen in the common filter, and the next init reads it back as the
 * default.
 */
package kd.fi.fa.utils;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;

/**
 * 表单、列表上组织和资产组织的权限范围
 */
public class FaFormPermissionUtil {

    /**
     * Page cache key holding, as a string, the org id last searched on.
     */
    private static final String CACHE_ORG = "org";

    /**
     * A filter column may name the org by id, name or number, and all three count as the org
     * field.
     */
    private static boolean isOrgField(String field) {
        return "org.id".equals(field) || "org.name".equals(field) || "org.number".equals(field);
    }

    private static boolean isAssetUnitField(String field) {
        return "assetunit.id".equals(field) || "assetunit.name".equals(field) || "assetunit.number".equals(field);
    }

    /**
     * 资产组织F7：只能选择有新增权限的叶子资产组织
     */
    public static void beforeAssetUnitSelectV2(String pageId, BeforeF7SelectEvent evt, String entityId) {
        // The cast assumes the F7 opens a list; the id filter is appended to any filters already
        // present.
        List<Long> assetUnits = FaPermissionUtils.getNewPermissionLeafAssetOrgV2(pageId, entityId);
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", assetUnits));
    }

    /**
     * 组织F7：只能选择有新增权限、指定视图（如 "10" 核算）下的叶子组织
     */
    public static void beforeOrgSelect_newPermissionLeafOrgV2(IFormView view, BeforeF7SelectEvent evt, String entityId, String orgViewType) {
        // NEWID selects the add permission, and orgViewType narrows the result to one organisation
        // view.
        List<Long> orgs = FaPermissionUtils.getPermissionLeafOrgIdsV2(view.getPageId(), entityId, FaPermissionUtils.NEWID, orgViewType);
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", orgs));
    }

    /**
     * 过滤面板中组织、资产组织F7：只列出有权限的范围
     */
    public static void initFilterContainerBeforeF7SelectV2(String pageId, BeforeFilterF7SelectEvent e, String entityId) {
        // Columns other than org and asset unit get no extra filter.
        String field = e.getFieldName();
        if (isOrgField(field)) {
            e.getQfilters().add(new QFilter("id", "in", FaPermissionUtils.getAllBookAndPermissionOrgsV2(pageId, entityId)));
        } else if (isAssetUnitField(field)) {
            e.getQfilters().add(new QFilter("id", "in", FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, entityId)));
        }
    }

    /**
     * 常用过滤中的组织：可选项为已建账簿的叶子组织，缺省为页面缓存中的组织（没有时取当前登录组织或第一个）
     */
    public static void filterContainerInitV2(FilterContainerInitArgs args, IPageCache pageCache, String pageId) {
        // Book orgs are read once and used for both the combo items and the fallback default.
        List<Long> bookOrgs = FaPermissionUtils.getAllBookOrgs();
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // Every common column is cast, so the event must hold only CommonFilterColumn
            // instances.
            CommonFilterColumn commFilter = (CommonFilterColumn) column;
            if (isOrgField(commFilter.getFieldName())) {
                commFilter.setComboItems(FaPermissionUtils.getLeafOrgCombos(bookOrgs));
                String cachedOrg = pageCache.get(CACHE_ORG);
                // A cached org wins. For example, after a search on org 100 the cache holds "100",
                // and reopening the panel defaults to 100 rather than the login org.
                Long defaultOrg = cachedOrg != null ? Long.valueOf(cachedOrg) : FaPermissionUtils.getDefaultAcctOrg(bookOrgs);
                // With neither a cached org nor a default one, the column keeps the default it
                // already had.
                if (defaultOrg != null) {
                    commFilter.setDefaultValue(defaultOrg.toString());
                }
            }
        }
    }

    /**
     * 记录常用过滤中选择的组织，供列表其他事件读取
     */
    public static void filterContainerSearchClick(FilterContainerSearchClickArgs args, IPageCache pageCache) {
        // The current common filter holds parallel lists under FieldName and Value; index i of one
        // matches index i of the other.
        Map<String, List<Object>> commonFilter = args.getSearchClickEvent().getCurrentCommonFilter();
        if (commonFilter == null) {
            return;
        }
        List<Object> fieldNames = commonFilter.get("FieldName");
        List<Object> values = commonFilter.get("Value");
        if (fieldNames == null || values == null) {
            return;
        }
        // Bounding by both sizes prevents an index error when the lists differ in length. If
        // several org columns carry values, the last one stays in the cache.
        for (int i = 0; i < fieldNames.size() && i < values.size(); i++) {
            // A null value leaves the previously cached org in place.
            if (isOrgField(String.valueOf(fieldNames.get(i))) && values.get(i) != null) {
                pageCache.put(CACHE_ORG, values.get(i).toString());
            }
        }
    }
}
