/*
 * Blocks unaudit of asset apply bills once they have been pushed to any downstream bill. Every
 * field of the bill entity is loaded, and a validator asks the push tracker about each bill. Bills
 * with downstream results get an error, which stops their unaudit, while the others go through.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class FaAssetApplyUnAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field defined on the bill entity, so the whole bill is loaded for this
        // operation.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {


                // 已生成下游单据的不允许反审核
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject dyn = dataEntity.getDataEntity();
                    // The primary key is cast to Long, so the bill must use a numeric key.
                    boolean existsCard = BFTrackerServiceHelper.isPush("fa_asset_apply", (Long) dyn.getPkValue());
                    if (existsCard) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("已生成下游单据，不允许反审核。","FaAssetApplyUnAuditPlugin_0","fi-fa-opplugin",new Object[0]));
                    }
                }
            }
        });

    }
}
