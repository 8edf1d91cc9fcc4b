/*
 * Runs the submit operation for initial real asset cards, adding FaProductLineValidator and
 * otherwise deferring to the base transaction step. getEnablePeriodDate gives subclasses the begin
 * date of the start period of the main asset book of the card's organization.
 */
package kd.fi.fa.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaInitRealCardDaoFactory;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;

public class FaInitRealCardSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaProductLineValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    /**
     * When the card's type lacks an org property, the card is reloaded with id and org first. The
     * org then selects the main asset book, whose startperiod is read from bd_period to return its
     * begindate.
     */
    protected Date getEnablePeriodDate(DynamicObject initCard) {
        DynamicProperty org = initCard.getDynamicObjectType().getProperty("org");
        if (org == null) {
            initCard = FaInitRealCardDaoFactory.getInstance()
                    .queryOne("id,org", initCard.getPkValue());
        }

        DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(initCard.getDynamicObject("org").getPkValue());
        DynamicObject enableperiod = assetBook.getDynamicObject("startperiod");
        DynamicObject period = FaBaseDaoFactory.getInstance("bd_period").queryOne("id,begindate", enableperiod.getPkValue());
        return period.getDate("begindate");
    }
}
