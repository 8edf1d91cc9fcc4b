/*
 * Blocks unaudit of real cards that are in the middle of business. Only cards whose business
 * status is ADD or READY pass, and every other card gets one error naming its number.
 */
package kd.fi.fa.opplugin.realcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 实物卡片反审核校验：正在做业务（业务状态不是新增或就绪）的卡片不能反审核
 */
public class FaRealCardUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject realCard = dataEntity.getDataEntity();
            // String.valueOf turns a null status into "null". That matches neither allowed name,
            // so a card with no status is blocked too.
            String bizStatus = String.valueOf(realCard.get("bizstatus"));
            if (!BizStatusEnum.ADD.name().equals(bizStatus) && !BizStatusEnum.READY.name().equals(bizStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("实物卡片“%s”正在进行业务处理，不能反审核。",
                        "FaRealCardUnAuditValidator_0", "fi-fa-opplugin"), realCard.getString("number")));
            }
        }
    }
}
