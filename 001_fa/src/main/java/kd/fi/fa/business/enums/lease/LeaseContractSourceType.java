package kd.fi.fa.business.enums.lease;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 租赁合同来源类型
 */
@SdkDeprecated
public enum LeaseContractSourceType {

    /**
     * 资产模块新增
     */
    A,

    /**
     * 资产模块拆单生成
     */
    B,

    /**
     * 外部系统接口创建
     */
    C
}
