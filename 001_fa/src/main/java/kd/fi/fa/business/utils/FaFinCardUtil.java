/*
 * Small financial-card checks: a period id of null or 0 marks an initial card, and a global bill
 * parameter decides whether workload units are required.
 */
package kd.fi.fa.business.utils;

/**
 * 财务卡片工具
 */
public class FaFinCardUtil {

    /**
     * 初始化卡片的期间为 0
     */
    public static boolean isInitFinCard(Long periodId) {
        return periodId == null || periodId == 0L;
    }

    /**
     * 工作量法卡片是否必须录入工作量单位：全局单据参数 workloadunit.mustinput，默认必录。
     */
    public static boolean isMustInputWorkLoadUnit() {
        // Only the text "false", in any letter case, turns the requirement off; any other value,
        // including the "true" passed as the last argument, keeps it required.
        return !"false".equalsIgnoreCase(FaBillParamUtils.queryOne(null, null, null, "workloadunit.mustinput", "true"));
    }
}
