/*
 * Rejects saving a warning setting whose entry rows name the same asset category more than once;
 * onPreparePropertys loads each row's category so the validator can compare ids.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class FapWarnSettingSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.assetcategory");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : this.getDataEntities()) {
                    DynamicObject basedata = entity.getDataEntity();
                    DynamicObjectCollection entry = basedata.getDynamicObjectCollection("entryentity");
                    // Collects the category ids seen so far, in row order; rows without a category
                    // are ignored, so blank rows never clash.
                    List<Long> assetcatIds = new ArrayList<>(entry.size());
                    for (DynamicObject row : entry) {
                        DynamicObject assetcategory = row.getDynamicObject("assetcategory");
                        if (assetcategory == null) {
                            continue;
                        }
                        if (!assetcatIds.contains(assetcategory.getLong("id"))) {
                            assetcatIds.add(assetcategory.getLong("id"));
                        } else {
                            String name = assetcategory.getString("name");
                            String msg = String.format(ResManager.loadKDString("“资产类别” 值 “%s” 已存在，请输入其他值。", "FapWarnSettingSaveOp_1", "fi-fa-opplugin", new Object[0]), name);
                            this.addErrorMessage(entity, msg);
                        }
                    }
                }
            }
        });
    }
}
