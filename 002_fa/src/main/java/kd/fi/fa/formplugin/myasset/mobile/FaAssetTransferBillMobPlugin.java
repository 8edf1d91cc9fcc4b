/*
 * Shows an asset transfer bill on mobile and lets its receiver sign it. On creation it loads the
 * bill, copies header fields, sets the isshowsign flag and fills the entry rows from the bill's
 * physical cards, then loads the approval record. Clicking the sign button reads the bill id from
 * the model and refuses if the bill is in a workflow. Otherwise it runs the sign operation.
 * Success hides the sign toolbar, returns a Close result and closes the form, while failure
 * re-enables the button.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaFormUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 * <h3> 移动端 - 调拨单表单插件 </h3>
 * <p> Mobile - Assets Transfer Render Plugin </p>
 */
public class FaAssetTransferBillMobPlugin extends AbstractMobFormPlugin {
    private Log log = LogFactory.getLog(FaAssetTransferBillMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only clicks on btn_sign are routed to the click handler.
        this.addClickListeners("btn_sign");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The bill id comes from the caller. When it is absent, only an error is shown and the
        // form stays empty.
        Object transferbillPkID = this.getView().getFormShowParameter().getCustomParam("id");
        if (transferbillPkID != null) {
            // The bill is filled first, and then its approval record is loaded by the same id.
            this.fillTransferBill(transferbillPkID);
            FaFormUtils.showApprovalRecordByBillPKId(this.getView(), "approvalrecordap", String.valueOf(transferbillPkID), false);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("\u672a\u63a5\u6536\u5230\u7236\u9875\u9762\u4f20\u9012\u8fc7\u6765\u7684\u79fb\u4ea4\u5355\u5355\u636eid\u3002", "FaAssetTransferBillMobPlugin_0", "fi-fa-formplugin", new Object[]{}));
        }
    }

    private void fillTransferBill(Object transferbillPkID) {
        DynamicObject transferBill = FaBillDaoFactory.getInstance("fa_asset_transfer").queryOne(transferbillPkID);
        IFaBillDao realCardDao = FaBillDaoFactory.getInstance("fa_card_real");
        //单据头
        FaFormUtils.setModelHeadFromDO(this.getModel(), transferBill, Arrays.asList("receiver", "assetorg", "receiver_dpt", "billno", "applydate", "reason", "id"));
        //  显示签收字段标识
        //  签收人是当前登录用户且单据状态为已提交才显示签收按钮
        if (transferBill.getString("bizstatus").equalsIgnoreCase(FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue()) && String.valueOf(ContextUtil.getUserId()).equals(String.valueOf(transferBill.getDynamicObject("receiver").getPkValue()))) {
            this.getModel().setValue("isshowsign", "1");
        } else {
            this.getModel().setValue("isshowsign", "0");
        }

        List<Object> realCardIds = transferBill
                .getDynamicObjectCollection("assettransferentry")  // 调拨单行
                .stream()
                .map(row -> row.getDynamicObject("realcard").getPkValue())
                .collect(Collectors.toList());
        // One query loads all cards referenced by the transfer lines.
        DynamicObject[] realCards = realCardDao.query(new QFilter("id", "in", realCardIds));
        // The map's keys are entry fields and its values are card fields. The row's realcard takes
        // the card id, and realaccountdate is copied across.
        Map<String, String> modelAndDOKeyMap = new HashMap<>();
        modelAndDOKeyMap.put("realaccountdate", "realaccountdate");
        modelAndDOKeyMap.put("realcard", "id");
        FaFormUtils.setModelEntryFromDOs(this.getModel(), realCards, "assettransferentry", modelAndDOKeyMap);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // The instanceof test ignores sources that are not controls, and the key match ignores
        // case.
        if ( source instanceof Control &&  "btn_sign".equalsIgnoreCase(((Control) source).getKey())) {
            // 单据已在流程中时不允许签收
            Object transferBillPkID = this.getModel().getValue("id");
            boolean handleFlowProgress = handleWorkFlow(transferBillPkID);
            if (handleFlowProgress){
                return;
            }
            //防点击多次
            this.getView().setEnable(false, new String[]{"btn_sign"});
            OperateOption create = OperateOption.create();
            // Runs the sign operation on fa_asset_transfer for this one bill id.
            OperationResult operationResult = OperationServiceHelper.executeOperate("sign", "fa_asset_transfer", new Object[]{transferBillPkID}, create);
            if (operationResult.isSuccess()) {
                this.getView().setVisible(false, new String[]{"tol_sign"});
                this.getView().showSuccessNotification(ResManager.loadKDString("\u7b7e\u6536\u6210\u529f", "FaAssetTransferBillMobPlugin_1", "fi-fa-formplugin", new Object[]{}));
                ReturnDataBean returnDataBean = new ReturnDataBean(ReturnDataBean.ActionCode.Close);
                this.getView().returnDataToParent(returnDataBean);
                this.getView().close();
            } else {
                // 用户提示
                this.getView().showErrorNotification(ResManager.loadKDString("\u7b7e\u6536\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "FaAssetTransferBillMobPlugin_2", "fi-fa-formplugin", new Object[]{}));
                this.getView().setEnable(true, new String[]{"btn_sign"});
            }
        }
    }

    /**
     * 处理流程
     * @param pkValue -- 主键ID
     * @return -- false 流程不处理
     */
    private boolean handleWorkFlow(Object pkValue) {
        // A null id is queried as 0 so that the workflow service always receives a string key.
        String pk = pkValue == null ? "0" : pkValue.toString();
        Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[]{pk});
        // Any non-empty status map counts as being in a workflow. A tip is then shown and true is
        // returned so click stops before the sign button is disabled.
        if (bizProcessStatus.isEmpty()){
            return false;
        }
        String msg = ResManager.loadKDString("\u5355\u636e\u5df2\u5728\u6d41\u7a0b\u4e2d\u6d41\u8f6c\uff0c\u4e0d\u80fd\u7b7e\u6536\u3002", "FaMyAssetScheduleMobFormPlugin_5", "fi-fa-formplugin", new Object[]{});
        this.getView().showTipNotification(msg);
        return true;
    }
}
