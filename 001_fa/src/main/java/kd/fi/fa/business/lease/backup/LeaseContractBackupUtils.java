/*
 * Keeps a lease contract's state from before a change as a separate fa_lease_contract record
 * flagged isbak, and copies content between such records. backup saves a clone under a new id that
 * shares the original's master id. restore copies each backup's content back onto the changed
 * contract, which keeps its own id. deleteFirstBack removes backups by id.
 */
package kd.fi.fa.business.lease.backup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 租赁合同备份：变更审核前备份原合同（isbak），反审核时用备份恢复原合同
 */
public class LeaseContractBackupUtils {

    private static final String ENTITY = "fa_lease_contract";

    /**
     * 备份时不随内容复制的字段：主键、主档id、备份标识、编号
     */
    private static final Set<String> KEEP_FIELDS = new HashSet<>(Arrays.asList("id", "masterid", "isbak", "number", "billno"));

    /**
     * 备份合同：新id，isbak=true，masterid取原合同的masterid（为0时取原合同id），保存后返回备份
     */
    public static DynamicObject backup(DynamicObject contract) {
        DynamicObject bak = (DynamicObject) OrmUtils.clone(contract, false, true);
        // A master id of 0 means the contract is itself the master, so every backup of a contract
        // points to the same master id.
        long masterId = contract.getLong("masterid") == 0L ? contract.getLong("id") : contract.getLong("masterid");
        // The new id comes from the contract table's id generator, so saving the backup does not
        // overwrite the original.
        bak.set("id", DB.genLongId("t_fa_lease_contract"));
        bak.set("masterid", masterId);
        bak.set("number", contract.getString("number"));
        bak.set("isbak", Boolean.TRUE);
        // Saved at once; the returned object is the saved backup.
        SaveServiceHelper.save(new DynamicObject[]{bak});
        return bak;
    }

    /**
     * 把 src 的内容（分录整体替换）复制到 target 上，target 保留自身的主键、主档、备份标识与编号
     */
    public static void copyContent(DynamicObject src, DynamicObject target) {
        // Copies from a clone of src, not from src itself, and does not save; the caller saves
        // target.
        DynamicObject copy = (DynamicObject) OrmUtils.clone(src, false, true);
        for (Map.Entry<String, Object> entry : copy.getValues().entrySet()) {
            // Every property of the clone except the KEEP_FIELDS keys, entry collections included,
            // replaces target's value.
            if (!KEEP_FIELDS.contains(entry.getKey())) {
                target.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 用变更前备份恢复变更后的合同（合同id不变）
     */
    public static void restore(List<RestoreLeaseContractInfo> infoList) {
        if (infoList.isEmpty()) {
            return;
        }
        // Both ids of every pair go into one batch load.
        Set<Long> ids = new HashSet<>(infoList.size() * 2);
        for (RestoreLeaseContractInfo info : infoList) {
            ids.add(info.getBeforeBackupedContrId());
            ids.add(info.getAfterBackupedContrId());
        }
        Map<Long, DynamicObject> contractMap = Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY))).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        DynamicObject[] restored = new DynamicObject[infoList.size()];
        int i = 0;
        for (RestoreLeaseContractInfo info : infoList) {
            DynamicObject before = contractMap.get(info.getBeforeBackupedContrId());
            DynamicObject after = contractMap.get(info.getAfterBackupedContrId());
            // The backup is the source and the changed contract is the target, so the target takes
            // the backup's content but keeps its own id and number.
            copyContent(before, after);
            // Set here because copyContent never touches isbak.
            after.set("isbak", Boolean.FALSE);
            restored[i++] = after;
        }
        // All restored contracts are saved in one call.
        SaveServiceHelper.save(restored);
    }

    /**
     * 删除变更前（第一次）备份的合同
     */
    public static void deleteFirstBack(List<Long> befContractIds) {
        if (befContractIds.isEmpty()) {
            return;
        }
        // The isbak filter limits deletion to backups, so an id of a normal contract in the list
        // deletes nothing.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", befContractIds),
                new QFilter("isbak", "=", Boolean.TRUE)});
    }
}
