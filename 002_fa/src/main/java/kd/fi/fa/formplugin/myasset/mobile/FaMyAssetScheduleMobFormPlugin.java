/*
 * Builds the mobile "my asset schedule" page for the logged-in user. When new data is created, it
 * queries transfer, drawback, apply, requisition and repair bills by user and status, sorts each
 * result newest-first and fills one card entry per in-progress bill type, plus one shared entry
 * for finished bills. Tapping a row opens a floating detail form for that bill's primary key. The
 * sign buttons first check for workflow activity, then run a sign or audit operation. On success
 * they remove the row and refresh the in-progress count label. If a detail form closes with a
 * Close action, an Update is passed up to this form's parent and this form closes too.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaFormUtils;
import kd.fi.fa.business.utils.FaMyAssetUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 * Listens for row clicks on the card entries and for the close of the detail forms it opens. The
 * plugin keeps no fields: every value it needs is read back from the form model row by row.
 */
public class FaMyAssetScheduleMobFormPlugin extends AbstractMobFormPlugin implements RowClickEventListener, ICloseCallBack {

    @Override
    public void registerListener(EventObject e) {
        // Each card-entry key registered here must have a matching case in entryRowClick, which
        // dispatches on the entry key. An entry registered here but missing there does nothing
        // when clicked.
        this.addClickListeners("btn_sign","btn_myasset","transfer_entry","req_button");
        ((CardEntry)this.getControl("transfer_entry_applier")).addRowClickListener(this);
        ((CardEntry)this.getControl("transfer_entry")).addRowClickListener(this);
        ((CardEntry)this.getControl("entryentity_finished")).addRowClickListener(this);
        ((CardEntry)this.getControl("entry_assetdrawback")).addRowClickListener(this);
        ((CardEntry)this.getControl("entry_assetapply")).addRowClickListener(this);
        ((CardEntry)this.getControl("req_entry")).addRowClickListener(this);
        ((CardEntry)this.getControl("entry_assetrepair")).addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Only Button sources are handled. Clicks from any other control fall through without
        // effect.
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            switch (button.getKey()) {
                case "btn_sign":
                    this.signAssetTransferBill();
                    break;
                case "req_button":
                    this.signReqBill();
                    break;
                case "btn_myasset":
                    // The Update bean is returned before the view closes so the parent receives
                    // it. The parent can use it to refresh its own data.
                    this.getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
                    this.getView().close();
                    break;
                case "btn_invertory":
                    this.getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
                    this.getView().close();
                    break;
                default:
                    break;
            }
        }
    }

    private void signAssetTransferBill() {
        // The current row of transfer_entry is the one the user selected. Its assettransferid was
        // filled with the bill's primary key by fillValueToDataModel during initDoingTransferBill.
        int selectedIndex = this.getModel().getEntryCurrentRowIndex("transfer_entry");
        Object selectedTransferBillPkID = this.getModel().getValue("assettransferid", selectedIndex);
        // A true result means a tip has already been shown and the bill is in workflow, so signing
        // is abandoned with no operation run.
        if(handleWorkFlow(selectedTransferBillPkID)){
            return;
        }
        // The sign operation's result is kept only so it can be shown if the bill does not end up
        // signed.
        OperationResult operationResult = OperationServiceHelper.executeOperate("sign", "fa_asset_transfer", new Object[] { selectedTransferBillPkID }, OperateOption.create());
        // Success is judged by reloading the bill and reading billstatus, not by the operation
        // result. The row is removed only when the stored status is C.
        DynamicObject assetTransferBill = FaBillDaoFactory.getInstance("fa_asset_transfer").queryOne(selectedTransferBillPkID);
        if (BillStatus.C.toString().equals(assetTransferBill.getString("billstatus"))) {
            // The row is deleted before the count is refreshed and the view redrawn. This way the
            // list and the in-progress badge both stop showing the signed bill.
            this.getModel().deleteEntryRow("transfer_entry", selectedIndex);
            this.updateInDoingBillCount();
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("签收成功。", "FaMyAssetScheduleMobFormPlugin_0", "fi-fa-formplugin", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }

    }

    /**
     * Requisition bills are "signed" by running the audit operation on fa_asset_requisition.
     * Unlike the transfer path, success is taken straight from operationResult.isSuccess() and the
     * bill is not reloaded.
     */
    private void signReqBill() {
        int selectedIndex = this.getModel().getEntryCurrentRowIndex("req_entry");
        Object pk = this.getModel().getValue("reqbillpk", selectedIndex);
        if(handleWorkFlow(pk)){
            return;
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("audit", "fa_asset_requisition", new Object[] {pk}, OperateOption.create());
        if(operationResult.isSuccess()) {
            // Removes the audited requisition from the in-progress list. The count is then
            // refreshed so the label matches the remaining bills.
            this.getModel().deleteEntryRow("req_entry", selectedIndex);
            this.updateInDoingBillCount();
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("签收成功。", "FaMyAssetScheduleMobFormPlugin_0", "fi-fa-formplugin", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * 判断单据是否在流程中
     */
    private boolean handleWorkFlow(Object pkValue) {
        //校验单据是否工作流确认中
        String pk = pkValue == null ? "0" : pkValue.toString();
        // A null key is replaced by "0" so the workflow service always receives a one-element
        // array. The map returned is only tested for emptiness.
        Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[] {pk});
        // An empty map means no process status was reported for this bill, so the caller may go on
        // to sign or audit.
        if (bizProcessStatus.isEmpty()) {
            return false;
        } else {
            // Any non-empty status map blocks signing. The localized tip explains that the bill is
            // already moving through a process.
            String msg = ResManager.loadKDString("单据已在流程中流转，不能签收。", "FaMyAssetScheduleMobFormPlugin_5", "fi-fa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return true;
        }
    }
    /**
     * Call order fixes the order of rows in the shared entryentity_finished entry: finished
     * transfers, then drawbacks, then applies, then requisitions. Each group is sorted
     * newest-first on its own, but the groups are not merged. So a finished transfer dated the 1st
     * still appears above an apply bill finished on the 10th.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initDoingTransferBill();
        this.iniFinishedTransferBill();
        this.iniDoingDrawbackBill();
        this.initFinishedDrawbackBill();
        this.initDoingAssetApplyBill();
        this.initFinishedAssetApplyBill();
        this.initDoingReqBill();
        this.iniFinishedReqBill();
        this.updateInDoingBillCount();
        this.initDoingRepairApplyBill();
        // When this form is opened from fap_mobile_home, the bottom f_menu bar is hidden. Other
        // parents leave it visible.
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if("fap_mobile_home".equals(parentFormId)){
            //如果显示在mobile主页面，则需要隐藏底部tabBar菜单
            this.getView().setVisible(false, new String[]{"f_menu"});
        }
    }

    /**
     * Recomputes the count of the user's in-progress bills through FaMyAssetUtils and writes it to
     * lab_indoingbills. It runs after loading and again after each successful sign or audit, so
     * the label tracks removed rows.
     */
    private void updateInDoingBillCount() {
        Label countLab = (Label)this.getControl("lab_indoingbills");
        int count = FaMyAssetUtils.findInDoingMyAssetBillsCountByUserId(ContextUtil.getUserId());
        FaFormUtils.updateCountLable(countLab, count);
    }


    /**
     * Finished asset applies are those whose applyuser is the current user and whose billstatus is
     * C. They become rows of the shared finished entry.
     */
    private void initFinishedAssetApplyBill() {
        IFaBillDao assetApplyDao = FaBillDaoFactory.getInstance("fa_asset_apply");
        IDataModel model = this.getModel();
        QFilter qApplier = new QFilter("applyuser", "=", ContextUtil.getUserId());
        QFilter qBillStatus = new QFilter("billstatus", "=", BillStatus.C.toString());
        DynamicObject[] assetApplyBills = assetApplyDao.query(qBillStatus.and(qApplier));
        if(assetApplyBills != null && assetApplyBills.length > 0) {
            // The comparator compares b to a, giving descending order by apply_date. For example,
            // bills dated the 3rd and the 5th come out as 5th then 3rd.
            Arrays.sort(assetApplyBills,((a, b) -> b.getDate("apply_date").compareTo(a.getDate("apply_date"))));
        }
        // An empty or null result adds no rows, so the finished entry may hold only rows from the
        // other bill types.
        if(assetApplyBills != null && assetApplyBills.length > 0) {
            for (DynamicObject assetApply : assetApplyBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                // Every finished row carries its own icon and localized bill-type name, because
                // this one entry mixes four bill types.
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_ask_for_asset_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产申请单", "FaMyAssetScheduleMobFormPlugin_1", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", assetApply.get("apply_reason"), index);
                model.setValue("fld_billno_finished", assetApply.get("billno"), index);
                model.setValue("fld_applydate_finished", assetApply.get("apply_date"), index);
                // The bill's primary key is stored per row so entryRowClick can pass it as the id
                // of the detail form.
                model.setValue("fld_pkid_finished", assetApply.getPkValue(), index);
                // entryRowClick reads this stored form id to decide which detail form opens for a
                // finished row.
                model.setValue("fld_showformid_finished", "fa_assetapply_detail", index);
            }
        }
    }

    /**
     * In-progress asset applies are bills of the current user with billstatus B. Each becomes a
     * row of entry_assetapply with its key, reason, date and a joined list of asset names.
     */
    private void initDoingAssetApplyBill() {
        IFaBillDao applyDao = FaBillDaoFactory.getInstance("fa_asset_apply");
        IDataModel dataModel = this.getView().getModel();
        QFilter qUser = new QFilter("applyuser", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("billstatus", "=", BillStatus.B.toString());
        DynamicObject[] assetApplyBills = applyDao.query(qUser.and(qBizStatus));
        if(assetApplyBills != null && assetApplyBills.length > 0) {
            Arrays.sort(assetApplyBills,((a, b) -> b.getDate("apply_date").compareTo(a.getDate("apply_date"))));
        }

        if(assetApplyBills != null && assetApplyBills.length > 0) {
            for (DynamicObject assetApplyBill : assetApplyBills) {
                int index = dataModel.createNewEntryRow("entry_assetapply");
                dataModel.setValue("fld_assetapplyid", assetApplyBill.getPkValue(), index);
                dataModel.setValue("fld_reason_apply", assetApplyBill.get("apply_reason"), index);
                dataModel.setValue("fld_applydate_apply", assetApplyBill.get("apply_date"), index);
                // Asset names from the bill's entryentity rows are joined with ", ". For example,
                // rows "Laptop" and "Monitor" give "Laptop, Monitor", and a bill with no rows
                // gives an empty string.
                StringBuilder sBuilder = new StringBuilder();
                DynamicObjectCollection dynamicObjectCollection = assetApplyBill.getDynamicObjectCollection("entryentity");
                if(dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    dynamicObjectCollection.forEach(row -> {
                        String assetName = row.getString("asset_name");
                        // The separator is added only when the builder already has text, so the
                        // result never starts with a comma.
                        if(sBuilder.length() > 0) sBuilder.append(", ");
                        sBuilder.append(assetName);
                    });
                }
                dataModel.setValue("fld_assetnames_apply", sBuilder.toString(), index);
            }
        }
    }

    /**
     * Finished drawbacks match on applier and on the SIGNED value of the drawback biz-status enum,
     * not on billstatus. They join the shared finished entry after the transfer rows.
     */
    private void initFinishedDrawbackBill() {
        IFaBillDao assetDrawbackDao = FaBillDaoFactory.getInstance("fa_asset_drawback");
        IDataModel model = this.getModel();
        QFilter qApplier = new QFilter("applier", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetDrawback.BizStatusEnum.SIGNED.getValue());
        DynamicObject[] assetDrawbackBills = assetDrawbackDao.query(qApplier.and(qBizStatus));
        if(assetDrawbackBills != null && assetDrawbackBills.length > 0) {
            Arrays.sort(assetDrawbackBills,((a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate"))));
        }
        if(assetDrawbackBills != null && assetDrawbackBills.length > 0) {
            for (DynamicObject assetDrawbackBill : assetDrawbackBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_give_asset_back_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产退库单", "FaMyAssetScheduleMobFormPlugin_2", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", assetDrawbackBill.get("reason"), index);
                model.setValue("fld_billno_finished", assetDrawbackBill.get("billno"), index);
                model.setValue("fld_applydate_finished", assetDrawbackBill.get("applydate"), index);
                model.setValue("fld_pkid_finished", assetDrawbackBill.getPkValue(), index);
                // Drawback rows in the finished list open the fa_drawbackdetail_mob form, the same
                // form used for in-progress drawbacks in entryRowClick.
                model.setValue("fld_showformid_finished", "fa_drawbackdetail_mob", index);
            }
        }
    }

    /**
     * In-progress drawbacks are bills of the current user whose bizstatus is SUBMITTED. Each
     * becomes a row of entry_assetdrawback.
     */
    private void iniDoingDrawbackBill() {
        IFaBillDao drawbackDao = FaBillDaoFactory.getInstance("fa_asset_drawback");
        IDataModel dataModel = this.getView().getModel();
        QFilter qUser = new QFilter("applier", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetDrawback.BizStatusEnum.SUBMITTED.getValue());
        DynamicObject[] assetDrawbackBills = drawbackDao.query(qUser.and(qBizStatus));
        if(assetDrawbackBills != null && assetDrawbackBills.length > 0) {
            Arrays.sort(assetDrawbackBills,((a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate"))));
        }
        if(assetDrawbackBills != null && assetDrawbackBills.length > 0) {
            for (DynamicObject assetDrawback : assetDrawbackBills) {
                int index = dataModel.createNewEntryRow("entry_assetdrawback");
                dataModel.setValue("fld_assetdrawbackid", assetDrawback.getPkValue(), index);
                dataModel.setValue("fld_reason_drawback", assetDrawback.get("reason"), index);
                dataModel.setValue("fld_applydate_drawback", assetDrawback.get("applydate"), index);
                StringBuilder sBuilder = new StringBuilder();
                DynamicObjectCollection dynamicObjectCollection = assetDrawback.getDynamicObjectCollection("assetdrawbackentry");
                if(dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    dynamicObjectCollection.forEach(row -> {
                        // The asset name comes from each entry row's realcard reference. The
                        // reference is read without a null check, unlike the transfer and
                        // requisition paths.
                        String assetName = row.getDynamicObject("realcard").getString("assetname");
                        if(sBuilder.length() > 0) sBuilder.append(", ");
                        sBuilder.append(assetName);
                    });
                }
                dataModel.setValue("fld_assetnames_drawback", sBuilder.toString(), index);
            }
        }
    }

    /**
     * Finished transfers include bills the user sent and bills the user received. The filter is
     * status SIGNED AND (sender = user OR receiver = user), so a bill sent to oneself appears
     * once.
     */
    private void iniFinishedTransferBill() {
        IFaBillDao assetTransferDao = FaBillDaoFactory.getInstance("fa_asset_transfer");
        IDataModel model = this.getModel();
        Long currentUserId = ContextUtil.getUserId();
        QFilter qSender = new QFilter("sender", "=", currentUserId);
        QFilter qReceiver = new QFilter("receiver", "=", currentUserId);
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetTranfer.BizStatusEnum.SIGNED.getValue());
        DynamicObject[] assetTransferBills = assetTransferDao.query(qBizStatus.and(qSender.or(qReceiver)));
        if(assetTransferBills != null && assetTransferBills.length > 0) {
            Arrays.sort(assetTransferBills,((a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate"))));
        }
        if(assetTransferBills != null && assetTransferBills.length > 0) {
            for (DynamicObject assetTransferBill : assetTransferBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_asset_transfer_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产移交单", "FaMyAssetScheduleMobFormPlugin_3", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", assetTransferBill.get("reason"), index);
                model.setValue("fld_billno_finished", assetTransferBill.get("billno"), index);
                model.setValue("fld_applydate_finished", assetTransferBill.get("applydate"), index);
                model.setValue("fld_pkid_finished", assetTransferBill.getPkValue(), index);
                // Transfer rows in the finished list open fa_assettransferbill_mob, the same
                // detail form as both in-progress transfer entries.
                model.setValue("fld_showformid_finished", "fa_assettransferbill_mob", index);
            }
        }
    }

    /**
     * Two queries share the SUBMITTED status filter. Bills where the user is receiver go to
     * transfer_entry, which btn_sign works on, with the sender shown. Bills the user sent go to
     * transfer_entry_applier, with the receiver shown.
     */
    private void initDoingTransferBill() {
        IFaBillDao dao = FaBillDaoFactory.getInstance("fa_asset_transfer");
        IDataModel dataModel = this.getView().getModel();
        QFilter qReceiver = new QFilter("receiver", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue());
        DynamicObject[] assetTransfers = dao.query(new QFilter[]{qReceiver, qBizStatus});
        if(assetTransfers != null && assetTransfers.length > 0) {
            Arrays.sort(assetTransfers,((a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate"))));
        }
        // A null receiver key skips the receiver column for this entry, and fld_applier gets the
        // sender's key. The receiver is the current user here, so showing it would add nothing.
        this.fillValueToDataModel(dataModel, assetTransfers, "transfer_entry"
                , "fld_reason", "fld_applydate"
                , "assettransferid", "lab_assetnames"
                , null, "fld_applier");
        // Despite the variable name below, this query filters on sender. It therefore returns the
        // submitted transfers the current user sent and is waiting on others to sign.
        QFilter qApplier = new QFilter("sender", "=", ContextUtil.getUserId());
        DynamicObject[] assetTransferByReceiver = dao.query(new QFilter[]{qApplier, qBizStatus});
        if(assetTransferByReceiver != null && assetTransferByReceiver.length > 0) {
            Arrays.sort(assetTransferByReceiver,((a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate"))));
        }
        // Here the receiver's key fills fld_receiver and the sender column is skipped, the reverse
        // of the first call.
        this.fillValueToDataModel(dataModel, assetTransferByReceiver, "transfer_entry_applier"
                , "fld_reason_applier", "fld_applydate_applier"
                , "assettransferid_applier", "lab_assetnames_applier"
                , "fld_receiver", null);
    }

    /**
     * Finished requisitions are bills of the current user with billstatus "C". They are sorted by
     * sign_date, and sign_date fills the shared applydate column.
     */
    private void iniFinishedReqBill() {
        IFaBillDao dao = FaBillDaoFactory.getInstance("fa_asset_requisition");
        IDataModel model = this.getModel();
        DynamicObject[] reqBills = dao.query(new QFilter[]{
                new QFilter("req_user", "=", ContextUtil.getUserId())
                ,new QFilter("billstatus", "=", "C")
        });
        if(reqBills != null && reqBills.length > 0){
            Arrays.sort(reqBills,((a, b) -> b.getDate("sign_date").compareTo(a.getDate("sign_date"))));
        }
        if(reqBills != null && reqBills.length > 0) {
            for (DynamicObject reqBill : reqBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_asset_order_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产领用单", "FaMyAssetScheduleMobFormPlugin_4", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", reqBill.get("apply_reason"), index);
                model.setValue("fld_billno_finished", reqBill.get("billno"), index);
                // The finished list has a single date column. For requisitions it holds the sign
                // date, while the other bill types put their application date there.
                model.setValue("fld_applydate_finished", reqBill.get("sign_date"), index);
                model.setValue("fld_pkid_finished", reqBill.getPkValue(), index);
                model.setValue("fld_showformid_finished", "fa_asset_req_mob", index);
            }
        }
    }

    /**
     * In-progress requisitions are bills of the current user with billstatus "B", sorted and shown
     * by operate_date. These are the rows the req_button audit acts on.
     */
    private void initDoingReqBill() {
        IFaBillDao dao = FaBillDaoFactory.getInstance("fa_asset_requisition");
        IDataModel dataModel = this.getModel();
        QFilter qApplier = new QFilter("req_user", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("billstatus", "=", "B");
        DynamicObject[] reqBills = dao.query(new QFilter[]{qApplier, qBizStatus});
        if(reqBills != null && reqBills.length > 0){
            Arrays.sort(reqBills,((a, b) -> b.getDate("operate_date").compareTo(a.getDate("operate_date"))));
        }
        if(reqBills != null && reqBills.length > 0){
            Arrays.stream(reqBills).forEach(reqBill -> {
                int index = dataModel.createNewEntryRow("req_entry");
                dataModel.setValue("req_reason", reqBill.getString("apply_reason"), index);
                dataModel.setValue("req_applydate", reqBill.getDate("operate_date"), index);
                dataModel.setValue("reqbillpk", reqBill.getPkValue(), index);
                StringBuilder sBuilder = new StringBuilder();
                DynamicObjectCollection dynamicObjectCollection = reqBill.getDynamicObjectCollection("entryentity");
                if(dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    dynamicObjectCollection.forEach(row -> {
                        String assetName = "";
                        // A missing real_card leaves the name empty. Because an empty append keeps
                        // the builder at length zero, names "" then "Desk" produce "Desk" with no
                        // leading separator. Names "Desk" then "" produce "Desk, ".
                        if (row.getDynamicObject("real_card") != null)
                            assetName = row.getDynamicObject("real_card").getString("assetname");
                        if(sBuilder.length() > 0) sBuilder.append(", ");
                        sBuilder.append(assetName);
                    });
                }
                dataModel.setValue("req_assetname", sBuilder.toString(), index);
            });
        }
    }

    /**
     * Fills one transfer card entry from the given bills, with the target field keys passed in so
     * both transfer entries share the logic. The source fields are always reason, applydate,
     * receiver, sender and assettransferentry. A null or empty array adds no rows.
     */
    private void fillValueToDataModel(IDataModel dataModel, DynamicObject[] assetTransfers, String entityKey, String reasonKey, String applyDateKey
                , String assetTransferIdKey, String assetNamesKey
                , String reveiverKey, String applierKey) {
        if(assetTransfers != null && assetTransfers.length > 0) {
            Arrays.stream(assetTransfers).forEach(assetTransfer -> {
                int index = dataModel.createNewEntryRow(entityKey);
                dataModel.setValue(reasonKey, assetTransfer.getString("reason"), index);
                dataModel.setValue(applyDateKey, assetTransfer.getDate("applydate"), index);
                dataModel.setValue(assetTransferIdKey, assetTransfer.getPkValue(), index);
                // A null or all-blank key, such as "  ", means the column is skipped for this
                // entry. The receiver or sender reference is then never read.
                if (reveiverKey != null && !reveiverKey.trim().equals(""))
                    dataModel.setValue(reveiverKey, assetTransfer.getDynamicObject("receiver").getPkValue(), index);
                if (applierKey != null && !applierKey.trim().equals(""))
                    dataModel.setValue(applierKey, assetTransfer.getDynamicObject("sender").getPkValue(), index);
                StringBuilder sBuilder = new StringBuilder();
                DynamicObjectCollection dynamicObjectCollection = assetTransfer.getDynamicObjectCollection("assettransferentry");
                if(dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    dynamicObjectCollection.forEach(row -> {
                        String assetName = "";
                        // Each entry row's realcard is checked with get() before being
                        // dereferenced. Rows without a card add an empty name to the joined list.
                        if (row.get("realcard") != null)
                            assetName = row.getDynamicObject("realcard").getString("assetname");
                        if(sBuilder.length() > 0) sBuilder.append(", ");
                        sBuilder.append(assetName);
                    });
                }
                // The joined names, for example "Chair, Desk", go into the label field named by
                // assetNamesKey for the new row.
                dataModel.setValue(assetNamesKey, sBuilder.toString(), index);
            });
        }
    }

    /**
     * In-progress repair applications are bills of the current user with billstatus B, sorted
     * newest-first by applydate. Each becomes a row of entry_assetrepair.
     */
    private void initDoingRepairApplyBill() {
        IFaBillDao assetRepairDao = FaBillDaoFactory.getInstance("fa_apply_repair");
        IDataModel model = this.getModel();
        QFilter qApplier = new QFilter("applier", "=", ContextUtil.getUserId());
        QFilter qBillStatus = new QFilter("billstatus", "=", BillStatus.B.toString());
        DynamicObject[] repairApplyBills = assetRepairDao.query(new QFilter[]{qBillStatus, qApplier});
        if(repairApplyBills != null && repairApplyBills.length > 0) {
            Arrays.sort(repairApplyBills,((a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate"))));
        }
        if(repairApplyBills != null && repairApplyBills.length > 0) {
            for (DynamicObject repairApply : repairApplyBills) {
                int index = model.createNewEntryRow("entry_assetrepair");
                // The key is read from the bill's "id" property rather than through getPkValue.
                // entryRowClick later passes this value to fa_repairdetail_mobile.
                model.setValue("fld_assetrepairid", repairApply.get("id"), index);
                model.setValue("fld_applydate_repair", repairApply.get("applydate"), index);
                model.setValue("fld_reason_repair", repairApply.get("reason"), index);
                StringBuilder sBuilder = new StringBuilder();
                DynamicObjectCollection dynamicObjectCollection = repairApply.getDynamicObjectCollection("entryentity");
                if(dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    dynamicObjectCollection.forEach(row -> {
                        String assetName = row.getDynamicObject("realcard").getString("assetname");
                        if(sBuilder.length() > 0) sBuilder.append(", ");
                        sBuilder.append(assetName);
                    });
                }
                // Written through this.getModel(), the same model held in the local variable, at
                // the row just created.
                this.getModel().setValue("fld_assetnames_repair", sBuilder.toString(), index);
            }
        }
    }

    /**
     * The clicked row index comes from the event. Every entry except the finished list maps to a
     * fixed detail form and reads the key from its own key field.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int selectedRowIndex = evt.getRow();
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            switch (entryKey) {
                case "transfer_entry_applier":
                    this.showBillDetailForm(this.getView(), "fa_assettransferbill_mob", getModel().getValue("assettransferid_applier", selectedRowIndex));
                    break;
                case "transfer_entry":
                    this.showBillDetailForm(this.getView(), "fa_assettransferbill_mob", getModel().getValue("assettransferid", selectedRowIndex));
                    break;
                case "entryentity_finished":
                    // The finished list mixes bill types, so both the form id and the key are read
                    // from the clicked row. They were stored there by the four finished-bill
                    // loaders.
                    this.showBillDetailForm(this.getView(), (String) getModel().getValue("fld_showformid_finished", selectedRowIndex)
                                , getModel().getValue("fld_pkid_finished", selectedRowIndex));
                    break;
                case "entry_assetdrawback":
                    this.showBillDetailForm(this.getView(), "fa_drawbackdetail_mob", getModel().getValue("fld_assetdrawbackid", selectedRowIndex));
                    break;
                case "entry_assetapply":
                    this.showBillDetailForm(this.getView(), "fa_assetapply_detail", getModel().getValue("fld_assetapplyid", selectedRowIndex));
                    break;
                case "req_entry":
                    this.showBillDetailForm(this.getView(), "fa_asset_req_mob", getModel().getValue("reqbillpk", selectedRowIndex));
                    break;
                case "entry_assetrepair":
                    this.showBillDetailForm(this.getView(), "fa_repairdetail_mobile", getModel().getValue("fld_assetrepairid", selectedRowIndex));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the detail form as a floating mobile form and passes the bill key as the custom
     * parameter "id". A close callback is registered on this plugin under "showformdetail", so
     * closedCallBack runs when the detail form closes.
     */
    private void showBillDetailForm(IFormView thisFormView, String formId, Object billPKId) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("id", billPKId);
        // Without this callback, a Close returned by the detail form would not reach
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "showformdetail"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Return data that is null, or not a ReturnDataBean, is ignored, as is any action code
        // other than Close. The callback action id is not checked, so any child form returning
        // Close triggers this path.
        Object data = closedCallBackEvent.getReturnData();
        if(data instanceof ReturnDataBean){
            ReturnDataBean returnDataBean = (ReturnDataBean) data;
            if(returnDataBean.getActionCode() == ReturnDataBean.ActionCode.Close){
                //通知上级窗口更新数据， 然后关闭当前窗口
                this.getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
                this.getView().close();
            }
        }
    }
}
