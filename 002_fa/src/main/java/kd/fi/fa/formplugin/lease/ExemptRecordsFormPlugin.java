/*
 * Backs a form that lists the lease liability payments of one interest detail and lets them be
 * changed. For a new record, it loads fa_interest_detail by the interestDetailId parameter, fills
 * currency and contract, and adds one entry row per detail entry, with leaseliabpayafter starting
 * equal to leaseliabpay. The page cache holds a base64-serialised map from seq to
 * leaseliabpayafter. On save, that map and several show parameters are passed to the operation as
 * option variables. After a successful save, the map is rebuilt from the current rows, so the
 * operation sees values as of the last load or save.
 */
package kd.fi.fa.formplugin.lease;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExemptRecordsFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows and cache are set up here, before data is bound to the view.
        initExemptRecords();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getType();
        // Only save gets these variables. amortizationPeriodId and leaseContractId must be present
        // because toString() is called on them, and latestDataInterestDetailEntryIds must be a
        // String or null.
        if ("save".equals(operateKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            formOperate.getOption().setVariableValue("leaseLiabPayAfterCache",
                this.getView().getPageCache().get("leaseLiabPayAfterCache"));
            formOperate.getOption().setVariableValue("amortizationPeriodId",
                formShowParameter.getCustomParam("amortizationPeriodId").toString());
            formOperate.getOption().setVariableValue("leaseContractId",
                formShowParameter.getCustomParam("leaseContractId").toString());
            formOperate.getOption().setVariableValue("latestDataInterestDetailEntryIds",
                (String) formShowParameter.getCustomParam("latestDataInterestDetailEntryIds"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A failed save leaves the earlier cached snapshot in place.
            if (operationResult.isSuccess()) {
                updateLeaseLiabPayAfterCache();
            }
        }
    }

    private void initExemptRecords() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object id = formShowParameter.getCustomParam("id");
        // 非新增情况
        if (id != null) {
            updateLeaseLiabPayAfterCache();
            return;
        }
        // 从分录创建
        this.getModel().deleteEntryData("entryentity");
        // Casting to long requires interestDetailId to be present when no id is passed.
        long interestDetailId = (long) formShowParameter.getCustomParam("interestDetailId");
        DynamicObject interestDetail = BusinessDataServiceHelper.loadSingleFromCache("fa_interest_detail",
            new QFilter[] {new QFilter("id", "=", interestDetailId)});
        if (interestDetail == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("未找到计息明细数据和豁免合同租金修改记录。", "ExemptRecordsFormPlugin_0", "fi-fa-formplugin"));
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getModel().setValue("interestdetailid", interestDetailId);
        DynamicObject currency = interestDetail.getDynamicObject("currency");
        this.getModel().setValue("currency", currency.getLong("id"));
        DynamicObject contract = interestDetail.getDynamicObject("leasecontract");
        this.getModel().setValue("leasecontract", contract.getLong("id"));
        DynamicObjectCollection entryRows = interestDetail.getDynamicObjectCollection("detailentry");
        // Keyed by seq, so rows with the same seq keep only the last amount.
        Map<Integer, BigDecimal> leaseLiabPayAfterCache = new HashMap<>(entryRows.size());
        TableValueSetter tableValueSetter = new TableValueSetter();
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject entryRow = entryRows.get(i);
            int seq = entryRow.getInt("seq");
            tableValueSetter.set("seq", seq, i);
            tableValueSetter.set("date", entryRow.get("date"), i);
            BigDecimal leaseLiabPay = entryRow.getBigDecimal("leaseliabpay");
            tableValueSetter.set("leaseliabpay", leaseLiabPay, i);
            // The amount after the change starts equal to the current amount, so an unedited row
            // shows no difference.
            tableValueSetter.set("leaseliabpayafter", leaseLiabPay, i);
            DynamicObject period = entryRow.getDynamicObject("amortizationperiod");
            tableValueSetter.set("amortizationperiod", period.getLong("id"), i);
            tableValueSetter.set("sourcetype", entryRow.getString("sourcetype"), i);
            // Rows start with no modifier and no modify time.
            tableValueSetter.set("modifier", 0L, i);
            tableValueSetter.set("modifytime", null, i);
            tableValueSetter.set("interestdetaileid", entryRow.getLong("id"), i);
            leaseLiabPayAfterCache.put(seq, leaseLiabPay);
        }
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        model.endInit();
        this.getView().getPageCache()
            .put("leaseLiabPayAfterCache", SerializationUtils.serializeToBase64(leaseLiabPayAfterCache));
    }

    /**
     * 更新修改后持有期租金对应修改前持有期数据
     */
    private void updateLeaseLiabPayAfterCache() {
        DynamicObjectCollection entryRows =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<Integer, BigDecimal> leaseLiabPayAfterCache = new HashMap<>(entryRows.size());
        for (DynamicObject entryRow : entryRows) {
            int seq = entryRow.getInt("seq");
            BigDecimal leaseLiabPayAfter = entryRow.getBigDecimal("leaseliabpayafter");
            leaseLiabPayAfterCache.put(seq, leaseLiabPayAfter);
        }
        this.getView().getPageCache()
            .put("leaseLiabPayAfterCache", SerializationUtils.serializeToBase64(leaseLiabPayAfterCache));
    }

    public void beforeClosed(BeforeClosedEvent e) {
        // Closing the form does not prompt about unsaved changes.
        e.setCheckDataChange(false);
    }

}
