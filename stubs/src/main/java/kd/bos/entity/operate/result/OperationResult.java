/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation gave back: success, the ids it went through for and every message. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private Map<String, String> customData = new LinkedHashMap<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public boolean isShowMessage() { return showMessage; }
    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) { this.allErrorInfo = allErrorInfo; }
    public void addErrorInfo(OperateErrorInfo info) { allErrorInfo.add(info); }
    public ValidateResultCollection getValidateResult() { return validateResult; }
    public void setValidateResult(ValidateResultCollection validateResult) { this.validateResult = validateResult; }
    public Map<Object, String> getBillNos() { return billNos; }
    public void setBillNos(Map<Object, String> billNos) { this.billNos = billNos; }
    public Map<String, String> getCustomData() { return customData; }
    public void setCustomData(Map<String, String> customData) { this.customData = customData; }

    /** Operation errors first, then every validation message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
