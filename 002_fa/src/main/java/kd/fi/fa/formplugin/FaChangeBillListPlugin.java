/*
 * Customises the change-bill list so that the list, its filters, voucher operations and exports
 * show change bills in readable form; each bill's field entries store the before and after values
 * of card fields as raw strings. On open, preOpenForm picks the default entry range from a bill
 * parameter. Each search caches the chosen entry entity, and beforeCreateListColumns reads it to
 * drop before/after columns that do not belong to the change types picked in the filter. The
 * nested ChangeBillListDataProvider adds the fieldentry columns it needs and rewrites each page's
 * stored ids, entity keys, amounts and flags into display text. afterQueryOfExport applies a
 * similar rewrite to exported rows. The page-cache keys "org", "orgs", query_range and notFirst
 * carry state between the filter, search and setFilter callbacks.
 */
package kd.fi.fa.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

/**
 * The list form calls these overrides at its own event points, so values that one callback needs
 * from another are passed through the page cache, not through instance fields.
 */
public class FaChangeBillListPlugin extends AbstractListPlugin {

    private static final String IS_CLICK_ORG = "isClickOrg";

    /**
     * Page-cache key where filterContainerSearchClick stores the selected entry entity and
     * beforeCreateListColumns reads it back. Before the first search the read returns null, and
     * the column pruning then falls to the "o_" prefixes.
     */
    private static final String KEY_CACHE_QUERY_RANGE = "query_range";
    /**
     * 原值变更相关的显示字段
     */
    private static final List<String> ORIGINAL_CHG_SHOW_FIELDS = Arrays.asList("m_changemode", "o_changemode", "m_originalval_chg", "o_originalval_chg");

    /**
     * 资产类别变更相关的显示字段
     */
    private static final List<String> ASSET_CAT_CHG_SHOW_FIELDS = Arrays.asList("m_deletemode", "m_addmode", "o_deletemode", "o_addmode");

    /**
     * Used only to record the IOException that filterContainerInit may catch while linking the org
     * filter.
     */
    private static Log logger = LogFactory.getLog(FaChangeBillListPlugin.class);

    @Override
    public void registerListener(EventObject evn) {
        super.registerListener(evn);
        // Subscribes to clicks on the tbmain toolbar so that its item-click events reach this
        // plugin.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 设置列表界面单据变更默认显示范围
        String showType = FaBillParamUtils.getStringValue(null, null, null, "changebill.list.default.range", false);
        String defaultRange;
        if ("C".equals(showType)) {
            defaultRange = "other_changebillentry";
        } else if ("B".equals(showType)) {
            defaultRange = "main_changebillentry";
        } else {
            defaultRange = "fieldentry";
        }
        ((ListShowParameter) e.getFormShowParameter()).setSelectedEntity(defaultRange);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String queryRange = getPageCache().get(KEY_CACHE_QUERY_RANGE);

        // 根据过滤条件中所选的变更类型，隐藏无关的变更前后列
        FilterContainer filterContainer =  this.getControl("filtercontainerap");
        ControlFilters controlFilters = filterContainer.getContext().getControlFilters();
        // Without control filters no change type can have been chosen, so every column stays.
        if (controlFilters == null) {
            return;
        }
        Map<String, ControlFilter> filterMap = controlFilters.getFilters();
        // 过滤条件中所选变更类型对应的变更项字段
        Set<String> cardFields4Items = new HashSet<>();
        // Each filter key that starts with the change-type id path or number path resolves the
        // selected values. cardFields4Items is reassigned rather than merged, so when both kinds
        // of key are present, the entry the loop reaches last decides the set.
        for (Map.Entry<String,ControlFilter> entry : filterMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(Fa.dot("changetype", "id"))) {
                // The values come from the whole filter map by the exact change-type key, not from
                // this entry's own value.
                Set<Object> values = FaChangeBillUtil.getValuesFromControlFilter(filterMap, Fa.dot("changetype", "id"));
                Set<Long> changeTypeIds = new HashSet<>();
                if (CollectionUtils.isEmpty(values)) {
                    // 未选变更类型，无需做过滤处理
                } else {
                    // Every selected value is parsed with Long.parseLong on its string form; a
                    // value that is not numeric throws NumberFormatException and stops the column
                    // build.
                    values.stream().forEach(t -> changeTypeIds.add(Long.parseLong(t.toString())));
                    cardFields4Items = FaChangeBillUtil.getChangeItemFieldByTypeIds(changeTypeIds);
                }
            } else if (key.startsWith(Fa.dot("changetype", "number"))) {
                Set<Object> values = FaChangeBillUtil.getValuesFromControlFilter(filterMap,
                        Fa.dot("changetype", "number"));
                Set<String> changeTypeNumbers = new HashSet<>();
                if (CollectionUtils.isEmpty(values)) {
                    // 未选变更类型，无需做过滤处理
                } else {
                    values.stream().forEach(t -> changeTypeNumbers.add(t.toString()));
                    cardFields4Items = FaChangeBillUtil.getChangeItemFieldByTypeNumbers(changeTypeNumbers);
                }
            }
        }

