/*
 * Runs the audit checks on restart bills. If FinSwitchUtils.isTaxDepre4Busy returns true for the
 * batch, nothing is checked. Otherwise each bill's org must have a book from
 * FaBizUtils.getAsstBookByOrg. Books are cached per org id, so several bills of one org trigger
 * only one lookup. Each bill then collects separate errors from CommonCheckUtils.checkDepSum and
 * from FaOpUtils.checkAssetBookDate on its restart date.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * desc: 重启单-审核校验器
 */
public class FaReStartRealBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        Map<Long,DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //重启单主单
            DynamicObject reStartRealBill = dataEntity.getDataEntity();
            DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org");
            Long orgId = orgDynObj.getLong("id");
            String orgName = orgDynObj.getString("name");
            String reStartRealBillNo = reStartRealBill.getString("billno");
            Date reStartDate = reStartRealBill.getDate("restartdate");//重启日期

            // The cache holds only non-null books. A missing book is never stored, because the
            // throw below ends validation at once.
            DynamicObject mainAssetBookDynObj  = orgId2MainBookMap.get(orgId);
            if (Objects.isNull(mainAssetBookDynObj)) {
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("id", "periodtype"));
                if (Objects.nonNull(mainAssetBookDynObj)) {
                    orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
                }
            }
            // This throws instead of adding an error, so one org without a book aborts the whole
            // batch. Bills after it are not checked.
            if(Objects.isNull(mainAssetBookDynObj)){
                throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。","FaReStartRealBillAuditValidator_0",
                        "fi-fa-opplugin"),orgName));
            }

            // A null result means the check passed. Any text returned is used as the error message
            // as it is.
            String errorStr1 = CommonCheckUtils.checkDepSum(orgId, reStartRealBillNo,reStartDate);
            if (errorStr1 != null) {
                addErrorMessage(dataEntity, errorStr1);
            }

            // The result is a string of book names whose current period does not cover
            // restartdate. An empty string means every book passed.
            String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(),"org", "restartdate");
            if (!bookNames.isEmpty()){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("记账日期不在账簿“%s”当前期间。", "FaReStartRealBillAuditValidator_3",
                        "fi-fa-opplugin"), bookNames));
            }

        }
    }
}
