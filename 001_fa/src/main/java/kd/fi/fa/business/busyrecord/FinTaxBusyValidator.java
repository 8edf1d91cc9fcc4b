/*
 * Validator added by AbstractBusyRecordServicePlugin.onAddValidators. It returns at once for an
 * empty batch. Otherwise it judges the whole batch's entity type from the first bill only and
 * stops unless that type is in entity4TaxBusy.
 */
package kd.fi.fa.business.busyrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FinTaxBusyValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] bills = getDataEntities();
        if (bills.length == 0) {
            return ;
        }
        DynamicObject billtemp = bills[0].getDataEntity();
        String entityKey = billtemp.getDataEntityType().getName();
        //只处理税务业务相关的单据
        if (!AbstractBusyRecordServicePlugin.entity4TaxBusy.contains(entityKey)) {
            return ;
        }
    }

}
