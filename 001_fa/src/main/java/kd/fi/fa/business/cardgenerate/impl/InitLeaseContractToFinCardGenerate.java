/*
 * Builds financial asset cards from lease contracts at initialization: the inherited card builder
 * creates the cards, then each card is filled from the contract matched to its real card id. That
 * fill covers original value, usage months, accounting date, residual value, depreciation figures
 * and lease liability amounts. Net worth and net amount are computed through a wrapper around the
 * card only after the value and depreciation fields are written. A day-based depreciation method
 * is loaded once and reused for every card whose contract depreciates by day.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;

public class InitLeaseContractToFinCardGenerate extends AbstractFinCardGenerate {
	@Override
	protected List<DynamicObject> generate(List<DynamicObject> dynamicInventory,
										   Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard) {
		//合同转固卡片
		List<DynamicObject> finCards = getFinCardDynamicObject(dynamicInventory, orgAssetbooksMap, finCardType, billHeadType,
				realCardTableId, finCardAndrealCard);
		// The map is keyed by real card id, the same key each generated card's realcard reference
		// is looked up by below.
		Map<Long, DynamicObject> oriValMap = LeaseContractToFinCardGenerate.getOriginalVal(dynamicInventory);
		//设置原值
		setOriginalValue(finCards, oriValMap);
		//写租赁负债金额字段
		LeaseContractToFinCardGenerate.setPaymentItemAmountToFinCards(finCards, dynamicInventory);
		return finCards;
	}

	private void setOriginalValue(List<DynamicObject> finCards,
								  Map<Long, DynamicObject> oriValMap) {
		// Loaded once before the loop instead of per card, and applied only to cards whose
		// contract depreciation type is the day type.
		DynamicObject dayDepreMethod  =BusinessDataServiceHelper.loadSingle("fa_depremethod", new QFilter[] { new QFilter("type", "=", "51") });
		for (DynamicObject finCard : finCards) {
			long realCardId = finCard.getDynamicObject("realcard").getLong("id");
			// Cards whose real card has no contract entry keep the values the card builder gave
			// them.
			if (oriValMap.containsKey(realCardId)) {

				DynamicObject contract = oriValMap.get(realCardId);
				//设置租赁卡片字段
				LeaseContractToFinCardGenerate.setLeaseAmount(finCard,contract);

				BigDecimal originalVal = contract.getBigDecimal("leaseassets");
				setValToCard(finCard, "originalval", originalVal);
				long preUsingAmount =contract.getLong("depremonths");
				setValToCard(finCard, "preusingamount", preUsingAmount);
				//初始化且无业务期间（业务状态为开始时）
				if (finCard.getLong("bizperiod_id") == 0) {
					setValToCard(finCard, "finaccountdate", contract.getDate("accountdate"));
					//初始化且有业务期间（业务状态为开始时）：
				} else {
					setValToCard(finCard, "finaccountdate", contract.getDate("sysswitchdate"));
				}
				//预计残值
				DynamicObject assetBook = finCard.getDynamicObject("assetbook");
				long depReSys = assetBook.getDynamicObject("depresystem").getLong("id");
				DynamicObject assetCat=finCard.getDynamicObject("assetcat");
				// The policy entry is found from the book's depreciation system and the card's
				// asset category; with no entry, preresidualval is left unset.
				DynamicObject result = getAssetPolicyEntryByBook(depReSys,assetCat);
				if(result!=null){
					BigDecimal netResidualValRate = result.getBigDecimal("netresidualvalrate");
					DynamicObject currency = assetBook.getDynamicObject("basecurrency");
					int precision = currency.getInt("amtprecision");
					// The rate is a percentage: original value 10000 at rate 5 gives 50000 / 100 =
					// 500, rounded half-up, then scaled to the base currency's amount precision,
					// e.g. 500.00 for precision 2.
					setValToCard(finCard, "preresidualval",(originalVal.multiply(netResidualValRate)).divide(new BigDecimal(100),4).setScale(precision, 4));
				}
				//累计折旧
				BigDecimal assetsAccumDep = contract.getBigDecimal("assetsaccumdepre");
				setValToCard(finCard, "accumdepre", assetsAccumDep);
				//已折旧期间
				long hasDepReMonths = contract.getLong("hasdepremonths");
				setValToCard(finCard, "depredamount", hasDepReMonths);
				//本年累计已折旧额
				BigDecimal assetsAddUpYearDepRe = contract.getBigDecimal("assetsaddupyeardepre");
				setValToCard(finCard, "addupyeardepre", assetsAddUpYearDepRe);

				IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
				//资产净值
				setValToCard(finCard, "networth", FinCardCalc.setNetWorth(objWrapper));
				//账面价值
				setValToCard(finCard, "netamount", FinCardCalc.setNetAmount(objWrapper));

				//合同折旧方式为按日时，卡片使用日折旧方法
				String	contractDepreType = contract.getString("depretype");
				// Contracts of any other depreciation type leave the card's existing depreciation
				// method unchanged.
				if (LeaseContractDepreTypeEnum.DAY.getValue().equals(contractDepreType)) {
					setValToCard(finCard, "depremethod", dayDepreMethod);
				}
			}
		}
	}
}
