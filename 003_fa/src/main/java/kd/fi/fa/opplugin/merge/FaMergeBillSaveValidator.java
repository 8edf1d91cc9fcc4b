/*
 * Validates merge bills on save unless the tax-depreciation switch is on for the batch. For each
 * bill, checkCardValidator first checks the real cards: an expensed or lease-contract source, a
 * data-card source, and later business after the merge date. It then checks their current
 * financial cards: the account date against each book's current period, and a zero original value.
 * After that, every in-entry is checked so that its residual value does not exceed its original
 * value. Each failed check adds its own error, so one bill can collect several.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 合并单校验
 */
public class FaMergeBillSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		if (isTaxDepre) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 卡片校验
			checkCardValidator(dataEntity);

			DynamicObject mergeBill = dataEntity.getDataEntity();
			DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
			for (DynamicObject inEntry : inEntryEntity) {
				// 转入净残值不能大于转入原值
				BigDecimal inOriginalVal = inEntry.getBigDecimal("inoriginalval");
				BigDecimal inPreResidualVal = inEntry.getBigDecimal("inpreresidualval");
				// Equal values pass: original 100 with residual 100 is accepted, while original
				// 100 with residual 120 gets an error naming the entry's depreciation use.
				if (inOriginalVal.compareTo(inPreResidualVal) < 0) {
					addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("折旧用途为“%1$s”的转入分录，转入净残值大于转入原值。", "FaMergeBillSaveValidator_0", "fi-fa-opplugin"),
							inEntry.getString(Fa.dot("indepreuse", "name"))));
				}
			}
		}
	}

	/**
	 * Errors are added to the given entity rather than returned; the same real card id set drives
	 * the card query, the later-business check and the financial card query.
	 */
	private void checkCardValidator(ExtendedDataEntity dataEntity) {
		DynamicObject mergeBill = dataEntity.getDataEntity();
		Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
		String queryField = Fa.comma("id", "number", "bizstatus", "sourceflag", "justrealcard");
		DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", queryField, new QFilter[] { new QFilter("id", "in", realCardIds) });
		//租赁合同不允许此业务
		List<String> leaseContractSourceFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
		for (DynamicObject realCard : realCards) {
			String sourceFlag = realCard.getString("sourceflag");
			if(leaseContractSourceFlag.contains(sourceFlag)){
				addErrorMessage(dataEntity,String.format(ResManager.loadKDString("资产编码[%s]是费用化资产不允许做该业务。", "FaMergeBillSaveValidator_1", "fi-fa-opplugin"),
						realCard.getString("number")));
			}
			boolean isJustRealCard = realCard.getBoolean("justrealcard");
			if(isJustRealCard){
				addErrorMessage(dataEntity,String.format(ResManager.loadKDString("资产编码[%s]是费用化资产不允许做该业务。", "FaMergeBillSaveValidator_1", "fi-fa-opplugin"),
						realCard.getString("number")));
			}
			if (SourceFlagEnum.DATAASSET.name().equals(sourceFlag))  {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("资产编码“%s”建卡方式为“数据卡片”，不支持做该业务。", "FaMergeBillSaveValidator_2", "fi-fa-opplugin"),
						realCard.getString("number")));
			}
		}
		//期后检查
		long orgId = mergeBill.getLong(Fa.id("org"));
		// The checker gets the bill's own key, a copy of the card ids and the merge date, and when
		// it finds later business it returns the text put into the error.
		Optional<String> optional = new FutureBizChecker(mergeBill.getPkValue(), orgId, new HashSet<>(realCardIds),
				mergeBill.getDate("mergedate"), BusyTypeDetailEnum.REAL_FIN_CHG).check();
		if(optional.isPresent()) {
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。", "FaMergeBillSaveValidator_3", "fi-fa-opplugin"),
					optional.get()));
		}
		// The bill's header real card; financial cards of this card are exempt from the
		// zero-original-value check below.
		long realCardId = mergeBill.getLong(Fa.id("realcard"));
		DynamicObjectCollection books = FaBizUtils.getAllBookByOrg(orgId);
		// Maps each depreciation use to its book's current period begin date; Collectors.toMap
		// throws if two books of the org share a depreciation use or if a begin date is null.
		Map<Long, Date> depreUse2CurPeriodBeginDate = books.stream().collect(Collectors.toMap(v -> v.getLong("depreuse"), v -> v.getDate("begindate")));
		//查询实物卡片对应的当前财务卡片
		DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
				Fa.comma("depreuse", "number", "realcard", "originalval", "finaccountdate", Fa.dot("depreuse", "name")),
				new QFilter[] { new QFilter("realcardmasterid", "in", realCardIds), new QFilter("depreuse", "in", depreUse2CurPeriodBeginDate.keySet()),
						new QFilter("endperiod", "=", 99999999999L) });
		for (DynamicObject finCard : finCards) {
			Long depreUseId = finCard.getLong("depreuse");
			Date finAccountDate = finCard.getDate("finaccountdate");
			// The query is limited to depreciation uses in the map, so this lookup finds a date
			// for each row.
			Date curPeriodBeginDate = depreUse2CurPeriodBeginDate.get(depreUseId);
			boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
			// With a period beginning on 1 March, an account date of 1 March or later gets an
			// error, while 28 February passes; the check is off when enableCurPeriodSplit is true
			// for the org.
			if (!finAccountDate.before(curPeriodBeginDate) && !enableCurPeriodBiz) {
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("资产编码“%1$s”入账日期不在账簿“%2$s”当前期间之前。", "FaMergeBillSaveValidator_4", "fi-fa-opplugin"),
						finCard.getString("number"), finCard.getString(Fa.dot("depreuse", "name"))));
			}
			long finRealCardId = finCard.getLong("realcard");
			if (finRealCardId != realCardId) {
				BigDecimal original = finCard.getBigDecimal("originalval");
				if (original.compareTo(BigDecimal.ZERO) == 0) {
					addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("资产编码“%1$s”对应的折旧用途“%2$s”原值为0。", "FaMergeBillSaveValidator_5", "fi-fa-opplugin"),
							finCard.getString("number"), finCard.getString(Fa.dot("depreuse", "name"))));
				}
			}
		}
	}
}
