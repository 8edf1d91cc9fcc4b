/*
 * Checks that the cards on each change bill may be operated on and exist at the change date. The
 * batch is skipped under tax depreciation; otherwise the main book of every bill's org is loaded
 * in one call, and bills whose org has none are skipped. For each remaining bill,
 * FaOpUtils.checkDoOperable runs on the realentry cards for the change type detail, an error is
 * added when no field entry carries a card, and, when changedate is set, the realentry card
 * numbers that FaUtils.getRealCardCurFin4Numbers does not return are reported.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * description: 变更单可操作性校验器
 *
 */
public class FaChangeBillCheckDoOperableValidator extends AbstractValidator {

	@Override
	public void validate() {

		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		// 税法折旧不需要处理
		if (isTaxDepre) {
			return;
		}

		Set<Long> orgIds = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity)
				.map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
		Map<Long, DynamicObject> orgId2MainBook = FaBizUtils.loadMainBookByOrgIds(orgIds);

		// Created once and passed to every getRealCardCurFin4Numbers call, so anything that method
		// puts in it is seen by later bills in the batch.
		Map<Long, Set<DynamicObject>> periodTypeId2Periods = new HashMap<>(dataEntities.length);

		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject bill = dataEntity.getDataEntity();
			Long orgId = bill.getDynamicObject("org").getLong("id");
			DynamicObject mainBook = orgId2MainBook.get(orgId);
			if (mainBook == null) {
				continue;
			}

			// 按变更类型明细校验卡片可操作性
			DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
			BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);

			FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "realentry",
					"realcard.masterid", "fa_change_dept", changeTypeDetail);

			// A bill without any card on its field entries gets this error but still goes on to
			// the date check below.
			boolean hasCard = this.getCardChangeMap(bill);
			if (!hasCard) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("变更前后的值没有变化。",
						"FaChangeBillSaveOp_0", "fi-fa-opplugin", new Object[0]));
			}
			
			// 校验卡片在变更日期下是否存在
			Date changeDate = bill.getDate("changedate");
			DynamicObjectCollection realEntry = bill.getDynamicObjectCollection("realentry");
			Set<String> numbers = realEntry.stream().map(v -> v.getDynamicObject("realcard").getString("number"))
					.collect(Collectors.toSet());

			// Without a change date the existence check cannot run, so only the checks above
			// apply.
			if (changeDate == null) {
				continue;
			}

			Set<String> existCards = FaUtils.getRealCardCurFin4Numbers(mainBook, periodTypeId2Periods, changeDate, orgId,
					numbers);

			// errCount counts realentry rows, so a card listed on two rows is counted and named
			// twice.
			int errCount = 0;
			StringBuilder sb = new StringBuilder();
			for (DynamicObject real : realEntry) {
				String number = real.getDynamicObject("realcard").getString("number");
				if (!existCards.contains(number)) {
					++errCount;

					if (sb.length() > 0) {
						sb.append("、");
					}
					sb.append(number);
				}
			}
			if (sb.length() > 0) {
				String errorMessage = FaUtils.getErrorRealCardMsg(errCount, sb.toString());
				this.addErrorMessage(dataEntity, errorMessage);
			}
		}

	}

	/**
	 * Returns true as soon as any field entry has a realcard1, and false for an empty entry list.
	 */
	private boolean getCardChangeMap(DynamicObject dyBill) {
		DynamicObjectCollection dys = dyBill.getDynamicObjectCollection("fieldentry");
		for (DynamicObject dy : dys) {
			DynamicObject realCard = dy.getDynamicObject("realcard1");
			if (realCard != null) {
				return true;
			}
		}
		return false;
	}

}
