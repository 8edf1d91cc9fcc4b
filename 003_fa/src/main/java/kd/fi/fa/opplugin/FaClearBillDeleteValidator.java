/*
 * Rejects deletion of every clear bill whose clear source is not the manual-add value, adding one
 * error per bill. All checks are skipped when the tax-depreciation switch is true for the batch,
 * or when the option carries the deleteClearBillByUnAudit variable.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * 清理单删除校验器
 */
class FaClearBillDeleteValidator extends AbstractValidator {
	@Override
	public void validate() {
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(this.dataEntities);
		if(isTaxDepre){
			return;
		}
		boolean deleteClearBillByUnAudit = getOption().containsVariable("deleteClearBillByUnAudit");
		if (deleteClearBillByUnAudit) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// A null source becomes an empty string, which never matches ADDNEW, so such bills are
			// rejected too.
			String clearSouce = dataEntity.getValue("clearsource")==null ? "" :dataEntity.getValue("clearsource").toString();
			// 非手工新增的清理单不允许删除
			if (!FaClearSourceEnum.ADDNEW.toString().equalsIgnoreCase(clearSouce)) {
				String errorMsg = String.format(ResManager.loadKDString("清理单非手工新增，不允许删除。", "FaClearBillDeleteOp_0", "fi-fa-opplugin", new Object[0]),
						dataEntity.getValue("billno"));
				if(errorMsg!=null) {
					addMessage(dataEntity, errorMsg, ErrorLevel.Error);
				}
			}
		}
	}

}
