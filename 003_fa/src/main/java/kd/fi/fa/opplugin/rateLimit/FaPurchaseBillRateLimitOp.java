/*
 * Adds one FaPurchaseRateLimitValidator to the validators of each run of this operation, with its
 * validation priority set to First before it is registered.
 */
package kd.fi.fa.opplugin.rateLimit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.fi.fa.opplugin.validator.FaPurchaseRateLimitValidator;

public class FaPurchaseBillRateLimitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        FaPurchaseRateLimitValidator validator = new FaPurchaseRateLimitValidator();
        validator.setValidatePriority(ValidatePriority.First);
        e.addValidator(validator);
    }
}
