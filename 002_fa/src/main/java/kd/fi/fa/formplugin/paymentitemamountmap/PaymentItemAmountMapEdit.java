/*
 * Edits a mapping record that pairs a lease contract amount field with an asset card financial
 * amount field. Each side is stored as a field key plus a text field. The text is rebuilt from
 * metadata descriptions before binding. Its button opens the fa_pay_item_field picker modally,
 * with the text field's key as type. On close, the returned node's parentid, which the picker sets
 * to that type, decides which key and text pair receive the selected id and text.
 */
package kd.fi.fa.formplugin.paymentitemamountmap;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.fi.fa.utils.MetaDataFieldDescUtils;

public class PaymentItemAmountMapEdit extends AbstractBillPlugIn {

    /**
     * 租赁合同字段
     */
    public static final String AMOUNT_FIELD = "amount_field";
    /**
     * 租赁合同字段描述
     */
    public static final String AMOUNT_FIELD_TEXT = "amount_field_text";

    /**
     * 金额字段
     */
    public static final String FINCARD_AMOUNT_FIELD = "fincard_amount_field";
    /**
     * 金额字段描述
     */
    public static final String FINCARD_AMOUNT_FIELD_TEXT = "fincard_amount_field_text";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit amountFieldTextEdit = this.getControl(AMOUNT_FIELD_TEXT);
        // Button clicks on both text fields reach click below, whose key decides which picker type
        // to open.
        amountFieldTextEdit.addButtonClickListener(this);
        TextEdit fincardAmountFieldTextEdit = this.getControl(FINCARD_AMOUNT_FIELD_TEXT);
        fincardAmountFieldTextEdit.addButtonClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A key that is not found in its map yields a null description, so the matching text field
        // is cleared.
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = model.getDataEntity();

        // 资产卡片-财务信息 字段Key -> 描述的映射
        Map<String, String> finCardFieldKey2DescMap = MetaDataFieldDescUtils.getFinCardFieldKey2DescMap();
        // 租赁合同 字段Key -> 描述的映射
        Map<String, String> leaseContractFieldKey2DescMap = MetaDataFieldDescUtils.getLeaseContractFieldKey2DescMap();

        // 资产卡片-财务信息 字段Key
        String finCardFiledKey = dynamicObject.getString(FINCARD_AMOUNT_FIELD);
        // 资产卡片-财务信息 字段描述
        String finCardFiledDesc = finCardFieldKey2DescMap.get(finCardFiledKey);
        // 参数FINCARD_AMOUNT_FIELD_TEXT填充描述
        dynamicObject.set(FINCARD_AMOUNT_FIELD_TEXT, finCardFiledDesc);
        // 租赁合同 字段Key
        String leaseContractFieldKey = dynamicObject.getString(AMOUNT_FIELD);
        // 租赁合同 字段描述
        String leaseContractFieldDesc = leaseContractFieldKey2DescMap.get(leaseContractFieldKey);
        // 参数AMOUNT_FIELD_TEXT填充描述
        dynamicObject.set(AMOUNT_FIELD_TEXT, leaseContractFieldDesc);
        // Writing the text fields counts as a change, so the flag is reset to keep an unedited
        // record from being reported as modified.
        model.setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the two text field buttons are handled; any other source falls to default and does
        // nothing.
        switch (key) {
            case AMOUNT_FIELD_TEXT:
                showPaymentItemAmountField(AMOUNT_FIELD_TEXT);
                break;
            case FINCARD_AMOUNT_FIELD_TEXT:
                showPaymentItemAmountField(FINCARD_AMOUNT_FIELD_TEXT);
                break;
            default:
                break;
        }

    }

    private void showPaymentItemAmountField(String type) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fa_pay_item_field");
        param.setCustomParam("type", type);
        // The action id set here is checked in closedCallBack to tell this picker's return apart
        // from other callbacks.
        param.setCloseCallBack(new CloseCallBack(this, "selectAmountFieldReturn"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnValue = closedCallBackEvent.getReturnData();
        // The picker's cancel button closes it without returning data, so nothing changes.
        if (Objects.isNull(returnValue)) {
            return;
        }
        // The picker returns its focused tree node, read here as a map holding parentid, id and
        // text.
        Map<String, Object> returnValueMap = (Map<String, Object>)returnValue;
        Object parentId = returnValueMap.get("parentid");
        Object id = returnValueMap.get("id");
        Object text = returnValueMap.get("text");

        IDataModel model = this.getModel();
        if ("selectAmountFieldReturn".equals(closedCallBackEvent.getActionId())) {
            // Choosing a lease contract field gives parentid amount_field_text, so id goes to
            // amount_field and text to amount_field_text. A node without parentid, such as the
            // root, changes nothing.
            if (Objects.nonNull(parentId)) {
                String parentIdStr = parentId.toString();
                if (AMOUNT_FIELD_TEXT.equals(parentIdStr)) {
                    model.setValue(AMOUNT_FIELD, id);
                    model.setValue(AMOUNT_FIELD_TEXT, text);
                } else if (FINCARD_AMOUNT_FIELD_TEXT.equals(parentIdStr)) {
                    model.setValue(FINCARD_AMOUNT_FIELD, id);
                    model.setValue(FINCARD_AMOUNT_FIELD_TEXT, text);
                }
            }
        }
    }
}
