/*
 * Drives the edit form of an engineering project bill. It installs selection filters on the asset
 * unit, org, department, cost center and real card pickers. It fills the base currency and shows
 * either the add or the change detail panel by business type, and it recomputes a row's total
 * whenever one of its four amounts changes. A business type switch asks for confirmation, and
 * confirmCallBack either clears the other panel's entry rows or writes the old type back. The
 * changeFlag field is shared by propertyChanged and confirmCallBack, so writing the old type back
 * does not raise a second prompt.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaQFilter;
import kd.fi.fa.utils.FaTransferUtils;

/**
 * @description  工程项目工单——编辑页面插件
 * @EntityName fa_engineeringbill
 */
public class FaEngineerBillEditPlugin extends FaBillBaseFormPlugin {
    /**
     * "0" lets propertyChanged prompt on a business type change. confirmCallBack sets it to "1"
     * only while it writes back the previous type, then returns it to "0".
     */
    private String changeFlag="0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes item clicks of the tbmain toolbar to this plugin.
        this.addItemClickListeners(new String[]{"tbmain"});
        BasedataEdit assetunit = this.getView().getControl("assetunit");
        assetunit.addBeforeF7SelectListener(evt -> FaFormPermissionUtil.beforeAssetUnitSelectV2(getView().getPageId(), evt,
                "fa_engineeringbill"));
        // The org and realcardid controls are null-checked before listeners are attached, so a
        // form without them still loads.
        OrgEdit orgF7 = (OrgEdit)this.getControl("org");
        if (null != orgF7) {
            // Only leaf orgs can be picked. Before the list opens, the event and the current model
            // are passed to FaF7DeptUtils.orgDelegateAssetUnit.
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener((listener) -> {
                FaF7DeptUtils.orgDelegateAssetUnit(listener, this.getModel());
            });
        }
        registerDept("new_usedepartment");
        registerDept("mgtdept");
        BasedataEdit realCardF7 = (BasedataEdit)this.getControl("realcardid");
        if (null != realCardF7) {
            realCardF7.addBeforeF7SelectListener(this::beforeF7RealCardSelect);
        }
        // The cost center filter uses the org read at selection time.
        BasedataEdit costCenter = this.getControl("costcentrer");
        costCenter.addBeforeF7SelectListener(evt -> {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            FaF7CostCenterUtils.beforeCostCenterSelect(evt, org);
        });
    }

    /**
     * Department pickers are filtered by the org and asset unit read at selection time, and allow
     * one selection only.
     */
    private void registerDept(String deptField) {
        BasedataEdit dept = (BasedataEdit)this.getControl(deptField);
        dept.addBeforeF7SelectListener(evt -> {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject assetUnit = (DynamicObject)this.getModel().getValue("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        // billno is emptied after the base class builds the new data, so a new bill starts without
        // a number.
        this.getModel().setValue("billno", null);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");
        Long[] billId = {id};
        // The bill id is looked up as a target of fa_engineeringbill. If any source bill is
        // tracked, the business type is disabled and can no longer be switched.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("fa_engineeringbill", billId);
        if (sourceBills.size() > 0){
            this.getView().setEnable(Boolean.FALSE, "businesstype");
        }
        // Base currency is derived from the model again on each bind, not only when org changes.
        Object currencyPk = FaTransferUtils.getBaseCurrencyPK(model);
        model.setValue("basecurrency",currencyPk);

        // Business type "0" shows the add panel. Any other value, for example "1", shows the
        // change panel instead.
        if ("0".equals(model.getValue("businesstype"))){
            this.getView().setVisible(Boolean.FALSE, "assetsinfo_detailchange");
            this.getView().setVisible(Boolean.TRUE, "assetsinfo_detailadd");
        }else {
            this.getView().setVisible(Boolean.FALSE, "assetsinfo_detailadd");
            this.getView().setVisible(Boolean.TRUE, "assetsinfo_detailchange");
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The row index comes from the first change in the set. It locates the row for amount,
        // category and card fields, and it is passed to setDate.
        int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        // Any of the four amount fields goes to updatetotalAmt. Every other field is dispatched by
        // name below.
        if (!"constractamount".equals(propertyName)
                && !"materialamount".equals(propertyName)
                && !"equipmentamount".equals(propertyName) && !"otheramount".equals(propertyName)) {
            if ("new_assetcat".equals(propertyName)) {
                setUnit(model, entryCurrentRowIndex);
            } else if ("businesstype".equals(propertyName)){
                // Prompts only when changeFlag is "0", which skips the write-back done from
                // confirmCallBack.
                if ("0".equals(changeFlag))
                {
                    if ("0".equals(model.getValue("businesstype")))
                    {
                        // A new value of "0" uses callback id "add", which tells confirmCallBack
                        // which panel to show and which entry to clear. The text is the localized
                        // message under key FaEngineerBillEditPlugin_0.
                        this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u4e1a\u52a1\u7c7b\u578b\u5c06\u6e05\u7a7a\u5206\u5f55\u6570\u636e\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5207\u6362\u3002", "FaEngineerBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("add", this));
                    }else
                    {
                        this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u4e1a\u52a1\u7c7b\u578b\u5c06\u6e05\u7a7a\u5206\u5f55\u6570\u636e\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5207\u6362\u3002", "FaEngineerBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change", this));
                    }
                }

            }else if ("realcardid".equals(propertyName)){
                ChangeData changeData = e.getChangeSet()[0];
                int index = changeData.getRowIndex();
                // The card is read from the row that changed.
                DynamicObject card = (DynamicObject) model.getValue("realcardid", index);
                if (card != null) {
                    Set<Long> cardIds = new HashSet<>(1);
                    cardIds.add(card.getLong("id"));
                    // A non-empty message rejects the card. The field is cleared, the error is
                    // shown, and the return skips the date update.
                    String msg = FaUtils.checkRealCardBizStatus(cardIds);
                    if (!msg.isEmpty()) {
                        model.setValue("realcardid", null, index);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                }
                // Passes whether the form was opened in ADDNEW status, together with the changed
                // row index.
                FaBizUtils.setDate(this.getView(), "bizdate", (DateEdit) this.getControl("bizdate"), false, getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW), entryCurrentRowIndex);
            }
            else if ("org".equals(propertyName)){
                // Base currency follows the selected org.
                Object currencyPk = FaTransferUtils.getBaseCurrencyPK(model);
                model.setValue("basecurrency",currencyPk);
            }

        } else {
            // Only the changed row's total is recomputed.
            this.updatetotalAmt(entryCurrentRowIndex, model);
        }
    }


    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = this.getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("add".equals(callBackId)){
            // Cancel restores the previous type. Setting businesstype fires propertyChanged again,
            // and changeFlag "1" makes it skip the prompt. For example, a switch from "1" to "0"
            // that is cancelled writes "1" back.
            if ("Cancel".equals(messageBoxClosedEvent.getResultValue())){
                changeFlag="1";
                this.getModel().setValue("businesstype","1");
                changeFlag="0";
            }else {
                // On OK, the add panel is shown and every row of assetsentrychange is deleted,
                // since those rows belong to the other type.
                this.getView().setVisible(Boolean.FALSE, "assetsinfo_detailchange");
                this.getView().setVisible(Boolean.TRUE, "assetsinfo_detailadd");
                model.deleteEntryData("assetsentrychange");
            }
        }else if ("change".equals(callBackId)){
            if ("Cancel".equals(messageBoxClosedEvent.getResultValue())){
                changeFlag="1";
                // The "change" prompt came from a move away from "0", so Cancel writes "0" back.
                this.getModel().setValue("businesstype","0");
                changeFlag="0";
            }else {
                // On OK, the change panel is shown and the rows of assetsentryadd are deleted.
                this.getView().setVisible(Boolean.FALSE, "assetsinfo_detailadd");
                this.getView().setVisible(Boolean.TRUE, "assetsinfo_detailchange");
                model.deleteEntryData("assetsentryadd");
            }
        }
    }

    private void beforeF7RealCardSelect(BeforeF7SelectEvent evt){
        // The card list filter is built from the current model by FaQFilter.
        FaQFilter.realCardQFilter(this.getModel(), evt);
    }

    private void updatetotalAmt(int entryCurrentRowIndex, IDataModel model) {

        BigDecimal constractAmount = this.getAmountValue(model.getValue("constractamount", entryCurrentRowIndex));
        BigDecimal materialAmount = this.getAmountValue(model.getValue("materialamount", entryCurrentRowIndex));
        BigDecimal equipmentAmount = this.getAmountValue(model.getValue("equipmentamount", entryCurrentRowIndex));
        BigDecimal otherAmount = this.getAmountValue(model.getValue("otheramount", entryCurrentRowIndex));
        BigDecimal totalAmount = null;
        // Null amounts count as zero. For example, 100 + null + 50.5 + null gives 150.5, which is
        // stored as text in totalamount on the same row.
        totalAmount = constractAmount.add(materialAmount).add(equipmentAmount).add(otherAmount);
        this.getModel().setValue("totalamount", totalAmount.toString(), entryCurrentRowIndex);
    }

    private BigDecimal getAmountValue(Object value) {
        if (value != null) {
            // The value is parsed from its string form. Text that is not numeric makes the
            // BigDecimal constructor throw NumberFormatException.
            return new BigDecimal(value.toString());
        }
        return BigDecimal.ZERO;
    }


    private void setUnit(IDataModel model, int index) {
        DynamicObject dobj = (DynamicObject)model.getValue("new_assetcat", index);
        // The unit is copied only when both the category and its unit are set. Otherwise new_unit
        // keeps its current value.
        if (null != dobj && null != dobj.getDynamicObject("unit")) {
            model.setValue("new_unit", dobj.getDynamicObject("unit").getPkValue(), index);
        }
    }

}
