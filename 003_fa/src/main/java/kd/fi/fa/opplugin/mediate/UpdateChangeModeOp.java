/*
 * Guards the change-mode update so it applies only to records that do not yet have a change mode.
 * It loads the changemode field and registers an inline validator that rejects any entity whose
 * change mode is already filled in.
 */
package kd.fi.fa.opplugin.mediate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class UpdateChangeModeOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // changemode is added so the validator below can read it.
        fieldKeys.add("changemode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    DynamicObject changeMode = dataEntity.getDynamicObject("changemode");
                    // A reference counts as unset when it is null or has id 0. For example, id 0
                    // passes, while id 123 is rejected with the "cannot modify the existing change
                    // mode" message.
                    boolean emptyChangeMode = changeMode == null || changeMode.getLong("id") == 0;
                    if (!emptyChangeMode) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能修改原有增减方式。", "UpdateChangeModeOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                }

            }
        });
    }
}
