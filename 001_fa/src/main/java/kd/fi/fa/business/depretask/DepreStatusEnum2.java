/*
 * Names the single-letter codes stored as the depreciation log status; FaDailyDepreTask writes
 * DOING first and then SUC or FAI.
 */
package kd.fi.fa.business.depretask;

/**
 * 折旧日志（fa_disdepre_log.status）状态
 */
public enum DepreStatusEnum2 {

    /** 待处理 */
    INIT("A"),
    /** 处理中 */
    DOING("B"),
    /** 成功 */
    SUC("C"),
    /** 失败 */
    FAI("D"),
    /** 已中断 */
    INTERRUPT("E"),
    /** 存在未完成的业务，需重新折旧 */
    NEED_RE_DEPRE("F");

    private final String value;

    DepreStatusEnum2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DepreStatusEnum2 fromString(String value) {
        for (DepreStatusEnum2 status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        // A null or unrecognised code yields null rather than an exception, so callers must check
        // the result.
        return null;
    }
}
