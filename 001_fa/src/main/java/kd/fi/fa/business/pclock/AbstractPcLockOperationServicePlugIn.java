/*
 * Keeps total locks on base data in step with what each bill references when the operation
 * transaction begins. The subclass names config bill numbers in setPcLockCofig. For each resulting
 * config, setlockedEntityNameAndData fills the current and stored reference maps. Each bill's
 * difference is then applied through PcLockUtils: released data is unlocked, newly referenced data
 * is locked from no holder, and kept data is re-locked under status control. curConfig and both
 * maps are shared between these steps and reset per config. billId2DbBillMap must be loaded first.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcLockConfigParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * 按总分锁配置锁定单据引用的基础资料：单据新引用的数据由单据持锁，不再引用的数据释放，删除时全部释放
 */
public abstract class AbstractPcLockOperationServicePlugIn extends AbstractBusyRecordServicePlugin {

    /**
     * Holder entity name meaning no bill holds the lock; it is paired with holder id 0.
     */
    private static final String NO_ENTITY = "fa_noentityname";

    /** 适用的总分锁配置单号，由 setPcLockCofig 填入 */
    protected List<String> pcLockCofigBillNoList = new ArrayList<>(2);

    /** 单据 id + "." → 库中保存的单据（操作前） */
    protected Map<Object, DynamicObject> billId2DbBillMap;

    /** 单据 id → 本次单据要锁的基础资料 */
    protected Map<Object, Set<LockedBaseData>> lockedDataSetMap = new HashMap<>();

    /** 单据 id → 库中单据已锁的基础资料 */
    protected Map<Object, Set<LockedBaseData>> oldLockedDataSetMap = new HashMap<>();

    /** 当前处理的配置 */
    protected PcLockConfigParameter curConfig;

    protected abstract void setPcLockCofig();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // isTaxDepre is inherited; when it is set, no lock work is done.
        if (isTaxDepre) {
            return;
        }
        // Cleared first because the list is a field and outlives a single call on this instance.
        pcLockCofigBillNoList.clear();
        setPcLockCofig();
        String operationKey = e.getOperationKey();
        List<PcLockConfigParameter> configs = PcLockConfigUtils.handleConfigBaseData(billEntityType.getName(), operationKey, pcLockCofigBillNoList);
        DynamicObject[] bills = e.getDataEntities();
        // No config or no bills means nothing is loaded or locked.
        if (configs == null || configs.isEmpty() || bills.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        billId2DbBillMap = new HashMap<>(bills.length);
        for (DynamicObject dbBill : BusinessDataServiceHelper.load(ids.toArray(), billEntityType)) {
            // Keys are the pk with "." appended, e.g. 1001 becomes "1001.", so a Long and a String
            // pk of the same value meet; setlockedEntityNameAndData looks up with the same form.
            billId2DbBillMap.put(dbBill.getPkValue() + ".", dbBill);
        }
        // On delete the current set is taken as empty, so everything the stored bill referenced is
        // released.
        boolean delete = "delete".equals(operationKey);
        for (PcLockConfigParameter config : configs) {
            curConfig = config;
            lockedDataSetMap.clear();
            oldLockedDataSetMap.clear();
            setlockedEntityNameAndData(bills);
            for (DynamicObject bill : bills) {
                Object billId = bill.getPkValue();
                Set<LockedBaseData> now = delete ? Collections.emptySet() : lockedDataSetMap.getOrDefault(billId, Collections.emptySet());
                Set<LockedBaseData> old = oldLockedDataSetMap.getOrDefault(billId, Collections.emptySet());
                // Worked example: stored {A, B} and current {B, C} give released {A}, added {C}
                // and kept {B}.
                Set<LockedBaseData> released = new HashSet<>(old);
                released.removeAll(now);
                Set<LockedBaseData> added = new HashSet<>(now);
                added.removeAll(old);
                Set<LockedBaseData> kept = new HashSet<>(now);
                kept.retainAll(old);
                // Under status control the config's from and to statuses apply; otherwise its
                // normal and final statuses do.
                String from = config.isControlStatus() ? config.getFromBizStatus() : config.getBizNormalStatus();
                String to = config.isControlStatus() ? config.getToBizStatus() : config.getBizFinalStatus();
                if (!released.isEmpty()) {
                    // Released data must be held by this bill. No status is required, and the data
                    // returns to no holder in the normal status.
                    PcLockUtils.createParentLock(parameter(config, released, bill, null, null, config.getBizNormalStatus())).unlock();
                }
                if (!added.isEmpty()) {
                    // Added data must come from no holder in the from status and goes to this bill
                    // in the to status.
                    PcLockUtils.createParentLock(parameter(config, added, null, from, bill, to)).lock();
                }
                if (!kept.isEmpty() && config.isControlStatus()) {
                    PcParentLockParameter keptParameter = parameter(config, kept, bill, from, bill, to);
                    // The to status is also accepted as a from status, so data this bill already
                    // holds in that status passes; e.g. from A and to B allow [A, B]. Without
                    // status control, kept data is left alone.
                    if (!keptParameter.getFromBizStatusList().contains(to)) {
                        keptParameter.getFromBizStatusList().add(to);
                    }
                    PcLockUtils.createParentLock(keptParameter).lock();
                }
            }
        }
    }

