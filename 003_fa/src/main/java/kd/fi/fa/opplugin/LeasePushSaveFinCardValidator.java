/*
 * Checks the financial accounting date of lease-derived financial cards when they are saved.
 * validate sorts each card into a lease list or an initial-lease list by its physical card's
 * source flag. It also maps every card that has a physical card by id, so errors can be attached
 * later. checkLease compares lease cards with the main book's latest closed period and current
 * period for the card's org. checkInitLease requires initial-lease cards to fall in the same
 * period as their contract's system switch date. Cards missing a date, book or period entry are
 * skipped.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * description: 来源于租赁合同/初始化租赁合同的财务卡片保存-财务入账日期校验
 */
public class LeasePushSaveFinCardValidator extends AbstractValidator {
	private static final Log log = LogFactory.getLog(LeasePushSaveFinCardValidator.class);

	@Override
	public void validate() {
		// 1、来源于租赁合同的财务卡片，财务入账日期不能在已关账期间内，且不能早于主账簿当前期间。
		// 2、来源于初始化租赁合同的财务卡片，财务入账日期必须与合同的系统切换日期在同一期间。
		List<DynamicObject> leasePushFinCardList = new ArrayList<>(dataEntities.length);
		List<DynamicObject> initLeasePushFinCardList = new ArrayList<>(dataEntities.length);
		Map<Long, ExtendedDataEntity> idToFin = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject finCardDyn = dataEntity.getDataEntity();
			DynamicObject realCard = finCardDyn.getDynamicObject("realcard");
			if (Objects.isNull(realCard)) {
				continue;
			}
			String realCardSourceFlag = realCard.getString("sourceflag");
			if (SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
				leasePushFinCardList.add(finCardDyn);
			}
			if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
				initLeasePushFinCardList.add(finCardDyn);
			}
			// Every card with a physical card is mapped, whatever its flag, so both checks can
			// look up the entity for any card in their list.
			idToFin.put(finCardDyn.getLong("id"), dataEntity);
		}
		// The two checks run independently, and each returns at once when its list is empty.
		checkLease(leasePushFinCardList, idToFin);
		checkInitLease(initLeasePushFinCardList, idToFin);
	}

	private void checkInitLease(List<DynamicObject> initLeasePushFinCardList,
								Map<Long, ExtendedDataEntity> idToFin) {

		if (CollectionUtils.isEmpty(initLeasePushFinCardList)) {
			return;
		}
		// Contract ids come from the physical card's srcbillid, so one query can load every switch
		// date.
		Set<Long> initLeaseContractIdSet = new HashSet<>(initLeasePushFinCardList.size());

		for (DynamicObject initLeasePushFinCard : initLeasePushFinCardList) {

			long bizPeriod = initLeasePushFinCard.getLong("bizperiod_id");
			// A card whose bizperiod_id is 0 adds no contract id. Unless another card shares its
			// contract, its switch date is then missing from the map and the second loop skips it.
			if (bizPeriod == 0) {
				continue;
			}

			// 初始化租赁合同Id
			DynamicObject realCard = initLeasePushFinCard.getDynamicObject("realcard");
			if (Objects.isNull(realCard)) {
				continue;
			}
			long initLeaseContractId = realCard.getLong("srcbillid");
			initLeaseContractIdSet.add(initLeaseContractId);
		}

		String selectFields = Fa.comma("id", "sysswitchdate");
		QFilter[] filters = {new QFilter("id", "in", initLeaseContractIdSet)};
		DynamicObjectCollection dynamicObjectCollection =
				QueryServiceHelper.query("fa_lease_contract", selectFields, filters);

		Map<Long, Date> initLeaseContractId2SysSwitchDateMap = new HashMap<>(dynamicObjectCollection.size());
		for (DynamicObject leaseContractDyn : dynamicObjectCollection) {
			long id = leaseContractDyn.getLong("id");
			Date sysSwitchDate = leaseContractDyn.getDate("sysswitchdate");
			initLeaseContractId2SysSwitchDateMap.put(id, sysSwitchDate);
		}

		for (DynamicObject initLeasePushFinCard : initLeasePushFinCardList) {

			// Cannot be null, because this list was filled only with cards whose physical card was
			// present.
			DynamicObject realCard = initLeasePushFinCard.getDynamicObject("realcard");
			Date finAccountDate = initLeasePushFinCard.getDate("finaccountdate");
			if (Objects.isNull(finAccountDate)) {
				continue;
			}
			long initLeaseContractId = realCard.getLong("srcbillid");
			Date sysSwitchDate = initLeaseContractId2SysSwitchDateMap.get(initLeaseContractId);
			if (Objects.isNull(sysSwitchDate)) {
				continue;
			}

			// 初始化租赁合同的系统切换日期 与 财务入账日期，必须在同一期间。
			DynamicObject assetBook = initLeasePushFinCard.getDynamicObject("assetbook");
			if (Objects.isNull(assetBook)) {
				continue;
			}

			long periodTypeId = assetBook.getLong("periodtype_id");
			// Finds the period that holds the switch date, in the asset book's period type. The
			// accounting date must lie within its begin and end dates, both inclusive. For
			// example, with a month period, a date on the period's last day passes and the day
			// after fails.
			DynamicObject periodFullObjByDate = PeriodUtil.getPeriodFullObjByDate(sysSwitchDate, periodTypeId);
			Date startDate = periodFullObjByDate.getDate("begindate");
			Date endDate = periodFullObjByDate.getDate("enddate");
			if (startDate.compareTo(finAccountDate) <= 0 && finAccountDate.compareTo(endDate) <= 0) {
				continue;
			}

			// The error is attached through the id map built in validate.
			long finCardId = initLeasePushFinCard.getLong("id");
			ExtendedDataEntity dataEntity = idToFin.get(finCardId);

			addErrorMessage(dataEntity, ResManager.loadKDString("来源于初始化租赁合同的财务卡片，财务入账日期必须与合同的系统切换日期在同一期间。",
					"LeasePushCardValidator_13", "fi-fa-opplugin", new Object[0]));
		}
	}

	private void checkLease(List<DynamicObject> leasePushFinCardList, Map<Long, ExtendedDataEntity> idToFin) {
		if (CollectionUtils.isEmpty(leasePushFinCardList)) {
			return;
		}
		// The orgs are gathered first so that all main books load in one call.
		Set<Long> orgIdSet = new HashSet<>(leasePushFinCardList.size());
		for (DynamicObject leasePushFinCard : leasePushFinCardList) {
			long orgId = leasePushFinCard.getLong("org_id");
			orgIdSet.add(orgId);
		}

		Collection<DynamicObject> books = FaUtils.getMainBookDyByOrgIds(orgIdSet);
		Map<Long, DynamicObject> orgId2MaxClosePeriodDynMap = new HashMap<>(books.size());
		Map<Long, DynamicObject> orgId2CurPeriodDynMap = new HashMap<>(books.size());
		for (DynamicObject book : books) {
			// Both maps are keyed by the book's org id; if two books share an org, the later one
			// replaces the earlier.
			orgId2MaxClosePeriodDynMap.put(book.getLong(Fa.id("org")), book.getDynamicObject("mxcloseperiod"));
			orgId2CurPeriodDynMap.put(book.getLong(Fa.id("org")), book.getDynamicObject("curperiod"));
		}

		if (CollectionUtils.isEmpty(leasePushFinCardList)) {
			return;
		}

		for (DynamicObject leasePushFinCard : leasePushFinCardList) {
			long orgId = leasePushFinCard.getLong("org_id");
			Date finAccountDate = leasePushFinCard.getDate("finaccountdate");
			if (Objects.isNull(finAccountDate)) {
				continue;
			}
			long finCardId = leasePushFinCard.getLong("id");
			ExtendedDataEntity dataEntity = idToFin.get(finCardId);

			DynamicObject maxClosePeriodDyn = orgId2MaxClosePeriodDynMap.get(orgId);
			// An org with no closed period, or no book at all, skips this check.
			if (Objects.nonNull(maxClosePeriodDyn)) {
				Date beginDate = maxClosePeriodDyn.getDate("begindate");
				Date endDate = maxClosePeriodDyn.getDate("enddate");
				// Both ends are inclusive, so an accounting date on the closed period's begin or
				// end date is reported.
				if (beginDate.compareTo(finAccountDate) <= 0 && finAccountDate.compareTo(endDate) <= 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("合同记账日期对应期间已关账，请先执行反关账。",
							"LeasePushCardValidator_12", "fi-fa-opplugin", new Object[0]));
				}
			}

			DynamicObject curPeriodDyn = orgId2CurPeriodDynMap.get(orgId);
			if (Objects.nonNull(curPeriodDyn)) {
				Date beginDate = curPeriodDyn.getDate("begindate");
				// Only a date strictly before the current period's begin date fails, so the begin
				// date itself passes. A card can receive both this error and the closed-period
				// error.
				if (finAccountDate.compareTo(beginDate) < 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("财务入账日期不能早于主账簿当前期间。",
									"LeasePushCardValidator_16", "fi-fa-opplugin", new Object[0]));
				}
			}
		}
	}
}
