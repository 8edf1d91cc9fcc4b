package kd.fi.fa.business.enums.depre;

/**
 * 操作日志的操作类型: the name is stored.
 */
public enum FaOperationOpTypeEnum {
    /** 立即折旧 */
    IMMEDIATELY,
    /** 预测折旧 */
    PREDICTED,
    /** 重新分摊 */
    RESPLIT,
    /** 期末结账 */
    PERIODCLOSE
}
