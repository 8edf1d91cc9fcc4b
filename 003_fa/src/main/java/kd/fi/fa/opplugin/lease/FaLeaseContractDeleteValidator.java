/*
 * Rejects deletion of every lease contract whose srccontract is set, which the message calls
 * contracts produced by renewal; contracts without one pass.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FaLeaseContractDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject leaseContract = dataEntity.getDataEntity();
            DynamicObject srcContract = leaseContract.getDynamicObject("srccontract");
            // Adds one error per such contract, and the loop goes on for the rest.
            if (srcContract != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("续租产生的合同不能手工删除。", "FaLeaseContractDeleteValidator_0", "fi-fa-opplugin", new Object[0]));
            }

        }

    }
}
