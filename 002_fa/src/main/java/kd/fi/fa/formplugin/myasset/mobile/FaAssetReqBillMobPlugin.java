/*
 * Shows an asset requisition bill on mobile and lets the user sign it. On creation it reads the
 * bill id from the caller and loads the approval record and the bill. It copies three header
 * fields and fills the req_entry rows from the referenced physical cards, hiding the toolbar when
 * the bill status is C. Tapping the sign button first checks whether the bill is in a workflow; if
 * it is, only a tip is shown. Otherwise the audit operation runs, and the form closes on success
 * or shows an error and throws on failure. Choosing a card on a row copies its real account date
 * into that row.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.utils.FaFormUtils;

/**
 * <h3> 移动端 - 调拨需求表单插件 </h3>
 * <p> Mobile - Assets Requisition Render Plugin </p>
 */
public class FaAssetReqBillMobPlugin extends AbstractMobFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the sign button reach the click handler below.
        this.addClickListeners("sign_bar_button");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case "sign_bar_button": {
                // The bill id is taken from the caller's custom parameter, not from the model.
                Object pk = this.getView().getFormShowParameter().getCustomParam("id");
                // 单据已在流程中时不允许签收
                boolean handleFlowProgress = handleWorkFlow(pk);
                if (handleFlowProgress){
                    return;
                }
                // Signing is carried out as the audit operation on fa_asset_requisition for this
                // single id.
                OperationResult operationResult = OperationServiceHelper.executeOperate("audit", "fa_asset_requisition", new Object[]{pk}, OperateOption.create());
                if (operationResult.isSuccess()) {
                    this.getView().updateView();
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u7b7e\u6536\u6210\u529f\u3002", "FaAssetReqBillMobPlugin_0", "fi-fa-formplugin", new Object[]{}));
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u7b7e\u6536\u5931\u8d25\u3002", "FaAssetReqBillMobPlugin_1", "fi-fa-formplugin", new Object[]{}));
                    // After the notification, the failure is raised as a business exception
                    // carrying all error and validation messages, which ends handling of the
                    // click.
                    throw new KDBizException(operationResult.getAllErrorOrValidateInfo().toString());
                }
                break;
            }
            default:
                break;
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
        // Any non-empty status map counts as being in a workflow, whatever statuses it holds. A
        // tip is then shown and true is returned so the caller stops.
        if (bizProcessStatus.isEmpty()){
            return false;
        }
        String msg = ResManager.loadKDString("\u5355\u636e\u5df2\u5728\u6d41\u7a0b\u4e2d\u6d41\u8f6c\uff0c\u4e0d\u80fd\u7b7e\u6536\u3002", "FaMyAssetScheduleMobFormPlugin_5", "fi-fa-formplugin", new Object[]{});
        this.getView().showTipNotification(msg);
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 填充信息：单据头；单据体；审批记录
        Object pk = this.getView().getFormShowParameter().getCustomParam("id");
        // Without an id nothing is loaded and only an error notification is shown; the form stays
        // open.
        if (pk != null) {
            FaFormUtils.showApprovalRecordByBillPKId(this.getView(), "approvalrecordap", String.valueOf(pk), false);
            this.fillBill(pk);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("\u672a\u63a5\u6536\u5230\u7236\u9875\u9762\u4f20\u9012\u8fc7\u6765\u7684\u79fb\u4ea4\u5355\u5355\u636eid\u3002", "FaAssetReqBillMobPlugin_2", "fi-fa-formplugin", new Object[]{}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (StringUtils.equals(e.getProperty().getName(), "realcard")) {
            // The card is read from the changed row's data entity, and its real account date is
            // written to that same row. Clearing the card leaves the old date in place.
            DynamicObject realCard = (DynamicObject) e.getChangeSet()[0].getDataEntity().get("realcard");
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (realCard != null) {
                this.getModel().setValue("realaccountdate", realCard.get("realaccountdate"), rowIndex);
            }
        }

    }

    // ===============================================================================
    // Private Methods
    // ===============================================================================

    /**
     * 填充单据信息
     *
     * @param pk 单据 id
     */
    private void fillBill(Object pk) {
        DynamicObject dynamicObject = FaBillDaoFactory.getInstance("fa_asset_requisition").queryOne(pk);
        // A bill status of C hides the mobile toolbar, so such a bill cannot be signed from this
        // form.
        if (dynamicObject.getString("billstatus").equals(BillStatus.C.toString())) {
            this.getView().setVisible(false, "mtoolbarap");
        }

        // 单据头
        FaFormUtils.setModelHeadFromDO(this.getModel(), dynamicObject, Arrays.asList("billno", "operate_date", "apply_reason"));

        // 单据分录
        List<Object> realCardIds = dynamicObject
                .getDynamicObjectCollection("entryentity")  // 单据行
                .stream()
                .map(row -> row.getDynamicObject("real_card").getPkValue())
                .collect(Collectors.toList());
        // Entry rows are built from the card query result rather than from the bill lines, so a
        // card listed on two lines yields one row.
        DynamicObject[] realCards = FaBillDaoFactory.getInstance("fa_card_real").query(new QFilter("id", "in", realCardIds));
        // The map's keys are entry fields and its values are card fields. The row's realcard takes
        // the card id, realaccountdate is copied across, and type takes the card's model.
        Map<String, String> convertMap = new HashMap<>();
        convertMap.put("realcard", "id");
        convertMap.put("realaccountdate", "realaccountdate");
        convertMap.put("type", "model");
        FaFormUtils.setModelEntryFromDOs(this.getModel(), realCards, "req_entry", convertMap);
    }
}
