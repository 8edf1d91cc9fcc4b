/*
 * Always returns a new FaEffectiveInterestAmortize built from the given settle month, contract and
 * row collection; no argument selects a different algorithm.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 摊销方案：按合同日折现率的实际利率法（与提交时的现值计算一致）
 */
public class FaAmortizeSchemeFactory {

    public static IFaAmortizeAlgorithm getAmortizeScheme(String settlePeriod, DynamicObject leaseContract,
                                                         DynamicObjectCollection rentSettleList) {
        return new FaEffectiveInterestAmortize(settlePeriod, leaseContract, rentSettleList);
    }
}
