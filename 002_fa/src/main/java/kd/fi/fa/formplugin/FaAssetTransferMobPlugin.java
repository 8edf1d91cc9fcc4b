/*
 * Runs a mobile asset transfer application bill that opens from a card detail page, a card list or
 * a workflow. On new data it sets the sender, builds one entry row per card passed in the "id" or
 * "ids" parameters, and derives org and department from the current user's department. Some
 * failures close the form with a message. After binding, it shows the row count and the applier's
 * picture, name and phone, except under the "wf" app. The receiver's department is filled from the
 * receiver, and its picker is limited to the asset org's enabled departments unless department
 * sharing applies. A successful submit that leaves billstatus B returns CloseAndUpdate to the
 * opener and closes.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaAddHeadPicture;

public class FaAssetTransferMobPlugin extends AbstractMobBillPlugIn  implements IBillPlugin, RowClickEventListener {

    public static final Log log = LogFactory.getLog(FaAssetTransferMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_cancel", "btn_submit" ,"btn_edit"});
        
        // 接收人所在部门，基础资料，添加下拉选择框。
        BasedataEdit receiverDeptF7 = (BasedataEdit)this.getControl("receiver_dpt");
        // This runs before each opening of the department picker, so the range reflects the
        // current asset org.
        receiverDeptF7.addBeforeF7SelectListener(evt -> {
            // 获取资产卡片对应的业务主数据
            List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
            Object realCardPKID;
            Object id = this.getView().getFormShowParameter().getCustomParam("id");
            // If only "id" is given, that card is used. If both parameters are given, neither is
            // given, or ids is empty, the picker opens without a range. Otherwise the first of ids
            // is used; for example, id null and ids [5, 7] check card 5.
            if (id != null && ids == null) {
                realCardPKID = id;
            } else {
                if (id != null || ids == null || ids.isEmpty()) {
                    return;
                }
                realCardPKID = ids.get(0);
            }
            DynamicObject realCardDyo = FaBillDaoFactory.getInstance("fa_card_real").queryOne(realCardPKID);
            DynamicObject cardOrg = realCardDyo.getDynamicObject("org");
            DynamicObject assetUnit = (DynamicObject)this.getModel().getValue("assetorg");
            // Department sharing is judged by the card's own org. When sharing applies, no range
            // is set and every department stays selectable.
            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(cardOrg);
            if (!departSharing) {
                FormShowParameter formShowParameter = evt.getFormShowParameter();
                // assetorg is set from the cards' asset unit in createRealCardEntryV2. If it is
                // still empty, the picker opens without a range.
                if (assetUnit != null) {
                    Long assetOrgId = assetUnit.getLong("id");
                    List<Long> resultList = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetOrgId);
                    formShowParameter.setCustomParam("range", resultList);
                }
            }
        });

        // flexpanelap4 acts as an expander. Clicking it hides itself and shows flex_receiver, the
        // reverse of the state set in initialize.
        this.addClickListeners(new String[]{"flexpanelap4"});

        CardEntry entry = (CardEntry) this.getControl("assettransferentry");
        entry.addRowClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The form starts with the receiver panel hidden and the expander visible.
        this.getView().setVisible(false, new String[]{"flex_receiver"});

        this.getView().setVisible(true, new String[]{"flexpanelap4"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The sender is set first, then the entry rows and then the org data; setOrgInfo runs next
        // whether or not the entry build closed the view.
        this.getModel().setValue("sender", ContextUtil.getUserId());
        this.getModel().setValue("sourcetype", "1");
        this.createRealCardEntryV2();
        this.setOrgInfo();
    }

    /**
     * 设置组织信息
     */
    private void setOrgInfo() {
        Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId(UserServiceHelper.getCurrentUserId());
        // A "dpt" value of 0 marks a user without a department; the form then shows a message and
        // closes, and no org fields are set. The value must be a Long for this cast.
        if((Long)dpt.get("dpt")==0L){//说明该用户压根就没部门，那么谈何设置这个部门.
            getView().showMessage(ResManager.loadKDString("该用户没有部门，无法进行资产移交。","FaAssetTransferPlugin_1", "fi-fa-formplugin"));
            this.getView().close();
            return;
        }
        this.getModel().setValue("dptnames",dpt.get("dpt"));
        // The company is looked up from the department; a null or empty map stops with a message
        // and a close, otherwise its "id" becomes org.
        Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(dpt.get("dpt"));
        if (depParent == null || depParent.isEmpty()){
            getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行资产移交。","FaAssetTransferPlugin_2", "fi-fa-formplugin"));
            this.getView().close();
            return;
        }
        this.getModel().setValue("org",depParent.get("id"));
        // 设置接收人所在部门
        DynamicObject receiver = (DynamicObject)this.getModel().getValue("receiver");
        // If a receiver is already set, its department is copied into receiver_dpt from that
        // user's department map.
        if(receiver != null){
            Map<String, Object> receiver_dpt = FaAddHeadPicture.getDptNameByUserId((Long) receiver.getPkValue());
            this.getModel().setValue("receiver_dpt",receiver_dpt.get("dpt"));
        }

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("assettransferentry");
        // The label shows the number of entry rows; for example, three selected cards give "3".
        int size = entryEntity.size();
        Label rowCount = (Label) this.getControl("rowcount");
        rowCount.setText(String.valueOf(size));//需要 设置移交笔数.
        // dptnames is filled again only when empty and only if the user has a department; unlike
        // setOrgInfo, a user with no department gets no message and no close here.
        if(this.getModel().getValue("dptnames")==null){
            Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId(UserServiceHelper.getCurrentUserId());
            if((Long)dpt.get("dpt")!=0L) {
                this.getModel().setValue("dptnames", dpt.get("dpt"));
            }
        }

        // Under the "wf" app id the applier panel is hidden. Otherwise the sender's picture, name
        // and phone are shown, and nothing is set when the sender is null.
        if("wf".equals(appId)){//发起申请的人是移交申请流程表单.
            this.getView().setVisible(false, "flex_applier");

        } else {//不是移交申请流程表单，而是在卡片点击移交产生的移交申请.
            DynamicObject sender = (DynamicObject) this.getModel().getValue("sender");
            if (sender != null) {
                Image img = (Image) this.getView().getControl("img_applier");
                img.setUrl(ImageUtil.getImageTruePath(sender.getString("picturefield")));

                this.updateLabelByName( "lab_applier_name", sender.getString("name"));
                this.updateLabelByName( "lab_telephone", sender.getString("phone"));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // The row's realcard value opens a floating detail form with the card id; a row without a
        // card loaded as a DynamicObject opens nothing.
        int row = evt.getRow();
        Object realCard = this.getModel().getValue("realcard", row);
        if(realCard instanceof DynamicObject){
            Long realCardId = ((DynamicObject) realCard).getLong("id");
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setCustomParam("realcardid", realCardId);
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setFormId("fa_transfer_detail");
            this.getView().showForm(parameter);
        }

    }

    private void createRealCardEntryV2() {
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        //参数ids为选中的移交卡片
        List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
        // ids takes precedence; a lone "id" is wrapped in a one-element list, so both entry points
        // share the same query.
        if(ids == null && id != null){
            ids = new ArrayList<>(1);
            ids.add(id);
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        // Only the fields read in the loop are loaded.
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", "id,bizstatus,storeplace,assetunit,assetamount", qFilter.toArray());
        for (DynamicObject realcard : realCards) {
            String bizStatus = realcard.getString("bizstatus");
            // The first card not in READY status, ignoring case, stops the loop with an error and
            // closes the view; rows already created for earlier cards stay in the model.
            if (!"READY".equalsIgnoreCase(bizStatus)) {
                getView().showErrorNotification(ResManager.loadKDString("实物卡片不是就绪状态，无法进行移交操作。", "FaAssetTransferMobPlugin_0", "fi-fa-formplugin"));
                getView().close();
                return;
            }
            Object storePlace = realcard.get("storeplace");
            // The header store place and asset org are overwritten for each card, so with several
            // cards the header keeps the last card's values.
            this.getModel().setValue("storeplace", storePlace);//存放地点
            this.getModel().setValue("assetorg", realcard.get("assetunit"));//资产组织
            //刷分录(移交清单)
            int rowIndex = this.getModel().createNewEntryRow("assettransferentry");
            this.getModel().setValue("realcard", realcard.getPkValue(), rowIndex);//实物卡片
            this.getModel().setValue("amount", realcard.get("assetamount"), rowIndex);//数量
        }
    }

    /**
     * 更新接收人信息
     */
    private void updateReceiverInfo() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject receiver = dataEntity.getDynamicObject("receiver");
        DynamicObject receiverDept = dataEntity.getDynamicObject("receiver_dpt");

        // 通过用户找部门.
        DynamicObject adminOrg = FaUserUtils.getAdminOrgByUser(receiver);

        // The department is filled only when a receiver is set and no department is chosen yet, so
        // a department the user already picked is kept.
        if (!ObjectUtils.isEmpty(receiver)
                && ObjectUtils.isEmpty(receiverDept)) {//接收人非空，接收人所在部门为空.
            if (receiver != null) {
                model.setValue("receiver_dpt", adminOrg);
            }
        }
    }

    // 处理值改变事件
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of receiver is handled; every other property change does nothing here.
        String ctrlName = e.getProperty().getName();

        switch (ctrlName) {
            // 接收人变更
            case "receiver":
                log.info("由变更接收人触发变更接收人的所在公司及部门，开始");
                this.updateReceiverInfo();
                break;
        }
    }

    private Label getLabelById(String id) {
        Label result =  this.getView().getControl(id);
        return result;
    }

    private void updateLabelByName(String labId, String value){
        this.getLabelById(labId).setText(value);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Object source = evt.getSource();
        // Among buttons only btn_edit acts. Every non-button source is cast to Control, and only
        // flexpanelap4 among those expands the receiver section.
        if(source instanceof Button){
            Button button = (Button)source;
            switch (button.getKey()){
                // 点击修改申请人联系电话
                case "btn_edit":
                    this.showEditTelephoneForm();
                    break;
            }
        } else{
            Control control = (Control)source;
            final String key = control.getKey();
            if("flexpanelap4".equals(key)) {
                this.getView().setVisible(true, new String[]{"flex_receiver"});
                this.getView().setVisible(false, new String[]{"flexpanelap4"});
            }

        }
    }

    /**
     * 编辑申请人联系电话
     */
    private void showEditTelephoneForm() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The edit form receives the current user id and the bill's current appliertelephone. Its
        // close callback uses "fa_asset_transfer_mob" as the action id.
        MobileBillShowParameter mobileBillShowParameter = new MobileBillShowParameter();
        mobileBillShowParameter.setFormId("fa_transfer_edit_mob");
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setCustomParam("fld_applier", ContextUtil.getUserId());
        mobileBillShowParameter.setCustomParam("fld_telephone", dataEntity.get("appliertelephone"));
        mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, "fa_asset_transfer_mob"));
        this.getView().showForm(mobileBillShowParameter);

    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful submit that leaves billstatus B closes the form. The CloseAndUpdate it
        // returns makes the card detail page close and pass Update on to its own parent. Other
        // operations leave the form open.
        if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if("submit".equals(operateKey) && BillStatus.B.toString().equals(billStatus)){
                ReturnDataBean returnDataBean = new ReturnDataBean(ReturnDataBean.ActionCode.CloseAndUpdate);
                this.getView().returnDataToParent(returnDataBean);
                this.getView().close();
            }
        }
    }
}
