/*
 * Rejects a merge bill when any of its real cards has a restart bill in the merge period. For each
 * bill the period falls back to the org's main-book current period. The bill's real card ids go to
 * CommonCheckUtils, and the ids it returns are turned into card numbers from fa_card_real, giving
 * one error per bill. Nothing is checked when the tax-depreciation switch is on for the batch.
 */
package kd.fi.fa.opplugin.merge;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;

public class FaMergeBillReStartRealBillValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The switch is read once for the whole batch, so a true result skips every bill, not only
		// some of them.
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		if (isTaxDepre) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject mergeBill = dataEntity.getDataEntity();
			DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
			long orgId = mergeBill.getLong(Fa.id("org"));
			// Without a merge period, the current period of the org's main book is used.
			if (mergePeriod == null) {
				mergePeriod = FaUtils.getMainBookDyByOrg(orgId).getDynamicObject("curperiod");
			}
			Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
			// The period's key is read as a long.
			Long mergePeriodId = Long.parseLong(mergePeriod.getPkValue().toString());
			//查询该组织下，合并当期存在重启单的实物卡片
			Set<Long> realCardIdSet = CommonCheckUtils.existsFaReStartRealBill(mergePeriodId, orgId, realCardIds);
			if(!realCardIdSet.isEmpty()){
				String numberFiled = "number";
				DynamicObjectCollection dynObjCollection = QueryServiceHelper.query("fa_card_real", numberFiled, new QFilter[] { new QFilter("id", "in", realCardIdSet) });
	            if(!dynObjCollection.isEmpty()) {
	                // Numbers are joined from a HashSet, so each appears once and their order in
	                // the message is not fixed.
	                Set<String> realCardNameSet = new HashSet<>(16);
	                for (DynamicObject dynObj : dynObjCollection) {
	                	realCardNameSet.add(dynObj.getString(numberFiled));
	                }
					addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("资产编码“%1$s”，合并当期存在重启单。", "FaMergeBillReStartRealBillValidator_0", "fi-fa-opplugin"),
							String.join(", ", realCardNameSet)));
	            }
			}
		}
	}
}
