/*
 * Post-processes the rows of a lease amortised-cost report and drives its filter panel.
 * processRowData is the main path: it reloads the chosen period and gathers each row's contract
 * master id. It then fills aging-bucket lease liabilities and right-of-use asset figures. Next it
 * applies termination overrides that getFormCalData builds under "masterId_split_field" keys.
 * Last, it swaps each row's contract for the version valid at the period end. Aging labels such as
 * "0 - 1" are rebuilt by updateAgingDay, passed on by beforeQuery as the OVERDUERANGE filter item,
 * and parsed in getRangeData.
 */
package kd.fi.fa.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;

/**
 * 摊余成本表--插件类
 */
public class FaAmortisedCostPlugin extends AbstractFaRptFormPlugin {
    /**
     * Cleared by rollbackValue around its own setValue call, so that propertyChanged returns
     * before checking or relabelling the value being restored; it is set back to true right after.
     */
    private boolean isPropertyChanged = Boolean.TRUE;

    private static final Log logger = LogFactory.getLog(FaAmortisedCostPlugin.class);
    private final String algoKey = this.getClass().getName();
    //维度字段缓存
    private static final String DIM_VALUE_CACHE = "fa_rpt_amortisedCost.dim_values";
    // 需要查询的合同字段: 终止日期
    private static final String selectTerminationFields = Fa.comma("id", "leaseterminationdate");

