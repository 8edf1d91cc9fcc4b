/*
 * Drives the asset disposal bill form. Registration first routes toolbar clicks, the org picker
 * and detail-grid hyperlinks to this plugin. The add-row item then opens a modal list of
 * clearance-bill entries, limited to the ids that getSelectFilter finds. When that list closes
 * with a selection, the picked entries are checked for merge-sourced bills and added as detail
 * rows. The form also fills the base currency on new data, hides the voucher button under app
 * "dhc", and opens the linked clearance bill from the bill-number link.
 */
package kd.fi.fa.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.constants.FaDisposal;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.business.utils.FaUtils;
import kd.sdk.annotation.SdkDeprecated;

public class FaDisposalPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private final static String KEY_ADDROW = "addrow";
    /**
     * Action id that ties the list opened by showClear to the branch in closedCallBack; both sides
     * must use this same value.
     */
    private final static String CALLBACK_CLEAR = "callbackclear";
    private final static String KEY_MAIN_DISPOSAL_TOOLBARAP = "main_disposal_toolbarap";

    /**
     * The logger is keyed to FaDisposal rather than to this plugin, so its output is grouped under
     * that class name.
     */
    private static Log log = LogFactory.getLog(FaDisposal.class);

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, the org picker runs beforeOrgSelect before it opens, and
        // detail-grid link clicks reach hyperLinkClick.
        this.addItemClickListeners(KEY_MAIN_DISPOSAL_TOOLBARAP);
        OrgEdit orgF7 = (OrgEdit) this.getControl("org");
        orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);

        // 清理单据编号 超链接
        EntryGrid entryGrid = (EntryGrid) getView().getControl("detail");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 组织F7增加权限过滤
     */
    private void beforeOrgSelect(BeforeF7SelectEvent evt) {
        // Allowed org ids come from a permission lookup keyed by this page, the fa_disposal entity
        // and a permission item id.
        List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_disposal", "47156aff000000ac");
        QFilter qFilter = new QFilter("id", "in", orgs);
        // The cast assumes the org F7 opens as a list. The filter is appended to the existing
        // ones, so it narrows the choice rather than replacing it.
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the addrow item is handled here; other items go only to the superclass.
        if (KEY_ADDROW.equals(evt.getItemKey())) {
            showClear();
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after new data is created, so the currency follows whatever org the new bill starts
        // with.
        this.setCurrency();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setVocherBtn();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only clicks in the clearbillno column act; a row whose clearbill is empty does nothing.
        if ("clearbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("detail", rowIndex);
            DynamicObject clearBill = entryRowEntity.getDynamicObject("clearbill");
            if (clearBill != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("fa_clearbill");
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                showParameter.setOpenStyle(openStyle);
                showParameter.setStatus(OperationStatus.VIEW);
                // The bill opens read-only in a new main tab, keyed by the clearbill_id value of
                // the referenced object.
                showParameter.setPkId(clearBill.getLong("clearbill_id"));
                this.getView().showForm(showParameter);
            }
        }
    }

    private void setVocherBtn() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String appId = formShowParameter.getAppId();
            // Hides the generatevoucher control only when the form was opened under app id "dhc";
            // otherwise it is left as is.
            if ("dhc".equals(appId)) {
                getView().setVisible(false, new String[]{"generatevoucher"});
            }
        }
    }

    private void showClear() {
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_cleardetail_base", true);
        para.setCloseCallBack(new CloseCallBack(this, CALLBACK_CLEAR));
        // The filter is computed before the form opens, so a missing main book stops the list from
        // showing at all.
        QFilter filter = getSelectFilter();
        para.getListFilterParameter().getQFilters().add(filter);
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("fa_cleardetail_listf7");
        this.getView().showForm(para);
    }

    private QFilter getSelectFilter() {
        // The org must already be set; the id is read from it without a null check.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = org.getLong("id");
        // Uses the org's main book; without one a KDBizException is raised.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse", "periodtype"));
        if (mainBook == null) {
            throw new KDBizException(ResManager.loadKDString("当前核算组织没有主账簿", "FaDisposalPlugin_0", "fi-fa-formplugin"));
        }
        long depreUseId = mainBook.getLong("depreuse");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        // endDate is the end of the period that contains bizdate under the book's period type.
        // With monthly periods and a mid-month bizdate, entries dated on any day up to month end
        // qualify, including days after bizdate.
        DynamicObject periodDynamic = FaUtils.getPeriodByDate(bizDate, mainBook.getLong("periodtype"));
        Date endDate = periodDynamic.getDate("enddate");
        //已经选择的清理单分录
        DynamicObjectCollection detailEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("detail");
        // Each detail row's clearbill holds a clearance-entry id (see setValues), so these ids are
        // compared with entrysid to hide entries already on this bill. Rows without clearbill are
        // skipped.
        Set<Long> selectClearDetail = detailEntry.stream().filter(v -> v.get("clearbill") != null).
                map(v -> v.getDynamicObject("clearbill").getLong("id")).collect(Collectors.toSet());
        // All seven conditions must hold for an entry to be offered.
        QFilter[] filters = new QFilter[]{
                new QFilter("clearbill.org", "=", orgId),//当前组织下的清理单
                new QFilter("clearbill.billstatus", "=", BillStatus.C),//审核单据
                new QFilter("clearbill.clearsource", "not in", getUnDisposalClearSrc()),//排除特殊来源的清理单
                new QFilter("bizdate", "<=", endDate),// 业务日期不晚于期间结束日期
                new QFilter("depreuse", "=", depreUseId),//折旧用途
                new QFilter("entrysid", "not in", selectClearDetail),//排除已选择的分录
                new QFilter("bizstatus", "=", ClearBizStatus.READY.name())//待处置分录
        };

        Set<Long> clearEntryPkSet = new HashSet<>(16);
        // The candidate entry ids are resolved here, and the list is then filtered to exactly this
        // set. The DataSet is closed by try-with-resources; if nothing matches, the set stays
        // empty.
        try (DataSet clearEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_cleardetail_base", "entrysid", filters, null)) {
            for (Row row : clearEntryDataSet) {
                clearEntryPkSet.add(row.getLong("entrysid"));
            }
        }
        // Logs the ids already on the bill, not the candidate set.
        log.info("rangeList:" + selectClearDetail);
        return new QFilter("entrysid", "in", clearEntryPkSet);
    }


    /**
     * 获取不允许选择的清理单来源，合并单、拆分单
     */
    private Set<String> getUnDisposalClearSrc() {
        // Source names are compared with the clearbill.clearsource string in the list filter.
        Set<String> unDisposalClearSrc = new HashSet<>(8);
        unDisposalClearSrc.add(FaClearSourceEnum.MERGE.name());
        unDisposalClearSrc.add(FaClearSourceEnum.SPLIT.name());
        return unDisposalClearSrc;
    }

    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A null return means the list closed without a selection, so nothing changes.
        if (returnData != null) {
            String actionId = evt.getActionId();
            if (CALLBACK_CLEAR.equals(actionId)) {
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
                if (returnDataList != null && returnDataList.size() > 0) {
                    //返回的是清理单分录主键
                    Set<Object> clearPKSet = getReturnClearPKSet(returnDataList);
                    DynamicObjectCollection clearinfo = getClearInfo(clearPKSet);
                    //校验清理单分录对应的清理单来源，排除合并单来源
                    checkClearBill4MergeSource(clearinfo);
                    setValues(clearinfo);
                }
            }
        }
    }

    /**
     * 校验清理单来源，合并单产生的清理单不允许处置
     *
     * @param clearDetailBases 清理单分录
     */
    private void checkClearBill4MergeSource(DynamicObjectCollection clearDetailBases) {
        if (CollectionUtils.isNotEmpty(clearDetailBases)) {
            // Bill numbers are collected in a set, so several entries of one merged bill name it
            // once. Two bills A and B give the message text "A, B".
            Set<String> invalidClearBills = new HashSet<>(clearDetailBases.size());
            clearDetailBases.stream().forEach(t -> {
                if (FaClearSourceEnum.MERGE.name().equals(t.getString("clearbill.clearsource"))) {
                    //得到合并的清理单
                    invalidClearBills.add(t.getString(Fa.dot("clearbill", "billno")));
                }
            });
            if (CollectionUtils.isNotEmpty(invalidClearBills)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("清理单[%s]由合并单产生，不允许做资产处置。", "FaDisposalPlugin_1", "fi-fa-formplugin")
                        , invalidClearBills.stream().collect(Collectors.joining(", "))));
            }
        }
    }

    private Set<Object> getReturnClearPKSet(ListSelectedRowCollection selectlist) {
        Set<Object> clearIds = new HashSet<>();
        for (ListSelectedRow row : selectlist) {
            clearIds.add(row.getPrimaryKeyValue());
        }
        return clearIds;
    }


    private DynamicObjectCollection getClearInfo(Set<Object> clearPKSet) {
        // clearsource and billno feed the merge check; id and realcard become the new row values.
        String selectfields = "id,realcard,clearbill.clearsource,clearbill.billno";
        DynamicObjectCollection clearInfo = QueryServiceHelper.query("fa_cleardetail_base", selectfields,
                new QFilter[]{new QFilter("id", "in", clearPKSet)});
        return clearInfo;
    }

    private void setValues(DynamicObjectCollection clearinfo) {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are built between beginInit and endInit, and the grid is then refreshed with
        // updateView.
        model.beginInit();

        TableValueSetter setter = new TableValueSetter("clearbill");

        // The index counts returned entries, so the nth queried entry fills the nth new detail
        // row.
        int index = 0;
        for (DynamicObject dynamicObject : clearinfo) {
            // clearbill receives the clearance-entry id; realcard receives the card id.
            setter.set("clearbill", dynamicObject.getLong("id"), index);
            setter.set("realcard", dynamicObject.getLong("realcard"), index);
            index++;
        }
        model.batchCreateNewEntryRow("detail", setter);

        model.endInit();
        this.getView().updateView("detail");
    }

    private void setCurrency() {
        Object org = getModel().getValue("org");
        if (org != null) {
            // Finds the accounting-system record whose baseacctorg is this org.
            QFilter orgFilter = new QFilter("baseacctorg", "=", ((DynamicObject) org).getPkValue());
            DynamicObject basecurrrency = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency", new QFilter[]{orgFilter});
            // With no record, an error notification is shown and the currency is left unset. The
            // method returns without throwing, so the bill still opens.
            if (basecurrrency == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取核算组织本位币失败，请前往“核算组织本位币设置”界面进行配置。", "FaDisposalPlugin_2", "fi-fa-formplugin")));
                return;
            }
            Long basecurrrencyId = basecurrrency.getLong("basecurrrency");
            // An id of 0 means no currency is configured, so the field keeps its current value.
            if (basecurrrencyId.longValue() != 0L) {
                getModel().setValue("basecurrency", basecurrrencyId);
            }
        }
    }
}
