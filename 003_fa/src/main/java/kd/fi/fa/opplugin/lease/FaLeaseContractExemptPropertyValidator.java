/*
 * Validator that adds no errors, so every entity passes it.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.entity.validate.AbstractValidator;

public class FaLeaseContractExemptPropertyValidator extends AbstractValidator {

    public void validate() {


    }
}
