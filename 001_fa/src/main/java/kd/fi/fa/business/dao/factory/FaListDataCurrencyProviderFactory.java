/*
 * Picks the base-currency helper for a bill list from its bill type string. It returns a new
 * depreciation-summary or devaluation provider for those two types and null for every other type,
 * so callers must check for null.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.constants.BillTypeEnum;
import kd.fi.fa.business.dao.IFaListDataCurrencyProvider;
import kd.fi.fa.business.dao.impl.DepreSumListDataCurrencyProviderImpl;
import kd.fi.fa.business.dao.impl.DevalueListDataCurrencyProviderImpl;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 单据列表本位币处理类工厂，清理单及未知单据类型返回null
 */
public class FaListDataCurrencyProviderFactory {

    @SdkDeprecated
    public static IFaListDataCurrencyProvider getInstance(String billType) {
        // The clear-bill type is tested first and falls straight to null. A null billType also
        // gives null, because each test calls equals on the enum's type.
        if (!BillTypeEnum.CLEARBILL.getType().equals(billType)) {
            if (BillTypeEnum.DEPRESUM.getType().equals(billType))
                return new DepreSumListDataCurrencyProviderImpl();
            if (BillTypeEnum.DEVALUEASSERT.getType().equals(billType))
                return new DevalueListDataCurrencyProviderImpl();
        }
        return null;
    }
}
