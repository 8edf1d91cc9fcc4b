/*
 * Checks that pushing a lease pay plan with "do_push" first passes the plan checks and then runs
 * under the parent/child lock rules. The test saves a user, a contract and an audited lock config.
 * The config names the contract as the locked entity, a lease termination as the parent bill, and
 * the pay plan as the child bill, linked through the plan's curlease head field. The steps must
 * run in order: the user's job flag is fixed first, then the per-plan checks run, then a clean
 * push, and finally a termination lock is placed by hand that blocks the same plan.
 */
package kd.fi.fa.opplugin.pclock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.po.FromHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.test.FaSeed003;

/** A lease pay-plan push under child locks on its contract. */
class PayPlanPcLockTest extends FaSeed003 {

    /**
     * Saves a plan whose billno is "P" plus the rent, so a rent of 1000 gives P1000 in every
     * expected message. Both lease and curlease point at the contract. The pay date 2024-06-30
     * lies after the 2024-05-31 termination date given to contracts L-1 and L-2.
     */
    DynamicObject plan(DynamicObject contract, Object rent, Object pushed) {
        return save("fa_lease_pay_plan", "billno", "P" + rent, "rent", rent, "pushedamount", pushed,
                "planpaydate", d("2024-06-30"), "lease", contract, "curlease", contract);
    }

    @Test
    void pushRunsUnderContractLocks() {
        DynamicObject user = obj("bos_user", "number", "U1");
        // With its only job row flagged part-time, the user has no main department, and the first
        // push below fails with that message before any plan rule is checked.
        row(user, "entryentity", "ispartjob", true);
        save(user);
        RequestContext.get().setUserId(user.getPkValue().toString());
        DynamicObject contract = save("fa_lease_contract", "number", "L-1", "bizstatus", "A",
                "leaseterminationdate", d("2024-05-31"));
        // The contract's id exists only after the first save, so masterid is set to it and saved
        // again; the lock data below also uses this id as the master id.
        contract.set("masterid", contract.getPkValue());
        save(contract);
        DynamicObject config = obj("fa_pc_lock_config_n", "billno", "FA_LEASE_PAY_PLAN_CONFIG_01", "billstatus", "C",
                "usepurpose", "leasepay", "lockedentitycode", obj("bos_entityobject", "id", "fa_lease_contract"));
        row(config, "parententryentity", "parentbillentitycode", obj("bos_entityobject", "id", "fa_lease_termination"));
        row(config, "childentryentity", "childbillentitycode", obj("bos_entityobject", "id", "fa_lease_pay_plan"),
                "crelbasetype", "HEAD", "cheadbasecode", "curlease");
        save(config);
        DynamicObject plan = plan(contract, 1000, 200);

        assertEquals("当前用户没有配置主部门。", msgs(op("do_push", "fa_lease_pay_plan", plan)));
        row(user, "entryentity", "ispartjob", false);
        save(user);
        DynamicObject ended = save("fa_lease_contract", "number", "L-2", "bizstatus", "B", "leaseterminationdate", d("2024-05-31"));
        DynamicObject changing = save("fa_lease_contract", "number", "L-3", "bizstatus", "C");
        // One plan per rule, with messages in plan order: the first is pushed 1000 of a 1000 rent,
        // the second sits on contract L-2 ending 2024-05-31 before its 2024-06-30 pay date, and
        // the third sits on contract L-3 with bizstatus C.
        assertEquals("付款计划（P1000）中的“已下推金额”>“计划付款金额”，不可以下推。\n"
                + "付款计划：P1000，计划付款日超过合同的租赁终止日，不可下推。\n付款计划：P1000，合同业务状态为变更，不可下推。",
                msgs(op("do_push", "fa_lease_pay_plan", plan(contract, 1000, 1000), plan(ended, 1000, 0), plan(changing, 1000, 0))));

        OperationResult r = op("do_push", "fa_lease_pay_plan", plan);
        assertTrue(r.isSuccess(), msgs(r));
        // After a successful push no row is left in fa_pc_lock_n, so the child locks taken for the
        // push do not outlive it.
        assertFalse(QueryServiceHelper.exists("fa_pc_lock_n", null));

        // a lease termination holds the contract: the push is refused
        LockedBaseData data = new LockedBaseData();
        // The locked data is contract L-1, with its own id used as the master id. The from-bill
        // fields carry a placeholder entity with id 0, and the holder is termination T-7 in status
        // A.
        data.setLockedEntityName("fa_lease_contract");
        data.setLockedDataId(contract.getLong("id"));
        data.setLockedDataMasterId(contract.getLong("id"));
        data.setLockedDataNum("L-1");
        FromHoldLockBill from = new FromHoldLockBill();
        from.setFromHoldLockEntityName("fa_noentityname");
        from.setFromHoldLockDataId(0L);
        from.setFromBizStatusList(Collections.singletonList("A"));
        HoldLockBill holder = new HoldLockBill();
        holder.setHoldLockEntityName("fa_lease_termination");
        holder.setHoldLockDataId(7L);
        holder.setHoldLockDataNum("T-7");
        holder.setLockedDataBizStatus("A");
        PcLockUtils.createParentLock("fa_lease_contract", "leasepay", null, new HashSet<>(Collections.singleton(data)), from,
                holder, true, false).lock();
        // The refusal names the contract number together with the holder's entity name and bill
        // number.
        assertEquals("基础资料“L-1”已被“fa_lease_termination”（T-7）锁定，请稍后再试。", msgs(op("do_push", "fa_lease_pay_plan", plan)));
    }
}
