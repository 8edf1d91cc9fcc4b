/*
 * Implements total and sub locks over rows in fa_pc_lock_n that record the locked data, the holder
 * bill and, for total locks, the status the holder set. A total lock moves data from an expected
 * holder to a new one. It checks holder and status, replaces the total rows, and can write the new
 * status onto the base data. When locking it also refuses while any sub row exists. A sub lock
 * adds one row per holding bill unless another entity holds a total lock. Every operation runs in
 * run(), in a new or joined transaction rolled back on failure.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * Creates total and sub locks. Lock rows are kept in fa_pc_lock_n, one row per locked master id and
 * holder; a total lock row has locktype P, a sub lock row C.
 */
public class PcLockFactory {

    static final String LOCK_ENTITY = "fa_pc_lock_n";
    /** The holder of data nobody has locked. */
    static final String NO_ENTITY = "fa_noentityname";
    /**
     * Columns loaded for lock rows; newRow fills every one of them except id.
     */
    private static final String FIELDS = "id,locktype,lockedentityname,usepurpose,lockeddataid,lockeddatamasterid,"
            + "lockeddatanum,holdlockentityname,holdlockdataid,holdlockdatanum,lockeddatabizstatus,createtime";

    public static PcParentLock createParentLock(PcParentLockParameter parameter) {
        return new ParentLock(parameter);
    }

    public static PcChildLock createChildLock(PcChildLockParameter parameter) {
        return new ChildLock(parameter);
    }

    /**
     * Rows of one lock type for the given locked entity, purpose and master ids; masterIds may be
     * a list or an array.
     */
    private static DynamicObject[] loadRows(String entityName, String usePurpose, Object masterIds, String lockType) {
        return BusinessDataServiceHelper.load(LOCK_ENTITY, FIELDS, new QFilter[] {
                new QFilter("lockedentityname", "=", entityName), new QFilter("usepurpose", "=", usePurpose),
                new QFilter("lockeddatamasterid", "in", masterIds), new QFilter("locktype", "=", lockType)});
    }

