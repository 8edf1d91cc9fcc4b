/*
 * Rejects storage place group records saved without a number or a name, adding one localized error
 * for each missing field.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 存放地点 保存校验器
 */
public class FaStorePlaceGroupSaveValidator extends AbstractValidator
{
    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            if (StringUtils.isBlank(dataEntity.getValue("number")))
            {
                // The message comes from the fi-fa-opplugin resource under key _0 for the number
                // and key _1 for the name.
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("请填写编码。", "FaStorePlaceGroupSaveValidator_0",
                        "fi-fa-opplugin", new Object[0]));
            }
            // This is checked separately from the number, not as an else, so a record missing both
            // fields gets two errors in one pass.
            if (StringUtils.isBlank(dataEntity.getValue("name")))
            {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("存放地点不能为空。", "FaStorePlaceGroupSaveValidator_1",
                        "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}
