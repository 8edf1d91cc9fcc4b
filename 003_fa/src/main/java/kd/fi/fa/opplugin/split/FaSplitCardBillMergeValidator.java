/*
 * Rejects a split when the split card was already merged in the split period, and skips the check
 * under tax depreciation. checkAboutMergeBill takes the master id of the split card and resolves
 * the period. It uses the bill's split period, or, when that id is 0, the main book's period for
 * the org and split date. It then asks the merge service which of the given master ids were merged
 * in that period; any result adds an error to the bill.
 */
package kd.fi.fa.opplugin.split;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.merge.impl.FaMergeBillServiceImpl;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 被合并卡片已经存在合并单据，不允许做拆分
 */
public class FaSplitCardBillMergeValidator extends AbstractValidator {

	@Override
	public void validate() {
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		if (isTaxDepre) {
			return;
		}
		// Each bill is checked on its own, and errors are added to that bill only.
		for (ExtendedDataEntity dataEntity : super.dataEntities) {
			this.checkAboutMergeBill(dataEntity);
		}
	}

	/**
	 * 合并状态校验：被合并拆分卡片本期已经做了合并不允许进行拆分
	 * 
	 * @param dataEntity
	 */
	private void checkAboutMergeBill(ExtendedDataEntity dataEntity) {
		DynamicObject splitBill = dataEntity.getDataEntity();
		Long realCardMasterId = null;
		DynamicObject splitCard = splitBill.getDynamicObject("split_realcard");
		// A bill with no split card is skipped without an error.
		if (splitCard == null) {
			return;
		}
		realCardMasterId = splitBill.getDynamicObject("split_realcard").getLong("masterid");
		Set<Long> realCardMasterIdSet = new HashSet<Long>(1);
		realCardMasterIdSet.add(realCardMasterId);
		Long periodId = splitBill.getLong(Fa.dot("splitperiod", "id"));
		// An id of 0 means no split period is set, so the period is derived from the org and the
		// split date through the main book.
		if((periodId == null || periodId.longValue() == 0L)) {
			// 拆分日期
			Date splitDate = splitBill.getDate("splitdate");
			// 组织
			Long orgId = splitBill.getLong(Fa.dot("org", "id"));
			periodId = PeriodUtil.getMainBookBizPeriodPK(orgId, splitDate);
		}
		IFaMergeBillService mergeBillService = new FaMergeBillServiceImpl();
		// The set holds only this card's master id, so any non-empty result means this card was
		// merged in the resolved period.
		Set<Long> resultSet = mergeBillService.findMergedInCards(realCardMasterIdSet, periodId);
		if (CollectionUtils.isNotEmpty(resultSet)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("被拆分卡片本期已经做过合并单业务，不允许做拆分。",
					"FaSplitCardBillMergeValidator_0", "fi-fa-opplugin",new Object[0]));
		}
	}

}
