/*
 * Runs the delete of financial cards. It loads the fields the delete needs and adds the asset-book
 * validator. Inside the transaction it removes the matching financial entries from asset cards,
 * unless the batch is in tax-depreciation mode or the operation sets the variable fromOriFinCard
 * to true.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchByIsTaxBook;
import kd.fi.fa.opplugin.validator.FaFinCardAssetBookValidator;
import kd.fi.fa.utils.FaAssetCardUtils;

public class FaFinCardDeleteOpPlugin extends FinSwitchByIsTaxBook {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("realcard");
        fieldKeys.add("depreuse");
        fieldKeys.add("depreuse.taxdepre");
        fieldKeys.add("endperiod");
        fieldKeys.add("id");
        fieldKeys.add("assetbook");
        fieldKeys.add("period");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaFinCardAssetBookValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if(isTaxDepre){
            return;
        }
        // parseBoolean accepts "true" in any letter case. Any other value, or the default "false"
        // when the variable is absent, lets the asset-card entries be deleted.
        Boolean fromOriFin = Boolean.parseBoolean(getOption().getVariableValue("fromOriFinCard", "false"));
        if (!fromOriFin) {
            FaAssetCardUtils.deleteAssetCardFinEntry4FinDelete(e.getDataEntities());
        }
    }
}
