/*
 * Confirm operation for dispatch bills: it loads the org, receiving org, currency, dispatch date
 * and each entry's real card, and adds the dispatch confirm validator.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaDispatchBillConfirmValidator;

/**
 * 确认
 */
public class FaDispatchBillConfirmOp extends AbstractBusyRecordServicePlugin {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("dispatchdate");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("inorg");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add(Fa.dot("dispatchentry", "realcard"));
        
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling the base first keeps its validators, and the confirm validator runs after them.
        super.onAddValidators(e);
        e.addValidator(new FaDispatchBillConfirmValidator());
    }
}
