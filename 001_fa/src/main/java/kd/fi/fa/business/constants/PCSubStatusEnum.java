package kd.fi.fa.business.constants;

/**
 * 账簿结转子状态 (fa_assetbook.pcSubStatus): the name is stored, together with the status it
 * belongs to.
 */
public enum PCSubStatusEnum {
    /** 未结转 */
    UNCLOSED(PCStatusEnum.UNCLOSED),
    /** 折旧中 */
    DEPRECIATING(PCStatusEnum.CLOSING),
    /** 分摊中 */
    SPLITTING(PCStatusEnum.CLOSING),
    /** 已结转 */
    CLOSED(PCStatusEnum.CLOSED);

    private final PCStatusEnum pcStatus;

    PCSubStatusEnum(PCStatusEnum pcStatus) {
        this.pcStatus = pcStatus;
    }

    public PCStatusEnum getPcStatus() {
        return pcStatus;
    }
}