        if (CollectionUtils.isEmpty(cardFields4Items) || "fa_change_dept".equals(queryRange)) {
            // 未选变更类型或部门分配范围时不隐藏
            return;
        } else {
            boolean hasOriginalValItem = false, hasAssetCatItem = false;
            if (cardFields4Items.contains("originalval")) {
                hasOriginalValItem = true;
            }
            if (cardFields4Items.contains("assetcat")) {
                hasAssetCatItem = true;
            }

            // Any range other than main_changebillentry, including null and fieldentry, uses the
            // o_ prefixes. Example: range main_changebillentry with fields {originalval} keeps
            // m_bef_originalval and m_aft_originalval, while a column keyed "m_bef_assetcat.name"
            // reduces to m_bef_assetcat, has the prefix, is not kept, and is removed.
            String befPrefix, aftPrefix;
            if ("main_changebillentry".equals(queryRange)) {
                befPrefix = "m_bef_";
                aftPrefix = "m_aft_";
            } else {
                befPrefix = "o_bef_";
                aftPrefix = "o_aft_";
            }
            // 需要显示的变更项
            Set<String> needShowColumns = new HashSet<>(16);
            for (String cardField : cardFields4Items) {
                needShowColumns.add(befPrefix + cardField);
                needShowColumns.add(aftPrefix + cardField);
            }
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> needRemoveColumns = new ArrayList<>();
            if (!CollectionUtils.isEmpty(listColumns)) {
                for (IListColumn listColumn : listColumns) {
                    String listFieldKey = listColumn.getListFieldKey();
                    if (StringUtils.isEmpty(listFieldKey)) {
                        continue;
                    }

                    // Only the part before the first dot is compared, so a sub-property column
                    // such as "x.name" is kept or removed together with its base field x.
                    String columnField = listFieldKey.split("\\.")[0];
                    // 需要移除的变更项列字段
                    if (!needShowColumns.contains(columnField) &&
                            (columnField.startsWith(befPrefix) || columnField.startsWith(aftPrefix))) {
                        needRemoveColumns.add(listColumn);
                    }
                    // 未选原值变更项时隐藏原值变更相关列
                    if (ORIGINAL_CHG_SHOW_FIELDS.contains(columnField) && !hasOriginalValItem) {
                        needRemoveColumns.add(listColumn);
                    }
                    // 未选资产类别变更项时隐藏减少方式和增加方式列
                    if (ASSET_CAT_CHG_SHOW_FIELDS.contains(columnField) && !hasAssetCatItem) {
                        needRemoveColumns.add(listColumn);
                    }
                }
            }
            // Removal waits until after the loop so the list is not changed while it is being
            // iterated. A column may be queued by more than one rule; removeAll still removes it
            // from the list.
            listColumns.removeAll(needRemoveColumns);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so that every page loaded by this list goes through
        // ChangeBillListDataProvider's column additions and value rewriting.
        args.setListDataProvider(new ChangeBillListDataProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("previewvoucher".equals(type) || "generatevoucher".equals(type)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // 判断生成和预览凭证时，单据是否需要记账，否则提示。
            Set<Long> billIds = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                // Each selected primary key is cast to Long, so this path expects numeric bill
                // ids.
                long primaryKey = (Long) selectedRow.getPrimaryKeyValue();
                billIds.add(primaryKey);
            }
            StringBuilder billNos = new StringBuilder();
            // The query is limited to the selected ids, so its rows are exactly those selected
            // bills flagged "A". Try-with-resources closes the DataSet even if reading fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet("fa_change_dept",
                    "fa_change_dept",
                    "id,billno",
                    new QFilter[]{new QFilter("voucherflag", "=", "A"), new QFilter("id", "in", billIds)},
                    "")) {

                while (ds.hasNext()) {
                    // Bill numbers are joined with commas; for example, bills B1 and B2 become
                    // "B1,B2", which fills the {0} slot of the message.
                    if (billNos.length() > 0) {
                        billNos.append(',');
                    }
                    billNos.append(ds.next().getString("billno"));
                }
            }

