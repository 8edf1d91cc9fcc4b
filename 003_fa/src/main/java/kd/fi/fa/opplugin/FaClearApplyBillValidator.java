/*
 * Checks each clear apply bill in status C by looking up the clear bill generated from it (srcbill
 * equal to the bill, clearsource APPLY). It adds an error when that clear bill is audited (C) or
 * submitted (B). Bills in any other status, bills with no such clear bill, and clear bills in
 * other states all pass.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.dao.factory.FaClearBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

/**
* @description   资产清理申报单
*/
public class FaClearApplyBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject clearApplyCard = dataEntity.getDataEntity();
            // Only bills in status C are checked; every other status passes without a lookup.
            if(BillStatus.C.name().equals(clearApplyCard.get("billstatus"))){
                DynamicObject clearCard = FaClearBillDaoFactory.getInstance().queryOne(
                        FaDaoOrmImpl.comma(new String[]{"id", "billstatus"}),
                        new QFilter[]{new QFilter("srcbill", "=", clearApplyCard.getPkValue()),
                        new QFilter("clearsource", "=", "APPLY")});
                if(clearCard!= null){
                    // The audited case is reported first, then the submitted case; any other clear
                    // bill status gives no error.
                    if(BillStatus.C.name().equals(clearCard.get("billstatus"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("清理单已审核。", "FaClearApplyBillValidator_0", "fi-fa-opplugin", new Object[0]));
                    }else if(BillStatus.B.name().equals(clearCard.get("billstatus"))){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("清理单已提交。", "FaClearApplyBillValidator_1", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        }

    }
}