    /**
     * createtime is the current time, and the stored business status is taken from the holder.
     */
    private static DynamicObject newRow(String lockType, String entityName, String usePurpose, Long dataId,
            Long masterId, String number, HoldLockBill holder) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOCK_ENTITY);
        row.set("locktype", lockType);
        row.set("lockedentityname", entityName);
        row.set("usepurpose", usePurpose);
        row.set("lockeddataid", dataId);
        row.set("lockeddatamasterid", masterId);
        row.set("lockeddatanum", number);
        row.set("holdlockentityname", holder.getHoldLockEntityName());
        row.set("holdlockdataid", holder.getHoldLockDataId());
        row.set("holdlockdatanum", holder.getHoldLockDataNum());
        row.set("lockeddatabizstatus", holder.getLockedDataBizStatus());
        row.set("createtime", new Date());
        return row;
    }

    /**
     * requiresNew picks a new transaction over joining the current one. Any Throwable marks the
     * handle for rollback and is rethrown, and try-with-resources closes the handle either way.
     */
    private static void run(boolean requiresNew, Runnable work) {
        try (TXHandle h = requiresNew ? TX.requiresNew() : TX.required()) {
            try {
                work.run();
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Message arguments, in order: locked data number, holder entity, holder number.
     */
    private static KDBizException lockedBy(String number, String holderEntity, String holderNum) {
        return new KDBizException(String.format(ResManager.loadKDString("基础资料“%1$s”已被“%2$s”（%3$s）锁定，请稍后再试。",
                "PcLockFactory_0", "fi-fa-business"), number, holderEntity, holderNum));
    }

    private static class ParentLock implements PcParentLock {

        private final PcParentLockParameter p;

        ParentLock(PcParentLockParameter p) {
            this.p = p;
        }

        @Override
        public void lock() {
            // lock and unlock share transfer and differ only in the release flag.
            run(p.isRequiresNew(), () -> transfer(false));
        }

        @Override
        public void unlock() {
            run(p.isRequiresNew(), () -> transfer(true));
        }

        /**
         * Checks that every locked data is held by the from-holder in one of the from statuses, then
         * gives it to the to-holder (or, on unlock, drops the rows). Base data business status is
         * set to the to-holder's status when asked to.
         */
        private void transfer(boolean release) {
            List<Long> masterIds = new ArrayList<>(p.getLockedData().size());
            for (LockedBaseData data : p.getLockedData()) {
                masterIds.add(data.getLockedDataMasterId());
            }
            Map<Long, DynamicObject> rows = new HashMap<>(masterIds.size());
            // Maps master id to total lock row; if several total rows share a master id, the one
            // loaded last is kept.
            for (DynamicObject row : loadRows(p.getLockedEntityName(), p.getUsePurpose(), masterIds, "P")) {
                rows.put(row.getLong("lockeddatamasterid"), row);
            }
            if (!release) {
                // Locking fails while any requested master id has a sub lock row, and the first
                // such row is reported; unlocking skips this check.
                DynamicObject[] childRows = loadRows(p.getLockedEntityName(), p.getUsePurpose(), masterIds, "C");
                if (childRows.length > 0) {
                    throw lockedBy(childRows[0].getString("lockeddatanum"),
                            childRows[0].getString("holdlockentityname"), childRows[0].getString("holdlockdatanum"));
                }
            }
            Map<Long, DynamicObject> baseData = loadBaseData();
            HoldLockBill to = p.getToHoldLockBill();
            List<DynamicObject> toSave = new ArrayList<>(masterIds.size());
            List<Object> toDelete = new ArrayList<>(masterIds.size());
            for (LockedBaseData data : p.getLockedData()) {
                DynamicObject row = rows.get(data.getLockedDataMasterId());
                // With no row the data counts as held by no bill, with id 0. Its status then comes
                // from the base record, or is null if that record was not loaded.
                String holderEntity = row == null ? NO_ENTITY : row.getString("holdlockentityname");
                long holderId = row == null ? 0L : row.getLong("holdlockdataid");
                String status = row != null ? row.getString("lockeddatabizstatus")
                        : baseData.containsKey(data.getLockedDataId()) ? baseData.get(data.getLockedDataId()).getString("bizstatus") : null;
                // The holder entity must match the expected one, and holder ids are compared only
                // for a real bill. E.g. a row held by bill id 5 matches an expected id 5 but not
                // 6.
                boolean sameHolder = Objects.equals(holderEntity, p.getFromHoldLockEntityName())
                        && (NO_ENTITY.equals(holderEntity) || Objects.equals(holderId, p.getFromHoldLockDataId()));
                // An empty accepted status list skips the status check.
                if (!sameHolder || (!p.getFromBizStatusList().isEmpty() && !p.getFromBizStatusList().contains(status))) {
                    throw lockedBy(data.getLockedDataNum(), holderEntity, row == null ? status : row.getString("holdlockdatanum"));
                }
                // An existing row is always removed; only a lock writes a replacement.
                if (row != null) {
                    toDelete.add(row.getPkValue());
                }
                // No row is written when the new holder is the no-holder name, so such a lock
                // leaves the data unheld.
                if (!release && !NO_ENTITY.equals(to.getHoldLockEntityName())) {
                    toSave.add(newRow("P", p.getLockedEntityName(), p.getUsePurpose(), data.getLockedDataId(),
                            data.getLockedDataMasterId(), data.getLockedDataNum(), to));
                }
                DynamicObject base = baseData.get(data.getLockedDataId());
                if (p.isUpdateBaseData() && base != null) {
                    // Set in memory only; all loaded base records are written after the loop.
                    base.set("bizstatus", to.getLockedDataBizStatus());
                }
            }
            // Deletes go by the ids of rows loaded above, so rows written in this call are not
            // touched.
            if (!toDelete.isEmpty()) {
                DeleteServiceHelper.delete(LOCK_ENTITY, new QFilter[] {new QFilter("id", "in", toDelete)});
            }
            if (!toSave.isEmpty()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }
            if (p.isUpdateBaseData() && !baseData.isEmpty()) {
                SaveServiceHelper.update(baseData.values().toArray(new DynamicObject[0]));
            }
        }

        /**
         * Base records are keyed by data id, not master id, matching the lookups in transfer.
         */
        private Map<Long, DynamicObject> loadBaseData() {
            List<Long> ids = new ArrayList<>(p.getLockedData().size());
            for (LockedBaseData data : p.getLockedData()) {
                ids.add(data.getLockedDataId());
            }
            Map<Long, DynamicObject> result = new HashMap<>(ids.size());
            for (DynamicObject obj : BusinessDataServiceHelper.load(p.getLockedEntityName(), "id,bizstatus",
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                result.put(obj.getLong("id"), obj);
            }
            return result;
        }
    }

    private static class ChildLock implements PcChildLock {

        private final PcChildLockParameter p;

        ChildLock(PcChildLockParameter p) {
            this.p = p;
        }

        /** Adds one sub lock row per holding bill, unless a total lock is held on the data by another bill. */
        @Override
        public void lock() {
            run(p.isRequiresNew(), () -> {
                // Total rows held by no bill or by the configured init entity are allowed; any
                // other holder blocks the sub lock.
                for (DynamicObject row : loadRows(p.getLockedEntityName(), p.getUsePurpose(),
                        new Object[] {p.getLockedDataMasterId()}, "P")) {
                    String holder = row.getString("holdlockentityname");
                    if (!NO_ENTITY.equals(holder) && !holder.equals(p.getInitEntityName())) {
                        throw lockedBy(p.getLockedDataNum(), holder, row.getString("holdlockdatanum"));
                    }
                }
                // One sub row per holding bill, all sharing this parameter's data id, master id
                // and number.
                List<DynamicObject> rows = new ArrayList<>(p.getDetailHoldLockBillSet().size());
                for (HoldLockBill bill : p.getDetailHoldLockBillSet()) {
                    rows.add(newRow("C", p.getLockedEntityName(), p.getUsePurpose(), p.getLockedDataId(),
                            p.getLockedDataMasterId(), p.getLockedDataNum(), bill));
                }
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            });
        }

        /** Drops the sub lock rows of the holding bills. */
        @Override
        public void unlock() {
            run(p.isRequiresNew(), () -> {
                // Only sub rows whose holder entity and id match a listed bill are removed. Other
                // bills' rows stay, so the data remains sub-locked while any holder remains.
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : loadRows(p.getLockedEntityName(), p.getUsePurpose(),
                        new Object[] {p.getLockedDataMasterId()}, "C")) {
                    for (HoldLockBill bill : p.getDetailHoldLockBillSet()) {
                        if (Objects.equals(bill.getHoldLockEntityName(), row.getString("holdlockentityname"))
                                && Objects.equals(bill.getHoldLockDataId(), row.getLong("holdlockdataid"))) {
                            ids.add(row.getPkValue());
                        }
                    }
                }
                // No delete is issued when nothing matched.
                if (!ids.isEmpty()) {
                    DeleteServiceHelper.delete(LOCK_ENTITY, new QFilter[] {new QFilter("id", "in", ids)});
                }
            });
        }
    }
}
