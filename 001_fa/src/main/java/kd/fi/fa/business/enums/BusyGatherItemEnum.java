/*
 * Holds the single gatheritem value written for business change summaries; getValue returns the
 * stored text.
 */
package kd.fi.fa.business.enums;

/**
 * 业务变动汇总收集项 (fa_busy_chg_gather.gatheritem).
 */
public enum BusyGatherItemEnum {
    /** 优化项：业务变动记录已收集 */
    OPTIMIZE("OPTIMIZE");

    private final String value;

    BusyGatherItemEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
