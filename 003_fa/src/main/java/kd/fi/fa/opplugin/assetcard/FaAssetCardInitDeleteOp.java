/*
 * Deletes initialization asset cards. The validator rejects a card when the asset book of a linked
 * financial card has status "C" or when the card has later business. It also runs
 * FinCardValidator's init-delete check and reports each message on the owning data entity.
 * handleFinCardsByBook deletes every fa_card_fin row whose realcard is among the asset card ids,
 * then calls DepreSplitSum.deduct on the financial cards.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.validator.FinCardValidator;

/**
 * @Description 初始化删除实物卡片
 */
public class FaAssetCardInitDeleteOp extends AbstractAssetCardOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the path down to the asset book so the validator can read it from each financial
		// card.
		List<String> fieldKeys = e.getFieldKeys();
		// 判断账簿是否已启用
		fieldKeys.add("finentry.fincard.assetbook.status");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 初始化删除实物卡片
		// ①判断是否启用：已经启用不能删除
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String operationName = this.getValidateContext().getOperateName();
				// Keys are positions in finCards; finCardOwners gives the data entity of each.
				Map<Integer, List<String>> errInfo = new HashMap<>(this.getDataEntities().length);
				// finCards and finCardOwners grow together, so position i in both refers to the
				// same financial card; errInfo keys use these positions.
				List<DynamicObject> finCards = new ArrayList<>(this.getDataEntities().length);
				List<ExtendedDataEntity> finCardOwners = new ArrayList<>(this.getDataEntities().length);
				for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
					DynamicObject assetCard = dataEntity.getDataEntity();
					DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");
					for (DynamicObject entry : finentry) {
						DynamicObject finCard = entry.getDynamicObject("fincard");
						finCards.add(finCard);
						finCardOwners.add(dataEntity);
						DynamicObject assetBook = finCard.getDynamicObject("assetbook");
						// When the book is enabled, the card is still kept in finCards, but the
						// later-business check is skipped for it.
						if (queryBookStatus(assetBook.getLong("masterid"))) {
							// 账簿已经启用，不允许删除
							addMessage(dataEntity, operationName, ResManager.loadKDString("资产账簿已经启用，不允许删除。",
									"FaAssetCardInitDeleteOp_0", "fi-fa-opplugin"), ErrorLevel.Error);
							continue;
						}

						// ②判断是否有后续业务
						Optional<String> checkResult = checkFutureBiz(finCard);
						if (checkResult.isPresent()) {
							// The placeholder is filled with the description returned by the
							// later-business check.
							String msg = String.format(
									ResManager.loadKDString("选择的卡片存在后续业务“%s”，无法删除。",
											"FaAssetCardInitDeleteOp_1", "fi-fa-opplugin"),
									checkResult.get());
							addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
						}
					}
					// Runs after each data entity over all financial cards gathered so far; putAll
					// replaces the entries for positions already present with the newest result.
					FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
					errInfo.putAll(validator.validateInitFinCardForDelete());
				}

				// Messages are mapped back to their data entity through finCardOwners at the same
				// position.
				for (int i = 0; i < finCards.size(); i++) {
					List<String> errMsg = errInfo.get(i);
					if (errMsg == null || errMsg.isEmpty()) {
						continue;
					}
					ExtendedDataEntity dataEntity = finCardOwners.get(i);
					errMsg.forEach(v -> this.addErrorMessage(dataEntity, v));
				}
			}
		});
	}

	/**
	 * Returns null; AbstractAssetFinCardValidator does nothing when given a null function.
	 */
	@Override
	protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
		return null;
	}

	@Override
	protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
		// One delete removes the financial cards of all given asset cards through a single in
		// filter.
		Object[] realcardIds = Arrays.stream(assetCards).map(dyn -> dyn.getLong("id")).toArray();
		DeleteServiceHelper.delete("fa_card_fin",
				new QFilter[] { new QFilter("realcard", "in", realcardIds) });
		new DepreSplitSum().deduct(finCards, true, false);
	}

	/**
	 * 判断账簿是否启用
	 * 
	 * @param masterid
	 * @return
	 */
	private Boolean queryBookStatus(Long masterid) {
		// Reads only the status of the fa_assetbook row with this masterid; the result is TRUE
		// only when the status equals "C".
		QFilter qStatus = new QFilter("masterid", "=", masterid);
		DynamicObject assetbook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "status",
				new QFilter[] { qStatus });

		String status = assetbook.getString("status");
		if (status.equals("C")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private Optional<String> checkFutureBiz(DynamicObject finCard) {
		DynamicObject realCard = finCard.getDynamicObject("realcard");
		// Reloads the asset card by masterid equal to the referenced card's key. It then collects
		// every fa_card_real id that shares that masterid, so the check covers all of those rows.
		realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid", realCard.getPkValue());
		Map<Object, DynamicObject> realCards = BusinessDataServiceHelper.loadFromCache("fa_card_real", "id", new QFilter[] { new QFilter("masterid", "=", realCard.getLong("masterid")) });
		Set<Object> realCardPkSet = realCards.keySet();
		Object orgId = finCard.get("org.id");

		// 后续业务校验
		FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, null,
				BusyTypeDetailEnum.REAL_FIN_CHG);
		futureBizChecker.setFromFin(true);
		Optional<String> result = futureBizChecker.checkWhenun();
		return result;
	}
}
