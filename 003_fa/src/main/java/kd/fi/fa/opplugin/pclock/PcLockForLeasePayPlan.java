/*
 * Guards and runs operations on lease payment plans under child locks. The validator first
 * requires the current user to have a main, non-part-time job, then checks that each plan still
 * has an amount to push and a usable contract. At transaction begin the incoming key is mapped to
 * the real operation key. PcChildLockOperationServiceHelper then locks the plans and executes that
 * operation on fa_lease_pay_plan.
 */
package kd.fi.fa.opplugin.pclock;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PcLockForLeasePayPlan extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the fields validatePayPlan4Push reads, including the status and termination
        // date of the plan's current lease.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("rent");
        e.getFieldKeys().add("pushedamount");
        e.getFieldKeys().add("planpaydate");
        e.getFieldKeys().add("lease");
        e.getFieldKeys().add("curlease.bizstatus");
        e.getFieldKeys().add("curlease.leaseterminationdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }

                // Runs once per batch, outside the per-bill try, so its exception leaves validate
                // and is not turned into a bill error message.
                validateCurUser();

                for (ExtendedDataEntity bill : dataEntities) {
                    try {
                        PcLockForLeasePayPlan.this.validatePayPlan4Push(bill.getDataEntity());
                    } catch (Exception ex) {
                        // Any exception from a single plan, such as the KDBizException raised
                        // below, becomes that plan's error message, so the other plans are still
                        // checked.
                        addErrorMessage(bill, ex.getMessage());
                    }
                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] planList = e.getDataEntities();
        if (planList == null || planList.length == 0) {
            return;
        }
        String operationKey = e.getOperationKey();
        // Keys are mapped by prefix: "donothing_pushandsave" and other "donothing_" keys lose that
        // prefix, "do_x" becomes "x", and any other key is refused. For example, "do_audit" runs
        // "audit".
        if(operationKey.equals("donothing_pushandsave")){
            operationKey = "pushandsave";
        }else if(operationKey.startsWith("donothing_")){
            operationKey = operationKey.replaceFirst("donothing_", "");
        }else if(operationKey.startsWith("do_")){
            operationKey = operationKey.replaceFirst("do_", "");
        }else{
            throw new KDBizException(ResManager.loadKDString("不支持的操作",
                    "PcLockForLeasePayPlan_0", "fi-fa-opplugin", new Object[0]));
        }
        // The real operation runs through the helper with the plans locked, and the helper unlocks
        // them afterwards.
        PcChildLockOperationServiceHelper.executeOperate(planList, operationKey, "fa_lease_pay_plan");
    }

    /**
     * 校验当前操作用户配置有主部门
     */
    private void validateCurUser() {
        // 获取当前操作用户的主部门，无主部门不允许操作
        long currUserId = RequestContext.get().getCurrUserId();
        // The user is loaded from cache by id, and the user's job rows are read from entryentity.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currUserId), "bos_user");
        DynamicObjectCollection collection = (DynamicObjectCollection) user.get("entryentity");
        // A user passes if at least one job row is not marked part-time.
        List<DynamicObject> mainJob = collection.stream().filter(dyn -> !dyn.getBoolean("ispartjob")).collect(Collectors.toList());
        if(mainJob.isEmpty()){
            throw new KDBizException(
                    ResManager.loadKDString("当前用户没有配置主部门。", "PcLockForLeasePayPlan_1", "fi-fa-opplugin", new Object[0]));
        }
    }

    /**
     * 校验下推的付款计划
     */
    private void validatePayPlan4Push(DynamicObject payPlan){
        String plannumber = payPlan.getString("billno");
        BigDecimal rent = payPlan.getBigDecimal("rent");
        BigDecimal pushed = payPlan.getBigDecimal("pushedamount");
        // This is the amount left to push, and a plan is rejected when nothing remains. For
        // example, rent 1000 with 1000 pushed gives 0 and fails, while 400 pushed leaves 600 and
        // passes.
        BigDecimal diff = rent.subtract(pushed);
        if(diff.compareTo(BigDecimal.ZERO) <= 0){
            throw new KDBizException(
                    String.format(ResManager.loadKDString("付款计划（%s）中的“已下推金额”>“计划付款金额”，不可以下推。",
                            "PcLockForLeasePayPlan_2", "fi-fa-opplugin", new Object[0]), plannumber));
        }
        // 校验资产合同信息是否已失效
        String bizStatus = payPlan.getString("curlease.bizstatus");
        Date planPayDate = payPlan.getDate("planpaydate");
        Date leaseEndDate = payPlan.getDate("curlease.leaseterminationdate");
        // The date check applies only to status B, and only when the planned pay date is strictly
        // after the lease termination date; a pay date on the termination date passes.
        if("B".equals(bizStatus) && planPayDate.after(leaseEndDate)){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("付款计划：%s，计划付款日超过合同的租赁终止日，不可下推。", "PcLockForLeasePayPlan_3",
                            "fi-fa-opplugin", new Object[0]), plannumber));
        }

        // Status C blocks pushing whatever the dates are.
        if("C".equals(bizStatus)){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("付款计划：%s，合同业务状态为变更，不可下推。", "PcLockForLeasePayPlan_4",
                            "fi-fa-opplugin", new Object[0]), plannumber));
        }

    }


}
