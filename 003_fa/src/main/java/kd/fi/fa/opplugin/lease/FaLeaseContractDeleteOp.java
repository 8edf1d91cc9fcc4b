/*
 * Sets up deletion of lease contracts. Pay plan and term record references are skipped by the
 * reference check, and FaLeaseContractDeleteValidator runs unless the delete came with the
 * deleteFromUndoTermination or deleteAftChgBackupContract option.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.common.util.Fa;

public class FaLeaseContractDeleteOp extends AbstractOperationServicePlugIn {




    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads srccontract, which the delete validator checks.
        fieldKeys.add("srccontract");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //删除时忽略这几个实体的引用检查
        this.getOption().setVariableValue("ignorerefentityids", Fa.comma(new String[]{"fa_lease_pay_plan", "fa_lease_term_records"}));
        if(!getOption().containsVariable("deleteFromUndoTermination") && !getOption().containsVariable("deleteAftChgBackupContract")) {//撤销终止及删除变更后备份合同时不校验
            e.addValidator(new FaLeaseContractDeleteValidator());
        }
    }

}
