/*
 * Cancels processing on inventory difference bills and removes the downstream documents that
 * processing produced. A validator first requires bill status D or E. Inside the transaction,
 * selected entry indexes come from the Base64-serialized "selectRows" option, and only entries
 * with handlestatus C are taken. Their downstream bills are found through the BOTP tracker and
 * grouped by target entity. The real cards and clear bills found must all be in status A,
 * otherwise the cancel is refused. Then the entries are reset to A, the bill status is recomputed
 * and the bills are saved. Finally the clear bills are deleted, then the real cards, and an
 * exception is thrown if any delete fails.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Title: 实物校验单相关逻辑
 */
public class InvdifferOperationPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before the transaction step, so bills in any status other than D or E
        // are rejected before any tracking lookup or save.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity invdifferBill : getDataEntities()) {
                    String billStatus = invdifferBill.getDataEntity().getString("billstatus");
                    if (!"D".equals(billStatus) && !"E".equals(billStatus)) {
                        addErrorMessage(invdifferBill, ResManager.loadKDString("单据状态必须为处理完成或部分处理才能取消处理。", "InvdifferOperationPlugin_0", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The option is decoded before the empty-batch return, so it must be present. The same row
        // indexes are applied to every bill in the batch.
        int[] selectRows = (int[]) SerializationUtils.deSerializeFromBase64(getOption().getVariableValue("selectRows"));
        if(e.getDataEntities().length==0){
            return;
        }
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要取消处理的盘点记录。", "InvdifferOperationPlugin_1", "fi-fa-opplugin", new Object[0]));
        }
        String sourceEntityNumber = billEntityType.getName();
        Set<Object> billIds = new HashSet<>(16);
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            billIds.add(dataEntity.getPkValue());
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("fa_invdiffererentry");
            // Example: selectRows {0,2} looks at entries 0 and 2 of each bill. Only those whose
            // handlestatus is C are collected; the others are skipped.
            Arrays.stream(selectRows).forEach(index -> {
                DynamicObject entryDiffer = collection.get(index);
                if(entryDiffer!=null&&entryDiffer.getString("handlestatus").equals("C")) {
                    entryIds.add(entryDiffer.getPkValue());
                }
            });
        }
        if (entryIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可以“取消处理”的盘点记录，请重新选择。", "InvdifferOperationPlugin_2", "fi-fa-opplugin", new Object[0]));
        }
        Map<String, HashSet<Long>> targetBillIds = new HashMap<>(16);
        // The Long[] conversions require the bill and entry primary keys to be Long values. The
        // trailing null argument is passed through to the tracker helper as given.
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(sourceEntityNumber, "fa_invdiffererentry", billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), null);
        for (BFRow bfRow : bfRows) {
            BFRowId bfRowId = bfRow.getId();
            ConvertDataService reader = new ConvertDataService();
            // The table definition of each tracked row gives its target entity. Example: rows
            // pointing to real cards 101 and 102 and clear bill 201 yield {fa_card_real:{101,102},
            // fa_clearbill:{201}}.
            TableDefine tableDefine = reader.loadTableDefine(bfRowId.getMainTableId());
            targetBillIds.computeIfAbsent(tableDefine.getEntityNumber(), v -> new HashSet<>(bfRows.size())).add(bfRowId.getBillId());
        }
        //实物卡片（单据状态必须为暂存）
        String realCard_EntityNumber = "fa_card_real";
        //清理单（单据状态必须为暂存）
        String clearBill_EntityNumber = "fa_clearbill";
        new DynamicObject();
        // The set stays empty when no real card is tracked, and the later emptiness checks depend
        // on that.
        HashSet<Long> realCard_Ids = new HashSet<>(16);
        if (targetBillIds.containsKey(realCard_EntityNumber)) {
            realCard_Ids = targetBillIds.get(realCard_EntityNumber);
            // 构建过滤条件
            QFilter qFilter = new QFilter("id", "in", realCard_Ids);
            // Any tracked real card whose billstatus is not A blocks the whole cancel, and the
            // message lists the offending bill numbers.
            qFilter.and("billstatus", "!=", "A");
            List<String> realBillNoList = QueryServiceHelper.query(realCard_EntityNumber, "billno", qFilter.toArray()).stream().map(v -> v.getString("billno")).collect(Collectors.toList());
            if (!realBillNoList.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("下游实物卡片“%s”不是暂存状态，不允许删除。", "InvdifferOperationPlugin_3", "fi-fa-opplugin", new Object[0]), realBillNoList));
            }
        }
        HashSet<Long> clearBill_Ids = new HashSet<>(16);
        if (targetBillIds.containsKey(clearBill_EntityNumber)) {
            clearBill_Ids = targetBillIds.get(clearBill_EntityNumber);
            QFilter qFilter = new QFilter("id", "in", clearBill_Ids);
            // Clear bills get the same status-A rule as real cards.
            qFilter.and("billstatus", "!=", "A");
            List<String> clearBillNoList = QueryServiceHelper.query(clearBill_EntityNumber, "billno", qFilter.toArray()).stream().map(v -> v.getString("billno")).collect(Collectors.toList());
            if (!clearBillNoList.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("下游清理单“%s”不是暂存状态，不允许删除。", "InvdifferOperationPlugin_4", "fi-fa-opplugin", new Object[0]), clearBillNoList));
            }
        }

        DynamicObject[] dataEntities=e.getDataEntities();
        Object[] billIdArr=new Object[dataEntities.length];
        List<DynamicObject> saveData = new ArrayList<>(10);
        for(DynamicObject bill:dataEntities) {
            DynamicObjectCollection invdiffererentry = bill.getDynamicObjectCollection("fa_invdiffererentry");
            List<DynamicObject> entries = invdiffererentry.stream().filter(v -> entryIds.contains(v.getPkValue())).collect(Collectors.toList());
            for (DynamicObject entry : entries) {
                entry.set("handlestatus", "A");
            }
            // Example: a bill with 3 entries, 2 reset to A and 1 still C, counts 2 A entries
            // against a size of 3, so its status becomes E. When every entry is A, the status
            // becomes C.
            long count = invdiffererentry.stream().filter(invdiffer -> invdiffer.getString("handlestatus").equals("A")).count();
            if (count != invdiffererentry.size()) {
                bill.set("billstatus", "E");
            } else {
                bill.set("billstatus", "C");
            }
            saveData.add(bill);
        }
        if (billIdArr.length > 0) {
        // The bills are saved through the fa_invdiffer save operation before any downstream delete
        // is attempted.
        OperationServiceHelper.executeOperate("save", "fa_invdiffer", saveData.toArray(new DynamicObject[0]), null);
        }
        // This check comes after the save. When neither a real card nor a clear bill was tracked,
        // the operation ends with this exception.
        if (realCard_Ids.isEmpty() && clearBill_Ids.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在下游数据，请先做盘盈盘亏处理。", "InvdifferOperationPlugin_5", "fi-fa-opplugin", new Object[0])));
        }

        if (!clearBill_Ids.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            // The flag travels as an option variable to the clear-bill delete operation, so
            // handlers of that operation can tell this call apart.
            operateOption.setVariableValue("deleteClearBillByUnAudit", "true");
            String errorClearDetail = "";
            OperationResult clearDelResult = OperationServiceHelper.executeOperate("delete", clearBill_EntityNumber, clearBill_Ids.toArray(), operateOption);
            // Failure is detected by comparing the count of successfully deleted ids with the
            // count requested. Only the last error message survives the loop.
            if (clearDelResult.getSuccessPkIds().size() < clearBill_Ids.size()) {
                for (IOperateInfo errInfo : clearDelResult.getAllErrorOrValidateInfo()) {
                    errorClearDetail = errInfo.getMessage();
                }
                throw new KDBizException(String.format(ResManager.loadKDString("同步删除下游清理单失败。%s", "InvdifferOperationPlugin_6", "fi-fa-opplugin", new Object[0]), errorClearDetail));
            }
        }
        if (!realCard_Ids.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            String errorRealDetail = "";
            // The flag travels as an option variable to the real-card delete operation.
            operateOption.setVariableValue("deleteRealCardByInvdiffer", "true");
            OperationResult delResult = OperationServiceHelper.executeOperate("delete", realCard_EntityNumber, realCard_Ids.toArray(), operateOption);
            // Real cards are deleted only after every clear bill was deleted. Partial failure is
            // reported with the last error message only.
            if (delResult.getSuccessPkIds().size() < realCard_Ids.size()) {
                for (IOperateInfo errInfo : delResult.getAllErrorOrValidateInfo()) {
                    errorRealDetail = errInfo.getMessage();
                }
                throw new KDBizException(String.format(ResManager.loadKDString("同步删除下游实物卡片单据失败。%s", "InvdifferOperationPlugin_7", "fi-fa-opplugin", new Object[0]), errorRealDetail));
            }
        }
    }
}
