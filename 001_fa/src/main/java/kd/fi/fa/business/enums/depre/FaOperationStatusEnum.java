package kd.fi.fa.business.enums.depre;

/**
 * 操作日志的执行状态: the name is stored.
 */
public enum FaOperationStatusEnum {
    /** 执行中 */
    RUNNING,
    SUCCESS,
    FAILED
}
