package kd.fi.fa.business.service.api;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由业务单据生成资产变更单（fa_change_dept）：保存、提交并审核
 */
public interface AssetChangeBillGenService {

    /**
     * option 变量 IGNORE_SAVE=true 时变更单已保存，只做提交和审核
     */
    void doGenerateWithSave(OperateOption option, DynamicObject changeBill);
}
