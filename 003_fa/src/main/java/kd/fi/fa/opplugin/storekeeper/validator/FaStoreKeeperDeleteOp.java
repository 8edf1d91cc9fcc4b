/*
 * Registers the storekeeper check for this operation: it asks for the storekeeper, org and role
 * fields to be loaded, so the validator can read them, then adds FaStoreKeeperValidator to the
 * operation's validators.
 */
package kd.fi.fa.opplugin.storekeeper.validator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class FaStoreKeeperDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("storekeeper");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("role");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new FaStoreKeeperValidator());
    }
}
