/*
 * Serves the list of initial physical (real) asset cards. setFilter limits each query to initial,
 * original cards and adds further conditions only when the list was not opened by a trackdown.
 * filterContainerInit presets the asset-organization filter from an init-guide organization;
 * otherwise it loads linked organizations and permissions and, on a trackdown, presets the
 * organizations it was passed. filterContainerSearchClick writes the organization chosen in the
 * custom filter to the page cache. When the trackdown operation finishes, the financial-card list
 * opens for the selected rows, carrying their ids, numbers and organizations as custom parameters.
 */
package kd.fi.fa.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

public class FaInitRealListPlugin extends FaFilterList {

    /**
     * Page-cache key set to "yes" once a search is made with an org.id custom filter; it is stored
     * next to the "org" key written at the same time.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    /**
     * Operation key that afterDoOperation sends to showFincardList.
     */
    private static final String OP_TRACKDOWN_FIN_CARD = "trackdowninitfin";
    private static Log logger = LogFactory.getLog(FaInitRealListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // 自定义一个初始化实物卡片列表过滤sql
        List<QFilter> qFilters = e.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // These two conditions apply on every entry path, trackdown included.
        qFilters.add(new QFilter("initialcard", "=", "1"));
        qFilters.add(new QFilter("originaldata", "=", Boolean.TRUE));
        // The trackdowninitrealcard parameter marks a trackdown from downstream; when it is
        // present, only the two conditions above apply and the inherited steps and master filter
        // are skipped.
        if (null == paramMap.get("trackdowninitrealcard")) {
            this.disposeClosePeriod(e);
            appendFilter(e);
            if (null != paramMap.get("realCardMaster")) {
                // The realCardMaster parameter is used as it stands as the operand of the "in"
                // condition on masterid.
                qFilters.add(new QFilter("masterid", "in", paramMap.get("realCardMaster")));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 从初始化向导进入时，资产组织过滤字段默认为向导组织对应的资产组织
        Object orgId = this.getView().getFormShowParameter().getCustomParam("initGuide.orgId");
        // The presetting below runs only when the list was opened from the initialization guide
        // with an organization id.
        if (orgId != null) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "fisasset",
                    new QFilter("id", "=", orgId).toArray());
            boolean isAsset = org.getBoolean("fisasset");
            long assetOrgId = 0;
            if (!isAsset) {
                // 非资产组织时取其对应的资产组织
                assetOrgId = OrgUnitServiceHelper.getToOrg("10", "09", Long.valueOf(orgId.toString()), true);
            } else {
                assetOrgId = Long.parseLong(orgId.toString());
            }
            // If no positive asset-organization id results, the guide branch is left and the
            // normal initialization below runs.
            if (assetOrgId > 0) {
                String ASSETUNITNAME = "assetunit.name";
                String ASSETUNIT_ID = "assetunit.id";
                final List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
                for (FilterColumn listFilter : listFilterColumns) {
                    CommonFilterColumn
                            commFilter = (CommonFilterColumn) listFilter;
                    String fieldName = commFilter.getFieldName();
                    // Either the name column or the id column of the asset unit takes the preset.
                    if (ASSETUNITNAME.equals(fieldName) || ASSETUNIT_ID.equals(fieldName)) {
                        // A single combo item holding the asset organization's id and name makes
                        // that organization the only choice in this filter.
                        ComboItem comboItem = new ComboItem();
                        comboItem.setValue(assetOrgId + "");
                        // 根据Id获取组织名称
                        org = QueryServiceHelper.queryOne("bos_org", "name",
                                new QFilter("id", "=", assetOrgId).toArray());
                        comboItem.setCaption(new LocaleString(org.getString("name")));
                        List<ComboItem> comboItems = new ArrayList<>();
                        comboItems.add(comboItem);
                        commFilter.setComboItems(comboItems);

                        commFilter.setDefaultValue(assetOrgId + "");
                        commFilter.setDefValue(assetOrgId + "");
                        // Returning at the first matching column also skips the
                        // linked-organization loading, the permission setup and the trackdown
                        // defaults below.
                        return;
                    }
                }
            }
        }

        try {
            // The linked-organization JSON is cached under "assetunits"; an IOException is only
            // logged, so initialization goes on.
            String jsonString = FaFormUtils.linkOrgContainerInit(this.getPageCache(), this.getView(), "assetunit");
            this.getPageCache().put("assetunits", jsonString);
        } catch (IOException e) {
            this.logger.error(ThrowableHelper.toString(e));
        }
        // 根据当前用户以及单据的处理动作查询用户拥有权限的组织范围
        FaFormPermissionUtil.filterContainerInitV2(args, getPageCache(), this.getView().getPageId());

        //下游过来-初始化财务卡片追踪到实物，资产组织过滤字段默认值赋值
        if (null != this.getView().getFormShowParameter().getCustomParam("trackDownInitFin") || null != this.getView().getFormShowParameter().getCustomParam("trackdowninitrealcard")) {
            // Reached when the view was opened with either trackdown parameter, the one set by
            // showFincardList or the one checked in setFilter.
            final List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> paramMap = formShowParameter.getCustomParams();
            for (FilterColumn listFilter : listFilterColumns) {
                CommonFilterColumn
                        commFilter = (CommonFilterColumn) listFilter;
                String field = commFilter.getFieldName();
                if ("assetunit.name".equals(field) || "assetunit.id".equals(field)) {
                    // The "assetunit" parameter is read as a list; its items become string default
                    // values, so ids 101 and 102 give "101" and "102". A missing or empty list
                    // leaves the defaults as they are.
                    List<Object> orgIdList = (List<Object>) paramMap.get("assetunit");
                    if (orgIdList != null && !orgIdList.isEmpty()) {
                        commFilter.setDefaultValues(orgIdList.stream().map(Object::toString).toArray());
                    }
                }
            }
        }

    }


