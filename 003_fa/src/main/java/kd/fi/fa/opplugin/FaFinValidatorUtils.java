/*
 * Keeps an older static entry point for amount-precision checks by handing the card to
 * FaNewFinValidatorUtils.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.fa.business.utils.FaNewFinValidatorUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 会计卡片精度校验的工具类
 */
public class FaFinValidatorUtils {

    /**
     * 会计卡片服务端插件引用的校验方法，出错则返回错误信息，否则返回 null
     *
     * @see FaNewFinValidatorUtils#checkFinAmountPrecision
     */
    @SdkDeprecated
    public static String checkFinAmountPrecision(ExtendedDataEntity dataEntity) {
        // The extended entity is unwrapped to its plain DynamicObject, and the true flag is passed
        // along unchanged.
        return FaNewFinValidatorUtils.checkFinAmountPrecision(dataEntity.getDataEntity(), true);
    }

}
