package kd.fi.fa.business.dao;

import java.math.BigDecimal;

/**
 * Dao of the depreciation systems (fa_depresystem) and their asset policies.
 */
public interface IAssetPolicyDao extends IFaBaseDao {

    /** 净残值率 of the policy row of the asset category in the depreciation system. */
    BigDecimal queryNetResidualValRateByBookAndCat(Object depreSystemId, Object assetCatId);
}
