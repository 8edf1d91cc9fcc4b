/*
 * Shows a mobile detail page for one physical asset card. It fills labels and images from the
 * loaded card, and hides the toolbar while the card is in a transfer or drawback flow. Clicking
 * transfer, drawback or repair first re-reads the card's stored status. It then opens a floating
 * application form, passing the card id and asset unit. When that form closes, the ReturnDataBean
 * it sends back decides whether this page only closes or also tells its own parent to refresh.
 * Every step reads the same data entity from the page model.
 */
package kd.fi.fa.formplugin;

import java.text.SimpleDateFormat;
import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ImageUtil;

public class FaAssetDetailMobFormPlugin extends AbstractMobFormPlugin implements IBillPlugin {

    /**
     * Used only in updateRealCardShowInfo, to record the resolved image paths before they are set
     * on the image controls.
     */
    private static Log log= LogFactory.getLog(FaAssetDetailMobFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the toolbar controls, because click dispatches on the same
        // strings; a control not registered here never reaches click.
        this.addClickListeners(new String[]{"transfer","drawback","repair"});

    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        // Only a change to the real_card property redraws the labels; every other property change
        // goes to the base class alone.
        String ctrlName = propertyChangedArgs.getProperty().getName();
        if("real_card".equals(ctrlName)){
            updateRealCardShowInfo();
        }
    }

    public void afterLoadData(EventObject e){
        // Labels are filled before the toolbar check; both read the model's current data entity,
        // so the page reflects the card as it was loaded.
        updateRealCardShowInfo();
        controlToolBarView();
    }

