/*
 * Lets a user build a restart bill for cleared fixed assets by picking clear-detail rows from a
 * modal list and filling the "restartentity" grid with them. Opening the list builds filters from
 * the org's enabled books, the restart date and the rows already in the grid. The close callback
 * then widens the picked rows to their sibling rows for the same card in the same clear bill, and
 * keeps only usage directions of non-abandoned, non-tax books before writing them to the grid.
 * Deleting a row also removes every other row with the same card and clear bill, and a page-cache
 * entry carries those keys from the before-delete handler to the after-delete handler.
 */
package kd.fi.fa.formplugin.restartrealbill;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.FaBillBaseFormPlugin;

/**
 * 重启清理单
 */
public class FaRestartRealBillEditPlugin extends FaBillBaseFormPlugin {

    /**
     * Route for the "fa" database, used by the raw SQL in getClearDetailBaseDynObjCollection.
     */
    private static final DBRoute faRoute = DBRoute.of("fa");

    /**
     * Action id set on the list's close callback, so that closedCallBack only handles returns from
     * that list.
     */
    private static final String ACTION_ID = "call_back_clear";

    /**
     * Page-cache key for the JSON set of "realcardId_clearBillId" keys, written in beforeDeleteRow
     * and read once in afterDeleteRow.
     */
    private static final String REMOVE_REAL_CARD_ID_SET_CACHE_KEY = "removeRealCardIdCacheSet";
    /**
     * Shared static formatter, so getYearFirstDay locks on it while parsing.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit orgBaseDataEdit = getControl("org");
        // Limits the org picker to the orgs returned by orgF7Select.
        orgBaseDataEdit.addBeforeF7SelectListener(this::orgF7Select);
        // Routes clicks on this toolbar to itemClick, where "add_row" opens the clear-detail list.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-evaluated on every bind, so the usage-direction column follows the org of the loaded
        // bill.
        setRestartEntityVisible();
    }

    /**
     * Hides the usage-direction column when the org has exactly one book and that book is the main
     * book. It shows the column when the count is not one. With one non-main book, or with no org,
     * it leaves the visibility unchanged.
     */
    private void setRestartEntityVisible() {
        Object org = this.getModel().getValue("org");
        if (Objects.nonNull(org)) {
            long orgId = (Long) ((DynamicObject) org).getPkValue();
            DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
            if (assetBooks.size() == 1) {
                DynamicObject dynamicObject = assetBooks.get(0);
                if (dynamicObject.getBoolean("ismainbook")) {
                    this.getView().setVisible(Boolean.FALSE, "entitydepreuse");
                }
            } else {
                this.getView().setVisible(Boolean.TRUE, "entitydepreuse");
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Refreshes the grid after any operation so that values changed by the operation show up.
        this.getView().updateView("restartentity");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        setDataRange();
    }

    private void setDataRange() {
        // Passes the view, the date field and whether the form was opened as a new bill, so the
        // helper can set up the restart date for this case.
        FaBizUtils.setDate(this.getView(), "restartdate", (DateEdit) this.getControl("restartdate"), Boolean.FALSE, this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Keys are built as "realcardId_clearBillId", which is the same format getPK produces, so
        // removeOldRows can match on them.
        Set<String> realCardIds = new HashSet<>();
        int[] rows = e.getRowIndexs();

        IDataModel model = this.getModel();
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject) model.getValue("realcard", i);
            DynamicObject clearBill = (DynamicObject) model.getValue("clearbillid", i);
            if (Objects.nonNull(realCard)) {
                // Only the clear-bill reference is read here without a null check; rows without a
                // real card are skipped.
                realCardIds.add(realCard.getPkValue().toString() + "_" + clearBill.getPkValue());
            }
        }
        String pkStr = SerializationUtils.toJsonString(realCardIds);
        // Before-delete and after-delete run as separate calls, so the keys are carried between
        // them in the page cache.
        this.getPageCache().put(REMOVE_REAL_CARD_ID_SET_CACHE_KEY, pkStr);
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("restartentity")) {
            // No cached keys means no before-delete call stored any, so nothing more is removed.
            if (Objects.isNull(this.getPageCache().get(REMOVE_REAL_CARD_ID_SET_CACHE_KEY))) {
                return;
            }
            Set<Object> realCardIds = SerializationUtils.fromJsonString(this.getPageCache().get(REMOVE_REAL_CARD_ID_SET_CACHE_KEY), Set.class);
            // 取出删除行的实物ID,并更新分录
            Set<String> removeRealCardIdSet = realCardIds.stream().map(Object::toString).collect(Collectors.toSet());
            // Removed before use, so the next delete starts without stale keys.
            this.getPageCache().remove(REMOVE_REAL_CARD_ID_SET_CACHE_KEY);
            removeOldRows(removeRealCardIdSet);
        }
    }


