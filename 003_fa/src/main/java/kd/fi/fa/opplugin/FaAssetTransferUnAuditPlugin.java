/*
 * On unaudit of asset transfer bills, deletes the asset change bills generated from them through
 * DeleteAssetChangeBillService and copies the service's success flag, errors and success ids into
 * this operation's result. On failure it throws with the joined service messages. On success it
 * moves the real cards in the assettransferentry rows from TRANSFERING back to READY.
 * onPreparePropertys loads every bill field so those entry rows are available.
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

public class FaAssetTransferUnAuditPlugin extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every field is requested so assettransferentry rows and their realcard references are
        // loaded.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        Set<Long> assetTransferBillIds = new HashSet(dataEntities.length);
        for (DynamicObject dy : dataEntities) {
            Long billId = dy.getLong("id");
            assetTransferBillIds.add(billId);
        }
        // Empty only when no bills were passed; the operation is then marked failed with an empty
        // success list.
        if (!assetTransferBillIds.isEmpty()) {
            try {
                OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                        "DeleteAssetChangeBillService", "deleteBySourceIdsIgnoreRight", new Object[]{assetTransferBillIds});

                // Copied before the failure check, so the service's errors stay in this
                // operation's result after the throw.
                this.operationResult.setSuccess(result.isSuccess());
                this.operationResult.getAllErrorInfo().addAll(result.getAllErrorInfo());
                this.operationResult.setSuccessPkIds(result.getSuccessPkIds());

                if (!result.isSuccess()) {
                    List<IOperateInfo> validateInfo = result.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : validateInfo) {
                        sb.append(iOperateInfo.getMessage()).append("-");
                    }
                    // Messages are joined with "-" and the trailing dash is removed; with no
                    // messages the text is empty.
                    String errMsg = sb.length() == 0 ? sb.toString() : sb.substring(0, sb.length() - 1);

                    throw new KDBizException(errMsg);
                }
                // Runs only when the delete succeeded.
                for (DynamicObject requisitionBill : dataEntities) {
                    FaModiRealStatsUtils.update_oneBill_bizStatus(requisitionBill, "assettransferentry", "realcard", BizStatusEnum.TRANSFERING, BizStatusEnum.READY);
                }
            } catch (Exception exception) {
                // Every exception, including the one for a failed delete, is rethrown as a
                // KDBizException carrying only its message.
                throw new KDBizException(exception.getMessage());
            }
        } else {
            this.operationResult.setSuccess(false);
            this.operationResult.setSuccessPkIds(new ArrayList(1));
        }
    }
}
