/*
 * Holds the pair of contract ids that restore works on: the backup to copy from and the contract
 * to overwrite.
 */
package kd.fi.fa.business.lease.backup;

/**
 * 恢复租赁合同的参数：变更前备份的合同 与 变更后的合同（恢复的目标）
 */
public class RestoreLeaseContractInfo {

    /**
     * Id of the backup whose content is copied.
     */
    private Long beforeBackupedContrId;

    /**
     * Id of the contract that receives the content and keeps its own id.
     */
    private Long afterBackupedContrId;

    public Long getBeforeBackupedContrId() {
        return beforeBackupedContrId;
    }

    public void setBeforeBackupedContrId(Long beforeBackupedContrId) {
        this.beforeBackupedContrId = beforeBackupedContrId;
    }

    public Long getAfterBackupedContrId() {
        return afterBackupedContrId;
    }

    public void setAfterBackupedContrId(Long afterBackupedContrId) {
        this.afterBackupedContrId = afterBackupedContrId;
    }
}
