/*
 * Stores "false" under the operation option variable ischeckctbotplk when validators are
 * registered, making that value visible to anything reading this operation's option.
 */
package kd.fi.fa.opplugin.botp;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class CtBotpOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperateOption option = this.getOption();
        option.setVariableValue("ischeckctbotplk", "false");
    }
}
