/*
 * Builds PC lock parameters for a set of lease contracts, acquires the lock, and later turns the
 * same parameter into its release form. Each lock method lists every contract by id, master id and
 * number. It expects them in a given business status with no current holder, and names a fixed
 * termination holder with status B. Each unlock method rewrites the parameter in place: the
 * current holder and status become the from side, and no holder becomes the target. The plain pair
 * moves contracts from A to B and leaves them at B on release. The ForNoTer pair expects B and
 * restores A on release.
 */
package kd.fi.fa.business.lease;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 租赁合同终止服务类
 */
public class LeaseTerminationPcLockServiceUtils {


    /**
     * 获取PC尝试上锁对象
     * 需要尝试对租赁合同加唯一性锁
     *
     * @param contracts 租赁合同billstat:任意
     */
    @SdkDeprecated
    public static PcParentLockParameter getPcLockTryLock(Collection<DynamicObject> contracts) {
        // Fills the parameter and calls lock() before returning. The returned object therefore
        // describes a lock already held and must be passed to getPcParentUnLockParameter for
        // release.
        PcParentLockParameter parameter = new PcParentLockParameter();
        //锁定实体
        parameter.setLockedEntityName("fa_lease_contract");
        //锁定数据
        parameter.setUsePurpose("default");
        // Every contract needs id, masterid and number loaded. Each one becomes a locked data
        // entry on the fa_lease_contract entity.
        for (DynamicObject contract : contracts) {
            LockedBaseData lockedBaseData = new LockedBaseData();
            lockedBaseData.setLockedDataId(contract.getLong("id"));
            lockedBaseData.setLockedDataMasterId(contract.getLong("masterid"));
            lockedBaseData.setLockedDataNum(contract.getString("number"));
            lockedBaseData.setLockedEntityName("fa_lease_contract");
            parameter.getLockedData().add(lockedBaseData);
        }

        // The from side is no holder (fa_noentityname, id 0), and contracts must currently be in
        // status A.
        parameter.setFromHoldLockEntityName("fa_noentityname");
        parameter.setFromHoldLockDataId(0L);
        parameter.getFromBizStatusList().add(LeaseContractBizStatus.A.name());

        //待持有锁定单据信息
        HoldLockBill toHoldLockBill = new HoldLockBill();
        // The termination holder uses the same fixed data id and number on every call rather than
        // a bill of its own.
        toHoldLockBill.setHoldLockDataId(1L);
        toHoldLockBill.setHoldLockDataNum("1L");
        toHoldLockBill.setHoldLockEntityName("fa_lease_termination");
        toHoldLockBill.setLockedDataBizStatus(LeaseContractBizStatus.B.name());
        //回写
        parameter.setToHoldLockBill(toHoldLockBill);
        //请设置为false
        parameter.setUpdateBaseData(false);
        parameter.setRequiresNew(true);

        PcParentLock lock = PcLockUtils.createParentLock(parameter);
        lock.lock();
        return parameter;
    }

    /**
     * Mutates and returns the given parameter. The former target holder (termination, status B)
     * becomes the from side, replacing the old from statuses. The new target is no holder with
     * status B, so released contracts stay in B.
     */
    @SdkDeprecated
    public static PcParentLockParameter getPcParentUnLockParameter(PcParentLockParameter pcParentLockParameter) {
        HoldLockBill preToHoldLockBill = pcParentLockParameter.getToHoldLockBill();
        pcParentLockParameter.setFromHoldLockEntityName(preToHoldLockBill.getHoldLockEntityName());
        pcParentLockParameter.setFromHoldLockDataId(preToHoldLockBill.getHoldLockDataId());
        // The status list is cleared first, so only the status set by the lock is expected when
        // unlocking.
        pcParentLockParameter.getFromBizStatusList().clear();
        pcParentLockParameter.getFromBizStatusList().add(preToHoldLockBill.getLockedDataBizStatus());

        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockDataId(0L);
        toHoldLockBill.setHoldLockDataNum(" ");
        toHoldLockBill.setHoldLockEntityName("fa_noentityname");
        toHoldLockBill.setLockedDataBizStatus("B");
        pcParentLockParameter.setToHoldLockBill(toHoldLockBill);
        return pcParentLockParameter;
    }


    /**
     * 获取PC尝试上锁对象
     * 需要尝试对租赁合同加唯一性锁
     *
     * @param contracts 租赁合同billstat:任意
     */
    public static PcParentLockParameter getPcLockTryLockForNoTer(Collection<DynamicObject> contracts) {
        // Same as getPcLockTryLock, except the contracts must already be in status B before
        // locking.
        PcParentLockParameter parameter = new PcParentLockParameter();
        //锁定实体
        parameter.setLockedEntityName("fa_lease_contract");
        //锁定数据
        parameter.setUsePurpose("default");
        for (DynamicObject contract : contracts) {
            LockedBaseData lockedBaseData = new LockedBaseData();
            lockedBaseData.setLockedDataId(contract.getLong("id"));
            lockedBaseData.setLockedDataMasterId(contract.getLong("masterid"));
            lockedBaseData.setLockedDataNum(contract.getString("number"));
            lockedBaseData.setLockedEntityName("fa_lease_contract");
            parameter.getLockedData().add(lockedBaseData);
        }

        parameter.setFromHoldLockEntityName("fa_noentityname");
        parameter.setFromHoldLockDataId(0L);
        parameter.getFromBizStatusList().add(LeaseContractBizStatus.B.name());

        //待持有锁定单据信息
        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockDataId(1L);
        toHoldLockBill.setHoldLockDataNum("1L");
        toHoldLockBill.setHoldLockEntityName("fa_lease_termination");
        toHoldLockBill.setLockedDataBizStatus(LeaseContractBizStatus.B.name());
        //回写
        parameter.setToHoldLockBill(toHoldLockBill);
        //请设置为false
        parameter.setUpdateBaseData(false);
        parameter.setRequiresNew(true);

        PcParentLock lock = PcLockUtils.createParentLock(parameter);
        lock.lock();
        return parameter;
    }


    /**
     * Same swap as getPcParentUnLockParameter, but the target status is A, so releasing returns
     * the contracts to A.
     */
    public static PcParentLockParameter getPcParentUnLockParameterForNoTer(PcParentLockParameter pcParentLockParameter) {
        HoldLockBill preToHoldLockBill = pcParentLockParameter.getToHoldLockBill();
        pcParentLockParameter.setFromHoldLockEntityName(preToHoldLockBill.getHoldLockEntityName());
        pcParentLockParameter.setFromHoldLockDataId(preToHoldLockBill.getHoldLockDataId());
        pcParentLockParameter.getFromBizStatusList().clear();
        pcParentLockParameter.getFromBizStatusList().add(preToHoldLockBill.getLockedDataBizStatus());

        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockDataId(0L);
        toHoldLockBill.setHoldLockDataNum(" ");
        toHoldLockBill.setHoldLockEntityName("fa_noentityname");
        toHoldLockBill.setLockedDataBizStatus("A");
        pcParentLockParameter.setToHoldLockBill(toHoldLockBill);
        return pcParentLockParameter;
    }

}
