/*
 * Guards and prepares data asset cards being saved or modified. A validator rejects any card whose
 * organization yields no leaf organizations from FaPermissionUtils.getLeafOrgs with type "09". For
 * the "save" operation key only, each card is then rebuilt from its "entryentity" rows by
 * DataAssetUtil.buildDataAssetByDetail before the save transaction runs.
 */
package kd.fi.fa.opplugin.dataasset;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.dataasset.DataAssetUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;

/**
 * @Description: 对数据资产卡片的增改操作
 */
public class DataAssetSaveOp extends AbstractOperationServicePlugIn {

    @Override public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dataAsset = dataEntity.getDataEntity();
                    long orgId = dataAsset.getDynamicObject("org").getLong("id");
                    // Only this card's organization is passed in, so an empty result is read as
                    // that organization not being a leaf.
                    List<Long> assetUnitLeafList = FaPermissionUtils.getLeafOrgs(false, Collections.singletonList(orgId), "09");
                    // 资产组织非叶子节点不允许新增资产卡片
                    if(assetUnitLeafList.isEmpty()){
                        String message =  ResManager.loadKDString("当前资产组织非叶子节点，不能新增数据资产卡片。","DataAssetSaveOp_0",
                                "fi-fa-opplugin",new Object[0]);
                        // The error is attached to this card alone, so the loop goes on and every
                        // other card in the batch is still checked and reported separately.
                        this.addErrorMessage(dataEntity,message);
                    }
                }
            }
        });
    }

    @Override public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Other operation keys that reach this plug-in skip the rebuild entirely.
        if("save".equals(operationKey)){
            for (DynamicObject dataAsset : dataEntities) {
                // The card and its entry rows go together to the utility, which derives the card's
                // values from those rows.
                DynamicObjectCollection entryEntity = dataAsset.getDynamicObjectCollection("entryentity");
                // 根据分录构建数据资产
                DataAssetUtil.buildDataAssetByDetail(dataAsset, entryEntity);
            }
        }

    }

}
