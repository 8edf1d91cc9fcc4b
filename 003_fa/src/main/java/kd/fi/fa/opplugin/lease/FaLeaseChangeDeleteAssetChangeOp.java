/*
 * Deletes the asset change bills generated from the selected lease change bills after the
 * operation transaction ends. Linked asset change bills are found in fa_change_dept by sourceid,
 * and lease change bills without any link get an error and are left out. The rest go to the
 * DeleteAssetChangeBillService business service, whose success flag, errors and success ids are
 * copied into the operation result. A lease change bill goes back to push status A only when every
 * asset change bill it had was deleted.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaLeaseChangeDeleteAssetChangeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FaLeaseChangeDeleteAssetChangeOp.class);

    /**
     * Adds id and push status, which the steps below read and reset, along with the contract and
     * audit date.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("leasecontract");
        fieldKeys.add("auditdate");
        fieldKeys.add("pushstatus");
    }


    //操作事务执行完后删除关联的资产变更单
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //删除租赁变更单关联的资产变更单，并对应处理下推状态
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> leaseChangeBillIds = new HashSet<>(4);
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(dataEntities.length);
        Map<Long, Set<Object>> leaseId2ChangeIds = befDeleteChangeBillOp(dataEntities, leaseChangeBillIds, errorInfoList);
        // Only bills with at least one linked asset change bill are sent to the service.
        if (!leaseChangeBillIds.isEmpty()) {
            try {
                OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                        "DeleteAssetChangeBillService", "deleteBySourceIdsIgnoreRight",
                        new Object[]{leaseChangeBillIds});
                // The service outcome replaces this operation's success flag and success ids.
                operationResult.setSuccess(result.isSuccess());
                operationResult.getAllErrorInfo().addAll(result.getAllErrorInfo());
                List<Object> successPkIds = result.getSuccessPkIds();
                operationResult.setSuccessPkIds(successPkIds);
                aftDeleteChangeBillOp(leaseId2ChangeIds, successPkIds, dataEntities);
            } catch (Exception exception) {
                logger.error(exception.getMessage(), exception);
                throw new KDBizException(exception.getMessage());
            }

        } else {
            // With nothing to delete, the operation counts as failed and has no successful ids.
            operationResult.setSuccess(false);
            operationResult.setSuccessPkIds(new ArrayList<>(1));
        }
        // Errors for unlinked bills are added in both branches.
        operationResult.getAllErrorInfo().addAll(errorInfoList);

    }

    private void aftDeleteChangeBillOp(Map<Long, Set<Object>> leaseId2ChangeIds, List<Object> successPkIds, DynamicObject[] dataEntities) {
        if (!successPkIds.isEmpty()) {
            //有删除成功的，需要重新更新租赁变更单的下推状态
            List<Object> needUpdateIds = new ArrayList<>(leaseId2ChangeIds.size());
            // Removes deleted ids from each bill's set. For example, bill 10 linked to 501 and 502
            // keeps 502 when the success ids are [501] and stays unchanged, while success ids
            // [501, 502] empty the set and mark bill 10 for reset.
            for (Map.Entry<Long, Set<Object>> map : leaseId2ChangeIds.entrySet()) {
                Set<Object> changeBillIds = map.getValue();
                // The sets change in place, so afterwards the map no longer holds the deleted ids.
                changeBillIds.removeAll(successPkIds);
                //只有全部删除成功时才能更新回"A"
                if (changeBillIds.isEmpty()) {
                    needUpdateIds.add(map.getKey());
                }
            }
            // The marked bills are loaded again from fa_lease_change_bill. These copies and the
            // matching bills of the operation both get push status A, and both arrays are saved.
            DynamicObject[] updateData = BusinessDataServiceHelper.load(needUpdateIds.toArray(), EntityMetadataCache.getDataEntityType("fa_lease_change_bill"));
            for (DynamicObject bill : dataEntities) {
                Object id = bill.getPkValue();
                if (needUpdateIds.contains(id)) {
                    bill.set("pushstatus", "A");
                }
            }
            for (DynamicObject data : updateData) {
                data.set("pushstatus", "A");
            }
            SaveServiceHelper.save(dataEntities);
            SaveServiceHelper.save(updateData);

        }
    }

    /**
     * Fills leaseChangeBillIds with the bills that have linked asset change bills and adds an
     * error naming the bill number for each bill without one. Returns each linked bill's id mapped
     * to the ids of its asset change bills.
     */
    private Map<Long, Set<Object>> befDeleteChangeBillOp(DynamicObject[] dataEntities, Set<Long> leaseChangeBillIds, List<OperateErrorInfo> errorInfoList) {
        //判断是否存在资产变更单
        Set<Long> leaseChangeIds = Arrays.stream(dataEntities).map(v -> v.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", Fa.comma(new String[]{"id", "sourceid"}),
                new QFilter[]{new QFilter("sourceid", "in", leaseChangeIds)});
        Map<Long, Set<Object>> leaseId2ChangeIds = new HashMap<>(leaseChangeBillIds.size(), 1.0f);
        for (DynamicObject changeBill : changeBills) {
            long leaseChangeId = changeBill.getLong("sourceid");
            long changeBillId = changeBill.getLong("id");
            Set<Object> changeBillIds = leaseId2ChangeIds.computeIfAbsent(leaseChangeId, v -> new HashSet<>(2, 1.0f));
            changeBillIds.add(changeBillId);
        }
        for (DynamicObject dataEntity : dataEntities) {
            Long leaseChangeId = dataEntity.getLong("id");
            if (leaseId2ChangeIds.containsKey(leaseChangeId)) {
                leaseChangeBillIds.add(leaseChangeId);
            } else {
                OperateErrorInfo operateError = new OperateErrorInfo();
                operateError.setPkValue(dataEntity.getPkValue());
                String leaseChangeBillNo = dataEntity.getString("billno");
                operateError.setMessage(String.format(ResManager.loadKDString("租赁变更单编号“%s”不存在关联单据，不能删除资产变更单。", "FaLeaseChangeDeleteAssetChangeOp_0", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
                operateError.setLevel(ErrorLevel.Error);
                errorInfoList.add(operateError);
            }
        }
        return leaseId2ChangeIds;
    }

}
