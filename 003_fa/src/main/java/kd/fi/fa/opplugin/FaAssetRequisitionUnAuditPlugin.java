/*
 * On unaudit of asset requisition bills, deletes the asset change bills generated from them
 * through DeleteAssetChangeBillService and copies the service's result into this operation's
 * result. It then moves the real cards referenced by the entryentity rows from COLLECTING back to
 * READY. onPreparePropertys requests every bill field, so the entry rows are loaded for the status
 * update. Unlike the drawback plugin, it does not touch the cards' isstoraged flag.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

public class FaAssetRequisitionUnAuditPlugin extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every field is requested so entryentity and its real_card references are present in
        // beginOperationTransaction.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> assetRequisitionBillIds = new HashSet(dataEntities.length);

        for (DynamicObject dy : dataEntities) {
            Long billId = dy.getLong("id");
            assetRequisitionBillIds.add(billId);
        }
        // Empty only when no bills were passed; the operation is then reported as failed with no
        // success ids.
        if (!assetRequisitionBillIds.isEmpty()) {
            try {
                OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                        "DeleteAssetChangeBillService", "deleteBySourceIdsIgnoreRight", new Object[]{assetRequisitionBillIds});
                // The service result is copied first, so its errors reach the caller even when the
                // code below throws.
                this.operationResult.setSuccess(result.isSuccess());
                this.operationResult.getAllErrorInfo().addAll(result.getAllErrorInfo());
                this.operationResult.setSuccessPkIds(result.getSuccessPkIds());

                if (!result.isSuccess()) {
                    // The cancel flag is set on the event before the throw that follows for the
                    // same condition.
                    e.setCancelOperation(true);
                }

                if (!result.isSuccess()) {
                    List<IOperateInfo> validateInfo = result.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : validateInfo) {
                        sb.append(iOperateInfo.getMessage()).append("-");
                    }
                    // Messages are joined with "-" without a trailing dash. Example: "x" and "y"
                    // give "x-y".
                    String errMsg = sb.length() == 0 ? sb.toString() : sb.substring(0, sb.length() - 1);

                    throw new KDBizException(errMsg);
                }
                // Reached only after a successful delete.
                for (DynamicObject requisitionBill : dataEntities) {
                    FaModiRealStatsUtils.update_oneBill_bizStatus(requisitionBill, "entryentity", "real_card", BizStatusEnum.COLLECTING, BizStatusEnum.READY);
                }
            } catch (Exception exception) {
                // Any exception, including the one for a failed delete, is rethrown keeping only
                // its message.
                throw new KDBizException(exception.getMessage());
            }
        } else {
            this.operationResult.setSuccess(false);
            this.operationResult.setSuccessPkIds(new ArrayList(1));
        }
    }
}
