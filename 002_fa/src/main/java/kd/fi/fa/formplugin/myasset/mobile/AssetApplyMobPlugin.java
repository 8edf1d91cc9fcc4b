/*
 * Shows the asset models on a mobile list page and lets the user pick which ones to apply for. On
 * new data every "fa_asset_apply_real" record becomes a row with name, picture, an unselected flag
 * and a matching icon. Clicking a row toggles its "isselected" flag and icon, and each flag change
 * recounts the selection into a label and the "count" field. The next button gathers the selected
 * names and either hands them straight back to the confirmation page that opened it with the
 * "add_asset" marker, or opens that confirmation page with them. When a confirmation page opened
 * from here closes, its result is passed on to this page's parent and this page closes too.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;

/**
 * 资产模型选择页面
 */
public class AssetApplyMobPlugin extends AbstractMobFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("flex_asset","btn_next","asset_picture","is_selected_picture");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.showItem();
        this.getView().updateView();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()){
            case "flex_asset":
            case "asset_picture":
            case "is_selected_picture":
                //切换资产的选中效果
                this.selectItem();
                break;
            case "btn_next":
                //动作：跳转到确认页面
                if(!getModel().getValue("count").equals(0)) {
                    this.journalizing();
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一种资产。", "AssetApplyMobPlugin_0", "fi-fa-formplugin", new Object[0]));
                }
                break;
        }
    }

    /**
     * 动作：跳转到确认页面
     */
    private void journalizing(){
        DynamicObject currentDataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection currentEntry = currentDataEntity.getDynamicObjectCollection("asset_entity");
        List<Object> assetList = new ArrayList<>();
        for (DynamicObject dObject : currentEntry) {
            // "1" marks a selected row, "0" an unselected one.
            if (dObject.get("isselected").equals("1")) {
                assetList.add(dObject.get("asset_name"));
            }
        }

        // 如果是从确认界面过来的，便不用弹出确认界面，直接返回ok
        List<Object> addAssetParam = (List<Object>) getView().getFormShowParameter().getCustomParam("add_asset");
        // A list whose first element is "add_asset" comes from the confirmation page's addAsset.
        // That same list object is cleared, filled with the selected names and returned, so the
        // caller gets only the names without the marker. E.g. ["add_asset", "A"] with B and C
        // selected returns [B, C].
        if(addAssetParam != null && addAssetParam.get(0).equals("add_asset")){
            addAssetParam.clear();
            addAssetParam.addAll(assetList);
            getView().returnDataToParent(addAssetParam);
            getView().close();
            return;
        }


        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("fa_asset_apply_confirm_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // The action id matches the check in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "fa_asset_apply_confirm_m"));
        parameter.setCustomParam("assetList", assetList);
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // 选择状态变化时重新统计已选资产数
        if (e.getProperty().getName().equals("isselected")){
            this.countAsset();
        }

    }

    /**
     * 统计选择了多少种资产，并同步到页面上去
     */
    private void countAsset(){
        IDataModel model = this.getModel();
        int row = this.getModel().getEntryRowCount("asset_entity");
        int count = 0;
        // Counts the rows flagged "1", e.g. three rows with two selected put "2" in both the label
        // and "count", stored as a string.
        for (int i = 0; i < row; i++) {
            if (model.getValue("isselected",i).equals("1")) {
                count++;
            }
        }
        Label labelAp = this.getView().getControl("isselected_num");
        labelAp.setText(String.valueOf(count));
        this.getModel().setValue("count", String.valueOf(count));
    }


    /**
     * 选择资产的时候，需要显示特效
     * 实现方式：更改图片
     */
    private void selectItem(){
        IDataModel model=this.getModel();
        // Toggles the current row: "0" becomes "1" with the selected icon, and any other value
        // becomes "0" with the default icon.
        int currentrow = model.getEntryCurrentRowIndex("asset_entity");
        String state = (String) model.getValue("isselected", currentrow);

        if (state.equals("0")){
            model.setValue("isselected","1",currentrow);

            // Icon URLs are the domain context URL followed by a fixed icon path.
            String string = UrlService.getDomainContextUrl();
            model.setValue("is_selected_picture",string+"/icons/mobile/other/icon_radio_selected_40_40.png",currentrow);

        }else {
            model.setValue("isselected","0",currentrow);

            String string = UrlService.getDomainContextUrl();
            model.setValue("is_selected_picture",string+"/icons/mobile/other/icon_radio_checkbox_default_40_40.png",currentrow);

        }
    }


    /**
     * 页面元素显示
     */
    private void showItem(){
        // The condition 1 = 1 matches every record, so every "fa_asset_apply_real" record becomes
        // a row.
        QFilter filter= new QFilter("1","=",1);

        DynamicObject[] item = FaBaseDaoFactory.getInstance("fa_asset_apply_real").query(filter);

        IDataModel model=this.getModel();
        // Clears existing rows first, so the grid holds only the query results and each row starts
        // unselected.
        model.deleteEntryData("asset_entity");
        int row = item.length;
        for (int i = 0; i < row; i++) {
            int currentrow = model.createNewEntryRow("asset_entity");
            model.setValue("asset_name",item[i].get("asset_name"),currentrow);
            model.setValue("asset_picture",item[i].get("asset_picture"),currentrow);
            model.setValue("isselected","0",currentrow);

            String string = UrlService.getDomainContextUrl();
            model.setValue("is_selected_picture",string+"/icons/mobile/other/icon_radio_checkbox_default_40_40.png",currentrow);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("fa_asset_apply_confirm_m".equals(actionId)) {
            // Passes the confirmation page's result (true on submit, false on cancel) on to this
            // page's parent, then closes, so both pages close together.
            this.getView().returnDataToParent(evt.getReturnData());
            this.getView().close();
        }
    }


}
