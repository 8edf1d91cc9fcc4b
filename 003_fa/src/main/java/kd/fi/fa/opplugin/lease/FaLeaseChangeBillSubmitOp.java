/*
 * Handles the submit of lease change bills. Before validation it builds the after-change contract
 * that the submit validator checks. Inside the transaction it refreshes each bill's snapshot
 * contract, then reloads the snapshots and the original contracts in one batch. For bills whose
 * change affects the pay plan, the loaded snapshot gets a pay plan generated against the loaded
 * original and its amounts recalculated from it. Every loaded contract is then saved together.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

public class FaLeaseChangeBillSubmitOp extends AbstractPcLockOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");// 单据编号
        fieldKeys.add("leasecontract");// 租赁合同
        fieldKeys.add("effectivedate");// 变更生效日期
        fieldKeys.add("changeitems");// 变更项目
        fieldKeys.add("changebakcontract");// 快照合同
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 获取用于校验的变更后合同
        DynamicObject aftContract = LeaseChangeUtil.getAftContractForValidate(this.getOption(), e);

        // The after-change contract is built once per operation from the option and event
        // arguments and handed to the validator.
        e.addValidator(new FaLeaseChangeBillSubmitValidator().buildAftContract(aftContract));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The snapshot update runs before the reload below, so the loaded snapshots reflect it.
        super.beginOperationTransaction(e);
        // 创建/更新快照合同
        LeaseChangeUtil.updateChangeBakContract(this.getOption(), e);
        // 本批次的快照合同及租赁合同
        Map<Long, DynamicObject> changeBakContractMap = getAllChangeBakContract(e.getDataEntities());
        // 重新计算调整后的快照合同
        for (DynamicObject bill : e.getDataEntities()) {
            // 是否影响付款计划
            if (LeaseChangeUtil.isEffectPayPlan(bill)) {
                // 快照合同
                DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
                // The bill's references are swapped for the fully loaded objects, so the pay plan
                // and amount changes land on the instances that are saved at the end.
                changeBakContract = changeBakContractMap.get(changeBakContract.getLong("id"));
                // 租赁合同
                DynamicObject oriContract = bill.getDynamicObject("leasecontract");
                oriContract = changeBakContractMap.get(oriContract.getLong("id"));
                // 生成付租计划 for 变更
                LeaseUtil.generatePayPlan4Chg(changeBakContract, oriContract);

                // 根据新付租计划，计算快照合同金额
                LeaseUtil.calLeaseContractAmount4Submit(changeBakContract);
            }
        }
        // 保存
        SaveServiceHelper.save(changeBakContractMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * Loads each bill's snapshot and its original lease contract from fa_lease_contract in one
     * call and maps them by id, so the map holds originals too. The contracts of bills with no pay
     * plan effect are saved along with the rest.
     */
    private Map<Long, DynamicObject> getAllChangeBakContract(DynamicObject[] bills) {
        List<Long> changeBakContractIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // 快照合同
            DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
            changeBakContractIds.add(changeBakContract.getLong("id"));
            // 租赁合同
            DynamicObject oriContract = bill.getDynamicObject("leasecontract");
            changeBakContractIds.add(oriContract.getLong("id"));
        }
        DynamicObject[] changeBakContractArr = BusinessDataServiceHelper.load(changeBakContractIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        return Arrays.stream(changeBakContractArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
    }

    @Override
    protected void setPcLockCofig() {
        super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
    }
}
