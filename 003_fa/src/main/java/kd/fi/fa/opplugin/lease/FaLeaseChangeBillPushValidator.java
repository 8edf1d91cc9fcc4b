/*
 * Checks lease change bills before they are pushed to an asset change bill. The else-if chain
 * gives each bill at most one error. A bill that is not audited fails first; after that, push
 * status B or C fails. Any other push status, such as A, passes.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 租赁变更单下推资产变更单校验：须已审核，且同步状态为待生成（A）：B 已生效无需生成，C 已生成
 */
public class FaLeaseChangeBillPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            // Each message includes the bill number, so errors in a batch name their own bill.
            if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("租赁变更单“%s”未审核，不能下推资产变更单。",
                        "FaLeaseChangeBillPushValidator_0", "fi-fa-opplugin"), billNo));
            } else if ("B".equals(bill.getString("pushstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("租赁变更单“%s”已生效，无需生成资产变更单。",
                        "FaLeaseChangeBillPushValidator_1", "fi-fa-opplugin"), billNo));
            } else if ("C".equals(bill.getString("pushstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("租赁变更单“%s”已生成资产变更单。",
                        "FaLeaseChangeBillPushValidator_2", "fi-fa-opplugin"), billNo));
            }
        }
    }
}
