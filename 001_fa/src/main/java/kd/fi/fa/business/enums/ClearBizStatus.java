package kd.fi.fa.business.enums;

/**
 * 清理（处置）分录业务状态
 */
public enum ClearBizStatus {

    /**
     * 待处置
     */
    READY
}
