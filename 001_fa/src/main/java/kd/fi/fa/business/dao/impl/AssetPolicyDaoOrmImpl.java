/*
 * Depreciation system dao whose own query reads the net residual value rate from the policy row
 * that AssetPolicyUtil finds for a depreciation system and an asset category.
 */
package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;

import kd.fi.fa.business.dao.IAssetPolicyDao;
import kd.fi.fa.business.utils.AssetPolicyUtil;

/**
 * ORM dao of fa_depresystem.
 */
public class AssetPolicyDaoOrmImpl extends FaBaseDaoOrmImpl implements IAssetPolicyDao {

    public AssetPolicyDaoOrmImpl() {
        super("fa_depresystem");
    }

    @Override
    public BigDecimal queryNetResidualValRateByBookAndCat(Object depreSystemId, Object assetCatId) {
        return AssetPolicyUtil.getByDepreSystemAndCat(depreSystemId, assetCatId).getBigDecimal("netresidualvalrate");
    }
}
