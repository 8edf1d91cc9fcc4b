/*
 * Save operation for merge bills (fa_mergebill). onPreparePropertys names the bill fields that the
 * validators and the transaction step read, and onAddValidators registers the checks run before
 * saving. beginOperationTransaction is skipped when the inherited isTaxDepre flag is true;
 * otherwise it moves card business statuses from the stored bill to the new one, updates the merge
 * period and processes the supplementary card fields. The submit operation extends this class and
 * reuses both hooks.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.FaBizBaseValidator;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaDayDepreValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;

public class FaMergeBillSaveOp extends AbstractBizCtrOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields added here are requested for the bills handed to the validators and to
		// beginOperationTransaction, so a new field read there should be added here too.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("type");
		fieldKeys.add("voucherflag");
		fieldKeys.add(Fa.dot("mergeperiod", "enddate"));

		fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
		fieldKeys.add(Fa.dot("inentryentity", "infincard"));
		fieldKeys.add(Fa.dot("inentryentity", "inoriginalval"));
		fieldKeys.add(Fa.dot("inentryentity", "inpreresidualval"));
		fieldKeys.add(Fa.dot("inentryentity", "indecval"));
		fieldKeys.add(Fa.dot("inentryentity", "incompfieldsv"));
		fieldKeys.add(Fa.dot("inentryentity", "inrealcardmasterid"));
		fieldKeys.add(Fa.dot("inentryentity", "indepreuse"));

		fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
		fieldKeys.add(Fa.dot("outentryentity", "outfincard"));
		fieldKeys.add(Fa.dot("outentryentity", "OUTREALCARDMASTERID"));
		fieldKeys.add(Fa.dot("outentryentity", "outcompfieldsv"));

		fieldKeys.add("createtime");
		fieldKeys.add("modifytime");
		fieldKeys.add("auditdate");

		fieldKeys.add("realcard");
		fieldKeys.add("org");
		fieldKeys.add("mergedate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaExitTaxEntriesValidator());
		//资产账簿检查校验器
		FaBizBaseValidator bizBaseValidator = new FaBizBaseValidator();
		e.addValidator(bizBaseValidator);
		// 组织账簿当前期间一致性校验器
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
				if (isTaxDepre) {
					return;
				}
				for (ExtendedDataEntity dataEntity : getDataEntities()) {
					DynamicObject mergeBill = dataEntity.getDataEntity();
					long orgId = mergeBill.getLong(Fa.id("org"));
					String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId);
					if (msg != null) {
						addErrorMessage(dataEntity, msg);
					}
				}
			}
		});
		e.addValidator(new FaMergeBillSaveValidator());
		// 变动申请单校验器
		e.addValidator(new FaChangeApplyValidator());
		// 日常折旧校验器
		e.addValidator(new FaDayDepreValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if (isTaxDepre) {
			return;
		}
		super.beginOperationTransaction(e);

		// 更新资产状态
		DynamicObject[] bills = e.getDataEntities();
		Object[] pkArray = Stream.of(bills).map(DataEntityBase::getPkValue).toArray(Object[]::new);
		// The bills are reloaded by primary key, which gives their stored version before this
		// save, so the next loop works on the cards each bill held before the edit.
		DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("fa_mergebill"));
		// 原单据的卡片恢复为就绪，当前单据的卡片置为合并中
		for(DynamicObject oldBill : oldBills){
			FaModiRealStatsUtils.updateMergeBillCardBizStatus(oldBill, BizStatusEnum.READY, BizStatusEnum.MERGING);
		}
		for(DynamicObject bill : bills){
			FaModiRealStatsUtils.updateMergeBillCardBizStatus(bill, BizStatusEnum.MERGING, BizStatusEnum.READY);
		}

		// 更新合并期间
		FaMergeBillUtils.updateMergePeriod(bills);

		// 处理合并卡片补充信息
		for (DynamicObject bill : bills) {
			FaMergeBillUtils.processMergeBillCompField(bill);
		}
	}
}
