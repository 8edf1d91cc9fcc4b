/*
 * Tests parent locks that PcLockUtils places on a lease contract for a holding bill. One lease
 * termination bill locks the contract, which changes the contract's status and writes a lock row.
 * A second holder is then refused with a message naming the first, an empty purpose is refused as
 * soon as the lock is created, and a forced unlock by entity, purpose and master ids removes the
 * lock rows.
 */
package kd.fi.fa.business.pclock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.pclock.po.FromHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;
import kd.fi.fa.test.FaSeed001;

/** Parent locks on base data held by bills, refusal for another holder, forced unlock. */
public class PcLockTest extends FaSeed001 {

    /**
     * Builds the holding bill: a lease termination with the given id, number "T-" plus the id, and
     * the status the locked data is set to while the lock is held.
     */
    static HoldLockBill holder(long id, String status) {
        HoldLockBill b = new HoldLockBill();
        b.setHoldLockEntityName("fa_lease_termination");
        b.setHoldLockDataId(id);
        b.setHoldLockDataNum("T-" + id);
        b.setLockedDataBizStatus(status);
        return b;
    }

    @Test
    void billLocksContractOthersAreRefusedUntilForcedUnlock() {
        // The contract starts at status "A", which is the only status the from-holder's list below
        // contains.
        DynamicObject contract = obj("fa_lease_contract", "number", "L-1", "bizstatus", "A");
        LockedBaseData data = new LockedBaseData();
        data.setLockedEntityName("fa_lease_contract");
        data.setLockedDataId(contract.getLong("id"));
        // Data id and master id are the same here, and the forced unlock at the end targets the
        // master id.
        data.setLockedDataMasterId(contract.getLong("id"));
        data.setLockedDataNum("L-1");
        FromHoldLockBill from = new FromHoldLockBill();
        // The from-holder is a placeholder entity with id 0; only its list of allowed statuses
        // takes part in this test.
        from.setFromHoldLockEntityName("fa_noentityname");
        from.setFromHoldLockDataId(0L);
        from.setFromBizStatusList(Arrays.asList("A"));
        PcLockUtils.createParentLock("fa_lease_contract", "default", null, new HashSet<>(Collections.singleton(data)), from,
                holder(1L, "B"), true, false).lock();
        // Locking writes the holder's status "B" onto the contract.
        assertEquals("B", load("fa_lease_contract", contract.getPkValue()).getString("bizstatus"));
        // The lock row records the holding bill's number, T-1.
        assertEquals("T-1", QueryServiceHelper.queryOne("fa_pc_lock_n", "holdlockdatanum", null).getString("holdlockdatanum"));

        // Holder 2 asks for the same contract, purpose and data while T-1 holds it, and the
        // message names L-1, the holder entity and T-1.
        KDBizException busy = assertThrows(KDBizException.class, () -> PcLockUtils.createParentLock("fa_lease_contract",
                "default", null, new HashSet<>(Collections.singleton(data)), from, holder(2L, "B"), false, false).lock());
        assertEquals("基础资料“L-1”已被“fa_lease_termination”（T-1）锁定，请稍后再试。", busy.getMessage());
        // An empty purpose fails inside createParentLock itself, before lock is ever called.
        assertEquals("总分锁参数异常，用途不能为空", assertThrows(KDBizException.class, () -> PcLockUtils.createParentLock(
                "fa_lease_contract", "", null, new HashSet<>(Collections.singleton(data)), from, holder(2L, "B"), false, false))
                .getMessage());

        PcForceUnLockParameter unlock = new PcForceUnLockParameter();
        unlock.setLockedEntityName("fa_lease_contract");
        unlock.setUsePurpose("default");
        unlock.setLockedMasterIds(Collections.singleton(contract.getLong("id")));
        // The unlock is matched by entity name, purpose and master ids, and afterwards no
        // fa_pc_lock_n row is left.
        PcLockUtils.forceUnlock(unlock);
        assertFalse(QueryServiceHelper.exists("fa_pc_lock_n", null));
    }
}
