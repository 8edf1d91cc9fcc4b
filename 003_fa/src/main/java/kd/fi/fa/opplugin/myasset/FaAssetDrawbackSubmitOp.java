/*
 * Submit plugin for drawback bills. It inherits the save plugin's field loading, entry filling and
 * status update. On top of the source-flag validator, it adds a check that each bill's asset org
 * has a storekeeper, and it adds the FaChangeApplyValidator.
 */
package kd.fi.fa.opplugin.myasset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaAssertOrgUtil;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;

/**
 * 资产退库 提交操作
 */
public class FaAssetDrawbackSubmitOp extends FaAssetDrawbackSaveOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the inherited source-flag validator ahead of the two added here.
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                    DynamicObject assetOrg = dynamicObject.getDynamicObject("assetorg");
                    Long assetOrgId = (Long) assetOrg.getPkValue();
                    DynamicObject assertStoreKeeper = FaAssertOrgUtil.getStoreKeeper(assetOrgId);
                    // Only a null storekeeper from FaAssertOrgUtil fails the bill, and each bill
                    // is checked on its own.
                    if (null == assertStoreKeeper) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("组织库管员为空，请联系管理员设置。",
                                "FaAssetDrawbackSubmitOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        });

        // 变动申请校验器
        e.addValidator(new FaChangeApplyValidator());
    }
}