    /**
     * Deletes every remaining grid row whose card and clear-bill key is in the set. This way all
     * usage-direction rows of a card within one clear bill leave together. Example: if rows 0 and
     * 2 share key "5_9" and the user deletes row 0, the former row 2 (now row 1) is deleted here
     * as well.
     */
    private void removeOldRows(Set<String> removeRealCardIdSet) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("restartentity");
        // Init mode keeps the model from firing change events for each delete; updateView then
        // redraws the grid once.
        model.beginInit();
        for (int i = 0; i < rowCount; i++) {
            Object pk = getPK(i);
            if (Objects.isNull(pk)) {
                continue;
            }
            if (removeRealCardIdSet.contains(pk.toString())) {
                model.deleteEntryRow("restartentity", i);
                // Deleting shifts later rows up by one, so the index and the count are both
                // stepped back to check the row that moved into place.
                i = i - 1;
                rowCount = rowCount - 1;
            }
        }
        model.endInit();
        this.getView().updateView("restartentity");
    }

    /**
     * Returns "realcardId_clearBillId" for the row, or null when either reference is not a loaded
     * object. Rows that return null are never matched for removal.
     */
    private Object getPK(int index) {
        IDataModel model = this.getModel();
        Object pk = null;
        Object value = model.getValue("realcard", index);
        Object clearBill = model.getValue("clearbillid", index);
        if (value instanceof DynamicObject && clearBill instanceof DynamicObject) {
            pk = ((DynamicObject) value).getPkValue().toString() + "_" + ((DynamicObject) clearBill).getPkValue().toString();
        }
        return pk;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("add_row".equals(evt.getItemKey())) {
            showClearDetailListF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A null return means the list was closed without a selection.
        if (Objects.isNull(returnData)) {
            return;
        }
        if (ACTION_ID.equals(evt.getActionId())) {
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
            if (returnDataList.size() == 0)
                return;
            // The list's primary keys are clear-detail entry ids (entrysid).
            Set<Long> clearPKSet = getReturnClearPKSet(returnDataList);

            //获取选中的清理详情底表
            DynamicObjectCollection selectedClearDetailBaseDynObjCollection = getClearDetailBaseDynObjCollection(clearPKSet);

            //获取当前组织下未废弃的资产账簿使用方向
            Object orgId = getModel().getValue(Fa.id("org"));
            List<QFilter> qFilters = new ArrayList<>(3);
            qFilters.add(new QFilter("org", "=", orgId));
            qFilters.add(new QFilter("status", "!=", "D"));
            // Leaves out books flagged as tax-depreciation usage, along with books in status "D".
            qFilters.add(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false));
            Set<Long> noAbandonDepreUseSet = QueryServiceHelper.query("fa_assetbook", "depreuse", qFilters.toArray(new QFilter[0])).stream()
                    .map(v -> v.getLong("depreuse"))
                    .collect(Collectors.toSet());
            // Drops fetched rows whose usage direction has no matching book, so the grid gets only
            // rows for the books kept above.
            selectedClearDetailBaseDynObjCollection.removeIf(next -> !noAbandonDepreUseSet.contains(next.getLong("depreuse")));
            setValues(selectedClearDetailBaseDynObjCollection);
        }
    }

    // 统计每个实物资产的清理记录数，以及清理日期到重启日期的最小间隔天数
    private void setMapData(Date reStartDate, DynamicObjectCollection clearDetailBaseDynObjCollection,
                            Map<Long, Integer> clearDetailBaseRealCard2CountMap, Map<Long, Integer> realCardId2DiffDaysMap) {
        for (DynamicObject clearDetailBaseDynObj : clearDetailBaseDynObjCollection) {
            long clearDetailBaseRealCardId = clearDetailBaseDynObj.getLong("realcard");
            Integer clearDetailBaseRealCardCount = clearDetailBaseRealCard2CountMap.get(clearDetailBaseRealCardId);
            if (Objects.isNull(clearDetailBaseRealCardCount)) {
                clearDetailBaseRealCardCount = 1;
            } else {
                clearDetailBaseRealCardCount++;
            }
            clearDetailBaseRealCard2CountMap.put(clearDetailBaseRealCardId, clearDetailBaseRealCardCount);

            Date clearDate = clearDetailBaseDynObj.getDate("clearbill.cleardate");
            int diffDays = getDiffDays(clearDate, reStartDate);
            Integer integer = realCardId2DiffDaysMap.get(clearDetailBaseRealCardId);
            if (Objects.isNull(integer)) {
                realCardId2DiffDaysMap.put(clearDetailBaseRealCardId, diffDays);
            } else {
                if (integer > diffDays) {
                    realCardId2DiffDaysMap.put(clearDetailBaseRealCardId, diffDays);
                }
            }
        }
    }

    /**
     * Whole days between the two dates plus one, so both end days are counted. Example: Jan 1 to
     * Jan 3 is 2 days of milliseconds, which returns 3. Integer division truncates any part-day
     * before the +1.
     */
    private int getDiffDays(Date beginDate, Date endDate) {
        long diff = (endDate.getTime() - beginDate.getTime()) / (1000 * 60 * 60 * 24);
        return Math.abs((int) diff + 1);
    }


    /**
     * Adds one grid row per fetched detail row, in the collection's order, in a single batch under
     * init mode.
     */
    private void setValues(DynamicObjectCollection selectedClearDetailBaseDynObjCollection) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        int index = 0;
        for (DynamicObject selected : selectedClearDetailBaseDynObjCollection) {
            setter.set("entitydepreuse", selected.getLong("depreuse"), index);
            setter.set("clearbillid", selected.getLong("clearbill"), index);
            setter.set("clearbilldetailid", selected.getLong("entrysid"), index);
            setter.set("realcard", selected.getLong("realcard"), index);
            setter.set("restassetvalue", selected.getBigDecimal("assetvalue"), index);
            setter.set("restaddupdepre", selected.getBigDecimal("addupdepre"), index);
            setter.set("restdecval", selected.getBigDecimal("decval"), index);
            setter.set("restpreresidualval", selected.getBigDecimal("preresidualval"), index);
            setter.set("restarttype", selected.getString("isclearall"), index);
            setter.set("basecurrency", selected.getLong("basecurrency"), index);
            setter.set("measureunit", selected.getLong("measureunit"), index);
            // Written through getLong, so any fractional part of the original quantity is not
            // carried into this cell.
            setter.set("assetqty", selected.getLong("assetqty"), index);
            // 原始数量
            BigDecimal assetQty = selected.getBigDecimal("assetqty");
            // When the original quantity is null, the restart clear quantity is left unset.
            if (Objects.nonNull(assetQty)) {
                // For a single-unit asset the quantity follows the clear-all flag: 1 when it is
                // "1", otherwise 0. For any other quantity the row's own clear quantity is used.
                if (assetQty.compareTo(BigDecimal.ONE) == 0) {
                    if ("1".equals(selected.getString("isclearall"))) {
                        setter.set("restclearqty", BigDecimal.ONE, index);
                    } else {
                        setter.set("restclearqty", BigDecimal.ZERO, index);
                    }
                } else {
                    setter.set("restclearqty", selected.getBigDecimal("clearqty"), index);
                }
            }
            String isClearAll = selected.getString("isclearall");
            // The clear-all period is filled only for clear-all rows, and it comes from the clear
            // bill's period.
            if ("1".equals(isClearAll)) {
                Long clearPeriodId = selected.getLong("clearbill.clearperiod");
                setter.set("clearallperiod", clearPeriodId, index);
            }
            index++;
        }
        model.batchCreateNewEntryRow("restartentity", setter);
        model.endInit();
        this.getView().updateView("restartentity");
    }

    /**
     * Takes the selected detail entry ids and adds to the same set every entry of the same clear
     * bill (fid) with the same real card. It then loads the base-table fields for the whole set.
     * The caller's set is changed in place.
     */
    private DynamicObjectCollection getClearDetailBaseDynObjCollection(Set<Long> clearPKSet) {
        // clear detail base type dyn obj
        String selectFields = Fa.comma("entrysid",
                "clearqty",            // 本次清理数量
                "assetvalue",  // 原值
                "addupdepre",  // 累计折旧
                "decval",       // 减值准备
                "preresidualval",  // 预计净残值
                "isclearall",  // 清理全部
                "realcard",             // 实物资产ID
                "realcard.masterid",    // 实物资产主键
                "realcard.number",    // 实物资产编码
                "clearbill.clearsource",             // 清理来源
                "clearbill.billno", //清理单号
                "clearbill", //清理ID
                "depreuse", //使用方向
                "clearbill.cleardate",
                "clearbill.clearperiod",
                "bizdate",
                "basecurrency", // 基准币种
                "measureunit", // 计量单位
                "assetqty"// 原始数量

        );
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Self-join on T_FA_CLRBILLENTRY_D: B holds the selected entries, and A returns every
        // entry sharing B's bill id and real card, including the selected ones themselves.
        sqlBuilder.append("SELECT A.fentrysid FROM T_FA_CLRBILLENTRY_D A", new Object[0]);
        sqlBuilder.append(" INNER JOIN (", new Object[0]);
        sqlBuilder.append("   SELECT fid, frealcardid", new Object[0]);
        sqlBuilder.append("   FROM T_FA_CLRBILLENTRY_D", new Object[0]);
        sqlBuilder.appendIn("   WHERE fentrysid", clearPKSet.toArray());
        sqlBuilder.append(") B", new Object[0]);
        sqlBuilder.append(" ON A.fid = B.fid", new Object[0]);
        sqlBuilder.append(" WHERE A.frealcardid = B.frealcardid", new Object[0]);
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), faRoute, sqlBuilder);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long fEntrySid = Long.parseLong(row.get("fentrysid").toString());
                clearPKSet.add(fEntrySid);
            }
        } finally {
            // Closed in finally so the data set is released even if reading a row throws.
            dataSet.close();
        }
        return QueryServiceHelper.query("fa_cleardetail_base", selectFields,
                new QFilter[]{new QFilter("entrysid", "in", clearPKSet)});
    }

    /**
     * Parses each selected row's primary key as a long, and duplicates collapse in the set.
     */
    private Set<Long> getReturnClearPKSet(ListSelectedRowCollection listSelectedRows) {
        Set<Long> clearIds = new HashSet<>();
        for (ListSelectedRow row : listSelectedRows) {
            clearIds.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        }
        return clearIds;
    }

    /**
     * Opens the clear-detail list as a multi-select modal dialog, with the filters from
     * getSelectFilter added to it. When those filters come back empty, because no restart date was
     * entered, the list is not opened.
     */
    private void showClearDetailListF7() {
        // 清理详情底表
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_clear_basedata", true);
        para.setCloseCallBack(new CloseCallBack(this, ACTION_ID));
        // 需要过滤的项
        List<QFilter> selectFilterList = getSelectFilter();
        if (CollectionUtils.isEmpty(selectFilterList))
            return;
        para.getListFilterParameter().getQFilters().addAll(selectFilterList);
        // Marks the list as already permitted.
        para.setHasRight(Boolean.TRUE);
        para.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(para);
    }

    private List<QFilter> getSelectFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Assumes an org has been chosen, because the org object is read without a null check.
        long orgId = org.getLong("id");
        List<DynamicObject> assetBooks = FaBizUtils.getEnableAsstBooksByOrg(orgId);
        Optional<DynamicObject> optional = assetBooks.stream().filter(v -> v.getBoolean("ismainbook")).findFirst();
        DynamicObject mainAssetBookDynObj = null;
        if (optional.isPresent()) {
            mainAssetBookDynObj = optional.get();
        }
        if (Objects.isNull(mainAssetBookDynObj)) {
            // The main book is required, because its usage direction and period type drive the
            // filters below.
            throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。", "FaReStartRealBillEditPlugin_1", "fi-fa-formplugin", new Object[0]), org.getString("name")));
        }
        long depUseId = mainAssetBookDynObj.getLong("depreuse");
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("restartentity");
        // Detail ids already in the grid, excluded below so the same row cannot be added twice.
        Set<Long> needRemoveClearDetailIdSet = entryEntity.stream()
                .filter(v -> Objects.nonNull(v.get("clearbilldetailid")))
                .map(v -> v.getDynamicObject("clearbilldetailid").getLong("id"))
                .collect(Collectors.toSet());
        Date reStartDate = (Date) this.getModel().getValue("restartdate");
        if (Objects.isNull(reStartDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写记账日期。", "FaReStartRealBillEditPlugin_3", "fi-fa-formplugin", new Object[0]));
            return Collections.emptyList();
        }
        // Finds the period that holds the restart date for the main book's period type, and uses
        // that period's year.
        DynamicObject periodDynamic = FaUtils.getPeriodByDate(reStartDate, mainAssetBookDynObj.getLong("periodtype"));
        String year = periodDynamic.getString("periodyear");
        Date startDate = getYearFirstDay(year);
        List<QFilter> qFilterList = new ArrayList<>(8);
        // Candidate rows come from audited clear bills of this org that are not from the listed
        // sources. Their clear dates run from January 1 of that period year to the restart date,
        // and they must be ready for restart.
        qFilterList.add(new QFilter("clearbill.billstatus", "=", BillStatus.C));
        qFilterList.add(new QFilter("clearbill.clearsource", "not in", getNotRestartClearSrc()));
        qFilterList.add(new QFilter("clearbill.org", "=", orgId));
        qFilterList.add(new QFilter("clearbill.cleardate", ">=", startDate));
        qFilterList.add(new QFilter("clearbill.cleardate", "<=", reStartDate));
        qFilterList.add(new QFilter("bizstatus", "=", ClearBizStatus.READY));

        if (needRemoveClearDetailIdSet.size() > 0) {
            qFilterList.add(new QFilter("entrysid", "not in", needRemoveClearDetailIdSet));
        }
        // Loaded before the main-book usage filter is added, so each card's rows across all usage
        // directions are seen here.
        DynamicObjectCollection cleaEntries = QueryServiceHelper.query("fa_clear_basedata",
                Fa.comma("entrysid", "realcard", "depreuse"), qFilterList.toArray(new QFilter[0]));
        Map<Long, List<DynamicObject>> cardMap = new HashMap<>(cleaEntries.size());
        for (DynamicObject cleaEntry : cleaEntries) {
            cardMap.computeIfAbsent(cleaEntry.getLong("realcard"), v -> new ArrayList<>()).add(cleaEntry);
        }
        // 未覆盖全部账簿使用方向的实物资产，其清理详情需排除
        Set<Long> noBookCardDetailPkSet = new HashSet<>(cardMap.size());
        // Usage directions of every enabled book of the org. Each card must have a clear row for
        // every one of them.
        Set<Long> bookDepreUseSet = assetBooks.stream().map(v -> v.getLong("depreuse")).collect(Collectors.toSet());

        for (Map.Entry<Long, List<DynamicObject>> entry : cardMap.entrySet()) {
            List<DynamicObject> cardClearDetailList = entry.getValue();
            // 清理记录未覆盖本组织全部账簿使用方向的卡片 将不能进行重启
            boolean flag = true;
            Set<Long> cardDepreUseSet = cardClearDetailList.stream().map(v -> v.getLong("depreuse")).collect(Collectors.toSet());
            //遍历资产账簿使用方向
            for (Long bookDepreUse : bookDepreUseSet) {
                if (!cardDepreUseSet.contains(bookDepreUse)) {
                    // 缺少某一账簿使用方向的清理记录，则剔除此卡片
                    flag = false;
                    break;
                }
            }

            if (!flag) {
                // The card misses some direction, so all of its detail rows are excluded. Example:
                // books use directions {10, 20}, card 5 has rows only for 10, and both of card 5's
                // rows are dropped.
                Set<Long> pks = cardClearDetailList.stream().map(v -> v.getLong("entrysid")).collect(Collectors.toSet());
                noBookCardDetailPkSet.addAll(pks);
            }
        }

        if (!noBookCardDetailPkSet.isEmpty()) {
            qFilterList.add(new QFilter("entrysid", "not in", noBookCardDetailPkSet));
        }
        // Added last so that the list shows only main-book rows, while the coverage check above
        // still saw every direction.
        qFilterList.add(new QFilter("depreuse", "=", depUseId));
        return qFilterList;
    }

    /**
     * Returns January 1 of the given year, or null if the text cannot be parsed.
     */
    private Date getYearFirstDay(String year) {
        try {
            // SimpleDateFormat keeps mutable parse state, so the shared static instance is parsed
            // under its own lock.
            synchronized (FORMAT) {
                return FORMAT.parse(year + "-01-01");
            }
        } catch (ParseException e) {
            return null;
        }
    }


    /**
     * Clear sources excluded from the list: inventory loss, dispatch, lease termination, split and
     * merge. A new set is returned on each call.
     */
    private Set<FaClearSourceEnum> getNotRestartClearSrc() {
        Set<FaClearSourceEnum> unDisposalClearSrc = new HashSet<>(5);
        unDisposalClearSrc.add(FaClearSourceEnum.INVENTORY_LOSS);
        unDisposalClearSrc.add(FaClearSourceEnum.DISPATCH);
        unDisposalClearSrc.add(FaClearSourceEnum.LEASE_TERMINATION);
        unDisposalClearSrc.add(FaClearSourceEnum.SPLIT);
        unDisposalClearSrc.add(FaClearSourceEnum.MERGE);
        return unDisposalClearSrc;
    }


    // 组织的过滤
    private void orgF7Select(BeforeF7SelectEvent evt) {
        // Org ids from this helper, given the page id, this form's key and a fixed code, become an
        // "id in" filter on the org picker.
        List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(),
                "fa_restartrealbill", "47156aff000000ac");
        QFilter idFilter = new QFilter("id", "in", orgIds);
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(idFilter);
    }

    private Date getBizDate(DynamicObject org) {
        // Returns the book's end date with the time stripped, and throws when the org has no main
        // book or the book has no end date.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
        if (Objects.nonNull(mainBook)) {
            Date endDate = (Date) mainBook.get("enddate");
            if (Objects.isNull(endDate)) {
                throw new KDBizException(ResManager.loadKDString("请设置账簿的开始期间。", "FaReStartRealBillEditPlugin_0", "fi-fa-formplugin", new Object[0]));
            }
            Date bizDate = DateUtil.stripTime(endDate);
            return bizDate;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。", "FaReStartRealBillEditPlugin_1", "fi-fa-formplugin", new Object[0]), org.getString("name")));
        }
    }


}
