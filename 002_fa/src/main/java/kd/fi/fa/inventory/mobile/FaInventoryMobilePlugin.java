/*
 * Builds the asset inventory home page on mobile. After the data model is created, inventory rows
 * for the current user are queried, optionally narrowed to one task, and written into the
 * "entryentity" card entry. While the rows are written, completed and loss counts are kept, and
 * these drive the progress label and which buttons show. Rows delegated to the current user read
 * their data from the consigned-record columns; other rows read from the real card. Button clicks
 * and row clicks open floating mobile forms. Row clicks pick the target form from the
 * "stateidentify" mark written during loading.
 */
package kd.fi.fa.inventory.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.InventMobileEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobListPlugin;

/**
 * 描述: 资产盘点首页
 */
public class FaInventoryMobilePlugin extends AbstractFaMobListPlugin implements RowClickEventListener {

    /**
     * Registers the four buttons and the card entry row click; click and entryRowClick receive no
     * events for a control that is not listed here.
     */
    @Override
    public void registerListener(EventObject e) {

        this.addClickListeners("fastcheck", "complete", "inventory_entrust","toinventorytask");
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addRowClickListener(this);
    }

    /**
     * 加载逻辑
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        inityEntity();
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the key of the clicked control; keys not registered in registerListener
        // fall through to default and do nothing.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> paraMap;
        switch (key) {
            case "fastcheck":
                MobileFormView view = (MobileFormView)this.getView();
                Long userId = ContextUtil.getUserId();
                // The scheme id and name come from the page cache, the same entries that
                // showBillDetailForm and showLossBillForm forward to their forms.
                String schemeId = this.getPageCache().get("schemeid");
                String schemeName = this.getPageCache().get("schemename");
                FaInventMobUtil.scanInventory(view, userId,null,schemeId,schemeName);
                break;
            case "complete":
                // Opens the "fa_my_asset_template" list of "fa_mobile" bills with no caption or
                // parameters; the button is only made visible when every row is inventoried.
                this.showMobList("fa_mobile", "fa_my_asset_template", null, null);
                break;
            case "inventory_entrust":
                paraMap = new HashMap<>(1);
                // The "entrust" flag tells the consignation form it was opened from this page.
                paraMap.put("entrust", true);
                this.showMob("fa_mobile_consignation", paraMap, null);
                break;
            case "toinventorytask":
                this.showMob("fa_mobile_invettask", null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a floating mobile list under app "fa"; the caption and custom parameters are only set
     * when given, so null leaves the defaults of the target form.
     */
    private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String caption) {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("fa");
        if (caption != null) {
            showParameter.setCaption(caption);
        }

        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Same as showMobList but opens a single mobile form rather than a list.
     */
    private void showMob(String formId, Map<String, Object> paraMap, String caption) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("fa");
        if (caption != null) {
            showParameter.setCaption(caption);
        }

        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }

        this.getView().showForm(showParameter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            switch (entryKey) {
                case "entryentity":
                    // The clicked row is read back from the model's current row index of the
                    // entry, not from the event.
                    int selectedIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    String recordId = (String) this.getModel().getValue("recordid", selectedIndex);
                    // asset_cardid was stored as a string by setEntryEntity, so it is parsed back
                    // to a Long here for the detail form.
                    Long realCardId = Long.parseLong((String) this.getModel().getValue("asset_cardid", selectedIndex));
                    String state=(String)this.getModel().getValue("stateidentify",selectedIndex);
                    // setEntryEntity writes stateidentify as "A", or "B" when the row has a loss,
                    // for rows whose status is A or C.
                    // Any row without that mark opens the detail form.
                    if("A".equals(state)){
                        FaInventMobUtil.showBillForm(this.getView(),"fa_mobile_inventsuccess",recordId,null,null,null,null,null);
                    }else if("B".equals(state)){
                        this.showLossBillForm("fa_mobile_inventloss", recordId);
                    }else{
                        this.showBillDetailForm("fa_mobile_inventdetail", this.getModel().getValue("recordid", selectedIndex), realCardId);
                    }
                    break;
            }
        }
    }

    /**
     * 加载实体信息
     */
    private void inityEntity() {
        // The optional "taskid" custom parameter narrows the page to one inventory task; without
        // it all of the user's rows are shown.
        MobileFormShowParameter params = (MobileFormShowParameter) this.getView().getFormShowParameter();
        Long taskid = (Long) params.getCustomParam("taskid");
        DataSet assetInventoryDs = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(),true,true);

        if(null!=taskid){
            // The filter keeps a row when either its consigned task id or its inventory task id
            // matches; the returned DataSet replaces the unfiltered one.
            assetInventoryDs = assetInventoryDs.filter("ctaskid = " + taskid + " or inventorytask.id ="+taskid.toString());
        }

        if (null != assetInventoryDs) {
            try {
                // The DataSet is closed in finally, so it is released even if filling the entry
                // throws.
                this.setEntryEntity(assetInventoryDs);
            } finally {
                assetInventoryDs.close();
            }
        }
    }

    /**
     * Walks the DataSet once, writing one entry row per record through a TableValueSetter keyed by
     * a running index. The rows are then created in one batch, and the counts go to setSchemePal.
     * Example: three rows with states A (difference -1), C (difference 0) and B give completeCnt
     * 2, lossCnt 1 and length 3.
     */
    private void setEntryEntity(DataSet assetInventorys) {
        int completeCnt = 0;
        int lossCnt = 0;
        int length = 0;
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // The setter gathers values per row index; no entry row exists until
        // batchCreateNewEntryRow runs.
        TableValueSetter setter = new TableValueSetter(new String[]{"asset_cardid"});
        int index = 0;
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (Row assetInventory : assetInventorys) {
            length++;
            String status;
            BigDecimal difference;
            // A row counts as delegated to the viewer only when it has a consignee and that
            // consignee is the current user. Such rows take their fields from the c-prefixed and
            // recordid.* columns instead of the real card.
            if(assetInventory.get("consignee")!=null&&currentUserId==assetInventory.getLong("consignee")){
                String picture = assetInventory.getString("cpicturefield");
                if(!StringUtils.isEmpty(picture)){
                    picture = ImageUtil.getImageTruePath(assetInventory.getString("cpicturefield"));
                }
                setter.set("assetpicture",picture,index);
                setter.set("assetname", assetInventory.getString("cassetname"), index);
                setter.set("assetcategory", assetInventory.getString("cassetcategory"), index);
                // The consignee field on a delegated row shows a localized label carrying the
                // consignor's name.
                setter.set("consignee", String.format(ResManager.loadKDString("委托自：%s", "FaInventoryMobilePlugin_0", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignor.name")), index);
                setter.set("specification", assetInventory.getString("cmodel"), index);
                setter.set("recordid", assetInventory.get("recordid"), index);
                setter.set("asset_cardid", assetInventory.getString("crealcard"), index);
                setter.set("realcard", assetInventory.getString("crealcard"), index);
                List<String> keys=new ArrayList<>(1);
                keys.add("consignor");
                // Hides the consignor field of this one row on the client, because a delegated row
                // shows who it came from rather than who it went to.
                setfieldVisible("entryentity",false,keys,this.getView(),index);
                // Status and difference come through the recordid reference here, while the other
                // branch reads them from the row itself.
                status = assetInventory.getString("recordid.inventorystate");
                difference = assetInventory.getBigDecimal("recordid.difference");
            }
            else{
                String picture = assetInventory.getString("realcard.picturefield");
                if(!StringUtils.isEmpty(picture)){
                    picture = ImageUtil.getImageTruePath(assetInventory.getString("realcard.picturefield"));
                }
                // The delegation label is only set when the row has a consignee name, so rows not
                // delegated leave consignor empty.
                if(null!=assetInventory.getString("consignee.name")){
                    setter.set("consignor", String.format(ResManager.loadKDString("已委托：%s", "FaInventoryMobilePlugin_1", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignee.name")), index);
                }
                setter.set("assetpicture",picture,index);
                setter.set("assetname", assetInventory.getString("realcard.assetname"), index);
                setter.set("assetnumber", assetInventory.getString("realcard.number"), index);
                setter.set("specification", assetInventory.getString("realcard.model"), index);
                setter.set("assetcategory", assetInventory.getString("realcard.assetcat.name"), index);
                setter.set("asset_cardid", assetInventory.getString("realcard.id"), index);
                setter.set("realcard", assetInventory.getString("realcard.id"), index);
                setter.set("recordid", assetInventory.get("id"), index);
                status = assetInventory.getString("inventorystate");
                difference = assetInventory.getBigDecimal("difference");
            }
            // States A and C both count as inventoried. A negative difference marks the row "B"
            // and counts as a loss, while zero, positive or null marks it "A". Any other state
            // leaves stateidentify unset, which entryRowClick treats as the detail case.
            if ("A".equals(status) || "C".equals(status)) {
                setter.set("completestate", InventMobileEnum.INVENTORYED.getName(), index);
                if (difference != null && difference.signum() < 0) {
                    setter.set("stateidentify", "B", index);
                    lossCnt++;
                } else {
                    setter.set("stateidentify", "A", index);
                }
                completeCnt++;
            } else {
                setter.set("completestate", InventMobileEnum.WAITINVENTORY.getName(), index);
            }
            index++;
        }

        // All collected rows are created at once between beginInit and endInit, and updateView
        // then pushes the entry to the client.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
        this.setSchemePal(completeCnt, lossCnt, length);
    }

    /**
     * Shows progress as "completed/total" and switches the buttons. When everything is
     * inventoried, "complete" shows and "fastcheck" and "inventory_entrust" hide. Otherwise
     * "complete" hides and "fastcheck" shows. With the example counts 2, 1 and 3 the label reads
     * "2/3" with the progress text.
     */
    private void setSchemePal(Integer completeCnt,Integer lossCnt, Integer length) {
        Label label = this.getControl("inventoryrate");

        // With no rows, only the entrust button is hidden and the method returns early, so the
        // rate label and other buttons keep their form defaults.
        if(0 == length){
            this.getView().setVisible(false,new String[]{"inventory_entrust"});
            return;
        }

        label.setText(completeCnt+"/"+length);
        Label allState=this.getControl("allstate");
        // completeCnt and length are Integer, so equals compares values rather than references.
        if(completeCnt.equals(length)){
            if(lossCnt>0){
                // Turning the status red needs new control metadata for "allstate", which
                // updateControlMetadata sends to the client after the text is set.
                LabelAp labelAp=new LabelAp();
                labelAp.setKey("allstate");
                labelAp.setForeColor("red");
                allState.setText(String.format(ResManager.loadKDString("盘点任务完成，其中%s项未完成盘点。", "FaInventoryMobilePlugin_2", "fi-fa-formplugin", new Object[0]),lossCnt));
                this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
            }else if(completeCnt/length==1){
                allState.setText(ResManager.loadKDString("盘点完成", "FaInventoryMobilePlugin_3", "fi-fa-formplugin", new Object[0]));
            }
        }
        else{
            allState.setText(ResManager.loadKDString("我的进度", "FaInventoryMobilePlugin_4", "fi-fa-formplugin", new Object[0]));
        }
        if(completeCnt.equals(length)){
            this.getView().setVisible(true,new String[]{"complete"});
            this.getView().setVisible(false,new String[]{"fastcheck"});
            this.getView().setVisible(false,new String[]{"inventory_entrust"});
        }
        else{
            this.getView().setVisible(false,new String[]{"complete"});
            this.getView().setVisible(true,new String[]{"fastcheck"});
        }
    }


    /**
     * Opens the detail form with the record, real card and scheme data; the close callback returns
     * to this plugin under action id "showformdetail".
     */
    private void showBillDetailForm(String formId, Object recordId, Long realCardId) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", this.getPageCache().get("schemeid"));
        showParameter.setCustomParam("realCardId", realCardId);
        showParameter.setCustomParam("schemename", this.getPageCache().get("schemename"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "showformdetail"));

        this.getView().showForm(showParameter);
    }

    private void showLossBillForm(String formId,String recordId) {
        // The record id arrives as a string from the entry and is parsed to a Long for the query.
        QFilter qrecord = new QFilter("id", "=", Long.valueOf(Long.parseLong(recordId)));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", "reason", new QFilter[]{qrecord});
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", this.getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename", this.getPageCache().get("schemename"));
        // Only the "reason" field of the inventory record is loaded, and it is passed to the loss
        // form as "detailreason".
        showParameter.setCustomParam("detailreason", record.getString("reason"));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds one entry per key holding the field key, the visibility flag and the single row
     * index. The entries are wrapped under "v" with an "o" code and sent to the client as a
     * "visible" call on the named entry control.
     */
    private static void setfieldVisible(String entityName, Boolean vi, List<String> keys, IFormView view, int index) {
        List<Map<String, Object>> allfieldMap =new ArrayList<>(keys.size());
        for(String key:keys){
            Map<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("k", key);
            fieldMap.put("vi", vi);
            fieldMap.put("r",new int[]{index});
            allfieldMap.add(fieldMap);
        }
        Map<String, Object> fieldMaps=new HashMap<>();
        fieldMaps.put("v",allfieldMap);
        fieldMaps.put("o","126");
        Object[] field= {fieldMaps};
        Object[] fieldArr = {field};
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entityName, "visible", fieldArr);
    }


}
