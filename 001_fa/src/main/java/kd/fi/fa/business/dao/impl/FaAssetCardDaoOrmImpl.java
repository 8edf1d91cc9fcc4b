package kd.fi.fa.business.dao.impl;

/**
 * Real-card dao on the asset card entity (fa_asset_card).
 */
public class FaAssetCardDaoOrmImpl extends FaRealCardDaoOrmImpl {

    public FaAssetCardDaoOrmImpl() {
        super("fa_asset_card");
    }
}