            String logMessage = null;
            if (billNos.length() > 0) {
                logMessage = ResManager.loadKDString("当前变更单{0}无需记账。", "FaChangeBillListPlugin_0", "fi-fa-formplugin");
                logMessage = MessageFormat.format(logMessage, billNos.toString());
            }
            // When no selected bill matched, logMessage stays null and the operation continues.
            if (logMessage != null) {
                this.getView().showErrorNotification(logMessage);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In F7 lookup mode, and for any hyperlink other than vounchernumber, the default click
        // handling is left in place.
        if (!FaUtils.isF7(this.getView())) {
            BillList billList = (BillList) this.getControl("BillListAp");
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            if ("vounchernumber".equals(hyperClick.getFieldName())) {
                // 获取选择行的主键
                Object rowPk = FaUtils.getRowPk(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                // 取消默认处理，新增显示凭证界面的tab
                args.setCancel(true);
                // Cancelling first stops the default bill opening, and the gl_voucher form opens
                // in a new tab using the row key of the clicked bill.
                FaUtils.showTabForm("gl_voucher",
                        ResManager.loadKDString("凭证", "FaChangeBillListPlugin_1", "fi-fa-formplugin"),
                        rowPk, this.getView());
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
        super.filterContainerInit(filtercontainerinitargs);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        String orgFilterObjId = (String) paramMap.get("org");
        // The org parameter is cached only when the caller supplied it, and it is cached before
        // the next call, which receives this page cache and the key "org".
        if (orgFilterObjId != null) {
           this.getPageCache().put("org", orgFilterObjId);
        }
        try {
            String jsonString = FaFormUtils.linkOrgContainerInit(getPageCache(), this.getView(), "org");
            this.getPageCache().put("orgs",jsonString);
        } catch (IOException e) {
            // An IOException is only logged: "orgs" then stays unset, and the rest of the panel
            // setup still runs.
            logger.error(ThrowableHelper.toString(e));
        }
        //过滤权限范围内业务单元
        FaFormPermissionUtil.filterContainerInitV2(filtercontainerinitargs, this.getPageCache(),this.getView().getPageId());

        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();

        // This is the same serialized "filter" parameter that setFilter appends to every query.
        Object sFilter=paramMap.get("filter");
        QFilter filters = null;
        QFilter[] filterArray = null;
        if(sFilter!=null) {
            filters = QFilter.fromSerializedString(sFilter + "");
            // recombine splits the passed filter into its single conditions, so the changedate
            // conditions can be picked out one by one.
            filterArray = filters.recombine(); //重组过条件的内容
        }

        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            if ("changedate".equals(commFilter.getFieldName()) ) {
                if(sFilter!=null){
                    // When a filter was passed, the value of each changedate condition is cast to
                    // Date and written in the yyyy-MM-dd pattern as a default, so a condition
                    // holding a non-Date value throws ClassCastException. Without a passed filter,
                    // only the finaccountdate value "ismainpage" clears the default; any other
                    // value leaves it as it is.
                    final DateFormat df =new SimpleDateFormat("yyyy-MM-dd");
                    // 取传入条件中的变更日期作为默认值
                    List clearDateDefValue = Stream.of(filterArray).filter(v -> v.getProperty().equalsIgnoreCase("changedate"))
                            .map(v -> df.format((Date)v.getValue()))
                            .collect(Collectors.toList());
                    commFilter.setDefaultValues(clearDateDefValue);
                } else{
                    String finaccountdate = (String) paramMap.get("finaccountdate");
                    if (StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) {
                        commFilter.setDefaultValue("");
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Runs the permission handling first, then records the entry entity of this search for the
        // next column build.
        FaFormPermissionUtil.filterContainerSearchClick(args, this.getPageCache());

        // 维护当前-实体类型
        String queryRange =  args.getEntryEntity();
        this.getPageCache().put(KEY_CACHE_QUERY_RANGE, queryRange);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Lookups on the org id, number or name are limited to the org ids returned for
        // fa_change_dept on this page; lookups on other fields get no extra condition.
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_change_dept");
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 优先使用参数传入的过滤条件
        Object sFilter=this.getView().getFormShowParameter().getCustomParams().get("filter");
        if(sFilter!=null) {
            e.getQFilters().add(QFilter.fromSerializedString(sFilter + ""));
        }else{
            // 首次加载时追加参数传入的默认过滤条件
            List<QFilter> qFilters = e.getQFilters();
            String notFirst = this.getPageCache().get("notFirst");
            // The flag is set only after the default filter has actually been added. An empty
            // defortFilter returns before that, so the check runs again on the next query.
            if(notFirst == null || !notFirst.equals("1")) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Map<String, Object> paramMap = formShowParameter.getCustomParams();
                String defortfilter = (String) paramMap.get("defortFilter");
                if(defortfilter == null || defortfilter.length() <= 0)
                    return;
                qFilters.add(QFilter.fromSerializedString(defortfilter));
                // 标记已加载默认过滤条件
                this.getPageCache().put("notFirst","1");
            }
        }
    }

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        super.beforeQueryOfExport(e);

        // 导出变更后值时补充卡片id字段
        if (e.getSelectFields().contains("aftervalue")) {
            String selectFields = e.getSelectFields();
            selectFields += ",fieldentry.fincard1_id,fieldentry.realcard1_id,";
            e.setSelectFields(selectFields);
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // When isMainOtherEntryTemplate is true, only the inherited handling runs; otherwise the
        // inherited handling is not called and the passes below do all the work.
        if (FaChangeBillUtil.isMainOtherEntryTemplate(e)) {
            super.afterQueryOfExport(e);
            return;
        }
        DynamicObject[] queryValues = e.getQueryValues();

        // One org id per exported bill, in order; duplicates remain and are passed as they are to
        // the parameter lookup.
        List<Long> orgIdList = Arrays.stream(queryValues)
                .map(v -> v.getLong(Fa.id("org")))
                .collect(Collectors.toList());

        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList); // key:orgId ； value true/false （0/1）

        List<DynamicObject> typeFromCardRows = new ArrayList<>(20); // 类别来源卡片属性
        // Primary keys of the entries that need their type from a card; the second pass converts
        // only entries whose key is in this list.
        List<Long> typeFromCardEntries = new ArrayList<>();

        Set<Long> realCardIds = new HashSet<>();
        Set<Long> finCardIds = new HashSet<>();
        // 多类别基础资料名称转换
        for (DynamicObject queryValue : queryValues) {
            DynamicObjectCollection fieldentries = queryValue.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldentry : fieldentries) {
                String field = fieldentry.getString("field");
                Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                IDataEntityProperty prop = fieldTuple.item1;
                if (prop instanceof ItemClassProp) {
                    ItemClassProp itemClassProp = (ItemClassProp) prop;
                    String typePropName = itemClassProp.getTypePropName();
                    // 在同一卡片、同一使用部门的分录中查找类型字段的变更后值，作为基础资料实体
                    String baseEntityId = "";
                    String befTypeValue = null;
                    // With containsId false the key is realcard1_id-depreuse1_id-typePropName; for
                    // example, card 101, use 5 and type property T give "101-5-T". Another entry
                    // of the same bill matches when its own card, use and property name give the
                    // same text.
                    String key = genItemClassMapKey(fieldentry, typePropName, false);
                    // The first matching entry wins, and its after value is taken as the base-data
                    // entity key.
                    for (DynamicObject cpFieldEntry : fieldentries) {
                        String cpField = cpFieldEntry.getString("field");
                        Tuple<IDataEntityProperty, Boolean> cpFieldTuple = FaChangeBillUtils.parseField(cpField);
                        IDataEntityProperty cpProp = cpFieldTuple.item1;
                        String cpKey = genItemClassMapKey(cpFieldEntry, cpProp.getName(), false);
                        if (cpKey.equals(key)) {
                            baseEntityId = cpFieldEntry.getString("aftervalue");
                            if (cpFieldEntry.containsProperty("beforevalue")) {
                                befTypeValue = cpFieldEntry.getString("beforevalue");
                            }
                            break;
                        }
                    }
                    if (StringUtils.isEmpty(baseEntityId)) {
                        // 类型未变更，需从卡片上取类型实体，先记录
                        String[] split = field.split("\\.");
                        if ("fa_card_real".equals(split[0])) {
                            long realCard = fieldentry.getLong("realcard1_id");
                            realCardIds.add(realCard);
                        } else {
                            long finCard = fieldentry.getLong("fincard1_id");
                            finCardIds.add(finCard);
                        }
                        typeFromCardRows.add(queryValue);
                        typeFromCardEntries.add(Long.valueOf(fieldentry.getPkValue().toString()));
                        continue;
                    }
                    if (fieldentry.containsProperty("beforevalue")) {
                        // A stored before type of "0" or "null" means no entity, so
                        // getRowBaseDataName returns null for the before value.
                        String befEntityId = ("0".equals(befTypeValue) || "null".equals(befTypeValue)) ? null : befTypeValue;
                        // A new empty map is passed on each call, so before names looked up here
                        // are not reused across entries.
                        fieldentry.set("beforevalue", getRowBaseDataName(new HashMap<>(), befEntityId, fieldentry.getLong("beforevalue")));
                    }
                    // The after value must parse as a long; a non-numeric value throws
                    // NumberFormatException and stops the export.
                    long rawValue = Long.parseLong(fieldentry.getString("aftervalue"));
                    // The per-org flag is unboxed directly, so every exported bill's org is
                    // expected to have an entry in changeEmptyParam.
                    boolean changeNo = changeEmptyParam.get(queryValue.getLong(Fa.id("org"))).booleanValue();
                    if (changeNo && rawValue == 0L) { // 单据设置空值默认为空
                        fieldentry.set("aftervalue", null);
                        continue;
                    }
                    // Loads the record's id and name from the after entity; a missing record
                    // throws KDBizException with the id and the property's display name, which
                    // aborts the export.
                    DynamicObject dobj = BusinessDataServiceHelper.loadSingleFromCache(rawValue, baseEntityId,
                            "id,name");
                    if (dobj == null) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("找不到编码为%1$s的%2$s。",
                                                "FaChangeBillListPlugin_2",
                                                "fi-fa-formplugin"),
                                        rawValue,
                                        prop.getDisplayName()));
                    }
                    fieldentry.set("aftervalue", dobj.get("name").toString());
                }
            }
        }

        // 处理类别来源卡片数据
        Map<Object, DynamicObject> realCardMap = null;
        // Cards are loaded in one batch for each card entity, and only when some entry needs it;
        // otherwise the map stays null and the matching branch below is skipped.
        if (realCardIds.size() > 0) {
            realCardMap = BusinessDataServiceHelper.loadFromCache(realCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_real"));
        }
        Map<Object, DynamicObject> finCardMap = null;
        if (finCardIds.size() > 0) {
            finCardMap = BusinessDataServiceHelper.loadFromCache(finCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_fin"));
        }

        // Shared cache of entity key to id to name for the whole second pass, so each base-data
        // record is loaded once.
        Map<String, Map<Long, String>> baseDataNameMap = new HashMap<>(20);

        for (DynamicObject queryValue : typeFromCardRows) {
            DynamicObjectCollection fieldentries = queryValue.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldentry : fieldentries) {
                Object pkValue = fieldentry.getPkValue();
                // Other entries of a queued bill are skipped here and converted only by the last
                // pass.
                if (!typeFromCardEntries.contains(pkValue)) {
                    continue;
                }
                String field = fieldentry.getString("field");
                Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                IDataEntityProperty prop = fieldTuple.item1;
                if (!(prop instanceof ItemClassProp)) {
                    continue;
                }
                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();

                // Here the card entity is chosen from the extend name of the property's parent,
                // whereas the first pass used the first segment of the field key.
                String billName = ((ItemClassProp) prop).getParent().getExtendName();
                String entityId = null;
                if (realCardMap != null && "fa_card_real".equals(billName)) {
                    Long realcard = fieldentry.getLong("realcard1_id");
                    // The card's own type property gives the entity key that both the after and
                    // before ids refer to.
                    entityId = realCardMap.get(realcard).getString(typePropName);
                } else if (finCardMap != null && "fa_card_fin".equals(billName)) {
                    Long fincard = fieldentry.getLong("fincard1_id");
                    entityId = finCardMap.get(fincard).getString(typePropName);
                }
                // Without a card map or a type on the card, the entry keeps its raw ids.
                if (StringUtils.isEmpty(entityId)) {
                    continue;
                }
                long aftDataId = fieldentry.getLong("aftervalue");
                String aftBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, aftDataId);
                fieldentry.set("aftervalue", aftBaseDataName);
                if (fieldentry.containsProperty("beforevalue")) {
                    long befDataId = fieldentry.getLong("beforevalue");
                    String befBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, befDataId);
                    fieldentry.set("beforevalue", befBaseDataName);
                }
            }
        }

