/*
 * Submit operation for merge bills. It runs all of the save operation's validators and then
 * registers further validators, among them the split-card and restart-bill checks of this package.
 * Its transaction step runs the save step first and then sets voucherflag on each bill.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.validator.AddBizBookClosePeriodValidator;

public class FaMergeBillSubmitOp extends FaMergeBillSaveOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AddBizBookClosePeriodValidator("org", ""));
		e.addValidator(new FaMigrateDateValidator());
		// 校验1：合并日期校验
		e.addValidator(new FaMergeBillMergeDateValidator());
		// 校验2：减值校验
		e.addValidator(new FaMergeBillDevalueValidator());
		// 校验3：变动校验
		e.addValidator(new FaMergeBillChangeValidator());
		// 校验4：折旧调整校验
		e.addValidator(new FaMergeBillDepreAdjustValidator());
		//校验5 当期已被拆分的卡片不允许合并
		e.addValidator(new FaMergeBillSplitCardValidator());
		//校验6 减值政策校验
		e.addValidator(new FaMergeBillDevaluePolicyValidator());
		//校验7 清理校验
		e.addValidator(new FaMergeBillClearValidator());
		// 校验8：合并当期是否存在重启单
		e.addValidator(new FaMergeBillReStartRealBillValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if (isTaxDepre) {
			return;
		}
		super.beginOperationTransaction(e);

		DynamicObject[] bills = e.getDataEntities();
		// Runs only after the save step has finished its status, period and supplementary-field
		// updates.
		updateVoucherFlag(bills);
	}

	/**
	 * voucherflag is A when every out entry under the first in entry has the same asset category
	 * as the bill's real card, and B at the first mismatch; for example, categories 5, 5, 7
	 * against 5 give B. Other in entries are not read, and the bill needs at least one in entry.
	 */
	private void updateVoucherFlag(DynamicObject[] bills) {
		for(DynamicObject bill : bills){
			DynamicObject inRealCard = bill.getDynamicObject("realcard");
			long inAssetCatId = inRealCard.getLong(Fa.id("assetcat"));

			String voucherFlag = "A";
			DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");
			DynamicObject inEntry = inEntryEntity.get(0);
			DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
			for(DynamicObject outEntry : outEntryEntity){
				long outAssetCatId = outEntry.getDynamicObject("outrealcard").getLong(Fa.id("assetcat"));
				if(inAssetCatId != outAssetCatId){
					voucherFlag = "B";
					break;
				}
			}
			bill.set("voucherflag", voucherFlag);
		}
	}
}
