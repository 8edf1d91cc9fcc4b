package kd.fi.fa.business.utils;

import java.math.BigDecimal;

/**
 * 卡片初始字段（变更前首次值的回写字段）
 */
public class FaCardInitFieldUtil {

    /**
     * 金额类初始字段尚未回写时的标记值（基础资料类初始字段的标记值为 -1）
     */
    public static final BigDecimal INIT_DECIMAL_VAL = new BigDecimal(-1);
}
