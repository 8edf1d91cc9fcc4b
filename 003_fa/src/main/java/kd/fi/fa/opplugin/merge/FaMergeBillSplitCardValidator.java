/*
 * Blocks merging cards that took part as the split card of an asset split bill in the merge
 * period. The split bills are queried by that period's key and the bill's real card ids, and the
 * split card numbers form one error per bill. Nothing is checked when the tax-depreciation switch
 * is on.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaUtils;

public class FaMergeBillSplitCardValidator extends AbstractValidator {


	@Override
	public void validate() {
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		if (isTaxDepre) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject mergeBill = dataEntity.getDataEntity();
			DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
			// With no merge period, the current period of the org's main book is used. This needs
			// the org to have a main book.
			if(mergePeriod == null){
				mergePeriod = FaUtils.getMainBookDyByOrg(mergeBill.getDynamicObject("org").getLong("id")).getDynamicObject("curperiod");
			}
			Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
			// Only split bills whose splitperiod equals the merge period are found; bills of other
			// periods do not block the merge.
			DynamicObjectCollection splitBills = QueryServiceHelper.query("fa_assetsplitbill","split_realcard.number",new QFilter[] {new QFilter("splitperiod", "=", mergePeriod.getPkValue()),
					new QFilter("split_realcard","in",ids)});
			// Several split bills for one card give one number, since the numbers go into a set.
			Set<String> numbers = splitBills.stream().map(v -> v.getString("split_realcard.number")).collect(Collectors.toSet());
			if(!numbers.isEmpty()){
				String numbersStr = String.join("、", numbers);
				// The count picks the plural or the singular message; the numbers are joined with
				// an ideographic comma in set order.
				if(numbers.size() >1){
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("下列卡片编码：%s 当期作为被拆分卡片参与过拆分，不允许做合并业务；", "FaMergeBillSplitCardValidator_0", "fi-fa-opplugin"), numbersStr));
				}else{
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码：%s 当期作为被拆分卡片参与过拆分，不允许做合并业务；", "FaMergeBillSplitCardValidator_1", "fi-fa-opplugin"), numbersStr));
				}
			}
		}
	}
}
