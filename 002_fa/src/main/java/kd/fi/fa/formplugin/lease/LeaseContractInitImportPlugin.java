/*
 * Adapts the shared lease contract import for initialization contracts. An exemption flag present
 * in the import row is kept, and the inherited default runs only when that column is blank.
 * Validation uses the initialization-contract rules. A blank account date is filled from the
 * initialization confirm date.
 */
package kd.fi.fa.formplugin.lease;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.validator.lease.LeaseContractValidator;

/**
 * 租赁合同初始化导入插件
 */
public class LeaseContractInitImportPlugin extends AbstractLeaseContractImportPlugin {


    @Override
    protected void setIsExempt(ImportDataEventArgs e) {
        Object isExempt = e.getSourceData().get("isexempt");
        // A null or whitespace-only cell both count as missing, so only a non-blank imported value
        // survives.
        if (isExempt == null || StringUtils.isBlank(isExempt.toString())) {
            super.setIsExempt(e);
        }
    }

    @Override
    protected List<String> validate() {
        DynamicObject leaseContract = this.getModel().getDataEntity();
        // The returned messages come from the initialization-specific rule set rather than the one
        // used for ordinary contracts.
        return LeaseContractValidator.validateInitContractForImport(leaseContract);
    }

    @Override
    protected void fillAccountDate(ImportDataEventArgs e) {
        Object accountDate = e.getSourceData().get("accountdate");
        if (accountDate == null || StringUtils.isBlank(accountDate.toString())) {
            IObjWrapper iObjWrapper = buildObjWrapper();

            // 入账日期为空时，取初始化确认日期
            Object initConfirmDateObj = iObjWrapper.getValue("initconfirmdate");
            // If the initialization confirm date is also empty, the account date stays empty.
            if (initConfirmDateObj != null) {
                iObjWrapper.setValue("accountdate", (Date) (initConfirmDateObj));
            }
        }
    }


}
