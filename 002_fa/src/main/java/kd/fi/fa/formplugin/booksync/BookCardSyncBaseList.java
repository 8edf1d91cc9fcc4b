/*
 * Reshapes the filter panel's conditions for a list of asset cards being synced between books, and
 * reports on sync tasks. setFilter takes the depreciation-use, period and period-type conditions
 * out of the query filters. It resolves each one to a single record and stores org, target
 * depreciation use, period type and period in the page cache. It then adds custom filters that
 * left-join the destination card entry, and beforeCreateListDataProvider installs
 * BookCardSyncListProvider in place of the default provider. filterContainerInit fills the org,
 * period-type and period defaults, and writes "hasOrg" as "false" when no org qualifies, which
 * makes setFilter return no rows. When the period type changes, filterContainerSearchClick picks a
 * period and stores it under "filter_changed_period", and filterContainerAfterSearchClick reads it
 * back to rebuild the period combo.
 */
package kd.fi.fa.formplugin.booksync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.booksync.BookSyncTaskHelper;
import kd.fi.fa.business.booksync.BookSyncTaskResult;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.template.ShortCutListPlugin;

public class BookCardSyncBaseList extends ShortCutListPlugin {
    /**
     * Page cache keys written by setFilter. CACHE_FILTER_PERIODTYPE is also read back by
     * setInitDefaultItem, so a later re-initialisation keeps the period type that was last
     * searched.
     */
    protected static String CACHE_FILTER_ORG = "filter_org";
    protected static String CACHE_FILTER_DEPREUSE = "filter_depreuse";
    protected static String CACHE_FILTER_PERIODTYPE = "filter_periodtype";
    protected static String CACHE_FILTER_PERIOD = "filter_period";
    /**
     * Only setInitDefaultItem writes this key, and only the value "false". A missing entry is
     * treated as having orgs, because setFilter tests for "false" and nothing else.
     */
    protected static String CACHE_KEY_HASORG = "hasOrg";

    // region ShortCut
    private static String[] shortCuts = new String[]{"barsynctask"};

    @Override
    protected String[] getShortCutCtlKeys() {
        return shortCuts;
    }

    //endregion

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 把过滤插件的cache设置好，sql创建使用
        List<QFilter> depreUseFilter = new ArrayList<QFilter>(2);
        // Each list holds conditions taken out of the event. extractCopyQFilter rewrites each one
        // so it addresses the referenced entity directly, which lets it be used against
        // fa_depreuse or bd_period.
        List<QFilter> periodFilter = new ArrayList<QFilter>(2);

