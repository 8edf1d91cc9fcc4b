/*
 * Submit operation for restart bills. It inherits the whole save behaviour, including the
 * transaction step, and adds a migrate-date check and a submit check after the save validators.
 */
package kd.fi.fa.opplugin.restartrealbill;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillSubmitValidator;

/**
 * 资产重启单：提交
 */
public class FaReStartRealBillSubmitOp extends FaReStartRealBillSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new FaReStartRealBillSubmitValidator());
    }
}
