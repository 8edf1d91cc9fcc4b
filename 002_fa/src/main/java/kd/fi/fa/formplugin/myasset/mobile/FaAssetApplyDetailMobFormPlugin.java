/*
 * Shows one saved asset application on a mobile detail page. It reads the bill key from the "id"
 * parameter and stops with an error if it is missing. It then shows the bill's approval records in
 * "approvalrecordap" and loads the "fa_asset_apply" bill. The bill number, date, reason and remark
 * go to the page head, and the label shows the number of detail rows. Each detail row's asset name
 * and quantity is copied into a new grid row.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.utils.FaFormUtils;

/**
 * 资产申请单移动端详情表单
 */
public class FaAssetApplyDetailMobFormPlugin extends AbstractMobFormPlugin {

    private static Log log = LogFactory.getLog(FaAssetApplyDetailMobFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 从页面参数获取资产申请单主键值
        Object assetApplyPkId = view.getFormShowParameter().getCustomParam("id");
        if (assetApplyPkId == null){
            view.showErrorNotification(ResManager.loadKDString("未接收到父页面传递过来的资产申请单主键。", "FaAssetApplyDetailMobFormPlugin_0", "fi-fa-formplugin",new Object[0]));
            return;
        }
        log.info("父页面传递过来的资产申请单主键："+assetApplyPkId);

        // 显示审批记录
        try {
            // A SerializationException from the approval record lookup only shows a workflow
            // notification; loading the bill and its rows still goes on.
            FaFormUtils.showApprovalRecordByBillPKId(getView(),"approvalrecordap",String.valueOf(assetApplyPkId),false);
        } catch (SerializationException ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("工作流异常。", "FaAssetApplyDetailMobFormPlugin_1", "fi-fa-formplugin", new Object[0]));
        }

        // 构建资产申请单动态实体，赋值给模型
        IFaBillDao faAssetApplyDao = FaBillDaoFactory.getInstance("fa_asset_apply");
        // Loads the bill by the key from the "id" parameter; the head fields and rows below are
        // read from this object.
        DynamicObject assetApplyBill = faAssetApplyDao.queryOne(assetApplyPkId);

        FaFormUtils.setModelHeadFromDO(model,assetApplyBill,Arrays.asList("billno","apply_date","apply_reason","remark"));

        // 填充明细数据
        DynamicObjectCollection entrys = assetApplyBill.getDynamicObjectCollection("entryentity");
        Label lab_total_items = this.getControl("lab_total_items");
        lab_total_items.setText(Integer.toString(entrys.size()));

        // Rows are appended in the bill's entry order, copying only asset name and quantity.
        entrys.forEach(row -> {
            int rowIndex = model.createNewEntryRow("entryentity");
            this.getModel().setValue("asset_name",row.get("asset_name"),rowIndex);
            this.getModel().setValue("number",row.get("number"),rowIndex);
        });


    }
}