        // 把主组织过滤值放入缓存
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            // The main-org filter value is stored as a Base64-serialized list of org keys. Without
            // a main-org filter the cache entry is not touched and keeps any earlier value.
            List orgPks = (List) mainOrgQFilter.getValue();
            getPageCache().put(CACHE_FILTER_ORG, SerializationUtils.serializeToBase64(orgPks));
        }

        // 数据同步状态处理 为空在后续的处理中合并入
        QFilter syncStatusFilter = null;

        // 过滤分离处理
        List<QFilter> mergeQFilters = e.getQFilters();
        // An explicit iterator is used so matched conditions can be removed from the event's list
        // in place. Removed conditions no longer take part in the standard list query.
        Iterator<QFilter> iterator = mergeQFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            // For example, a condition "filterdepreuse.number = X" is copied as "number = X" for
            // the fa_depreuse lookup, and the original is then removed.
            if (property.startsWith("filterdepreuse.")) {
                // 获取目标折旧用途过滤
                depreUseFilter.add(extractCopyQFilter("filterdepreuse", filter));
                iterator.remove();
            } else if (property.startsWith("period.")) {
                // 获取期间的过滤
                periodFilter.add(extractCopyQFilter("period", filter));
                iterator.remove();
            } else if (property.startsWith("assetbook.periodtype.")) {
                // 账簿类型过滤
                iterator.remove();
            } else if ("destcardentry.syncstatus".equals(property)) {
                // 同步状态过滤因为有特殊NULL走过滤单独处理后在后续构造sql用的Filters重新加入
                Object value = filter.getValue();
                // Only an "in" condition whose values include "A" is rewritten: in ('A','B')
                // becomes in ('A','B') or is null. Any other syncstatus condition stays in the
                // event list unchanged.
                if ("in".equals(filter.getCP())) {
                    List valItem = (List) value;
                    if (valItem.contains("A")) {
                        QFilter copyFilter = filter.copy();
                        copyFilter.or(new QFilter("destcardentry.syncstatus", "is null", null));
                        iterator.remove();
                        syncStatusFilter = copyFilter;
                    }
                }
            }
        }

        // The rewritten status condition goes back as a custom filter after the loop, so it is
        // applied together with the left join built below.
        if (syncStatusFilter != null) {
            e.getCustomQFilters().add(syncStatusFilter);
        }

        // "0" means no depreciation-use condition was given. It is still cached, and
        // Long.parseLong turns it into 0 in the join condition.
        String depreuseId = "0";
        // 转换为DepreUseid
        if (!CollectionUtils.isEmpty(depreUseFilter)) {
            // The conditions must match exactly one fa_depreuse record. No match or several
            // matches stop the search with a business exception instead of picking one.
            Map<Object, DynamicObject> depreuseMap = BusinessDataServiceHelper.loadFromCache("fa_depreuse", "id", depreUseFilter.toArray(new QFilter[0]));
            if (depreuseMap == null || depreuseMap.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("获取不到目标账簿折旧用途，请检查过滤设置。", "BookCardSyncBaseList_1", "fi-fa-formplugin"));
            }
            if (depreuseMap.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("存在多个目标账簿折旧用途，请检查过滤设置。", "BookCardSyncBaseList_2", "fi-fa-formplugin"));
            }
            depreuseId = depreuseMap.entrySet().iterator().next().getKey().toString();
        }
        getPageCache().put(BookCardSyncBaseList.CACHE_FILTER_DEPREUSE, depreuseId);

        // periodId "0" and periodTypeId 0 remain when no period condition was given. The check
        // below then turns that into an empty list.
        String periodId = "0";
        Long periodTypeId = 0L;
        // 基于期间的Filter转换为PeriodId
        if (!CollectionUtils.isEmpty(periodFilter)) {
            Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id,periodtype", periodFilter.toArray(new QFilter[0]));
            if (periodMap == null || periodMap.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("获取不到期间，请检查过滤设置。", "BookCardSyncBaseList_3", "fi-fa-formplugin"));
            }
            if (periodMap.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("存在多个期间，请检查过滤设置。", "BookCardSyncBaseList_4", "fi-fa-formplugin"));
            }
            DynamicObject period = periodMap.entrySet().iterator().next().getValue();
            periodId = period.getPkValue().toString();
            // The period's type becomes the value of the assetbook.periodtype filter added below.
            // This replaces the period-type condition that was removed in the loop.
            periodTypeId = period.getLong(Fa.id("periodtype"));
            // 保留期间类型Id供切换账簿更新期间控件参考用
            getPageCache().put(BookCardSyncBaseList.CACHE_FILTER_PERIODTYPE, String.valueOf(periodTypeId));
        }
        getPageCache().put(BookCardSyncBaseList.CACHE_FILTER_PERIOD, periodId);
        String hasOrg = getPageCache().get(CACHE_KEY_HASORG);
        // The always-false "1 != 1" empties the list when the user has no eligible org or no
        // period was resolved. This keeps cards from being listed without a period.
        if ("false".equals(hasOrg) || StringUtils.isEmpty(periodId) || "0".equals(periodId)) {
            e.getCustomQFilters().add(QFilter.of("1 != 1"));
        } else {
            // 构造拉平的账卡过滤条件
            e.getCustomQFilters().add(new QFilter("assetbook.periodtype", "=", periodTypeId));
            // Source rows are limited to cards of the default depreciation use, in books of the
            // resolved period type.
            e.getCustomQFilters().add(new QFilter("depreuse", "=", FaBizUtils.getDefaultDepreUse().getLong("id")));
            // 用Join方式把目标折旧字段带入
            QFilter joinFilter = QFilter.join("id", "destcardentry.id", QFilter.of("destcardentry.destdepreuse = " + Long.parseLong(depreuseId)), ORMHint.JoinHint.LEFT, false);
            e.getCustomQFilters().add(joinFilter);

            // The OR keeps rows where the left join found no entry (destdepreuse null) and drops
            // entries that belong to other depreciation uses.
            e.getCustomQFilters().add(
                    new QFilter("destcardentry.destdepreuse", "=", Long.parseLong(depreuseId))
                            .or(
                                    new QFilter("destcardentry.destdepreuse", "is null", null)
                            ));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The base plugin runs first; its provider is then replaced by BookCardSyncListProvider.
        args.setListDataProvider(new BookCardSyncListProvider());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The sync task list opens as a bos_list of fa_booksync_task in a new main tab.
        if ("barsynctask".equals(itemKey)) {
            ListShowParameter showParam = new ListShowParameter();
            showParam.setBillFormId("fa_booksync_task");
            showParam.setFormId("bos_list");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParam);
        }
    }

    // 卡片编号点击查看
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object pkObject = currentRow.getPrimaryKeyValue();
        // Only clicks on the "number" column are intercepted. The default hyperlink action is
        // cancelled and the card opens in fa_card_fin by the row's primary key; clicks on other
        // fields keep the default behaviour.
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            BillShowParameter fsp = new BillShowParameter();
            fsp.setFormId("fa_card_fin");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setPkId(pkObject);
            // The same permission item id is passed to getAllPermOrgs in
            // filterContainerBeforeF7Select.
            fsp.setPermissionItemId("47150e89000000ac");
            fsp.setStatus(OperationStatus.ADDNEW);

            getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only callbacks with action id "datasync" are handled. With no return data the list
        // simply refreshes.
        if ("datasync".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                getView().invokeOperation("refresh");
                return;
            }
            Map<String, Object> taskResultMap = (Map) returnData;
            String taskInfoStr = (String) taskResultMap.get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                // The task info arrives as a JSON-serialized TaskInfo under "taskinfo". If the
                // task has not ended, nothing is shown and the list is not refreshed.
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // 任务执行完成后进行提示
                if (taskInfo.isTaskEnd()) {
                    String batchNo = taskInfo.getId();
                    // The task id serves as the batch number for looking up the sync result.
                    BookSyncTaskResult result = BookSyncTaskHelper.queryBatchTaskInfo(batchNo);
                    if (result != null) {
                        // 提示
                        if (result.getTotalOrg() == 1) {
                            if (StringUtils.isNotEmpty(result.getMessage())) {
                                getView().showTipNotification(
                                        String.format(ResManager.loadKDString("数据同步失败:%s", "BookCardSyncBaseList_8", "fi-fa-formplugin"),
                                                result.getMessage()));
                            } else {
                                getView().showSuccessNotification(String.format(
                                        ResManager.loadKDString("数据同步完成，成功%1$s条，失败%2$s条。", "BookCardSyncBaseList_6", "fi-fa-formplugin"), result.getSuccessData(),
                                        result.getTotalData() - result.getSuccessData()));
                            }
                        } else {
                            getView().showSuccessNotification(String.format(
                                    ResManager.loadKDString("数据同步完成，成功%1$s家组织，失败%2$s家组织。",
                                            "BookCardSyncBaseList_7", "fi-fa-formplugin"),
                                    result.getSuccessOrg(), result.getTotalOrg() - result.getSuccessOrg()));
                        }
                    }
                    // The list refreshes once the task has ended, even when no batch result was
                    // found.
                    getView().invokeOperation("refresh");
                }
            }
        }
    }

    // region FilterPlugin
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Columns are sorted by field name. Every column other than org, period type and period
        // gets its first combo item as default through setColumnDefVal.
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();

        CommonFilterColumn orgCol = null;
        CommonFilterColumn periodTypeCol = null;
        CommonFilterColumn periodCol = null;
        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commFilterCol = (CommonFilterColumn) filterColumn;

            String field = commFilterCol.getFieldName();
            if ("org.name".equals(field) || "org.number".equals(field) || "org.id".equals(field)) {
                // 主组织
                orgCol = commFilterCol;
            } else if ("assetbook.periodtype.number".equals(field)) {
                // 账簿类型
                periodTypeCol = commFilterCol;
            } else if ("period.id".equals(field)) {
                // 期间
                periodCol = commFilterCol;
            } else {
                setColumnDefVal(commFilterCol);
            }
        }

        // Defaults for org, period type and period are set only when all three columns exist;
        // setInitDefaultItem returns early otherwise.
        setInitDefaultItem(orgCol, periodTypeCol, periodCol);
    }

    /**
     * Loads the given fa_card_fin ids to collect their orgs, depreciation uses and real cards. It
     * then returns the primary keys of fa_card_fin rows that match those sets and have endperiod
     * 99999999999. Each set is matched on its own, so a row passes with any mix of the collected
     * org, use and card.
     */
    private HashSet<Long> queryFinLastestIds(HashSet<Long> collect) {
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "realcardmasterid,depreuse,org", new QFilter[]{
                new QFilter("id", "in", collect)
        });
        Set<Long> orgIds = new HashSet<Long>(4);
        Set<Long> depreUseId = new HashSet<Long>(4);
        Set<Long> realCards = new HashSet<Long>(finCards.size());
        for (DynamicObject finCard : finCards) {
            long orgId = finCard.getLong("org");
            long depreUse = finCard.getLong("depreuse");
            orgIds.add(orgId);
            depreUseId.add(depreUse);
            realCards.add(finCard.getLong("realcardmasterid"));
        }
        List<Object> finCardPks = QueryServiceHelper.queryPrimaryKeys("fa_card_fin", new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("depreuse", "in", depreUseId),
                new QFilter("endperiod", "=", Long.valueOf(99999999999L)),
                new QFilter("realcard", "in", realCards)
        }, "", -1);
        HashSet<Long> billIdSet = (HashSet<Long>) finCardPks.stream().map(id -> (Long) ObjectConverter.convert(id, Long.class, true)).collect(Collectors.toSet());
        return billIdSet;
    }

    // 获取该主属组织下的账簿
    private List<DynamicObject> getMoreBooksByOrg(Set<Long> orgPks, Boolean mainBook) {
        // Loads ismainbook, depreuse and periodtype for the books of the given orgs. A non-null
        // mainBook keeps only books whose ismainbook equals it; null returns every book.
        DynamicObjectCollection orgBooks = FaBizUtils.getAsstBookFieldsByOrg(orgPks, Fa.comma(new String[]{"ismainbook", "depreuse", "periodtype"}));
        if (mainBook != null) {
            List<DynamicObject> books = orgBooks.stream().filter(book -> mainBook.equals(book.getBoolean("ismainbook"))).collect(Collectors.toList());
            return books;
        }
        return (List) orgBooks;
    }

    /**
     * Returns the default that was set, or "" when the column has no combo items, in which case
     * the column's default is left as it was.
     */
    private String setColumnDefVal(CommonFilterColumn commFilterCol) {
        List<ComboItem> items = commFilterCol.getComboItems();
        if (!CollectionUtils.isEmpty(items)) {
            String defVal = items.get(0).getValue();
            commFilterCol.setDefaultValue(defVal);
            return defVal;
        }
        return "";
    }

    private void setInitDefaultItem(CommonFilterColumn orgCol, CommonFilterColumn periodTypeCol, CommonFilterColumn periodCol) {
        if (orgCol == null || periodTypeCol == null || periodCol == null) {
            return;
        }

        // Org, period type and period defaults are resolved in that order, because each step
        // depends on the one before it.
        IListView view = (IListView) getView();
        String defOrgId = "";
        // 1.过滤组织
        Set<String> moreBookOrgs = FaPermissionUtils.getMoreBookOrgs(true, true);
        if (moreBookOrgs.size() == 0) {
            orgCol.setComboItems(Collections.emptyList());
            orgCol.setDefaultValue("");
            // 期间和账簿类型同时没有默认值
            setColumnDefVal(periodTypeCol);
            setColumnDefVal(periodCol);
            getPageCache().put(CACHE_KEY_HASORG, "false");
            return;
        }
        List<ComboItem> permOrgSet = FaPermissionUtils.getAllPermissionOrgsCombosV2(view.getPageId(), view.getBillFormId());
        // The permitted org combos are matched against that set by string value. An empty
        // intersection is handled the same way as having no orgs.
        List<ComboItem> items = permOrgSet.stream().filter(item -> moreBookOrgs.contains(item.getValue())).collect(Collectors.toList());

        orgCol.setComboItems(items);
        if (items.size() == 0) {
            orgCol.setDefaultValue("");
            // 期间和账簿类型同时没有默认值
            setColumnDefVal(periodTypeCol);
            setColumnDefVal(periodCol);
            getPageCache().put(CACHE_KEY_HASORG, "false");
            return;
        }
        defOrgId = FaUtils.getDefaultOrgId(items);
        orgCol.setDefaultValue(defOrgId);

        // 2.选择默认的期间类型
        String defPeriodTypeId = "";
        // A period type cached by an earlier setFilter takes priority over the column's first
        // combo item.
        String cachePeriodType = getPageCache().get(CACHE_FILTER_PERIODTYPE);
        if (StringUtils.isNotEmpty(cachePeriodType)) {
            defPeriodTypeId = cachePeriodType;
            periodTypeCol.setDefaultValue(cachePeriodType);
        } else {
            defPeriodTypeId = setColumnDefVal(periodTypeCol);
        }

        // 3.选期期间的初始化
        if (StringUtils.isNotEmpty(defPeriodTypeId)) {
            // The period combo lists every period of the type, sorted by numeric id. parseLong
            // puts "10" after "9", where a string sort would not.
            Map<Long, DynamicObject> periodRange = PeriodUtil.getPeriodMapByType("id,name", Long.parseLong(defPeriodTypeId));
            List<ComboItem> items1 = new ArrayList<ComboItem>(periodRange.size());
            for (DynamicObject periodtype : periodRange.values()) {
                items1.add(new ComboItem(new LocaleString(periodtype.getString("name")), periodtype.getString("id")));
            }
            items1.sort(Comparator.comparing(comboItem -> Long.parseLong(comboItem.getValue())));

            periodCol.setComboItems(items1);
            if (items1.size() > 0) {
                // The default period is the one containing today if it is among the listed
                // periods; otherwise it is the lowest-id period.
                DynamicObject defPeriod = PeriodUtil.getPeriodFullObjByDate(new Date(), Long.parseLong(defPeriodTypeId));
                if (defPeriod != null && periodRange.containsKey(defPeriod.getLong("id"))) {
                    periodCol.setDefaultValue("" + defPeriod.getLong("id"));
                } else {
                    String defPeriodId = items1.get(0).getValue();
                    periodCol.setDefaultValue(defPeriodId);
                }
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // 账簿类型切换时自动切换期间（当前日期所在期间）
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // No current common filter means the search was not started by a change to a common
        // column, so nothing needs adjusting.
        if (currentCommonFilter == null) {
            return;
        }
        String fieldName = (String) currentCommonFilter.get("FieldName").get(0);
        // Only a change to the period-type column triggers the automatic change of period.
        if (fieldName.startsWith("assetbook.periodtype")) {
            List<Object> periodTypeValues = args.getCurrentCommonFilter().get("Value");
            // Blank values are dropped and ids are parsed and de-duplicated. Only the first id is
            // used below.
            Long[] periodTypePks = periodTypeValues.stream()
                    .filter(id -> (id != null && StringUtils.isNotEmpty(id.toString())))
                    .map(id -> Long.parseLong(id.toString())).distinct().toArray(Long[]::new);
            if (periodTypePks.length > 0) {
                // The period entry in "customfilter" is found and its value list is replaced in
                // place, so this search already runs with the new period.
                List<Map<String, List<Object>>> customfilter = args.getFilterValues().get("customfilter");
                // 找期间的Filter
                Map<String, List<Object>> periodItem = customfilter.stream()
                        .filter(map -> map.get("FieldName").get(0).toString().startsWith("period."))
                        .findFirst().get();
                List<Object> periodValueItems = periodItem.get("Value");
                periodValueItems.clear();

                // 获取当前期间
                DynamicObject defPeriod = PeriodUtil.getPeriodFullObjByDate(new Date(), periodTypePks[0]);
                if (defPeriod == null) {
                    defPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{
                            new QFilter("periodtype", "=", periodTypePks[0]),
                            new QFilter("isadjustperiod", "=", false)});
                }
                String periodId = "";
                if (defPeriod != null) {
                    periodId = String.valueOf(defPeriod.getLong("id"));
                }

                // The chosen id is handed through the page cache to
                // filterContainerAfterSearchClick, which rebuilds the period column after the
                // search.
                getPageCache().put("filter_changed_period", periodId);
                periodValueItems.add(periodId);
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);

        // 账簿类型切换时自动切换期间,切换查询的期间控件的值
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        String fieldName = (String) currentCommonFilter.get("FieldName").get(0);
        if (fieldName.startsWith("assetbook.periodtype")) {
            List<Object> periodTypeValues = args.getCurrentCommonFilter().get("Value");
            Set<Long> periodTypePks = periodTypeValues.stream()
                    .filter(id -> (id != null && StringUtils.isNotEmpty(id.toString())))
                    .map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet());
            if (periodTypePks.isEmpty()) {
                return;
            }

            // region 找到筛选器中期间的结构并修改
            List<Control> filterCtls = ((FilterContainer) getControl("filtercontainerap")).getItems();
            for (Control filterCtl : filterCtls) {
                if (filterCtl instanceof FilterGridView) {
                    FilterGridView fgv = (FilterGridView) filterCtl;
                    List<FilterColumn> filterColumns = fgv.getFilterColumns();
                    for (FilterColumn filterColumn : filterColumns) {
                        String fclName = filterColumn.getFieldName();
                        if ("period.id".equals(fclName)) {
                            // 期间
                            Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period", "id,name", new QFilter[]{
                                    new QFilter("isadjustperiod", "=", false),
                                    new QFilter("periodtype", "=", periodTypePks.toArray()[0])
                            });
                            CommonFilterColumn commFilterCol = (CommonFilterColumn) filterColumn;
                            List<ComboItem> items = new ArrayList<ComboItem>(periods.size());

                            // Items follow the order of the loaded map; unlike in
                            // setInitDefaultItem, they are not sorted by id here.
                            for (DynamicObject value : periods.values()) {
                                ComboItem item = new ComboItem();
                                item.setValue(value.getString("id"));
                                item.setCaption(new LocaleString(value.getString("name")));
                                items.add(item);
                            }
                            commFilterCol.setComboItems(items);
                            // The default comes from the cache entry written in
                            // filterContainerSearchClick and may be "" if no period was found.
                            String defPeriod = getPageCache().get("filter_changed_period");
                            commFilterCol.setDefaultValue(defPeriod);
                        }
                    }
                }

            }
            // endregion
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        super.filterContainerBeforeF7Select(evt);

        // 对绑定基础资料的字段进行过滤
        String field = evt.getFieldName();
        // The org F7 offers only orgs from getMoreBookOrgs, and where the user lacks all-org
        // permission, only those also permitted. With no such orgs it offers nothing.
        if ("org.name".equals(field) || "org.number".equals(field) || "org.id".equals(field)) {
            Set<String> moreBookOrgs = FaPermissionUtils.getMoreBookOrgs(true, true);
            if (CollectionUtils.isEmpty(moreBookOrgs)) {
                evt.getCustomQFilters().add(QFilter.of("1 != 1"));
            } else {
                IListView view = (IListView) getView();
                HasPermOrgResult allPermOrgs = PermissionServiceHelper
                        .getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                                view.getFormShowParameter().getAppId(), view.getBillFormId(),
                                "47150e89000000ac");
                // String ids are turned into Longs so they can be matched against the permission
                // result's org ids with retainAll.
                Set<Long> orgIds = moreBookOrgs.stream().mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
                if (!allPermOrgs.hasAllOrgPerm()) {
                    orgIds.retainAll(allPermOrgs.getHasPermOrgs());
                }
                evt.getCustomQFilters().add(new QFilter("id", "in", orgIds));
            }
        } else if ("period.id".equals(field)) {
            // If a period type is chosen in the control filters, the period F7 is limited to the
            // first chosen type.
            List<ControlFilter> filter = this
                    .getControlFilters().getFiltersListMap()
                    .get("assetbook.periodtype.id");
            if (!CollectionUtils.isEmpty(filter)) {
                // 如果已经根据账簿类型过滤器指定了期间类型，则进行过滤
                ControlFilter controlFilter = filter.get(0);
                List<Object> pks = controlFilter.getValue();
                evt.getCustomQFilters()
                        .add(new QFilter("periodtype", "in", Long.parseLong(pks.get(0).toString())));
            }
            // 过滤掉调整期间
            evt.getCustomQFilters().add(new QFilter("isadjustperiod", "=", false));
        }
    }

    /**
     * Works on a copy so the event's own filter stays unchanged. The "field." prefix is stripped,
     * e.g. "period.number" becomes "number" for field "period", and a bare "period" becomes "id".
     */
    protected QFilter extractCopyQFilter(String field, QFilter srcFilter) {
        QFilter copyFilter = srcFilter.copy();
        // replaceFirst treats its first argument as a regular expression, so the dot is escaped;
        // an unescaped dot would match any character.
        String regField = field + "\\.";
        String property = copyFilter.getProperty();
        if (property.equals(field)) {
            // property中有可能直接是分单的field
            copyFilter.__setProperty("id");
        } else {
            copyFilter.__setProperty(property.replaceFirst(regField, ""));
        }
        // Nested conditions from getNests(true) get the same rewrite. Nested properties that have
        // neither the prefix nor the bare field name are left as they are.
        List<QFilter.QFilterNest> nests = copyFilter.getNests(true);
        if (nests.size() > 0) {
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                String nestPropertyName = nestFilter.getProperty();
                if (nestPropertyName.startsWith(field + ".")) {
                    nestFilter.__setProperty(nestPropertyName.substring(field.length() + 1));
                } else if (field.equals(nestPropertyName)) {
                    nestFilter.__setProperty("id");
                }
            }
        }
        return copyFilter;
    }

    // endregion

}
