/*
 * Checks lease change bills on submit. All original lease contracts that the bills reference are
 * loaded in one batch from fa_lease_contract and indexed by id. Each bill is then passed, with its
 * original contract and the shared after-change contract, to
 * LeaseChangeBillValidator.validate4Submit, and the messages it returns become errors on that
 * bill.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;

public class FaLeaseChangeBillSubmitValidator extends AbstractValidator {


    /**
     * After-change contract passed to the check of every bill; it stays null unless
     * buildAftContract is called before validate runs.
     */
    private DynamicObject aftContract = null;

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public FaLeaseChangeBillSubmitValidator buildAftContract(DynamicObject aftContract) {
        this.aftContract = aftContract;
        return this;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        //一次性把原合同查出来
        List<Long> oriContractIds = new ArrayList<>(dataEntities.length);
        // Every bill must carry a lease contract; a null one ends the loop with an exception.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject orileaseContract = bill.getDynamicObject("leasecontract");
            oriContractIds.add(orileaseContract.getLong("id"));
        }
        DynamicObject[] changeBakContractArr = BusinessDataServiceHelper.load(oriContractIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        Map<Long, DynamicObject> id2OriLeaseContractMap = Arrays.stream(changeBakContractArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject oriLeaseContractId = bill.getDynamicObject("leasecontract");
            // If the batch load returned no contract for this id, null is passed on as the
            // original contract.
            DynamicObject oriLeaseContract = id2OriLeaseContractMap.get(oriLeaseContractId.getLong("id"));
            List<String> errorInfoList = LeaseChangeBillValidator.validate4Submit(bill, aftContract, oriLeaseContract);
            for (String errorInfo : errorInfoList) {
                addErrorMessage(dataEntity, errorInfo);
            }
        }
    }
}
