/*
 * Stops deletion of a storage place record that other data still refers to, adding one error for
 * each referenced record.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 存放地点 删除校验
 */
public class FaStorePlaceGroupDeleteValidator extends AbstractValidator
{

    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The reference lookup uses the record's own entity type name and primary key, so it
            // follows whichever entity the validator is attached to. The message shows the
            // record's number.
            String basedataEntityType = dynamicObject.getDataEntityType().getName();
            if (BaseDataRefrenceHelper.isRefrenced(basedataEntityType, dynamicObject.getPkValue()))
            {
                String message = String.format(ResManager.loadKDString("当前基础资料“%s”正在被引用，无法被删除。",
                    "FaStorePlaceGroupDeleteValidator_0", "fi-fa-opplugin",
                    new Object[0]), dynamicObject.get("number"));
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}