    /**
     * 当资产卡片在流程过程中，不允许进行移交、退库等操作。
     * 因此在刚加载时，就要判断卡片是否已经在移交中。
     */
    private void controlToolBarView() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String bizStatus = dataEntity.getString("bizstatus");
        // A status equal to the text of TRANSFERING or DRAWBACKING hides "bar_tool"; null or any
        // other status shows it, so the bar comes back on reload once a card leaves those states.
        if(BizStatusEnum.TRANSFERING.toString().equals(bizStatus) || BizStatusEnum.DRAWBACKING.toString().equals(bizStatus)){
            getView().setVisible(Boolean.FALSE, "bar_tool");
        }else{
            getView().setVisible(Boolean.TRUE, "bar_tool");
        }
    }

    /**
     * 更新实物卡片的展示信息
     */
    private void updateRealCardShowInfo() {
        DynamicObject realCard = this.getModel().getDataEntity();
        // The date pattern comes from the current user's settings, so both dates below render in
        // that user's format; a new formatter is built on each call.
        String dateFormatPattern = InteServiceHelper.getDateFormat(ContextUtil.getUserId());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatPattern);
        DynamicObject headUsePerson = realCard.getDynamicObject("headuseperson");
        // The head user person is re-queried from bos_user by its primary key, so name and
        // picturefield come from the user record; without a head user person, user stays null and
        // the name and head image both become "".
        DynamicObject user = headUsePerson == null ? null : FaBaseDaoFactory.getInstance("bos_user").queryOne(headUsePerson.getPkValue());
        //设置界面信息
        getLabel("lab_billno").setText(realCard.getString("billno"));
        getLabel("lab_number").setText(realCard.getString("number"));
        getLabel("lab_model").setText(realCard.getString("model"));
        getLabel("lab_assetcat").setText(realCard.getDynamicObject("assetcat").getString("name"));
        getLabel("lab_realaccountdate").setText(simpleDateFormat.format(realCard.getDate("realaccountdate")));
        getLabel("lab_headuseperson").setText(user == null ? "" : user.getString("name"));
        // Fa.dot builds a dotted property path, so the name of the referenced department or store
        // place is read in one getString call.
        getLabel("lab_headusedept").setText(realCard.getString(Fa.dot("headusedept", "name")));
        getLabel("lab_storeplace").setText(realCard.getString(Fa.dot("storeplace", "name")));
        getLabel("lab_usestatus").setText(realCard.getDynamicObject("usestatus").getString("name"));
        // The use date is optional; when it is absent the label is set to "", so a redraw after a
        // property change does not leave the previous card's date showing.
        if(realCard.getDate("usedate") != null){
            getLabel("lab_usedate").setText(simpleDateFormat.format(realCard.getDate("usedate")));

        }else{
            getLabel("lab_usedate").setText("");
        }
        getLabel("lab_assetname").setText(realCard.getString("assetname"));
        // These log lines use the same expressions that set the two image URLs below, so the log
        // shows exactly what the images receive.
        log.info("人物头像------------"+(user == null ? "" : ImageUtil.getImageTruePath(user.getString("picturefield"))));
        log.info("卡片图片+++++++++++++"+ImageUtil.getImageTruePath(realCard.getString("picturefield")));
        getImage("head_img").setUrl(user == null ? "" : ImageUtil.getImageTruePath(user.getString("picturefield")));
        getImage("real_card_img").setUrl(ImageUtil.getImageTruePath(realCard.getString("picturefield")));

    }

    /**
     * The generic getControl result is typed by the return type, so a control with this key that
     * is not a Label fails here with a ClassCastException.
     */
    private Label getLabel(String ctrlName) {
        return this.getView().getControl(ctrlName);
    }

    private Image getImage(String ctrlName){
        return this.getView().getControl(ctrlName);
    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        // Only Control sources are handled, and keys outside the three cases are ignored; each
        // case checks the fresh status first, then opens its own form id.
        Object source = eventObject.getSource();
        DynamicObject realCard = this.getModel().getDataEntity();
        if(source instanceof Control){
            Control clickedControl = (Control) source;
            String key = clickedControl.getKey();
            switch (key){
                // 点击移交
                case "transfer":
                    if(this.checkCardStatus(realCard)){
                        this.showAssetTransferApplierForm(realCard, "fa_asset_transfer_mob");
                    }
                    break;
                // 点击退库
                case "drawback":
                    if(this.checkCardStatus(realCard)){
                        this.showAssetTransferApplierForm(realCard, "fa_asset_drawback_mob");
                    }
                    break;
                // 点击维修
                case "repair":
                    if(this.checkCardStatus(realCard)){
                        this.showAssetTransferApplierForm(realCard, "fa_apply_repair_mob");
                    }
                    break;
            }
        }
    }

    /**
     * 查询实物卡片状态
     * @param realCard 实物资产卡片
     * @return 当卡片校验通过时，返回true。
     *         卡片不符合移交条件，弹出红色提示，返回false。
     */
    private boolean checkCardStatus(DynamicObject realCard){
        // 查询最新状态
        DynamicObject newRealCard = BusinessDataServiceHelper.loadSingle("fa_card_real", "id,bizstatus",
                new QFilter[]{new QFilter("id", "=", realCard.getPkValue())});
        // The status is loaded again by primary key, reading only id and bizstatus, so a card that
        // entered a flow after this page loaded is still caught; the comparison ignores case.
        String status = newRealCard.getString("bizstatus");
        if("TRANSFERING".equalsIgnoreCase(status) || "DRAWBACKING".equalsIgnoreCase(status)){
            // The error notification is shown and false is returned, so click opens no form.
            this.getView().showErrorNotification(ResManager.loadKDString("移交退库中的资产卡片不能再操作。","FaAssetDetailMobFormPlugin_0", "fi-fa-formplugin"));
            return false;
        }
        return true;
    }

    private void showAssetTransferApplierForm(DynamicObject realCard, String formId) {
        //显示申请页面
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The callback pairs this plugin with the form id as action id, so when the form closes,
        // control returns to closedCallBack below.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        // The transfer form reads "id" to build its single-card entry; assetunit is passed as its
        // primary key, so the card must have an asset unit.
        mobileFormShowParameter.setCustomParam("id", realCard.getPkValue());
        mobileFormShowParameter.setCustomParam("assetunit", realCard.getDynamicObject("assetunit").getPkValue());
        this.getView().showForm(mobileFormShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only a ReturnDataBean is acted on. Close shuts this page. CloseAndUpdate sends Update to
        // this page's parent before closing, so the list behind can refresh. Any other code or
        // data leaves the page open.
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData instanceof ReturnDataBean){
            ReturnDataBean returnDataBean = (ReturnDataBean) returnData;
            if (returnDataBean.getActionCode() == ReturnDataBean.ActionCode.Close) {
                // 关闭当前窗口
                this.getView().close();
            }else if(returnDataBean.getActionCode() == ReturnDataBean.ActionCode.CloseAndUpdate) {
                // 关闭当前页面，刷新列表页面
                this.getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
                this.getView().close();
            }
        }
    }



}
