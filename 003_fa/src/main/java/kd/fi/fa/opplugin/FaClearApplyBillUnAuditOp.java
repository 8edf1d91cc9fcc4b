/*
 * Unaudits clear apply bills after removing the clear bills generated from them. Each bill's clear
 * bill is the fa_clearbill whose srcbill is the bill and whose clearsource is APPLY. It is deleted
 * unless it is already audited. A bill whose delete fails is dropped from the batch, taken out of
 * the success ids and reported with the delete's errors. The base transaction then runs on the
 * remaining bills, and their isgenclearbill flag is reset to false.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.dao.IFaClearDao;
import kd.fi.fa.business.dao.factory.FaClearBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.utils.FaOpUtils;

/**
* @description  资产清理申报单反审核 操作插件
*/
public class FaClearApplyBillUnAuditOp extends AbstractBizCtrOperationServicePlugIn {

    /**
     * Loads the entry, card, quantity, date, org and isgenclearbill fields that unaudit needs on
     * the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("clrapplybill_entry");
        e.getFieldKeys().add("clrapplybill_entry.realcard");
        e.getFieldKeys().add("clrapplybill_entry.realcard.masterid");
        e.getFieldKeys().add("clrapplybill_entry.clearqty");
        e.getFieldKeys().add("cleardate");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("isgenclearbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaClearApplyBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        IFaClearDao instance = FaClearBillDaoFactory.getInstance();
        //先把关联的清理单删除掉再
        List<DynamicObject> clearApplyBillList = FaOpUtils.getDataEntities(e);
        // The id set removes duplicate ids, and billDataMap lets a failed id be mapped back to its
        // bill so it can be removed from the list.
        Set<Object> billIdSet = clearApplyBillList.stream().map(v -> v.getPkValue()).collect(Collectors.toSet());
        Map<Object, DynamicObject> billDataMap = new HashMap<>(clearApplyBillList.size());
        clearApplyBillList.forEach(v-> billDataMap.put(v.getPkValue(), v));
        for (Object billId : billIdSet) {
            DynamicObject clear = instance.queryOne(FaDaoOrmImpl.comma(new String[]{"id", "billstatus"}),
                    new QFilter[]{new QFilter("srcbill", "=", billId), new QFilter("clearsource", "=", "APPLY")});
            // A bill with no generated clear bill has nothing to delete and stays in the batch.
            if (clear == null) continue;

            // An audited clear bill is left in place, and its apply bill still continues through
            // unaudit here.
            if (BillStatus.C.name().equals(clear.get("billstatus"))) {
                //清理单已审核，不删除
                continue;
            }
            // These option variables are passed to the fa_clearbill delete operation, which is run
            // with the generated clear bill's pk.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("deleteClearBillByUnAudit", "true");
            operateOption.setVariableValue("ishasright", String.valueOf(true));
            OperationResult result = OperationServiceHelper.executeOperate("delete", "fa_clearbill", new Object[]{clear.getPkValue()}, operateOption);


            // On failure, the apply bill leaves both the list and the success ids, and the whole
            // result is marked unsuccessful. Each delete error is re-tagged with the apply bill's
            // id. If the delete reported no errors, a fatal error is built from its message
            // instead.
            if (!result.isSuccess()) {
                clearApplyBillList.remove(billDataMap.get(billId));
                //中途把成功的id和成功标志改为不处理
                this.getOperationResult().getSuccessPkIds().remove(billId);
                this.getOperationResult().setSuccess(false);
                List<IOperateInfo> errorInfoList = result.getAllErrorOrValidateInfo();
                if (errorInfoList.size() == 0) {
                    OperateErrorInfo errInfo = new OperateErrorInfo();
                    errInfo.setPkValue(billId);
                    errInfo.setMessage(result.getMessage());
                    errInfo.setLevel(ErrorLevel.FatalError);
                    this.getOperationResult().getAllErrorInfo().add(errInfo);
                } else {
                    for (IOperateInfo ori : errorInfoList) {
                        OperateErrorInfo errInfo = (OperateErrorInfo) ori;
                        errInfo.setPkValue(billId);
                        this.getOperationResult().getAllErrorInfo().add(errInfo);
                    }
                }

            }
        }

        // The pruned list is set before the base transaction runs, so the bills that failed are
        // not processed further.
        e.setDataEntities(clearApplyBillList.toArray(new DynamicObject[0]));
        super.beginOperationTransaction(e);

        //重置已生成清理单标志
        for (DynamicObject clearApplyBill : clearApplyBillList) {
            clearApplyBill.set("isgenclearbill",Boolean.FALSE);
        }
    }

}