        // Every entry goes through this pass, including those resolved above. They pass through
        // unchanged because parseValue returns ItemClassProp values as they are.
        for (DynamicObject queryValue : queryValues) {
            long orgId = queryValue.getLong(Fa.id("org")); // 该单据的组织
            DynamicObjectCollection fieldentries = queryValue.getDynamicObjectCollection("fieldentry");

            for (DynamicObject fieldentry : fieldentries) {
                String field = fieldentry.getString("field");
                Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                IDataEntityProperty prop = fieldTuple.item1;
                // The field key is replaced only here, after the earlier passes that still need to
                // parse it.
                fieldentry.set("field", prop.getDisplayName());
                String afterValue = parseValue(fieldentry.getString("aftervalue"), prop, changeEmptyParam.get(orgId));
                fieldentry.set("aftervalue", afterValue);

                if (fieldentry.containsProperty("beforevalue")) {
                    String befValue;
                    String dbBefValue = fieldentry.getString("beforevalue");
                    // 基础资料字段且值为0或为空，不显示之前值
                    if (prop instanceof BasedataProp &&
                            ("0".equals(dbBefValue) || StringUtils.isEmpty(dbBefValue))) {
                        befValue = "";
                    } else {
                        befValue = parseValue(fieldentry.getString("beforevalue"), prop, changeEmptyParam.get(orgId));
                    }
                    fieldentry.set("beforevalue", befValue);
                }
            }
        }
    }

    /**
     * Empty input and ItemClassProp values, which are already names by now, are returned as they
     * are. An ItemClassTypeProp key K whose entity is displayed as N becomes "N(K)". A
     * BasedataProp id becomes the referenced record's name, or null when changeNo is set and the
     * id is 0. A missing record throws KDBizException. Any other property keeps its raw text.
     */
    private String parseValue(String rawValue, IDataEntityProperty prop, boolean changeNo) {
        if (StringUtils.isEmpty(rawValue)) {
            return rawValue;
        } else if (prop instanceof ItemClassProp) {
            return rawValue;
        } else if (prop instanceof ItemClassTypeProp) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(rawValue);
            String displayName = type.getDisplayName().getLocaleValue();
            return displayName + "(" + rawValue + ")";
        } else if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;

            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            String entityName = type.getName();
            // The stored base-data value must be numeric; otherwise Long.parseLong throws before
            // the zero check.
            long id = Long.parseLong(rawValue);
            if (changeNo && id == 0L) { // 单据设置空值默认为空
                return null;
            }
            DynamicObject dobj = BusinessDataServiceHelper.loadSingle(entityName, "id,name",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (dobj == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("找不到编码为%1$s的%2$s。",
                                        "FaChangeBillListPlugin_2",
                                        "fi-fa-formplugin"),
                                rawValue,
                                type.getDisplayName()));
            }
            return dobj.get("name").toString();
        } else {
            return rawValue;
        }
    }

    /**
     * Returns null for an empty entity key or a null or zero id. Otherwise it returns the name
     * cached per entity, loading from the cache service on a miss. If no record is found, the id
     * itself is returned as text and not stored; for example, entity E with a missing id 42 yields
     * "42" and is looked up again on the next call.
     */
    private static String getRowBaseDataName(Map<String, Map<Long, String>> baseDataNameMap, String entityId, Long dataId) {
        if (StringUtils.isEmpty(entityId) || dataId == null || dataId.equals(0L)) {
            return null;
        }
        String baseDataName = dataId.toString();
        if (baseDataNameMap.containsKey(entityId)) {
            Map<Long, String> nameMap = baseDataNameMap.get(entityId);
            // A key present with a null map is treated like a missing key: a map is created and
            // the record is loaded.
            if (nameMap == null) {
                nameMap = new HashMap<>(20);
                baseDataNameMap.put(entityId, nameMap);
                DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
                if (befObj != null) {
                    baseDataName = befObj.getString("name");
                    nameMap.put(dataId, baseDataName);
                }
            } else {
                if (!nameMap.containsKey(dataId)) {
                    DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
                    if (befObj != null) {
                        baseDataName = befObj.getString("name");
                        nameMap.put(dataId, baseDataName);
                    }
                } else {
                    baseDataName = nameMap.get(dataId);
                }
            }
        } else {
            Map<Long, String> nameMap = new HashMap<>(20);
            baseDataNameMap.put(entityId, nameMap);
            DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
            if (befObj != null) {
                baseDataName = befObj.getString("name");
                nameMap.put(dataId, baseDataName);
            }
        }
        return baseDataName;
    }

    /**
     * Builds [billId-]realcard1_id-depreuse1_id-fieldKey; for example, bill 7, card 101, use 5 and
     * field T give "7-101-5-T". The list provider passes true because one page mixes rows of many
     * bills, while the export passes false because it searches only within a single bill's
     * entries.
     */
    private static String genItemClassMapKey(DynamicObject row, String fieldKey, boolean containsId) {
        StringBuilder key = new StringBuilder();
        if (containsId) {
            key.append(row.getLong("id")).append("-"); // 变更单单据id
        }
        key.append(row.getLong("realcard1_id")).append("-"); // 卡片id
        key.append(row.getLong("depreuse1_id")).append("-"); // 折旧用途id
        key.append(fieldKey);
        return key.toString();
    }


    /**
     * Data provider installed for this list. It widens the queried field set for fieldentry and
     * rewrites each loaded page into display values before it reaches the grid.
     */
    private static class ChangeBillListDataProvider extends ListDataProvider {

        @Override
        public void setListFields(List<ListField> listFields) {
            // The distinct non-empty entity names of the list fields decide whether fieldentry
            // columns are shown at all.
            List<String> allEntityNames = listFields.stream()
                    .map(ListField::getEntityName)
                    .filter(t -> StringUtils.isNotEmpty(t))
                    .distinct()
                    .collect(Collectors.toList());
            // When no field belongs to fieldentry, the field list is used unchanged.
            if (!allEntityNames.contains("fieldentry")) {
                super.setListFields(listFields);
                return;
            }
            // basecurrency1 is always added so that the amount formatting in parseValue can read
            // the row's currency.
            ListField e = new ListField("basecurrency1");
            e.setFieldName("fieldentry.basecurrency1");
            listFields.add(e);

            Set<String> hasField = new HashSet<>(listFields.size());
            for (ListField field : listFields) {
                hasField.add(field.getFieldName());
            }

            // These additions make sure getData can read the field key, the depreciation use, the
            // before and after values, and fincard1 for the card currency, even when the list
            // layout does not show them.
            if (!hasField.contains("fieldentry.field")) {
                ListField f = new ListField("field");
                f.setFieldName("fieldentry.field");
                listFields.add(f);
                hasField.add(f.getFieldName());
            }
            if (!hasField.contains("fieldentry.depreuse1")) {
                ListField f = new ListField("depreuse1");
                f.setFieldName("fieldentry.depreuse1");
                listFields.add(f);
            }
            if (!hasField.contains("fieldentry.beforevalue")) {
                ListField f = new ListField("beforevalue");
                f.setFieldName("fieldentry.beforevalue");
                listFields.add(f);
            }
            if (!hasField.contains("fieldentry.aftervalue")) {
                ListField f = new ListField("aftervalue");
                f.setFieldName("fieldentry.aftervalue");
                listFields.add(f);
            }
            if (!hasField.contains("fieldentry.field")) {
                ListField f = new ListField("field");
                f.setFieldName("fieldentry.field");
                listFields.add(f);
            }
            if (!hasField.contains(Fa.dot("fieldentry", "fincard1"))) {
                ListField f = new ListField("fincard1");
                f.setFieldName(Fa.dot("fieldentry", "fincard1"));
                listFields.add(f);
            }
            super.setListFields(listFields);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            String VOUNCHERNUMBER = "vounchernumber";
            DynamicObjectCollection rows = super.getData(start, limit);

            Map<String, IDataEntityProperty> fieldPropMap = this.getFieldPropMap(rows);

            // 实体名_id -> 名称
            Map<String, String> valueNameMap = this.getChangeFieldValueNameMap(rows, fieldPropMap);

            List<DynamicObject> itemClassRows = new ArrayList<>(10); // 多类别基础资料字段所在行
            Map<String, String> itemClassEntityBefMap = new HashMap<>();
            Map<String, String> itemClassEntityAftMap = new HashMap<>();
            Map<String, String> itemClassTypeNameMap = new HashMap<>();
            for (DynamicObject row : rows) {
                DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
                // Rows from a query without the fieldentry.field column are returned as they were
                // loaded.
                if (!propertys.containsKey("fieldentry.field")) {
                    continue;
                }
                String fieldName = row.getString("fieldentry.field");
                if (fieldName == null) {
                    continue;
                }
                // Marks changes to fa_card_fin fields, whose amounts take their currency from the
                // card instead of the entry.
                boolean isFinChange = fieldName.contains("fa_card_fin");
                // Runs before the property lookup, so the depreciation use is cleared even for
                // rows whose property cannot be resolved.
                this.showDepreuse(row);
                IDataEntityProperty prop = fieldPropMap.get(fieldName);
                if (prop == null) {
                    continue;
                }
                if (prop instanceof ItemClassProp) {
                    itemClassRows.add(row);
                } else if (prop instanceof ItemClassTypeProp) { // 多类别基础资料类型字段
                    row.set("fieldentry.field", prop.getDisplayName());

                    String befEntity = row.getString("fieldentry.beforevalue");
                    // Empty, "0" or "null" before entities show as an empty cell and are not
                    // recorded for handleItemClassRows.
                    if (ObjectUtils.isEmpty(befEntity) || "0".equals(befEntity)
                            || "null".equals(befEntity)) {
                        row.set("fieldentry.beforevalue", null);
                    } else {
                        // Records this row's before entity under a bill-qualified key so the
                        // matching value row can find which entity its ids belong to.
                        itemClassEntityBefMap.put(genItemClassMapKey(row, prop.getName(), true), befEntity);
                        // Entity names are cached per page by key; for example, key K named N
                        // shows as "N(K)".
                        if (!itemClassTypeNameMap.containsKey(befEntity)) {
                            DynamicObject entityObj = BusinessDataServiceHelper.loadSingleFromCache(befEntity, "bos_entityobject");
                            itemClassTypeNameMap.put(befEntity, entityObj.getString("name"));
                        }
                        row.set("fieldentry.beforevalue", itemClassTypeNameMap.get(befEntity) + "(" + befEntity + ")");
                    }
                    String aftEntity = row.getString("fieldentry.aftervalue");
                    if (ObjectUtils.isEmpty(aftEntity) || "0".equals(aftEntity) || "null".equals(aftEntity)) {
                        row.set("fieldentry.aftervalue", null);
                    } else {
                        itemClassEntityAftMap.put(genItemClassMapKey(row, prop.getName(), true), aftEntity);
                        if (!itemClassTypeNameMap.containsKey(aftEntity)) {
                            DynamicObject entityObj = BusinessDataServiceHelper.loadSingle(aftEntity, "bos_entityobject");
                            itemClassTypeNameMap.put(aftEntity, entityObj.getString("name"));
                        }
                        row.set("fieldentry.aftervalue", itemClassTypeNameMap.get(aftEntity) + "(" + aftEntity + ")");
                    }

                } else {
                    row.set("fieldentry.field", prop.getDisplayName());
                    // The before value is converted first and the after value second. Both use the
                    // name map built above, so base-data values need no further loads here.
                    row.set("fieldentry.beforevalue", this.parseValue(row.getString("fieldentry.beforevalue"), prop, row, valueNameMap, isFinChange));
                    row.set("fieldentry.aftervalue", this.parseValue(row.getString("fieldentry.aftervalue"), prop, row, valueNameMap, isFinChange));
                }
            }
            // 处理多类别基础资料字段所在行
            this.handleItemClassRows(itemClassRows, itemClassEntityBefMap, itemClassEntityAftMap);

            return rows;
        }

        /**
         * Resolves each distinct field key once. Keys whose property cannot be found stay absent
         * from the map, so getData skips their rows, and getProperty is tried again for each such
         * row.
         */
        private Map<String, IDataEntityProperty> getFieldPropMap(DynamicObjectCollection rows) {
            Map<String, IDataEntityProperty> resultMap = new HashMap<>(4);
            for (DynamicObject row : rows) {
                DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
                if (!propertys.containsKey("fieldentry.field")) {
                    continue;
                }
                String fieldName = row.getString("fieldentry.field");
                if (fieldName == null || resultMap.containsKey(fieldName)) {
                    continue;
                }
                IDataEntityProperty prop = this.getProperty(fieldName);
                if (prop != null) {
                    resultMap.put(fieldName, prop);
                }
            }
            return resultMap;
        }

        /**
         * Groups the non-empty before and after ids of base-data rows by referenced entity, then
         * loads each entity once with id and its name property. Results are keyed "entity_id"; for
         * example, entity E with a before value of 3 and an after value of 4 gives one load with
         * ids {3,4} and keys "E_3" and "E_4".
         */
        private Map<String, String> getChangeFieldValueNameMap(DynamicObjectCollection rows, Map<String, IDataEntityProperty> fieldPropMap) {
            Map<String, Set<Long>> changeFieldIdsMap = new HashMap<>(8);
            Map<String, String> nameFieldMap = new HashMap<>(8);
            Map<String, String> resultMap = new HashMap<>(8);

            for (DynamicObject row : rows) {
                DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
                if (!propertys.containsKey("fieldentry.field")) {
                    continue;
                }
                String fieldName = row.getString("fieldentry.field");
                if (fieldName == null) {
                    continue;
                }
                IDataEntityProperty prop = fieldPropMap.get(fieldName);
                if (null == prop || !(prop instanceof BasedataProp)) {
                    continue;
                }

                BasedataProp basedataProp = (BasedataProp) prop;

                DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
                String entityName = type.getName();
                // The entity's name property decides which column is read as the display text;
                // putIfAbsent keeps the first one seen for each entity.
                String displayProp = ((RefEntityType) type).getNameProperty();
                nameFieldMap.putIfAbsent(entityName, displayProp);
                Set<Long> idSet = changeFieldIdsMap.get(entityName);
                if (null == idSet) {
                    idSet = new HashSet<>(8);
                    changeFieldIdsMap.put(entityName, idSet);
                }
                String beforeValue = row.getString("fieldentry.beforevalue");

                if (ObjectUtils.isEmpty(beforeValue) || "0".equals(beforeValue)
                        || "null".equals(beforeValue)) {
                } else {
                    // Stored ids must be numeric; otherwise Long.valueOf throws and the page fails
                    // to load.
                    idSet.add(Long.valueOf(beforeValue));
                }

                String afterValue = row.getString("fieldentry.aftervalue");
                if (ObjectUtils.isEmpty(afterValue) || "0".equals(afterValue)
                        || "null".equals(afterValue)) {
                } else {
                    idSet.add(Long.valueOf(afterValue));
                }
            }


            for (Map.Entry<String, Set<Long>> entry : changeFieldIdsMap.entrySet()) {
                String entityName = entry.getKey();
                Set<Long> fieldIdSet = entry.getValue();

                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, Fa.comma("id", nameFieldMap.get(entityName)),
                        new QFilter[]{new QFilter("id", "in", fieldIdSet)});
                for (DynamicObject data : dynamicObjects) {
                    // This key format must match the one built in parseValue, or base-data values
                    // would come back null.
                    String key = entityName.concat("_").concat(data.getString("id"));
                    String value = data.getString(nameFieldMap.get(entityName));
                    resultMap.put(key, value);
                }
            }
            return resultMap;
        }


        // 处理多类别基础资料字段所在行
        private void handleItemClassRows(List<DynamicObject> itemClassRows, Map<String, String> itemClassEntityBefMap,
                                         Map<String, String> itemClassEntityAftMap) {
            if (itemClassRows.size() == 0) {
                return;
            }
            Map<String, Map<Long, String>> baseDataNameMap = new HashMap<>(20);
            List<DynamicObject> typeFromCardRows = new ArrayList<>(20); // 类别来源卡片属性

            Set<Long> realCardIds = new HashSet<>();
            Set<Long> finCardIds = new HashSet<>();
            for (DynamicObject row : itemClassRows) {
                String fieldName = row.getString("fieldentry.field");
                IDataEntityProperty prop = this.getProperty(fieldName);
                if (prop == null) {
                    continue;
                }
                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();
                String key = genItemClassMapKey(row, typePropName, true);
                String befEntityId = itemClassEntityBefMap.get(key);
                String aftEntityId = itemClassEntityAftMap.get(key);
                // If only one side's type changed, the other side's entity key is empty, so
                // getRowBaseDataName returns null for that value.
                if (StringUtils.isEmpty(befEntityId) && StringUtils.isEmpty(aftEntityId)) {
                    // 类型未变更，需从卡片上取类型实体，先记录
                    typeFromCardRows.add(row);
                    // The first segment of the field key decides whether the real or the fin card
                    // id is collected.
                    String[] split = fieldName.split("\\.");
                    if ("fa_card_real".equals(split[0])) {
                        Long realcard = row.getLong("realcard1_id");
                        realCardIds.add(realcard);
                    } else {
                        Long fincard = row.getLong("fincard1_id");
                        finCardIds.add(fincard);
                    }
                    continue;
                }
                row.set("fieldentry.field", prop.getDisplayName()); // 项目
                Long befDataId = row.getLong("fieldentry.beforevalue"); // 之前值
                String befBaseDataName = getRowBaseDataName(baseDataNameMap, befEntityId, befDataId);
                row.set("fieldentry.beforevalue", befBaseDataName);

                long aftDataId = row.getLong("fieldentry.aftervalue"); // 之后值
                String aftBaseDataName = getRowBaseDataName(baseDataNameMap, aftEntityId, aftDataId);
                row.set("fieldentry.aftervalue", aftBaseDataName);
            }
            // 处理类别来源卡片数据
            Map<Object, DynamicObject> realCardMap = null;
            // Each card entity is loaded in one batch, and only when some queued row needs it.
            if (realCardIds.size() > 0) {
                realCardMap = BusinessDataServiceHelper.loadFromCache(realCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_real"));
            }
            Map<Object, DynamicObject> finCardMap = null;
            if (finCardIds.size() > 0) {
                finCardMap = BusinessDataServiceHelper.loadFromCache(finCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_fin"));
            }
            for (DynamicObject row : typeFromCardRows) {
                String fieldName = row.getString("fieldentry.field");
                IDataEntityProperty prop = this.getProperty(fieldName);
                if (prop == null) {
                    continue;
                }
                row.set("fieldentry.field", prop.getDisplayName()); // 项目

                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();

                String[] split = fieldName.split("\\.");
                String entityId = null;
                // fa_card_real rows read the real card map; every other row reads the fin card map
                // when it was loaded.
                if (realCardMap != null && "fa_card_real".equals(split[0])) {
                    Long realcard = row.getLong("realcard1_id");
                    entityId = realCardMap.get(realcard).getString(typePropName);
                } else if (finCardMap != null) {
                    Long fincard = row.getLong("fincard1_id");
                    entityId = finCardMap.get(fincard).getString(typePropName);
                }
                // The field name has already been replaced at this point, so a row without a type
                // entity shows the property's display name with its raw ids.
                if (StringUtils.isEmpty(entityId)) {
                    continue;
                }
                Long befDataId = row.getLong("fieldentry.beforevalue"); // 之前值
                String befBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, befDataId);
                row.set("fieldentry.beforevalue", befBaseDataName);

                long aftDataId = row.getLong("fieldentry.aftervalue"); // 之后值
                String aftBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, aftDataId);
                row.set("fieldentry.aftervalue", aftBaseDataName);
            }
        }

        /**
         * Clears the depreciation use on every row whose field key does not start with
         * fa_card_fin; an empty key is left untouched.
         */
        void showDepreuse(DynamicObject row) {
            String fieldName = row.getString("fieldentry.field");
            if (!fieldName.isEmpty()) {
                String[] fieldArr = fieldName.split("\\.");
                if (!fieldArr[0].equals("fa_card_fin")) {
                    row.set("fieldentry.depreuse1", null);// 非财务卡片变更不显示折旧用途
                }
            }
        }

        /**
         * Base-data values come from the batched name map, and "0", "null" or a missing name give
         * null. Amounts are formatted with the currency's precision and sign; fin-card changes use
         * the card's currency field named by the amount's control property, and the default is 2
         * decimals with no sign. Boolean "1" gives the localized "yes", and anything else gives
         * "no". A numerically zero preusingamount, such as "0.00", is hidden.
         */
        private String parseValue(String rawValue, IDataEntityProperty prop, DynamicObject row, Map<String,
                String> valueNameMap, boolean isFinChange) {
            if (prop instanceof BasedataProp) {
                if (ObjectUtils.isEmpty(rawValue) || "0".equals(rawValue)
                        || "null".equals(rawValue)) {
                    return null;
                }
                BasedataProp basedataProp = (BasedataProp) prop;
                DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
                String entityName = type.getName();
                String key = entityName.concat("_").concat(rawValue);
                return valueNameMap.get(key);
            } else if (prop instanceof AmountProp) {
                // 金额字段按币别精度和符号格式化
                DynamicObject currency = row.getDynamicObject("fieldentry.basecurrency1");
                // 财务卡片变更取卡片上对应的币别
                if (isFinChange) {
                    String currencyFieldName = ((AmountProp) prop).getControlPropName();

                    DynamicObject finCard = row.getDynamicObject(Fa.dot("fieldentry", "fincard1"));
                    if (finCard != null) {
                        currency = finCard.getDynamicObject(currencyFieldName);
                    }
                }
                // These defaults apply when neither the entry nor the card supplies a currency.
                int amtprecision = 2;
                String sign = "";
                if (currency != null) {
                    amtprecision = currency.getInt("amtprecision");
                    sign = currency.getString("sign");
                }
                // The loop adds the decimal point once before the first zero; for example,
                // precision 2 gives ",###,##0.00", so "1234.5" with sign S shows as "S1,234.50",
                // and precision 0 gives ",###,##0" with no decimal point.
                StringBuilder fmtSb = new StringBuilder(",###,##0");
                for (int i = 0; i < amtprecision; i++) {
                    if (i == 0) {
                        fmtSb.append('.');
                    }
                    fmtSb.append('0');
                }
                DecimalFormat df = new DecimalFormat(fmtSb.toString());
                return sign + df.format(new BigDecimal(rawValue));
            } else if (prop instanceof BooleanProp) {
                Boolean value = rawValue.equals("1");
                return value ? ResManager.loadKDString("是", "FaChangeBillListPlugin_3",
                        "fi-fa-formplugin") : ResManager.loadKDString("否", "FaChangeBillListPlugin_4",
                        "fi-fa-formplugin");
            } else if ("preusingamount".equals(prop.getName())) {
                //  数字0不显示
                return (new BigDecimal(rawValue).compareTo(BigDecimal.ZERO) == 0) ? null : rawValue;
            } else {
                return rawValue;
            }
        }

        /**
         * Expects a key of the form card.property. A first segment matching fa_card_real, ignoring
         * case, searches the real card type; any other prefix searches the fin card type. The
         * first property whose name matches, ignoring case, is returned, or null when none
         * matches.
         */
        private IDataEntityProperty getProperty(String fieldName) {
            String[] split = fieldName.split("\\.");// cardname.fieldName
            DataEntityPropertyCollection props = null;
            if ("fa_card_real".equalsIgnoreCase(split[0])) {
                MainEntityType realType = EntityMetadataCache.getDataEntityType("fa_card_real");
                props = realType.getProperties();
            } else {
                MainEntityType finType = EntityMetadataCache.getDataEntityType("fa_card_fin");
                props = finType.getProperties();
            }
            for (IDataEntityProperty prop : props) {
                if (split[1].equalsIgnoreCase(prop.getName())) {
                    return prop;
                }
            }
            return null;
        }
    }

}
