/*
 * Saves storage place records as enabled and in status C, and registers
 * FaStorePlaceGroupSaveValidator to require a number and a name.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 存放地点 保存
 */
public class FaStorePlaceGroupSaveOp extends AbstractOperationServicePlugIn
{

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);
        for (DynamicObject dynamicObject : e.getDataEntities())
        {
            // These values overwrite whatever the records held before, so a save never keeps
            // another enable or status value.
            dynamicObject.set("enable", "1");
            dynamicObject.set("status", "C");
        }
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        // Only this validator is added here.
        e.addValidator(new FaStorePlaceGroupSaveValidator());
    }
}