    /**
     * 按当前配置取单据（及库中旧单据）引用的基础资料，放入 lockedDataSetMap / oldLockedDataSetMap
     */
    protected void setlockedEntityNameAndData(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Null or empty sets are not stored, so the caller's getOrDefault yields an empty set
            // for those bills.
            Set<LockedBaseData> now = PcLockConfigUtils.getLockedBaseData(bill, curConfig);
            if (now != null && !now.isEmpty()) {
                lockedDataSetMap.put(bill.getPkValue(), now);
            }
            // Relies on billId2DbBillMap already being loaded; a bill missing from the stored
            // copies gets no old set.
            DynamicObject oldBill = billId2DbBillMap.get(bill.getPkValue() + ".");
            Set<LockedBaseData> old = oldBill == null ? null : PcLockConfigUtils.getLockedBaseData(oldBill, curConfig);
            if (old != null && !old.isEmpty()) {
                oldLockedDataSetMap.put(bill.getPkValue(), old);
            }
        }
    }

    /**
     * fromBill 为空时从无人持锁取锁，否则从该单据取锁；holderBill 为空时释放（交还无人持锁）
     */
    private PcParentLockParameter parameter(PcLockConfigParameter config, Set<LockedBaseData> data, DynamicObject fromBill,
                                            String fromStatus, DynamicObject holderBill, String toStatus) {
        PcParentLockParameter parameter = new PcParentLockParameter();
        parameter.setLockedEntityName(config.getLockedEntityCode());
        parameter.setUsePurpose(config.getUsePurpose());
        parameter.setStatusCode(config.getStatusCode());
        parameter.setLockedData(data);
        // With no from bill the expected holder is NO_ENTITY with id 0; otherwise it is this
        // plugin's entity and the bill id. A null fromStatus adds nothing to the accepted list.
        parameter.setFromHoldLockEntityName(fromBill == null ? NO_ENTITY : billEntityType.getName());
        parameter.setFromHoldLockDataId(fromBill == null ? 0L : fromBill.getLong("id"));
        if (fromStatus != null) {
            parameter.getFromBizStatusList().add(fromStatus);
        }
        HoldLockBill holder = new HoldLockBill();
        holder.setHoldLockEntityName(holderBill == null ? NO_ENTITY : billEntityType.getName());
        holder.setHoldLockDataId(holderBill == null ? 0L : holderBill.getLong("id"));
        // A null holder gives NO_ENTITY, id 0 and an empty number.
        holder.setHoldLockDataNum(holderBill == null ? "" : holderBill.getString("billno"));
        holder.setLockedDataBizStatus(toStatus);
        parameter.setToHoldLockBill(holder);
        // Base data status is written only under status control.
        parameter.setUpdateBaseData(config.isControlStatus());
        return parameter;
    }
}