    /**
     * Binds the filter grid to fa_lease_contract with the field list from setVoucherFilterFields
     * and locks aging cells before the form shows data.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber("fa_lease_contract");
        setVoucherFilterFields(filterGrid);
        this.addItemClickListeners("toolbarap");
        // 设置初始状态
        this.getView().setEnable(Boolean.FALSE, 0, new String[]{"overdueage", "bar_year"});
        // Row 0 has both cells locked, so the first bucket keeps the "0 - 1" label and year 1
        // seeded in afterCreateNewData; row 1 keeps an editable year but a locked label, since
        // labels are only written by code.
        this.getView().setEnable(Boolean.FALSE, 1, new String[]{"overdueage"});
    }

    /**
     * Order matters here: aging buckets and use-right values are written first, then
     * processDataAfterQuery overwrites fields with termination results, and fillPointTimeLeaseId
     * runs last because it replaces the leasecontract object that every earlier step reads the
     * master id from.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        DynamicObject queryPeriod = filterCondition.getDynamicObject("q_period_select");
        // Reloaded by id so that begindate, enddate, periodtype, periodnumber and periodyear are
        // all present for the later lookups; a null q_period_select would fail here, which
        // verifyQuery blocks beforehand.
        queryPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "begindate,enddate,periodtype,periodnumber,periodyear", new QFilter("id", "=", queryPeriod.getLong("id")).toArray());
        //////////////////////////////
        // 查询账龄区间信息
        //////////////////////////////
        Set<Long> leaseMasterIdSet = new HashSet<>(rowData.size());
        // Master ids, not the rows' contract ids, are used for every later query and map key; each
        // row is expected to carry a leasecontract.
        for (DynamicObject row : rowData) {
            DynamicObject leaseContract = row.getDynamicObject("leasecontract");
            leaseMasterIdSet.add(leaseContract.getLong("masterid"));
        }

        // 查询条件中的核算组织
        List<Long> orgIdList = new ArrayList<>(12);
        filterCondition = queryParam.getFilter();
        // The filter's org objects are read by id here, while methods that read q_org from the
        // model go through fbasedataid_id.
        DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
        for (DynamicObject org : orgs) {
            orgIdList.add(org.getLong("id"));
        }

        // 查询核算组织对应的主会计账簿
        Map<Long, DynamicObject> mainBookMap = getMainBook(orgIdList);

        // 查询使用权资产相关数据
        Map<String, Map<String, Object>> useRightMap = queryUseRightData(orgIdList, leaseMasterIdSet, mainBookMap, queryPeriod);

        // 查询账龄区间内的租赁负债
        Map<String, BigDecimal> rangeData = getRangeData(queryParam, orgIdList, leaseMasterIdSet, queryPeriod);
        // 填入账龄区间及使用权资产数据
        fillAgingGroupValues(rowData, rangeData, useRightMap);

        // Elapsed milliseconds around the two later steps are only logged below; they do not
        // affect the rows.
        Long timeBeforeAfterQuery = Calendar.getInstance().getTimeInMillis();
        // fillAgingGroupValues above read endleaseliab as the query returned it; values set here,
        // including use-right fields from getFormCalData, replace what fillAgingGroupValues wrote
        // for the same property.
        processDataAfterQuery(rowData, queryPeriod);
        Long timeAfterQuery = Calendar.getInstance().getTimeInMillis();

        Long timeBeforePointTime = Calendar.getInstance().getTimeInMillis();
        //时点变更--替换数据
        fillPointTimeLeaseId(rowData, queryPeriod);
        Long timeAfterPointTime = Calendar.getInstance().getTimeInMillis();

        logger.info("query-processRowData processDataAfterQuery : " + (timeAfterQuery - timeBeforeAfterQuery) + " MS");
        logger.info("query-processRowData fillAgingGroupValues : " + (timeBeforePointTime - timeAfterQuery) + " MS");
        logger.info("query-processRowData fillPointTimeLeaseId : " + (timeAfterPointTime - timeBeforePointTime) + " MS");
    }

    /**
     * Besides toolbar listeners, registers two F7 hooks: the org picker drops the id = -1 filter,
     * and the period picker is narrowed to the lease init books of the selected orgs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "asstopr1");
        BasedataEdit orgEdit = this.getControl("q_org");
        // 注册F7前事件, 移除 id = -1 的过滤条件
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            // Filters are matched by their string form, so only a filter rendering exactly as "id
            // = -1" is dropped; every other filter is kept in its order.
            List<QFilter> collect = qFilters.stream().filter(f -> !"id = -1".equals(f.toString())).collect(Collectors.toList());
            param.getListFilterParameter().setQFilters(collect);

        });
        BasedataEdit periodF7 = this.getControl("q_period_select");
        periodF7.addBeforeF7SelectListener(evt -> {
            String selectFields = Fa.comma("id", "curperiod", "periodtype", "periodtype_id", "startperiod", "startperiod_id");
            // Without selected orgs the period picker opens with no extra filter.
            DynamicObjectCollection q_org = (DynamicObjectCollection) this.getModel().getValue("q_org");
            if (q_org == null) {
                return;
            }
            List<Long> orgList = new ArrayList<>(q_org.size());
            for (DynamicObject org : q_org) {
                // Rows of the multi-select q_org collection hold the org id under fbasedataid_id.
                orgList.add(org.getLong("fbasedataid_id"));
            }
            Map<Object, DynamicObject> bookMap = BusinessDataServiceHelper.loadFromCache(
                    "fa_lease_init", selectFields, new QFilter[]{new QFilter("org", "in", orgList)});
            if (null == bookMap.values()) {
                return;
            }
            DynamicObject[] bookList = bookMap.values().toArray(new DynamicObject[0]);
            // changePeriodFilter also sets q_period_select and periodtype defaults, so opening the
            // picker rewrites those values each time.
            changePeriodFilter(bookList);

            // -----添加过滤-----
            DynamicObject defaultCurPeriodType = ((DynamicObject)this.getModel().getValue("periodtype"));
            if (defaultCurPeriodType == null) {
                return;
            }
            Object defaultCurPeriodTypeId = defaultCurPeriodType.get("id");
            Long defaultCurPeriodId = 0L;
            // Picks the smallest startperiod_id over all books, with 0 meaning none chosen yet;
            // for books starting at ids 1005 and 1002 the bound becomes 1002.
            for (DynamicObject leaseInitbook : bookList) {
                if (defaultCurPeriodId == 0
                        || defaultCurPeriodId.compareTo(leaseInitbook.getLong("startperiod_id")) > 0) {
                    defaultCurPeriodId = leaseInitbook.getLong("startperiod_id");
                }
            }
            List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            // The picker then lists only non-adjustment periods of the form's period type whose id
            // is at least that earliest start id.
            filters.add(new QFilter("periodtype", "=", defaultCurPeriodTypeId).and("id", ">=", defaultCurPeriodId).and("isadjustperiod", "=", false));
        });
    }

    /**
     * Restricts the org picker to permitted orgs that have an asset book with org, start and
     * current period set, picks a default org, seeds the two preset aging rows and sets the period
     * filters from that org's lease init books.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long curLoginOrg = RequestContext.get().getOrgId();
        String pageId = this.getView().getPageId();
        FormShowParameter formShowParam = SessionManager.getCurrent().getFormShowParameter(pageId);
        String appId = formShowParam.getAppId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> orgIds = permOrgRs.getHasPermOrgs();
        Set<Long> ids = new HashSet();
        BasedataEdit orgBd = this.getControl("q_org");
        List<QFilter> list = new ArrayList<>();
        // With no permitted org and no all-org permission, an empty in-filter leaves the org
        // picker with nothing to select.
        if (orgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", new ArrayList()));
            orgBd.setQFilters(list);
            this.getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织。", "FaAmortisedCostPlugin_0", "fi-fa-report", new Object[0]));
            return;
        }
        // All-org permission loads every fa_assetbook without a filter; otherwise only books of
        // the permitted orgs are read.
        if (permOrgRs.hasAllOrgPerm()) {
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org,startperiod,curperiod", null);
            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("org") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null) {
                    ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
                }
            }
        } else {
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,curperiod", new QFilter[]{new QFilter("org", "in", orgIds)});
            int length = assetBooks.length;
            for (int i = 0; i < length; ++i) {
                DynamicObject assetBook = assetBooks[i];
                if (assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null && assetBook.getDynamicObject("org") != null) {
                    ids.add(assetBook.getLong(Fa.id("org")));
                }
            }
        }
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的核算组织。", "FaAmortisedCostPlugin_1", "fi-fa-report", new Object[0]));
            return;
        }
        list.add(new QFilter("id", "in", ids));
        orgBd.setQFilters(list);
        // If the login org is not eligible, the fallback is whichever id the HashSet yields first,
        // not one chosen by any ordering.
        if (!ids.contains(curLoginOrg) && !ids.isEmpty()) {
            curLoginOrg = new ArrayList<>(ids).get(0);
        }
        // Lease init books are loaded for the default org only, matching the single org set into
        // q_org just below.
        DynamicObject[] leaseInits = BusinessDataServiceHelper.load("fa_lease_init", "id,org,startperiod,curperiod,periodtype", new QFilter[]{new QFilter("org", "in", curLoginOrg)});
        //设置默认值
        this.getModel().setValue("q_org", new Long[]{curLoginOrg});
        // The entry is rebuilt from scratch: row 0 gets "0 - 1" with year 1, row 1 gets the
        // open-ended label from resource FaAmortisedCostPlugin_2 filled with 1, its year left at
        // the field default. getRangeData later splits these labels on " - ".
        DynamicObjectCollection agingentity = (DynamicObjectCollection) this.getModel().getValue("agingentity");
        agingentity.clear();
        DynamicObjectType agingentityType = agingentity.getDynamicObjectType();
        DynamicObject firstAgingRow = new DynamicObject(agingentityType);
        firstAgingRow.set("overdueage", "0 - 1");
        firstAgingRow.set("bar_year", "1");
        agingentity.add(0, firstAgingRow);
        DynamicObject secondAgingRow = new DynamicObject(agingentityType);
        secondAgingRow.set("overdueage",String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_2", "fi-fa-report", new Object[0]), "1"));
        agingentity.add(1, secondAgingRow);
        // Returning here skips changePeriodFilter, which would otherwise show its missing-book tip
        // for an empty array.
        if (leaseInits.length == 0) {
            return;
        }
        changePeriodFilter(leaseInits);
    }

    /**
     * Copies every aging label in row order into the OVERDUERANGE filter item; getRangeData reads
     * the first and last labels for its period window and getSettleMap computes one bucket per
     * label.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection agingEntity = this.getModel().getEntryEntity("agingentity");
        List<String> overDueRangeList = new ArrayList<>(16);
        for (Object o : agingEntity) {
            //获取账龄字段的数值
            DynamicObject row = (DynamicObject) o;
            String overdueAge = row.getString("overdueage");
            overDueRangeList.add(overdueAge);
        }
        filterInfo.addFilterItem("OVERDUERANGE", overDueRangeList);
    }

    /**
     * The istermination column is hidden unless q_includetermination is ticked; the loop stops at
     * the first column with that key.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        boolean includeTermination = event.getQueryParam().getFilter().getBoolean("q_includetermination");
        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn col : columns) {
            if (!(col instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) col;
            String fieldKey = reportColumn.getFieldKey();
            if ("istermination".equals(fieldKey)) {
                reportColumn.setHide(!includeTermination);
                break;
            }
        }
    }

    /**
     * Puts pageId into the custom params before any check, so it is set even when verification
     * fails. The query is refused when no org is chosen, the orgs have no lease init book, the
     * books use more than one period type, no period is chosen, or any aging label is blank.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();
        DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
        IDataModel model = this.getModel();
        int idx = model.getEntryCurrentRowIndex("agingentity");
        DynamicObjectCollection agingentity = this.getModel().getEntryEntity("agingentity");
        DynamicObject agingDy = agingentity.get(idx);
        Map<String, Object> customParam = queryParam.getCustomParam();
        String pageId = view.getPageId();
        customParam.put("pageId", pageId);
        if (orgs != null && orgs.size() > 0) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject org : orgs) {
                orgIds.add(org.getLong("id"));
            }
            // Loads the orgs' lease init books from cache with all fields; only their periodtype
            // is read below.
            Map<Object, DynamicObject> bookMap = BusinessDataServiceHelper.loadFromCache("fa_lease_init",
                    new QFilter[]{new QFilter("org", "in", orgIds)});
            if (bookMap == null || bookMap.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("选择的资产组织不存在租赁初始化，请检查", "FaAmortisedCostPlugin_4", "fi-fa-report", new Object[0]));
                return Boolean.FALSE;
            } else {
                Collection<DynamicObject> initBooks = bookMap.values();
                Set<Long> periodTypeId = new HashSet<>(initBooks.size());
                for (DynamicObject initBook : initBooks) {
                    DynamicObject periodType = initBook.getDynamicObject("periodtype");
                    // Each book is expected to have a periodtype, whose primary key is cast to
                    // Long.
                    periodTypeId.add((Long) periodType.getPkValue());
                }
                // Later lookups such as queryRangePeriod use the single period type of the chosen
                // query period, so mixed types are refused here.
                if (periodTypeId.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("查询失败，会计期间类型不一致", "FaAmortisedCostPlugin_5", "fi-fa-report", new Object[0]));
                    return Boolean.FALSE;
                }
                if (filterCondition.getDynamicObject("q_period_select") == null) {
                    view.showTipNotification(ResManager.loadKDString("查询期间有误，请重新选择查询期间。", "FaAmortisedCostPlugin_6", "fi-fa-report", new Object[0]));
                    return false;
                }
                // Every aging row is checked, not only the one that has focus: getRangeData parses
                // each label.
                if (agingentity.stream().anyMatch(r -> !StringUtils.isNotBlank(r.getString("overdueage")))) {
                    view.showTipNotification(ResManager.loadKDString("到期租赁负债有空值，请删除空行或填写对应年数后查询。", "FaAmortisedCostPlugin_7", "fi-fa-report", new Object[0]));
                    return false;
                }
                return true;
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FaAmortisedCostPlugin_3", "fi-fa-report", new Object[0]));
            return false;
        }
    }

    /**
     * The org filter is built before the isPropertyChanged check, and lease init books are loaded
     * for every handled property before the branch is chosen.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        List<Object> orgIds = new LinkedList<>();
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("q_org");
        for (DynamicObject org : orgs) {
            orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
        }
        QFilter forg = new QFilter("org", "in", orgIds);
        // During rollbackValue this stops the restored value from being checked or relabelled
        // again.
        if (!isPropertyChanged) {
            return;
        }
        DynamicObject[] leaseInits = BusinessDataServiceHelper.load("fa_lease_init", "id,org,startperiod,curperiod,periodtype", new QFilter[]{forg});
        if (propName.equals("bar_year")) {
            // Only the first change of the set is read; rowIndex is its entry row.
            ChangeData changeData = e.getChangeSet()[0];
            int yearValue = (int) changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            DynamicObjectCollection agingentity = model.getEntryEntity("agingentity");
            int size = agingentity.size();
            // Rows between the first and last are checked against both neighbours. On failure the
            // old value is restored. A next row with year 0 is the open-ended last row: it sets no
            // upper bound, and a negative year there is left to the check in updateAgingDay.
            if (rowIndex > 0 && rowIndex < size - 1) {
                DynamicObject preDy = agingentity.get(rowIndex - 1);
                int preYear = preDy.getInt("bar_year");
                DynamicObject nextDy = agingentity.get(rowIndex + 1);
                int nextYear = nextDy.getInt("bar_year");
                // Example with years 1, 3, 5, 0 in rows 0 to 3: setting row 1 to 4 passes (4 < 5
                // and 4 > 1); setting it to 5 fails since 5 >= 5, and the old 3 is restored.
                // Setting row 2 to 7 passes because the next row's 0 sets no upper bound.
                if ((yearValue >= nextYear && nextYear != 0) || (yearValue <= preYear && (nextYear != 0 || yearValue >= 0))) {
                    this.getView().showTipNotification(ResManager.loadKDString("填入年数必须大于上一行年数且小于下一行年数，请重新设置。", "FaAmortisedCostPlugin_8", "fi-fa-report", new Object[0]));
                    rollbackValue("bar_year", oldValue, rowIndex);
                    return;
                }

            }
            // updateAgingDay finds the row through the entry's current row index rather than
            // rowIndex, and also applies the sign and previous-row checks to the first and last
            // rows skipped above.
            updateAgingDay("bar_year", "overdueage", oldValue, yearValue);
        } else if (propName.equals("q_org")) {
            // A new org set reruns changePeriodFilter, which resets the period filter, the period
            // and the period type.
            changePeriodFilter(leaseInits);
        } else if (propName.equals("periodtype")) {
            // Among the books, the start period and the current period with the smallest parsed
            // number are found; periods between their ids become selectable and that current
            // period becomes the default. For start numbers 5 and 3 and current numbers 9 and 7,
            // the range runs from the start period numbered 3 to the current period numbered 7.
            BasedataEdit q_peroid = this.getControl("q_period_select");
            long mixPeriod = 0L;
            long compareMixPeriod = 0L;
            // compareMaxPeriod starting at 99999999 is treated as not yet set in the loop; if no
            // book has both periods, mixPeriod 0 and maxPeriod 99999999 are passed on unchanged.
            long maxPeriod = 99999999;
            long compareMaxPeriod = 99999999;
            if (leaseInits.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在此期间类型的租赁初始化账簿。", "FaAmortisedCostPlugin_9", "fi-fa-report", new Object[0]));
                return;
            }
            for (DynamicObject leaseInit : leaseInits) {
                DynamicObject startPeriod = leaseInit.getDynamicObject("startperiod");
                if (startPeriod == null) {
                    continue;
                }
                long startPeriodId = Long.parseLong(startPeriod.getString("number"));
                DynamicObject currentPeriod = leaseInit.getDynamicObject("curperiod");
                if (currentPeriod == null) {
                    continue;
                }
                long currentPeriodId = Long.parseLong(currentPeriod.getString("number"));
                if (compareMixPeriod == 0L || startPeriodId < compareMixPeriod) {
                    mixPeriod = (long) startPeriod.getPkValue();
                    compareMixPeriod = startPeriodId;
                }
                if (compareMaxPeriod == 99999999 || currentPeriodId < compareMaxPeriod) {
                    maxPeriod = (long) currentPeriod.getPkValue();
                    compareMaxPeriod = currentPeriodId;
                }
            }
            List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
            q_peroid.setQFilter(new QFilter("id", "in", periodIds));
            model.setValue("q_period_select", maxPeriod);
        }
    }
    /**
     * Rebuilds the label of the edited row from the previous row's year and the new year, then
     * relabels the next row or appends a new open-ended row when the edited row was last. tagField
     * is empty for bar_year, the only key passed here, so labels carry no sign prefix.
     */
    private void updateAgingDay(String fieldKey, String updateFieldKey, Object oldVal, Object newVal) {
        IDataModel model = this.getModel();
        int idx = model.getEntryCurrentRowIndex("agingentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("agingentity");
        int rowCount = entity.size();
        if (idx < 0 || idx >= rowCount) {
            this.getView().showTipNotification(ResManager.loadKDString("输入行的范围超出单据体大小。", "FaAmortisedCostPlugin_10", "fi-fa-report", new Object[0]));
            this.rollbackValue(fieldKey, oldVal, idx);
            return;
        }
        String tagField = fieldKey.equals("bar_year") ? "" : "-";
        // newVal.toString() must be an integer string; a negative year is rolled back, and 0
        // clears the row's label, which verifyQuery then rejects as a blank aging row.
        int rangeDay = Integer.parseInt(newVal.toString());
        if (rangeDay < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("年数不能为负数，请重新设置。", "FaAmortisedCostPlugin_11", "fi-fa-report", new Object[0]));
            this.rollbackValue(fieldKey, oldVal, idx);
            return;
        } else if (rangeDay == 0) {
            model.setValue(updateFieldKey, "", idx);
            return;
        }
        // Each year must exceed the previous row's year; equal or smaller values are restored.
        if (idx > 0) {
            Integer preRowDay = (Integer) this.getModel().getValue(fieldKey, idx - 1);
            if (preRowDay.compareTo(rangeDay) >= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("本行设置的年数应大于上一行设置的年数。", "FaAmortisedCostPlugin_12", "fi-fa-report", new Object[0]));
                this.rollbackValue(fieldKey, oldVal, idx);
                return;
            }
        }
        // curDays ends as the previous row's year when the loop reaches idx, and row 0 gets 0 as
        // its lower bound. Example: years 1, 3, 5, 0 with row 2 set to 4 give "3 - 4" on row 2,
        // and because row 3 is last, the open-ended label filled with 4 on row 3.
        int curDays = 0;
        int i = 0;
        while (i < rowCount) {
            if (i == idx) {
                model.setValue(updateFieldKey, String.format(tagField + "%s - " + tagField + "%s", curDays, rangeDay), idx);
                int nextIdx = (++i);
                // Editing the last row appends a new row whose label is open-ended from the new
                // year; years 1, 3, 0 with row 2 set to 5 give "3 - 5" and a new row "5 - 不设置".
                // All labels are then locked again.
                if (nextIdx >= rowCount) {
                    nextIdx = model.createNewEntryRow("agingentity");
                    String value = tagField + String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_2", "fi-fa-report", new Object[0]), rangeDay);
                    model.setValue(updateFieldKey, value, nextIdx);
                    this.setAgingEntityEnable();
                } else {
                    DynamicObject row = entity.get(nextIdx);
                    int nextDays = row.getInt(fieldKey);
                    // A next row that is not the last gets "new year - its own year"; the last row
                    // always keeps the open-ended form.
                    if (nextIdx <= rowCount - 2) {
                        model.setValue(updateFieldKey, String.format(tagField + "%s - " + tagField + "%s", rangeDay, nextDays), nextIdx);
                    } else {
                        String value = tagField + String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_2", "fi-fa-report", new Object[0]), rangeDay);
                        model.setValue(updateFieldKey, value, nextIdx);
                    }
                }
                break;
            } else {
                DynamicObject row = entity.get(i);
                curDays = row.getInt(fieldKey);
            }
            ++i;
        }
    }

    /**
     * Stops the two entry operations by throwing: a new row is refused while the last row still
     * has year "0", and deleting is refused when the focused row is row 0.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        IDataModel model = this.getModel();
        int idx = model.getEntryCurrentRowIndex("agingentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("agingentity");
        if ("newentry".equals(operate.getOperateKey())) {
            DynamicObject aging = entryEntity.get(entryEntity.size() - 1);
            if ("0".equals(aging.getString("bar_year"))) {
                throw new KDBizException(ResManager.loadKDString("填写上一行年数后才可新增行数", "FaAmortisedCostPlugin_13", "fi-fa-report", new Object[0]));
            }
        } else {
            if ("deleteentry".equals(operate.getOperateKey())) {
                if (0 == idx) {
                    throw new KDBizException(ResManager.loadKDString("不能删除第一行预置账龄数据", "FaAmortisedCostPlugin_14", "fi-fa-report", new Object[0]));
                }
            }
        }
    }

    /**
     * Relabels the row that moved into the deleted position from its new neighbours' years. With
     * years 1, 3, 5, 0, deleting row 1 leaves 1, 5, 0 and row 1 becomes "1 - 5", while deleting
     * row 2 leaves 1, 3, 0 and row 2 gets the open-ended label from 3.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        int rowIndex = e.getRowIndexs()[0];
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("agingentity");
        if (!"agingentity".equals(e.getEntryProp().getName())) {
            return;
        }
        // When the deleted row was last, no row moved up and nothing is relabelled.
        if (rowIndex == entryEntity.size()) {
            return;
        }
        DynamicObject nextRow = entryEntity.get(rowIndex);
        String nextYear = nextRow.getString("bar_year");
        // Relies on row 0 never being the deleted row, which beforeDoOperation enforces for the
        // focused row.
        DynamicObject preRow = entryEntity.get(rowIndex - 1);
        String preYear = preRow.getString("bar_year");
        if (!"0".equals(nextYear)) {
            model.setValue("overdueage", preYear + " - " + nextYear, rowIndex);
        } else {
            String value = String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_2", "fi-fa-report", new Object[0]), preYear);
            model.setValue("overdueage", value, rowIndex);
        }
    }

    /**
     * tool_qing opens fa_qing_amortised_cost in a new main tab, passing the current query
     * parameter and the report list's columns as Base64-serialized custom params; addnewagbtn
     * locks the label of the last aging row.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tool_qing".equals(itemKey)) {
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_qing_amortised_cost");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(this.getQueryParam()));
            ReportList reportList = this.getControl("reportlistap");
            List<AbstractReportColumn> columns = reportList.getColumns();
            showParameter.setCustomParam("columns", SerializationUtils.serializeToBase64(columns));
            view.showForm(showParameter);
        } else if ("addnewagbtn".equals(itemKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("agingentity");
            int size = entryEntity.size();
            this.getView().setEnable(Boolean.FALSE, size - 1, new String[]{"overdueage"});
        }
    }

    /**
     * A null old value is restored as 0; the flag is cleared only around the setValue call, so the
     * propertyChanged it raises returns early.
     */
    private void rollbackValue(String fieldKey, Object oldVal, int idx) {
        this.isPropertyChanged = Boolean.FALSE;
        if (oldVal == null) {
            oldVal = 0;
        }
        this.getModel().setValue(fieldKey, oldVal, idx);
        this.isPropertyChanged = Boolean.TRUE;
    }

    /**
     * 设置动态过滤字段
     */
    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // These contract fields are the only ones offered in the filter grid bound in initialize.
        List<String> filterFileds = new ArrayList<>(1);
        filterFileds.add("number");
        filterFileds.add("name");
        filterFileds.add("leaser.name");
        filterFileds.add("assetcat.number");
        filterFileds.add("assetname");
        filterFileds.add("storeplace.name");
        filterFileds.add("contrsigndate");
        filterFileds.add("leasestartdate");
        filterFileds.add("leasestartdate");
        filterFileds.add("freeleasestartdate");
        filterFileds.add("payperiod");
        filterFileds.add("paymethod");
        filterFileds.add("invoicetype");
        filterFileds.add("initconfirmdate");
        filterFileds.add("depremonths");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * 控制账龄行不能编辑
     */
    private void setAgingEntityEnable() {
        // Labels are derived from years, so every row's overdueage cell is made read-only after a
        // row is appended.
        int rowCount = this.getModel().getEntryRowCount("agingentity");
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"overdueage"});
        }
    }

    /**
     * Applies getFormCalData's results to the rows: for each row property, a non-null value under
     * "masterId_split_propName" replaces the row's value, and missing or null entries leave it as
     * is. Org ids come from the model's q_org.
     */
    private void processDataAfterQuery(DynamicObjectCollection rowData, DynamicObject queryPeriod) {
        if (rowData.isEmpty()) {
            return;
        }

        DynamicObjectCollection filterOrg = (DynamicObjectCollection) this.getModel().getValue("q_org");
        List<Long> orgIds = filterOrg.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        Map<String, Object> data = getFormCalData(orgIds, queryPeriod, new ArrayList<>(rowData), Boolean.FALSE);
        for (DynamicObject row : rowData) {
            DynamicObject leaseContract = row.getDynamicObject("leasecontract");
            long masterId = leaseContract.getLong("masterid");

            DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : properties) {
                String propName = prop.getName();
                Object value = data.get(masterId + "_split_" + propName);
                if (value != null) {
                    row.set(propName, value);
                }
            }
        }
    }

    /**
     * Builds override values, keyed "masterId_split_field", for contracts that have a termination
     * date. Each such contract is placed by comparing the query period id with its termination
     * amortisation period. Contracts past that period get zero lease liability and use-right data
     * from card history or prediction. Contracts in that period keep its figures but get zero
     * closing balances. Begin balances, change amounts and use-right values are then derived. Rows
     * are DynamicObjects, or algo Rows when fromQing is true.
     */
    public Map<String, Object> getFormCalData(List<Long> orgIds, DynamicObject queryPeriod, List<Object> rowData, Boolean fromQing) {
        Map<String, Object> result = new HashMap<>(rowData.size());
        //查询日期的期间ID
        Long queryDatePeriodId = queryPeriod.getLong("id");
        int periodYear = queryPeriod.getInt("periodyear");

        Set<Long> masterIds = new HashSet<>(rowData.size());
        for (Object row : rowData) {
            // masterIds covers every row, terminated or not, and drives the termination lookups
            // and processLastEndBalance.
            long masterId = getContractLongField(row, "masterid", fromQing);
            masterIds.add(masterId);
        }

        //终止/清理计算表中查询
        Map<Long, Long> terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(masterIds);
        //合同查询终止日期
        Map<Long, Date> terminationDateMap = queryTerminationDate(masterIds);

        // 合同中有终止日期, 且查询期间大于合同终止摊销期间的元素
        Set<Long> contractId4LeaseLiab = new HashSet<>(rowData.size());
        //查询期间等于合同终止摊销期间的元素
        Set<Long> contractIdLeaseLiab = new HashSet<>(rowData.size());
        // 合同中有终止日期, 且查询期间大于合同终止摊销期间的元素
        Set<Long> contractId4UseRight = new HashSet<>(rowData.size());
        //查询期间等于合同终止摊销期间的元素
        Set<Long> contractIdUseRight = new HashSet<>(rowData.size());
        //处理有合同终止日期和有摊销流水的合同--直接通过摊销流水替换数据
        //若查询期间>=合同中终止摊销日期(从合同清理单获取)：对应合同终止时点的利息明细数据
        //若查询期间>合同中终止摊销日期(从合同清理单获取)：初始化为0
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            // A contract counts as terminated only through the termination date on the contract
            // record; a null date leaves the row untouched by the termination steps.
            Date terminationDate = terminationDateMap.get(masterId);
            // 无终止日期则不需处理
            if (terminationDate == null) {
                continue;
            }
            long contractId = getContractLongField(row, "id", fromQing);
            long shareId = getContractLongField(row, "settlesharesrcid", fromQing);
            //合同id
            long id4LeaseLiab = shareId == 0L ? contractId : shareId;
            // 合同中终止摊销期间
            Long terminaPeriodId = terminaPeriodMap.get(masterId);
            // A termination date without a termination amortisation period aborts the whole
            // computation with a business exception naming the master id.
            if (null == terminaPeriodId) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "合同id“%s”有租赁终止日但是无对应清理单，请检查。", "FaAmortisedCostPlugin_15",
                        "fi-fa-report", new Object[0]), masterId));
            }
            //查询日期大于合同终止摊销期间
            if (queryDatePeriodId.compareTo(terminaPeriodId) > 0) {
                result.put(masterId + "_split_" + "istermination", Boolean.TRUE);
                contractId4LeaseLiab.add(id4LeaseLiab);
                contractId4UseRight.add(masterId);
            } else if (queryDatePeriodId.compareTo(terminaPeriodId) == 0) {
                result.put(masterId + "_split_" + "istermination", Boolean.TRUE);
                contractIdLeaseLiab.add(id4LeaseLiab);
                contractIdUseRight.add(masterId);
            }
        }
        // Besides writing zeros and interest-detail figures into result, this call removes
        // interest-detail contracts from contractId4LeaseLiab, so the loop below maps only the
        // remaining ones.
        processTerminaLeaseLiabData(rowData, contractId4LeaseLiab, fromQing, result, queryPeriod, terminationDateMap, contractIdLeaseLiab);
        // 上一期的期末为当期的期初, 对于已终止的业务, 期初为0, 需要重新处理下
        // The set holds contract or share ids, while processLastEndBalance works on master ids.
        Set<Long> termMasterIds4LeaseLiab = new HashSet<>(contractId4LeaseLiab.size());
        for (Object row : rowData) {
            long shareId = getContractLongField(row, "settlesharesrcid", fromQing);
            if (contractId4LeaseLiab.contains(shareId == 0L ? getContractLongField(row, "id", fromQing) : shareId)) {
                termMasterIds4LeaseLiab.add(getContractLongField(row, "masterid", fromQing));
            }
        }
        // Master ids collected above get no previous-period balance and so open at zero; every
        // other contract opens with the previous period's closing liability.
        Map<Long, BigDecimal> lastPeriodEndBalanceMap4Term = processLastEndBalance(masterIds, termMasterIds4LeaseLiab, queryDatePeriodId);
        //更新租赁负债期初金额
        updateLeaseLiabBeginBalance(rowData, fromQing, result, lastPeriodEndBalanceMap4Term);
        //租赁负债变更金额
        updateLeaseAmountChg(rowData, fromQing, result);

        // 使用权资产
        processUseRightData(orgIds, periodYear, rowData, contractId4UseRight, terminationDateMap, fromQing, result);
        //终止时使用权资产
        processTerminaUseRightData(rowData, contractIdUseRight, fromQing, result);
        return result;
    }


    /**
     * Derives each row's change amount as closing liability plus rent minus interest minus opening
     * liability, preferring values already in result. Example: closing 800, rent 100, interest 20
     * and opening 700 give 800 + 100 − 20 − 700 = 180.
     */
    private void updateLeaseAmountChg(List<Object> rowData, Boolean fromQing, Map<String, Object> result) {
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            //租赁负债期末
            BigDecimal endBalance = getRowBigDecimalField(row, "endleaseliab", fromQing, masterId, result);
            //租金
            BigDecimal monthRent = getRowBigDecimalField(row, "rent", fromQing, masterId, result);
            //确认的利息费用
            BigDecimal monthInterest = getRowBigDecimalField(row, "interest", fromQing, masterId, result);
            //租赁负债期初
            BigDecimal beginBalance = (BigDecimal) result.get(masterId + "_split_" + "startleaseliab");
            // 租赁变更金额 = 期末租赁负债-期初租赁负债+租金-确认的利息
            BigDecimal chgAmount = endBalance.add(monthRent).subtract(monthInterest).subtract(beginBalance);
            result.put(masterId + "_split_" + "leaseamountchg", chgAmount);
        }
    }

    /**
     * Returns the previous period's closing lease liability from t_fa_lease_rent_settle for each
     * contract id not in the second set. A contract with settle rows but none in that period sums
     * to 0, and one with no rows at all gets no entry. The map is empty when there is nothing to
     * query or no previous period is found.
     */
    private Map<Long, BigDecimal> processLastEndBalance(Set<Long> allContractMasterIds, Set<Long> historyPeriodTermContractIds, Long queryDatePeriodId) {
        // 需要查询上期期末的合同(排除查询期间已超过终止摊销期间的合同)
        Set<Long> needQueryContractIds = new HashSet<>(allContractMasterIds.size() - historyPeriodTermContractIds.size());
        allContractMasterIds.stream().forEach(t -> {
            if (!historyPeriodTermContractIds.contains(t)) {
                needQueryContractIds.add(t);
            }
        });
        Map<Long, BigDecimal> lastPeriodEndBalanceMap = new HashMap<>(needQueryContractIds.size());

        if (CollectionUtils.isEmpty(needQueryContractIds)) {
            return lastPeriodEndBalanceMap;
        }

        DynamicObject lastPeriodObj = FaBizUtils.queryNeighborPeriod(queryDatePeriodId, -1);
        if (null != lastPeriodObj) {
            Long lastPeriodId = lastPeriodObj.getLong("id");
            SqlBuilder querySql=new SqlBuilder();
            // The conditional sum keeps one row per contract while counting only fendleaseliab of
            // lastPeriodId.
            querySql.append("select fleasecontractid leasecontract, sum(case when famortizationperiodid = ? then fendleaseliab else 0 end) endleaseliab ",lastPeriodId);
            querySql.append(" from t_fa_lease_rent_settle where ");
            querySql.appendIn(" fleasecontractid ", needQueryContractIds.toArray(new Long[0]));
            querySql.append(" group by fleasecontractid", new Object[0]);
            // try-with-resources closes the DataSet after iteration, also when reading fails.
            try (DataSet dataSet = DB.queryDataSet("FaAmortisedCostPlugin_processLastEndBalance", DBRoute.of("fa"), querySql)) {
                for (Row row : dataSet) {
                    Long contractId = row.getLong("leasecontract");
                    BigDecimal endBalance = row.getBigDecimal("endleaseliab");
                    lastPeriodEndBalanceMap.put(contractId, endBalance);
                }
            }
        }
        return lastPeriodEndBalanceMap;
    }

    /**
     * Splits the master ids with LeaseUtil.set2GroupList4Input, reads each group as one OrmInput
     * of an Algo data set, and maps contract id to its termination date; contracts without a date
     * map to null, which getFormCalData treats as not terminated.
     */
    private Map<Long, Date> queryTerminationDate(Set<Long> masterIds) {
        if (masterIds == null || masterIds.size() == 0) {
            return new HashMap<>(1);
        }
        List<Set<Long>> masterIdGroupList = LeaseUtil.set2GroupList4Input(masterIds);
        OrmInput[] inputs = new OrmInput[masterIdGroupList.size()];

        for (int i = 0; i < masterIdGroupList.size(); i++) {
            QFilter[] filters = {new QFilter("id", QCP.in, masterIdGroupList.get(i))};
            inputs[i] = new OrmInput("queryTerminationDate", "fa_lease_contract", selectTerminationFields, filters);
        }

        Algo algo = Algo.create("FaCostList");
        DataSet contractDataSet = algo.createDataSet(inputs);

        Map<Long, Date> terminationDateMap = new HashMap<>(masterIds.size());
        for (Row row : contractDataSet) {
            long id = row.getLong("id");
            Date terminationDate = row.getDate("leaseterminationdate");
            terminationDateMap.put(id, terminationDate);
        }
        contractDataSet.close();
        return terminationDateMap;
    }

    /**
     * Totals interest-detail entries dated on or before the termination date, skipping sourcetype
     * "B". Accumulated totals take all such entries. Year totals take them only when termination
     * falls in the query year and the entry is on or after that year's first day. Month totals and
     * finterestdays apply the same test to the query month. finterestdays counts entries, not
     * calendar days.
     */
    private Map<String, Object> collectionDataFromInterestDetail(DynamicObject interestDetail, Date terminationDate,
                                                                 boolean isCurYearTermination, boolean isCurMonthTermination,
                                                                 Date firstDateOfYear, Date firstDateOfMonth) {

        BigDecimal monthRent = BigDecimal.ZERO;
        BigDecimal monthInterest = BigDecimal.ZERO;
        BigDecimal addUpYearRent = BigDecimal.ZERO;
        BigDecimal addUpYearInterest = BigDecimal.ZERO;
        BigDecimal accumRent = BigDecimal.ZERO;
        BigDecimal accumInterest = BigDecimal.ZERO;
        int interestDays = 0;
        DynamicObjectCollection entry = interestDetail.getDynamicObjectCollection("detailentry");
        for (DynamicObject detail : entry) {
            //计提日期
            Date date = detail.getDate("date");
            String soruceType = detail.getString("sourcetype");
            // 过滤预提记录
            if ("B".equals(soruceType)) {
                continue;
            }
            //租金
            BigDecimal rent = detail.getBigDecimal("leaseliabpay");
            //确认的利息费用
            BigDecimal interest = detail.getBigDecimal("leaseliabint");
            //计提日期<=终止日期
            if (DateUtil.compareDate(date, terminationDate) <= 0) {
                //累计租金
                accumRent = accumRent.add(rent);
                //累计确认的利息费用
                accumInterest = accumInterest.add(interest);
                //查询日期所在的年
                if (isCurYearTermination && DateUtil.compareDate(date, firstDateOfYear) >= 0) {
                    addUpYearRent = addUpYearRent.add(rent);
                    addUpYearInterest = addUpYearInterest.add(interest);
                }
                //查询日期所在的月份
                if (isCurMonthTermination && DateUtil.compareDate(date, firstDateOfMonth) >= 0) {
                    monthRent = monthRent.add(rent);
                    monthInterest = monthInterest.add(interest);
                    interestDays++;
                }
            }
        }
        Map<String, Object> data = new HashMap<>(16);
        data.put("rent", monthRent);
        data.put("interest", monthInterest);
        //累计年
        data.put("rptaddupyearrent", addUpYearRent);
        data.put("rptaddupyearinterest", addUpYearInterest);
        //累计
        data.put("rptaccumrent", accumRent);
        data.put("rptaccuminterest", accumInterest);
        data.put("finterestdays", interestDays);
        return data;
    }

    /**
     * The opening lease liability of each row is the previous period's closing balance from
     * processLastEndBalance, or zero when that map has no entry for the master id.
     */
    private void updateLeaseLiabBeginBalance(List<Object> rowData, Boolean fromQing, Map<String, Object> result, Map<Long, BigDecimal> lastPeriodEndBalanceMap4Term) {
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            //上一期的期末值为当前的期初值
            BigDecimal beginBalance = BigDecimal.ZERO;
            BigDecimal lastPeriodEndBalance = lastPeriodEndBalanceMap4Term.get(masterId);
            if (lastPeriodEndBalance != null) {
                beginBalance = lastPeriodEndBalance;
            }
            result.put(masterId + "_split_" + "startleaseliab", beginBalance);
        }
    }

    /**
     * Fills use-right overrides for contracts past their termination period. Cards are grouped by
     * "org-depreUse-terminationPeriod": those needing depreciation go to prediction, the others to
     * archived history, and getCardDepreData fetches both. Opening, month and closing amounts are
     * written as zero, with the card's accumulated depreciation and the year figure only when
     * termination is in the query year.
     */
    private void processUseRightData(List<Long> orgIds, Integer queryYear, List<Object> rowData, Set<Long> contractId4UseRight, Map<Long, Date> terminationDateMap, Boolean fromQing, Map<String, Object> result) {
        //查询条件核算组织对应的账薄
        Map<Long, DynamicObject> mainBookMap = getMainBook(orgIds);
        // 查询使用权资产相关数据
        DynamicObjectCollection realCards = queryRealCardByContractId(contractId4UseRight);
        //查询财务卡片是否需要折旧
        Map<String, Boolean> finCardMap = queryFinCardIsNeedDepre(realCards, mainBookMap);

        // One card number is kept per source contract; if several cards share a srcbillid, the
        // last one read wins.
        Map<Long, String> contractCardMap = new HashMap<>(contractId4UseRight.size());
        for (DynamicObject card : realCards) {
            long srcBillId = card.getLong("srcbillid");
            String number = card.getString("number");
            contractCardMap.put(srcBillId, number);
        }
        //取历史折旧数据的卡片编号
        Map<String, Set<String>> depredCardMap = new HashMap<>(contractId4UseRight.size());
        //需要预测的卡片编号
        Map<String, Set<String>> predictCardMap = new HashMap<>(contractId4UseRight.size());
        // 获取合同终止摊销期间
        Set<Long> contractMasterIdList = new HashSet<>(rowData.size());
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            contractMasterIdList.add(masterId);
        }
        Map<Long, Long> leaseTerminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(contractMasterIdList);

        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);

            // Only contracts past their termination period are handled, and rows without a card
            // are skipped.
            if (!contractId4UseRight.contains(masterId)) {
                continue;
            }
            String number = contractCardMap.get(masterId);
            if (number == null) {
                continue;
            }
            long orgId = getOrgId(row, fromQing);
            DynamicObject mainBook = mainBookMap.get(orgId);
            // Each row's org is expected to have a main book in mainBookMap.
            long depreUseId = mainBook.getLong("depreuse");
            //合同终止日期对应期间
            long terminationPeriodId = leaseTerminaPeriodMap.get(masterId);

            Boolean isNeedDepre = finCardMap.get(number);

            // The dash-joined key is split back into three longs by getCardDepreData.
            String key = orgId + "-" + depreUseId + "-" + terminationPeriodId;
            Set<String> numberSet;
            //利用是否需要折旧，走不同计算途径
            if (isNeedDepre) {
                // 使用预测算子
                numberSet = predictCardMap.computeIfAbsent(key, v -> new HashSet<>());
            } else {
                // 使用历史中归档的数据
                numberSet = depredCardMap.computeIfAbsent(key, v -> new HashSet<>());
            }
            numberSet.add(number);
        }

        Map<String, Map<String, Object>> cardDepreDataMap = getCardDepreData(depredCardMap, predictCardMap);

        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            if (!contractId4UseRight.contains(masterId)) {
                continue;
            }
            Date terminationDate = terminationDateMap.get(masterId);
            // The termination year decides whether the year depreciation is kept or written as
            // zero.
            int terminationYear = DateUtil.getDateField(terminationDate, Calendar.YEAR);
            boolean isQueryYearTermination = (terminationYear == queryYear);

            String number = contractCardMap.get(masterId);
            Map<String, Object> depreData = cardDepreDataMap.get(number);
            if (depreData == null) {
                continue;
            }

            // monthDepre stays zero, so month depreciation is written as zero together with the
            // opening and closing net amounts.
            BigDecimal monthDepre = BigDecimal.ZERO;
            //期初使用权资产
            result.put(masterId + "_split_" + "startnetamount", BigDecimal.ZERO);
            //本月折旧
            result.put(masterId + "_split_" + "monthdepre", monthDepre);
            //本年累计折旧
            result.put(masterId + "_split_" + "addupyeardepre",
                    isQueryYearTermination ? depreData.get("addupyeardepre") : BigDecimal.ZERO);
            //累计折旧
            result.put(masterId + "_split_" + "accumdepre", depreData.get("accumdepre"));
            //使用权资产摊余值
            result.put(masterId + "_split_" + "endnetamount", BigDecimal.ZERO);
        }
    }

    /**
     * Reads a long from the row's contract; algo Rows hold flat columns, and there "id" is read
     * from the leasecontract column.
     */
    private long getContractLongField(Object row, String field, Boolean fromQing) {
        if (fromQing) {
            if ("id".equals(field)) {
                field = "leasecontract";
            }
            return ((Row) row).getLong(field);
        }
        DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
        return leaseContract.getLong(field);
    }

    private BigDecimal getContractBigDecimalField(Object row, String field, Boolean fromQing) {
        if (fromQing) {
            return ((Row) row).getBigDecimal(field);
        }
        DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
        return leaseContract.getBigDecimal(field);
    }

    /**
     * Prefers a value already in result, with null read as zero. For algo Rows the column value is
     * used, and a null or zero one falls back to result, which has no such key at that point, so
     * it ends as zero. For DynamicObject rows the row's own value is returned, which may be null.
     */
    private BigDecimal getRowBigDecimalField(Object row, String field, Boolean fromQing, long masterId, Map<String, Object> result) {
        BigDecimal value;
        if (result.containsKey(masterId + "_split_" + field)) {
            value = (BigDecimal) result.get(masterId + "_split_" + field);
            value = value == null ? BigDecimal.ZERO : value;
        } else if (fromQing) {
            value = ((Row) row).getBigDecimal(field);
            if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
                value = (BigDecimal) result.get(masterId + "_split_" + field);
                value = value == null ? BigDecimal.ZERO : value;
            }
        } else {
            value = ((DynamicObject) row).getBigDecimal(field);
        }
        return value;
    }

    private Date getSysSwitchDate(Object row, Boolean fromQing) {
        if (fromQing) {
            return ((Row) row).getDate("sysswitchdate");
        }

        DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
        return leaseContract.getDate("sysswitchdate");
    }

    private long getOrgId(Object row, Boolean fromQing) {
        if (fromQing) {
            return ((Row) row).getLong("org");
        } else {
            DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
            return leaseContract.getLong(Fa.id("org"));
        }
    }

    /**
     * Maps org id to its main asset book row, read flat so org, depreuse and curperiod come back
     * as ids; if an org has two main books, the later row wins.
     */
    private Map<Long, DynamicObject> getMainBook(List<Long> orgIds) {
        String selectFields = Fa.comma("org", "depreuse", "periodtype", "curperiod");
        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", Boolean.TRUE)};
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectFields, filters);
        return books.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v, (v1, v2) -> v2));
    }

    /**
     * Real cards whose srcbillid is one of the given ids and whose isbak flag is '0'.
     */
    private DynamicObjectCollection queryRealCardByContractId(Set<Long> contractIds) {
        QFilter[] filters = {new QFilter("isbak", QCP.equals, '0'),
                new QFilter("srcbillid", QCP.in, contractIds)};

        String selectCardFields = Fa.comma("id", "number", "srcbillid");

        return QueryServiceHelper.query("fa_card_real", selectCardFields, filters);
    }

    /**
     * Maps each financial card number to its isneeddepre flag, for cards of the given real cards
     * whose endperiod equals 99999999999L and whose depreuse is one of the main books' uses.
     * Duplicate numbers keep the last row read.
     */
    private Map<String, Boolean> queryFinCardIsNeedDepre(DynamicObjectCollection realCards, Map<Long, DynamicObject> mainBook) {
        List<Long> realCardIds = realCards.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        Set<Long> depreUseIds = mainBook.values().stream().map(v -> v.getLong("depreuse")).collect(Collectors.toSet());
        QFilter[] finCardFilter = {new QFilter("realcardmasterid", QCP.in, realCardIds),
                new QFilter("endperiod", QCP.equals, 99999999999L),
                new QFilter("depreuse", QCP.in, depreUseIds)};
        String selectFields = Fa.comma("number", "isneeddepre");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, finCardFilter);
        // 判断每个卡片是否需要折旧
        Map<String, Boolean> result = new HashMap<>(realCardIds.size());
        for (DynamicObject finCard : finCards) {
            String number = finCard.getString("number");
            boolean isNeedDepre = finCard.getBoolean("isneeddepre");
            result.put(number, isNeedDepre);
        }
        return result;
    }

    /**
     * Returns card number to depreciation data, filling archived history through
     * FaDepreUtil.depreHisCardHandle and predictions through DailyDepreImpl.predictPeriodDepe per
     * key. Predictions are merged after history, so a number present in both keeps the predicted
     * data. Empty inputs return an empty map at once.
     */
    private Map<String, Map<String, Object>> getCardDepreData(Map<String, Set<String>> depredCardMap, Map<String, Set<String>> predictCardMap) {
        Map<String, Map<String, Object>> depreDataMap = new HashMap<>(depredCardMap.size());
        if (depredCardMap.size() == 0 && predictCardMap.size() == 0) {
            return depreDataMap;
        }

        for (Map.Entry<String, Set<String>> entry : depredCardMap.entrySet()) {
            String[] splitKey = entry.getKey().split("-");
            long orgId = Long.parseLong(splitKey[0]);
            long depreUseId = Long.parseLong(splitKey[1]);
            long periodId = Long.parseLong(splitKey[2]);

            Map<String, Map<String, Object>> hisDepredData = FaDepreUtil.depreHisCardHandle(orgId, depreUseId, periodId, entry.getValue());
            for (Map<String, Object> depreData : hisDepredData.values()) {
                String number = (String) depreData.get("number");
                depreDataMap.put(number, depreData);
            }
        }

        // One DailyDepreImpl instance serves every prediction key.
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_amortised_cost_report");
        for (Map.Entry<String, Set<String>> entry : predictCardMap.entrySet()) {
            String[] splitKey = entry.getKey().split("-");
            long orgId = Long.parseLong(splitKey[0]);
            long depreUseId = Long.parseLong(splitKey[1]);
            long periodId = Long.parseLong(splitKey[2]);
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            Map<String, Map<String, Map<String, Object>>> predictResult = dailyDepreImpl.predictPeriodDepe(orgId, depreUseId, period, false, true, entry.getValue());
            for (Map<String, Map<String, Object>> predictEntry : predictResult.values()) {
                if (predictEntry == null || predictEntry.size() == 0) {
                    continue;
                }
                for (Map<String, Object> predictData : predictEntry.values()) {
                    String number = (String) predictData.get("number");
                    depreDataMap.put(number, predictData);
                }
            }
        }
        return depreDataMap;
    }

    /**
     * 根据核算组织、期间类型，过滤期间字段的范围
     */
    private void changePeriodFilter(DynamicObject[] leaseInitBooks) {
        IDataModel model = this.getModel();
        if (leaseInitBooks == null || leaseInitBooks.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该租赁初始化账簿不存在。", "FaAmortisedCostPlugin_16", "fi-fa-report", new Object[0]));
            return;
        }
        BasedataEdit q_peroid = this.getControl("q_period_select");
        BasedataEdit q_peroidType = this.getControl("periodtype");
        long mixPeriod = 0L;
        long compareMixPeriod = 0L;
        long mixCureentPeriod = 0L;
        long comparecureentMixPeriod = 0L;
        Set<Long> periodTypes = new HashSet<>(leaseInitBooks.length);
        DynamicObject periodType = leaseInitBooks[0].getDynamicObject("periodtype");
        long periodTypeIdTemp = (long) periodType.getPkValue();
        periodTypes.add(periodTypeIdTemp);
        for (DynamicObject leaseInitBook : leaseInitBooks) {
            DynamicObject assetPeriodType = leaseInitBook.getDynamicObject("periodtype");
            periodTypes.add(assetPeriodType.getLong("id"));

            if (periodTypeIdTemp == assetPeriodType.getLong("id")) {
                DynamicObject startPeriod = leaseInitBook.getDynamicObject("startperiod");
                if (startPeriod == null) {
                    continue;
                }
                long startPeriodId = Long.parseLong(startPeriod.getString("number"));
                DynamicObject currentPeriod = leaseInitBook.getDynamicObject("curperiod");
                if (currentPeriod == null) {
                    continue;
                }
                long currentPeriodId = Long.parseLong(currentPeriod.getString("number"));
                if (compareMixPeriod == 0L || startPeriodId < compareMixPeriod) {
                    mixPeriod = (long) startPeriod.getPkValue();
                    compareMixPeriod = startPeriodId;
                }

                // 0 marks "no current period yet"; current numbers 9 then 7 leave the period
                // numbered 7 as the default.
                if (mixCureentPeriod == 0L || currentPeriodId < comparecureentMixPeriod) {
                    mixCureentPeriod = (long) currentPeriod.getPkValue();
                    comparecureentMixPeriod = currentPeriodId;
                }
            }
        }
        q_peroid.setQFilter(new QFilter("id", ">=", mixPeriod));
        model.setValue("q_period_select", mixCureentPeriod);
        q_peroidType.setQFilter(new QFilter("id", "in", periodTypes));
        // The default period type is the first element in the HashSet's iteration order, which
        // equals the reference type only when all books share one type.
        model.setValue("periodtype", periodTypes.toArray()[0]);
        this.getView().setVisible(Boolean.FALSE, new String[]{"periodtype"});
    }

    /**
     * 处理有合同终止日期时租赁负债相关金额的计算
     */
    private void processTerminaLeaseLiabData(List<Object> rowData, Set<Long> contractId4LeaseLiab, Boolean fromQing,
                                             Map<String, Object> result, DynamicObject queryPeriod,
                                             Map<Long, Date> terminationDateMap,
                                             Set<Long> contractIdLeaseLiab) {

        //老版本终止单据对应的合同ID
        List<Long> oldTerminalLeaseDataSet = LeaseUtil.queryOldTerminaBillparam();
        //所有需要处理终止数据的合同ID
        Set<Long> processTerminaLeaseSet = new HashSet<>(contractId4LeaseLiab.size() + contractIdLeaseLiab.size());
        processTerminaLeaseSet.addAll(contractId4LeaseLiab);
        processTerminaLeaseSet.addAll(contractIdLeaseLiab);
        //需要从利息明细查询的id
        Set<Long> queryOldterminalLeaseIdSet = new HashSet<>(processTerminaLeaseSet.size());
        queryOldterminalLeaseIdSet.addAll(processTerminaLeaseSet);
        //从利息明细查询的合同ID
        queryOldterminalLeaseIdSet.retainAll(oldTerminalLeaseDataSet);
        //利息明细查询期末/期初金额
        queryTerminaDataFromInterDetail(queryOldterminalLeaseIdSet, queryPeriod, rowData, fromQing, result, terminationDateMap, contractIdLeaseLiab);
        // 其余合同按租赁付款额拆分处理
        contractId4LeaseLiab.removeAll(queryOldterminalLeaseIdSet);
        queryTerminaDataFromRentSettle(rowData, fromQing, contractId4LeaseLiab, result, contractIdLeaseLiab);
    }

    /**
     * 处理终止期间的使用权资产期末摊余值
     */
    private void processTerminaUseRightData(List<Object> rowData, Set<Long> contractId4LeaseLiab, Boolean fromQing,
                                            Map<String, Object> result) {
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            if (contractId4LeaseLiab.contains(masterId)) {
                //期末使用权资产摊余值
                result.put(masterId + "_split_" + "endnetamount", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Replaces each row's contract with the version valid at the query period's end. Candidates
     * are change bills with status 'C' from the selected orgs, amortised by that end date. The
     * after-change contract of the bill with the latest effective date is chosen. If the end date
     * is before the master's earliest change-bill amortisation date, the version "0" contract is
     * chosen. Masters matching neither keep their contract.
     */
    private void fillPointTimeLeaseId(DynamicObjectCollection rowData, DynamicObject queryPeriod) {
        String algoKey = "kd.fi.fa.report.formplugin.FaAmortisedCostPlugin";
        DBRoute faRoute = DBRoute.of("fa");
        if (rowData.isEmpty()) {
            return;
        }
        List<Long> contractId = new ArrayList<>(16);
        for (DynamicObject row : rowData) {
            long leaseContractId = row.getLong("leasecontract.masterid");
            contractId.add(leaseContractId);
        }
        // 查询条件中的核算组织
        DynamicObjectCollection queryOrgs = (DynamicObjectCollection) this.getModel().getValue("q_org");
        List<Long> orgIdList = new ArrayList<>(1);
        for (DynamicObject org : queryOrgs) {
            orgIdList.add(org.getLong("fbasedataid_id"));
        }
        Date endDate = queryPeriod.getDate("enddate");
        //查询生效日期
        SqlBuilder queryTerminationPeriodSql = new SqlBuilder();
        // Per master, the latest effective date among the qualifying change bills.
        queryTerminationPeriodSql.append("select max(C.feffectivedate) as maxeffectivedate,T.fmasterid ", new Object[0]);
        queryTerminationPeriodSql.append(" from t_fa_lease_change_bill C ", new Object[0]);
        queryTerminationPeriodSql.append(" left join t_fa_lease_contract_new T ", new Object[0]);
        queryTerminationPeriodSql.append(" on T.fid = C.fleasecontractid ", new Object[0]);
        queryTerminationPeriodSql.append(" where C.fbillstatus = 'C'", new Object[0]);
        queryTerminationPeriodSql.append(" and C.famortizationdate <= ?", new Object[]{endDate});
        queryTerminationPeriodSql.appendIn(" and C.forgid", orgIdList.toArray());
        queryTerminationPeriodSql.append(" group by T.fmasterid;", new Object[0]);
        DataSet amortizationPeriodDataSet = DB.queryDataSet(algoKey, faRoute, queryTerminationPeriodSql);
        Map<Long, Date> amortizationMap = new HashMap<>(16);
        for (Row row : amortizationPeriodDataSet) {
            Long contractMsterId = row.getLong("fmasterid");
            Date maxeffectiveDate = row.getDate("maxeffectivedate");
            amortizationMap.put(contractMsterId, maxeffectiveDate);
        }
        amortizationPeriodDataSet.close();
        logger.info("masterId对应的最大摊销日期amortizationMap:" + amortizationMap.toString());
        SqlBuilder queryLeaseContractSql = new SqlBuilder();
        // The left join keeps versions with no change bill, so every version of each master
        // appears, including version "0".
        queryLeaseContractSql.append(" select T.fid,T.fmasterid,T.fversion,C.faftcontractid,C.fleasecontractid,C.feffectivedate,C.famortizationdate" +
                " from t_fa_lease_contract_new T left join t_fa_lease_change_bill C", new Object[0]);
        queryLeaseContractSql.append(" on T.fid = C.fleasecontractid ", new Object[0]);
        queryLeaseContractSql.appendIn("where T.fmasterid", contractId.toArray());
        DataSet leaseContractDs = DB.queryDataSet(algoKey, faRoute, queryLeaseContractSql);
        Map<Long, Long> originLeaseMap = new HashMap<>(16);
        Map<Long, Date> leaseMinDateMap = new HashMap<>(16);
        // The data set is copied so its rows can be walked twice: the copy yields the earliest
        // amortisation date and the version "0" id per master, and the original then chooses the
        // id.
        DataSet leaseContractDsCopy = leaseContractDs.copy();
        for (Row row : leaseContractDsCopy) {
            String version = row.getString("fversion");
            Long leaseId = row.getLong("fid");
            Long masterid = row.getLong("fmasterid");
            Date amortizationdate = row.getDate("famortizationdate");
            Date minDate = leaseMinDateMap.get(masterid);
            if (null != amortizationdate && null == minDate) {
                leaseMinDateMap.put(masterid, amortizationdate);
            }
            if (null != amortizationdate && DateUtil.compareDate(amortizationdate, leaseMinDateMap.get(masterid)) < 0) {
                leaseMinDateMap.put(masterid, amortizationdate);
            }
            if ("0".equals(version)) {
                originLeaseMap.put(masterid, leaseId);
            }
        }
        logger.info("原始合同masterid对应fid的map originLeaseMap:" + originLeaseMap.toString());
        Map<Long, Long> leaseIdMap = new HashMap<>(16);
        for (Row row : leaseContractDs) {
            Long aftcontractid = row.getLong("faftcontractid");
            Long masterid = row.getLong("fmasterid");
            Date effectivedate = row.getDate("feffectivedate");
            Date amortizationdate = row.getDate("famortizationdate");
            Date maxEffectivedate = amortizationMap.get(masterid);
            // 取最大生效日期对应的变更后合同
            if (null != maxEffectivedate && null != effectivedate && DateUtil.compareDate(maxEffectivedate, effectivedate) == 0) {
                leaseIdMap.put(masterid, aftcontractid);
            }
            // 查询期间结束日早于最早摊销日期时取原始合同
            Date minAmortizationDate = leaseMinDateMap.get(masterid);
            // Example: if the earliest change bill is amortised in the sixth month and the query
            // period ends in the third, the original contract is chosen for that master.
            if (null != amortizationdate && DateUtil.compareDate(endDate, minAmortizationDate) < 0) {
                Long originLeaseId = originLeaseMap.get(masterid);
                leaseIdMap.put(masterid, originLeaseId);
            }
        }
        leaseContractDsCopy.close();
        leaseContractDs.close();
        logger.info("最后赋值的行masterid对应id的map originLeaseMap:" + leaseIdMap.toString());
        Collection<Long> values = leaseIdMap.values();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");
        // Contracts are loaded with the full fa_lease_contract metadata and matched back to rows
        // by masterid.
        DynamicObject[] ids = BusinessDataServiceHelper.load(values.toArray(), dataEntityType);
        Map<Long, DynamicObject> leaseDyMap = new HashMap<>(16);
        for (DynamicObject leaseDy : ids) {
            long masterid = leaseDy.getLong("masterid");
            leaseDyMap.put(masterid, leaseDy);
        }
        for (DynamicObject row : rowData) {
            DynamicObject leaseContract = row.getDynamicObject("leasecontract");
            long masterid = leaseContract.getLong("masterid");
            DynamicObject versionLease = leaseDyMap.get(masterid);
            if (null != versionLease) {
                // Both the id and the object are set, so the row's reference and its id agree.
                row.set("leasecontract_id", versionLease.getLong("id"));
                row.set("leasecontract", versionLease);
            }
        }
    }

    /**
     * 查询租赁终止的期末/期初金额
     * 从租赁付款额拆分中获取
     */
    private void queryTerminaDataFromRentSettle(List<Object> rowData, Boolean fromQing, Set<Long> contractId4LeaseLiab, Map<String, Object> result, Set<Long> contractIdLeaseLiab) {
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            long contractId = getContractLongField(row, "id", fromQing);
            long shareId = getContractLongField(row, "settlesharesrcid", fromQing);
            long id4LeaseLiab = shareId == 0L ? contractId : shareId;

            if (contractId4LeaseLiab.contains(id4LeaseLiab) || contractIdLeaseLiab.contains(id4LeaseLiab)) {
                //租赁负债：期末金额
                result.put(masterId + "_split_" + "endleaseliab", BigDecimal.ZERO);
            }
            //查询期间大于终止期间
            if (contractId4LeaseLiab.contains(id4LeaseLiab)) {
                //租金
                result.put(masterId + "_split_" + "rent", BigDecimal.ZERO);
                //利息费用
                result.put(masterId + "_split_" + "interest", BigDecimal.ZERO);
                //计息天数
                result.put(masterId + "_split_" + "finterestdays", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 租赁终止的期末/期初金额
     * 从利息明细中查询
     *
     * @param queryDate 查询的期间
     */
    private void queryTerminaDataFromInterDetail(Set<Long> queryOldterminalLeaseIdSet, DynamicObject queryDate, List<Object> rowData,
                                                 Boolean fromQing, Map<String, Object> result, Map<Long, Date> terminationDateMap,
                                                 Set<Long> contractIdLeaseLiab) {
        //待查询的合同id,忽略未取到的
        QFilter filter = new QFilter("leasecontract", "in", queryOldterminalLeaseIdSet);
        // Collectors.toMap throws IllegalStateException if two bills share a leasecontract id.
        Map<Object, DynamicObject> interestDetails = BusinessDataServiceHelper.loadFromCache("fa_interest_detail", filter.toArray());
        Map<Object, DynamicObject> interestDetailMap = interestDetails.values().stream()
                .collect(Collectors.toMap(v -> v.getLong(Fa.id("leasecontract")), v -> v));

        int periodYear = queryDate.getInt("periodyear");
        Date firstDateOfMonth = queryDate.getDate("begindate");
        Date lastDateOfMonth = queryDate.getDate("enddate");
        // The year start is derived from the period's begin date.
        Date firstDateOfYear = DateUtil.getMinDateOfYear(firstDateOfMonth);
        for (Object row : rowData) {
            //合同ID
            long contractId = getContractLongField(row, "id", fromQing);
            // 若合同的实质更新id有值，则租赁负债取对应原合同中的数据
            long shareId = getContractLongField(row, "settlesharesrcid", fromQing);
            long id4LeaseLiab = shareId == 0L ? contractId : shareId;
            if (!queryOldterminalLeaseIdSet.contains(id4LeaseLiab)) {
                continue;
            }
            long masterId = getContractLongField(row, "masterid", fromQing);
            Date terminationDate = terminationDateMap.get(masterId);

            int terminationYear = DateUtil.getDateField(terminationDate, Calendar.YEAR);
            boolean isCurYearTermination = (terminationYear == periodYear);
            // The month flag is true when the termination date lies between the period's begin and
            // end dates, both inclusive.
            boolean isCurMonthTermination = DateUtil.compareDate(terminationDate, firstDateOfMonth) >= 0
                    && DateUtil.compareDate(terminationDate, lastDateOfMonth) <= 0;
            //利息明细单
            DynamicObject interestDetail = interestDetailMap.get(id4LeaseLiab);
            if (interestDetail == null) {
                continue;
            }
            Date sysSwitchDate = getSysSwitchDate(row, fromQing);
            // Initial year totals from the contract are added only when the switch date falls in
            // the query year, and initial accumulated totals whenever a switch date exists; a
            // detail rent total of 1200 plus contract accumrent 300 gives 1500.
            boolean isCurYearInit = (sysSwitchDate != null && DateUtil.getDateField(sysSwitchDate, Calendar.YEAR) == periodYear);
            //获取查询日期对应的租金，租金确认的利息
            Map<String, Object> data = collectionDataFromInterestDetail(interestDetail, terminationDate,
                    isCurYearTermination, isCurMonthTermination, firstDateOfYear, firstDateOfMonth);

            BigDecimal addUpYearRent = (BigDecimal) data.get("rptaddupyearrent");
            BigDecimal addUpYearInterest = (BigDecimal) data.get("rptaddupyearinterest");
            BigDecimal accumRent = (BigDecimal) data.get("rptaccumrent");
            BigDecimal accumInterest = (BigDecimal) data.get("rptaccuminterest");

            if (isCurYearInit) {
                BigDecimal initAddUpYearRent = getContractBigDecimalField(row, "addupyearrent", fromQing);
                addUpYearRent = addUpYearRent.add(initAddUpYearRent);

                BigDecimal initAddUpYearInterest = getContractBigDecimalField(row, "addupyearinterest", fromQing);
                addUpYearInterest = addUpYearInterest.add(initAddUpYearInterest);
            }
            if (sysSwitchDate != null) {
                BigDecimal initAccumRent = getContractBigDecimalField(row, "accumrent", fromQing);
                accumRent = accumRent.add(initAccumRent);

                BigDecimal initAccumInterest = getContractBigDecimalField(row, "accuminterest", fromQing);
                accumInterest = accumInterest.add(initAccumInterest);
            }

            result.put(masterId + "_split_" + "rptaddupyearrent", addUpYearRent);
            result.put(masterId + "_split_" + "rptaddupyearinterest", addUpYearInterest);
            result.put(masterId + "_split_" + "rptaccumrent", accumRent);
            result.put(masterId + "_split_" + "rptaccuminterest", accumInterest);

            result.put(masterId + "_split_" + "interest", data.get("interest"));
            result.put(masterId + "_split_" + "rent", data.get("rent"));

            result.put(masterId + "_split_" + "finterestdays", data.get("finterestdays"));

            // 租赁负债: 期末余额为0
            result.put(masterId + "_split_" + "endleaseliab", BigDecimal.ZERO);
            // contractIdLeaseLiab holds contracts whose termination period is the query period;
            // the others here are past it and lose the month figures just written.
            if (!contractIdLeaseLiab.contains(id4LeaseLiab)) {
                // 查询期间已过终止期间: 本期租金、利息、计息天数为0
                result.put(masterId + "_split_" + "rent", BigDecimal.ZERO);
                result.put(masterId + "_split_" + "interest", BigDecimal.ZERO);
                result.put(masterId + "_split_" + "finterestdays", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Writes aging amounts and use-right values into each row. rangeData keys are
     * "masterId_split_label", and each amount goes into the row property named by the label
     * itself, as zero when the row's closing liability is zero. useRightMap is looked up by the
     * master id as a string, and only its non-null values replace row fields.
     */
    private void fillAgingGroupValues(DynamicObjectCollection rowData, Map<String, BigDecimal> rangeData, Map<String, Map<String, Object>> useRightMap) {
        for (DynamicObject row : rowData) {
            DynamicObject leaseContract = row.getDynamicObject("leasecontract");
            String masterId = leaseContract.getString("masterid");
            //期末租赁负债为0时, 账龄区间金额显示为0
            BigDecimal endleaseliab = row.getBigDecimal("endleaseliab");
            Boolean isDisplay = Boolean.TRUE;
            if (endleaseliab.compareTo(BigDecimal.ZERO) == 0) {
                isDisplay = Boolean.FALSE;
            }
            if (rangeData != null && rangeData.size() > 0) {
                // The whole range map is scanned for every row.
                for (Map.Entry<String, BigDecimal> entryMap : rangeData.entrySet()) {
                    BigDecimal leaseLiab = entryMap.getValue();
                    String[] data = entryMap.getKey().split("_split_");
                    String rangeId = data[0];
                    String rangePeriod = data[1];
                    if (masterId.equals(rangeId)) {
                        row.set(rangePeriod, leaseLiab);
                        if (!isDisplay) {
                            row.set(rangePeriod, BigDecimal.ZERO);
                        }
                    }
                }
            }
            //使用权资产
            Map<String, Object> useRight = useRightMap.get(masterId);
            if (useRight != null) {
                //期初使用权资产
                BigDecimal startnetamount = (BigDecimal) useRight.get("startnetamount");
                // 本月折旧
                BigDecimal monthdepre = (BigDecimal) useRight.get("monthdepre");
                //期末使用权资产摊余值
                BigDecimal endnetamount = (BigDecimal) useRight.get("endnetamount");
                // 本年累计折旧
                BigDecimal addupyeardepre = (BigDecimal) useRight.get("addupyeardepre");
                //累计折旧
                BigDecimal accumdepre = (BigDecimal) useRight.get("accumdepre");

                if (startnetamount != null) {
                    row.set("startnetamount", startnetamount);
                }
                if (monthdepre != null) {
                    row.set("monthdepre", monthdepre);
                }
                if (endnetamount != null) {
                    row.set("endnetamount", endnetamount);
                }
                if (addupyeardepre != null) {
                    row.set("addupyeardepre", addupyeardepre);
                }
                if (accumdepre != null) {
                    row.set("accumdepre", accumdepre);
                }
            }
        }
    }

    /**
     * 计算各个账龄区间内的数据
     *
     * @param queryParam 查询参数
     */
    public Map<String, BigDecimal> getRangeData(ReportQueryParam queryParam, List<Long> orgIds,
                                                Set<Long> leaseMasterIdSet, DynamicObject queryPeriod) {
        FilterInfo filterCondition = queryParam.getFilter();

        int periodYear = queryPeriod.getInt("periodyear");
        List<String> overduerange = (List) (filterCondition.getFilterItem("OVERDUERANGE").getValue());

        // The first label must start with an integer before " - ", the form updateAgingDay and
        // afterCreateNewData produce.
        String[] beginSplit = overduerange.get(0).split(" - ");
        int beginYear = Integer.parseInt(beginSplit[0]) + periodYear;
        DynamicObject beginPeriodDy = queryRangePeriod(queryPeriod, beginYear);
        long beginPeriod = beginPeriodDy == null ? 0L : beginPeriodDy.getLong("id");

        String[] endSplit = overduerange.get(overduerange.size() - 1).split(" - ");
        String endYear = endSplit[1];
        long endPeriod = 99999999999L;
        if (!ResManager.loadKDString("不设置", "FaCostListQuery_2", "fi-fa-report", new Object[0]).equals(endYear)) {
            int endPeriodYear = Integer.parseInt(endYear) + periodYear;
            DynamicObject endPeriodDy = queryRangePeriod(queryPeriod, endPeriodYear);
            if (null != endPeriodDy) {
                endPeriod = endPeriodDy.getLong("id");
            }
        }
        return getRangeValues(beginPeriod, endPeriod, overduerange, orgIds, leaseMasterIdSet, queryPeriod, queryParam);
    }

    /**
     * 根据起始期间和结束期间，匹配每个合同处于这些期间的租赁负债
     */
    private Map<String, BigDecimal> getRangeValues(Long beginPeriod, Long endPeriod, List<String> overduerange,
                                                   List<Long> orgIds, Set<Long> leaseMasterIdSet, DynamicObject queryPeriod, ReportQueryParam queryParam) {
        if (leaseMasterIdSet.size() == 0) {
            return new HashMap<>(1);
        }
        SqlBuilder selectRentSettleRangeSqlSb = new SqlBuilder();
        selectRentSettleRangeSqlSb.append("SELECT t.fendleaseliab as endleaseliab,t.fleasecontractid as leasecontract ,B.fleaseterminationdate,t.fsettledatemonth,t.famortizationperiodid FROM t_fa_lease_rent_settle t left join t_fa_lease_contract_new B on " +
                            " t.fleasecontractid = B.fid WHERE ",new Object[0]);
        selectRentSettleRangeSqlSb.appendIn("t.forgid", orgIds.toArray());
        selectRentSettleRangeSqlSb.append("AND t.famortizationperiodid <= ? ",endPeriod);
        selectRentSettleRangeSqlSb.append("AND t.famortizationperiodid >= ? ",beginPeriod);
        selectRentSettleRangeSqlSb.appendIn("AND t.fleasecontractid",leaseMasterIdSet.toArray());
        // The data set is closed when getSettleMap returns, after both of its passes.
        try (DataSet rentSettleRangeDs = DB.queryDataSet("fa_lease_rent_settle", DBRoute.of("fa"), selectRentSettleRangeSqlSb)) {
            return getSettleMap(rentSettleRangeDs, leaseMasterIdSet, overduerange, queryPeriod, queryParam);
        }
    }

    /**
     * 组装租赁付款额拆分的map
     * 合同终止后租赁负债需要再处理
     *
     * @return 返回计划查询区间对应的租赁负债信息
     */
    private Map<String, BigDecimal> getSettleMap(DataSet rentSettleRangeDs, Set<Long> leaseMasterIdSet,
                                                 List<String> overduerange, DynamicObject queryPeriod,
                                                 ReportQueryParam queryParam) {
        // <key: 摊销期间, value: <key: 合同id, value: 期末租赁负债>>
        Map<Long, Map<Long, BigDecimal>> periodLeaseliabMap = new HashMap<>(16);
        // A copy is iterated first to collect contract ids for the termination lookup, leaving the
        // original for the main pass.
        DataSet rentSettleRangeDsCopy = rentSettleRangeDs.copy();
        //查询到的租赁合同
        Set<Long> leaseContractSet = new HashSet<>(16);
        long queryPeriodId = queryPeriod.getLong("id");
        for (Row row : rentSettleRangeDsCopy) {
            Long leasecontract = row.getLong("leasecontract");
            leaseContractSet.add(leasecontract);
        }
        rentSettleRangeDsCopy.close();
        //终止/清理计算表中查询
        Map<Long, Long> terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(leaseContractSet);
        for (Row row : rentSettleRangeDs) {
            //取摊销期间ID
            Long amortizationPeriodId = row.getLong("famortizationperiodid");
            Map<Long, BigDecimal> leaseliabMap = new HashMap<>(16);
            if (periodLeaseliabMap.containsKey(amortizationPeriodId)) {
                leaseliabMap = periodLeaseliabMap.get(amortizationPeriodId);
            }
            //合同
            Long leasecontract = row.getLong("leasecontract");
            //期末租赁负债
            BigDecimal endleaseliab = row.getBigDecimal("endleaseliab");
            Long masterId = leasecontract;
            //终止日期
            Date fleaseterminationdate = row.getDate("fleaseterminationdate");
            // 合同中终止摊销期间
            Long terminaPeriodId = terminaPeriodMap.get(leasecontract);
            if (null != fleaseterminationdate) {
                if (null == terminaPeriodId) {
                    // A termination date without a termination period aborts with a business
                    // exception naming the contract.
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "合同id“%s”有租赁终止日但是无对应清理单，请检查。", "FaCostListQuery_5",
                            "fi-fa-report", new Object[0]), leasecontract));
                }
                /*
                如果查询期间大于等于合同终止摊销期间，则租赁负债为0
                 */
                if (queryPeriodId >= terminaPeriodId) {
                    leaseliabMap.put(masterId, BigDecimal.ZERO);
                } else {
                    leaseliabMap.put(masterId, endleaseliab);
                }
            } else {
                leaseliabMap.put(masterId, endleaseliab);
            }
            //需要更新成员map的值
            periodLeaseliabMap.put(amortizationPeriodId, leaseliabMap);
        }
        int periodYear = queryPeriod.getInt("periodyear");
        //<key: masterID + 账龄区间 value:租赁负债>
        Map<String, BigDecimal> masterIdKey2SumliabMap = new HashMap<>(overduerange.size() * leaseMasterIdSet.size(), 1.0f);
        for (String range : overduerange) {
            //开始年和结束年
            String[] split = range.split(" - ");
            String beginYear = split[0];
            String endYear = split[1];
            long endPeriod = 99999999999L;
            //判断是否有结束期间
            if (!ResManager.loadKDString("不设置", "FaCostListQuery_2", "fi-fa-report", new Object[0]).equals(endYear)) {
                // 查询的期间年 + 账龄表中要求的年限
                int endPeriodYear = Integer.parseInt(endYear) + periodYear;
                DynamicObject endPeriodDy = queryRangePeriod(queryPeriod, endPeriodYear);
                if (null != endPeriodDy) {
                    endPeriod = endPeriodDy.getLong("id");
                }
            }
            int bYear = Integer.parseInt(beginYear) + periodYear;
            DynamicObject beginPeriodDy = queryRangePeriod(queryPeriod, bYear);

            long beginPeriod = 0L;
            if (null != beginPeriodDy) {
                beginPeriod = beginPeriodDy.getLong("id");
            }

            if ("".equals(beginYear)) {
                continue;
            }
            //期间-》租赁负债
            Map<Long, BigDecimal> beginPeriodMap = new HashMap<>(16);
            if (periodLeaseliabMap.containsKey(beginPeriod)) {
                beginPeriodMap = periodLeaseliabMap.get(beginPeriod);
            }
            Map<Long, BigDecimal> endPeriodMap = new HashMap<>(16);
            if (periodLeaseliabMap.containsKey(endPeriod)) {
                endPeriodMap = periodLeaseliabMap.get(endPeriod);
            }
            for (Map.Entry<Long, BigDecimal> begin :
                    beginPeriodMap.entrySet()) {
                if (endPeriodMap.containsKey(begin.getKey())) {
                    //结束期间有数据, 取差额
                    BigDecimal sumliab = begin.getValue().subtract(endPeriodMap.get(begin.getKey()));
                    masterIdKey2SumliabMap.put(begin.getKey().toString() + "_split_" + range, sumliab);
                } else {
                    //结束期间无数据, 取开始期间金额
                    BigDecimal sumliab = begin.getValue();
                    masterIdKey2SumliabMap.put(begin.getKey().toString() + "_split_" + range, sumliab);
                }
            }
        }
        return masterIdKey2SumliabMap;
    }

    /**
     * 查询账龄期间
     *
     * @param queryYear   要查询的期间年
     * @return 期间dy
     */
    private DynamicObject queryRangePeriod(DynamicObject queryPeriod, Integer queryYear) {
        long periodType = queryPeriod.getLong("periodtype_id");
        int periodNumber = queryPeriod.getInt("periodnumber");
        //期间类型
        QFilter qPeriodType = new QFilter("periodtype", QCP.equals, periodType);
        //期间年
        QFilter qBeginPeriodYear = new QFilter("periodyear", QCP.equals, queryYear);
        //月份
        QFilter qPeriodNumber = new QFilter("periodnumber", QCP.equals, periodNumber);

        return QueryServiceHelper.queryOne("bd_period", "id,periodnumber",
                new QFilter[]{qPeriodType, qBeginPeriodYear, qPeriodNumber});
    }

    /**
     * 查询使用权资产数据
     *
     * @param orgIds      核算组织
     * @param contractIds 合同id
     */
    public Map<String, Map<String, Object>> queryUseRightData(List<Long> orgIds, Set<Long> contractIds,
                                                              Map<Long, DynamicObject> mainBookMap, DynamicObject queryPeriod) {
        // 配置真实卡片的过滤条件
        QFilter[] filters = {new QFilter("org", QCP.in, orgIds),
                new QFilter("isbak", QCP.equals, '0'),
                new QFilter("srcbillid", QCP.in, contractIds)};
        //真实卡片信息
        String selectCardFields = Fa.comma("org", "number", "srcbillid");
        DynamicObjectCollection realCardsList = QueryServiceHelper.query("fa_card_real", selectCardFields, filters);

        Map<Long, Set<String>> cardNumberMap = new HashMap<>(mainBookMap.size());
        for (DynamicObject row : realCardsList) {
            Long orgId = row.getLong("org");
            Set<String> numberSet = cardNumberMap.computeIfAbsent(orgId, v -> new HashSet<>(32));
            String number = row.getString("number");
            numberSet.add(number);
        }

        Map<String, Map<String, Map<String, Object>>> predictResultMap = new HashMap<>(mainBookMap.size());
        for (Map.Entry<Long, DynamicObject> entry : mainBookMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<String> numberSet = cardNumberMap.get(orgId);
            if (numberSet == null || numberSet.isEmpty()) {
                continue;
            }
            DynamicObject mainBok = entry.getValue();
            long curPeriodId = mainBok.getLong("curperiod");
            long queryPeriodId = queryPeriod.getLong("id");
            long depreUseId = mainBok.getLong("depreuse");
            if (queryPeriodId < curPeriodId) {
                Map<String, Map<String, Object>> hisDepredData = FaDepreUtil.depreHisCardHandle(orgId, depreUseId, queryPeriodId, numberSet);
                // History results are stored under an "org_depreUse_period" key, while prediction
                // results are merged under the keys predictPeriodDepe returns.
                String key = orgId + "_" + depreUseId + "_" + queryPeriodId;
                predictResultMap.put(key, hisDepredData);
                continue;
            }
            // 调用算子 折旧预测层取数
            DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_amortised_cost_report");
            Map<String, Map<String, Map<String, Object>>> orgPredictResult = dailyDepreImpl.predictPeriodDepe(orgId, depreUseId, queryPeriod, false, true, numberSet);
            predictResultMap.putAll(orgPredictResult);
        }

        Collection<Map<String, Map<String, Object>>> predictResultMap4InnerList = predictResultMap.values();
        Object[] predictResultMap4Arr = predictResultMap4InnerList.toArray();
        //无结果时返回空
        if (predictResultMap4Arr.length == 0) {
            return new HashMap<>(1);
        }
        // The inner result maps of all orgs are merged, so each card number finds its own org's
        // data.
        final Map<String, Map<String, Object>> predictResultMap4Inner = new HashMap<>(realCardsList.size());
        for (Map<String, Map<String, Object>> predictResultMap4InnerItem : predictResultMap4InnerList) {
            predictResultMap4Inner.putAll(predictResultMap4InnerItem);
        }

        Map<String, Map<String, Object>> returnResult = new HashMap<>(realCardsList.size(), 1.0f);
        for (DynamicObject realCard : realCardsList) {
            Map<String, Object> predictRs = predictResultMap4Inner.get(realCard.getString("number"));
            if (predictRs == null) {
                continue;
            }
            Map<String, Object> returnResultMapTemp = new HashMap<>(5, 1.0f);
            BigDecimal netAmount = (BigDecimal) predictRs.get("netamount");
            BigDecimal monthDepre = (BigDecimal) predictRs.get("monthdepre");
            // Both netamount and monthdepre must be non-null for this sum.
            returnResultMapTemp.put("startnetamount", netAmount.add(monthDepre));
            returnResultMapTemp.put("monthdepre", monthDepre);
            returnResultMapTemp.put("endnetamount", netAmount);
            returnResultMapTemp.put("addupyeardepre", predictRs.get("addupyeardepre"));
            returnResultMapTemp.put("accumdepre", predictRs.get("accumdepre"));
            returnResult.put(realCard.getString("srcbillid"), returnResultMapTemp);
        }
        return returnResult;
    }
}