    /**
     * @Description 过滤栏中公共过滤条件点击查询事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        // 记录常用过滤中选择的组织，并标记已点击组织
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Filter values are grouped by filter kind. Because of the else-if chain, the scheme and
        // fast lists are looked at only when there is no custom list, and for them an empty list
        // only causes an early return.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        if (customlist != null) {
            if (customlist.size() == 0) {
                return;
            }
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> filterMap = customlist.get(i);
                List<Object> listValue = filterMap.get("Value");
                List<Object> listFieldName = filterMap.get("FieldName");
                // FieldName and Value are parallel lists paired by index j; if several org.id
                // entries appear, the last one is the value left in the cache.
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("org.id")) {
                        String key = (String) listValue.get(j);
                        this.getPageCache().put("org", key);
                        this.getPageCache().put(IS_CLICK_ORG, "yes");
                    }
                }
            }
        } else if (schemelist != null) {
            if (schemelist.size() == 0) {
                return;
            }
        } else if (fastlist != null) {
            if (fastlist.size() == 0) {
                return;
            }
        }
    }

    /**
     * Limits the F7 choices in the filter bar to the organizations the current user is permitted
     * to use for fa_initcard_real.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // 根据当前用户以及单据的处理动作查询用户拥有权限的组织范围
        FaFormPermissionUtil.initFilterContainerBeforeF7SelectV2(getView().getPageId(), e, "fa_initcard_real");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The parent handling runs first; only the trackdown key then triggers an extra action.
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case OP_TRACKDOWN_FIN_CARD:
                showFincardList();
                break;
            default:
                break;
        }
    }

    /**
     * Gathers the selected real cards and opens the bos_list view of fa_initcard_fin in a new main
     * tab, or throws when no financial card is linked.
     */
    private void showFincardList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The set removes duplicate organizations, while the two lists keep one entry per card:
        // two selected cards of the same organization give one org id but two numbers and two
        // master ids.
        Set<String> orgIdList = new HashSet<>(1);
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<String> finNumberList = new ArrayList<>(1);
        List<Long> realCardIdList = new ArrayList<>(1);
        // Selected primary keys are collected into a set, and the cards are then read again by id
        // to get masterid, org and number.
        Set<Object> selectRowIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        DynamicObjectCollection selectCards = QueryServiceHelper.query("fa_initcard_real", Fa.comma(new String[]{"masterid", "org", "number"}), new QFilter[]{new QFilter("id", "in", selectRowIds)});
        for (DynamicObject card : selectCards) {
            orgIdList.add(card.getString("org"));
            realCardIdList.add(card.getLong("masterid"));
            finNumberList.add(card.getString("number"));
        }
        parameter.getCustomParams().put("finNumber", finNumberList);
        // realCard carries the selected row ids, while masterId carries the master ids that the
        // financial cards refer to.
        parameter.getCustomParams().put("realCard", selectRowIds);
        parameter.getCustomParams().put("masterId", realCardIdList);
        parameter.getCustomParams().put("orgId", orgIdList);
        parameter.getCustomParams().put("trackDownInitFin", true);
        // Financial cards are matched through realcardmasterid against the selected cards' master
        // ids.
        QFilter qrealcard = new QFilter("realcardmasterid", "in", realCardIdList);
        DynamicObjectCollection fins = QueryServiceHelper.query("fa_initcard_fin", "id", qrealcard.toArray());
        // With no linked financial card, a business exception stops the action before any form is
        // shown.
        if (fins.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("下游无关联财务卡片。", "FaInitRealListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }

        // The bill form id tells the generic bos_list form which entity to list.
        parameter.setBillFormId("fa_initcard_fin");
        this.getView().showForm(parameter);
    }
}
