package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.utils.SystemParamHelper;

/**
 * 按合同所属核算组织的参数 interest_amortize_schema 选择摊销方案（默认 A：平均日利率）
 */
public class FaAmortizeSchemeFactory {

    public static IFaAmortizeAlgorithm getAmortizeScheme(String settlePeriod, DynamicObject leaseContract,
                                                         DynamicObjectCollection rentSettleList) {
        String schema = SystemParamHelper.getStringParam("interest_amortize_schema",
                leaseContract.getLong("org.id"), InterestAmortizeSchema.A.name());
        return new FaEffectiveInterestAmortize(settlePeriod, leaseContract, rentSettleList,
                InterestAmortizeSchema.B.name().equals(schema));
    }
}
