package kd.fi.fa.business.dao.impl;

/**
 * Real-card dao on the base entity of the real card (fa_card_real_base).
 */
public class FaBaseRealCardDaoOrmImpl extends FaRealCardDaoOrmImpl {

    public FaBaseRealCardDaoOrmImpl() {
        super("fa_card_real_base");
    }
}
