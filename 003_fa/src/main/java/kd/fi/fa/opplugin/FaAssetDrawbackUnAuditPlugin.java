/*
 * On unaudit of asset drawback bills, deletes the asset change bills generated from them through
 * DeleteAssetChangeBillService and copies that service's result into this operation's result. It
 * then moves the bills' real cards from DRAWBACKING back to READY and sets their isstoraged flag
 * to false. onPreparePropertys loads every bill field, so the entry rows and real card ids are
 * available in beginOperationTransaction.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaAssetDrawbackUnAuditPlugin extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every field of the bill entity is requested, so the assetdrawbackentry rows and their
        // realcard references are loaded.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // Bill ids are passed to the delete service as source ids; duplicates collapse in the set.
        Set<Long> assetTransferBillIds = new HashSet(dataEntities.length);
        for (DynamicObject dy : dataEntities) {
            Long billId = dy.getLong("id");
            assetTransferBillIds.add(billId);
        }
        // The set is empty only when no bills were passed; the operation is then marked failed
        // with an empty success list.
        if (!assetTransferBillIds.isEmpty()) {
            try {
                OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                        "DeleteAssetChangeBillService", "deleteBySourceIdsIgnoreRight", new Object[]{assetTransferBillIds});

                // The service result is copied before any throw, so its errors and success ids
                // reach this operation's result.
                this.operationResult.setSuccess(result.isSuccess());
                this.operationResult.getAllErrorInfo().addAll(result.getAllErrorInfo());
                this.operationResult.setSuccessPkIds(result.getSuccessPkIds());

                if (!result.isSuccess()) {
                    List<IOperateInfo> validateInfo = result.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : validateInfo) {
                        sb.append(iOperateInfo.getMessage()).append("-");
                    }
                    // Messages are joined with "-" and the trailing dash is cut. Example: "a" and
                    // "b" give "a-b", and no messages give an empty string.
                    String errMsg = sb.length() == 0 ? sb.toString() : sb.substring(0, sb.length() - 1);

                    throw new KDBizException(errMsg);
                }
                // Statuses change only after the delete succeeded, since a failure has already
                // thrown.
                for (DynamicObject requisitionBill : dataEntities) {
                    FaModiRealStatsUtils.update_oneBill_bizStatus(requisitionBill, "assetdrawbackentry", "realcard", BizStatusEnum.DRAWBACKING, BizStatusEnum.READY);
                }
                // Collects the realcard id of every entry row across all bills, then updates them
                // in one call.
                List<Long> realCardIds = new ArrayList<>(FaUtils.getInitialCapacity43(dataEntities.length));
                for (DynamicObject assetDrawback : dataEntities) {
                    DynamicObjectCollection drawBackEntry = assetDrawback.getDynamicObjectCollection("assetdrawbackentry");
                    realCardIds.addAll(drawBackEntry.stream().map(v -> v.getLong(Fa.id("realcard"))).collect(Collectors.toList()));
                }
                FaRealCardDaoFactory.getInstance().update(realCardIds.toArray(), "isstoraged", Boolean.valueOf(false));
            } catch (Exception exception) {
                throw new KDBizException(exception.getMessage());
            }
        } else {
            this.operationResult.setSuccess(false);
            this.operationResult.setSuccessPkIds(new ArrayList(1));
        }
    }
}
