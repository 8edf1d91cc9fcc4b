/*
 * Runs the full save logic on submit, then stores a snapshot of each entry's financial card into
 * compfieldsv. The migrate-date validator is added to the save validators for this operation.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

public class FaDevalueAssetSubmitPlugin extends FaDevalueAssetSavePlugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaMigrateDateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The save logic runs first, so the snapshot is taken after master ids, decvalsum and the
        // adjustment flags are set.
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();

        for (DynamicObject devalueAsset : bills) {
            // 快照
            for (DynamicObject dy : devalueAsset.getDynamicObjectCollection("changebillentry")) {
                DynamicObject finCard = dy.getDynamicObject("fincard");
                // Each entry's snapshot is built from the card its fincard field points to at
                // submit time.
                dy.set("compfieldsv", CompFieldsValuesUtils.genCompfieldsvStyleS1(finCard));
            }
        }
    }
}
