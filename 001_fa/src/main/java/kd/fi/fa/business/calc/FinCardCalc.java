/*
 * Static calculations for asset card amounts: net worth, net amount, exchange rate, original
 * values and estimated residual value. The set methods read fields through an IObjWrapper, write
 * the result back (as a string, except the exchange rate) and return it, or return null when an
 * input is missing. Chained fields depend on call order: setNetAmount reads the networth that
 * setNetWorth writes, and setPurOriginalValue reads the currencyrate that setCurrencyRate writes.
 * The net residual rate comes from the asset policy for a book and asset category. It is found by
 * a single query, by a batch lookup per depreciation system, or by matching the longest prefix of
 * the category long number against policy rows.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 *	卡片管理计算类
 */
public class FinCardCalc {

	/**
	 *	设置净值，并将计算结果返回到obiWrapper中
	 */
	public static BigDecimal setNetWorth(IObjWrapper obiWrapper){
		Object obj1=obiWrapper.getValue("originalval");
		Object obj2=obiWrapper.getValue("accumdepre");
		BigDecimal result = null;
		if (null!=obj2 && null!=obj1){
			// Example: originalval 1000 and accumdepre 300 give 700, written as "700".
			result=((BigDecimal) obj1).subtract((BigDecimal) obj2);
			obiWrapper.setValue("networth", result.toString());
		}
		return result;
	}

	/**
	 *	设置预估残值，并将计算结果返回到iobjWrapper中
	 */
	public static BigDecimal setPreResidualVal(IObjWrapper objWrapper, boolean isNeedQuery,
			DynamicObject currency) {
		BigDecimal result = null;
		DynamicObject dynObj = objWrapper.getDynamicObject();
		BigDecimal originalVal = dynObj.getBigDecimal("originalval");
		BigDecimal netResidualValRate = dynObj.getBigDecimal("netresidualvalrate");;
		// A null or zero rate on the card falls back to the policy lookup. That lookup may return
		// null, which skips the calculation.
		if (netResidualValRate == null || BigDecimal.ZERO.compareTo(netResidualValRate) == 0){
			netResidualValRate = getNetResidualValRate(dynObj, isNeedQuery);
		}
		// With no currency, amounts are rounded to 2 decimal places.
		int currencyAmtprecision = currency == null ? 2 : currency.getInt("amtprecision");
		if (netResidualValRate!=null && null!=originalVal){
			// The int argument of divide(BigDecimal, int) is a rounding mode (4 is ROUND_HALF_UP),
			// not a scale, so the quotient keeps the product's scale. For example, 1000.00 × 5.00
			// = 5000.0000, which divided by 100 gives 50.0000, and setScale turns that into 50.00.
			result = originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), 4);
			result = result.setScale(currencyAmtprecision, RoundingMode.HALF_UP);
			objWrapper.setValue("preresidualval", result.toString());
		}
		return result;
	}

	/**
	 * 计算预估残值,返回计算结果.
	 * @param originalVal 原币原值
	 * @param netResidualValRate 净残值率
	 * @param currency 币别
	 * @return 预估残值
	 */
	public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal netResidualValRate, DynamicObject currency) {
		// Unlike the other residual calculations, a missing value or rate yields zero rather than
		// null.
		BigDecimal preResidualVal = BigDecimal.ZERO;
		if (originalVal != null && netResidualValRate != null) {
			int precision = currency == null ? 2 : currency.getInt("amtprecision");
			preResidualVal = originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), 4);
			preResidualVal = preResidualVal.setScale(precision, RoundingMode.HALF_UP);
		}
		return preResidualVal;
	}

	/**
	 * 批量获取卡片净残值率
	 * @param finCards 卡片
	 * @return 净残值率
	 */
	public static Map<Long,BigDecimal> getNetResidualValRate(DynamicObject[] finCards){
		// Result maps asset category id to net residual rate. An empty or null input gives an
		// empty map.
		if (finCards == null || finCards.length == 0){
			return new HashMap<>(0);
		}
		Set<Long> assetCatIdSet = new HashSet<>(finCards.length);
		long assetBookId = 0;
		for (DynamicObject finCard : finCards) {
			DynamicObject assetCat = finCard.getDynamicObject("assetcat");
			assetCatIdSet.add(assetCat.getLong("id"));
			// Only the first card's book is used (0 means not yet set), so the whole batch is
			// resolved against that one book.
			if (assetBookId == 0){
				assetBookId = finCard.getLong("assetbook_id");
			}
		}

		QFilter[] filters = new QFilter("id", "=", assetBookId).toArray();
		Long depreSystemId = 0L;
		try (DataSet ds = QueryServiceHelper.queryDataSet(FinCardCalc.class.getName() + ".getNetResidualValRate", "fa_assetbook", "depresystem", filters, null)) {
			// If the book is not found, depreSystemId stays 0. If several rows came back, the last
			// one would win.
			for (Row row : ds) {
				depreSystemId = row.getLong("depresystem");
			}
		}
		Set<Long> depreSystemIdSet = new HashSet<>(1);
		depreSystemIdSet.add(depreSystemId);

		Map<Long, Map<Long, DynamicObject>> depreSystemPolicyEntryMap = AssetPolicyUtil.getPolicyByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet, false);
		Map<Long,BigDecimal> result = new HashMap<>(finCards.length);
		Map<Long, DynamicObject> assetCatPolicyMap = depreSystemPolicyEntryMap.get(depreSystemId);
		if (assetCatPolicyMap == null){
			return result;
		}
		// The keys come from the policy map, not from the cards, so a card category with no policy
		// row is simply absent from the result.
		for (Map.Entry<Long, DynamicObject> entry : assetCatPolicyMap.entrySet()) {
			Long assetCatId = entry.getKey();
			DynamicObject policyEntryRow = entry.getValue();
			BigDecimal netResidualValRate = policyEntryRow.getBigDecimal("netresidualvalrate");
			result.put(assetCatId, netResidualValRate);
		}
		return result;
	}

	/**
	 * 根据卡片上的帐簿和资产分类对应的净残值率计算预估残值
	 * @param assetBook 帐簿
	 * @param assetCat 资产分类
	 * @param currency 币别
	 * @param originalVal 原值
	 * @return 预估残值
	 */
	public static BigDecimal getPreResidualVal(DynamicObject assetBook, DynamicObject assetCat, DynamicObject currency,
			BigDecimal originalVal) {
		BigDecimal result = null;
		// A null currency returns null before any rate lookup. A missing rate or original value
		// also returns null.
		if (currency == null) {
			return null;
		}
		BigDecimal netResidualValRate = FinCardCalc.getNetResidualValRate(assetBook, assetCat);
		int currencyAmtprecision = currency.getInt("amtprecision");
		if (netResidualValRate != null && null != originalVal) {
			result = originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), 4);
			result = result.setScale(currencyAmtprecision, RoundingMode.HALF_UP);
		}
		return result;
	}

	@SdkDeprecated
	public static BigDecimal getNetResidualValRate(DynamicObject dynObj, boolean isNeedQuery) {
		DynamicObject assetBookDO = dynObj.getDynamicObject("assetbook");
		DynamicObject assetCatDO = dynObj.getDynamicObject("assetcat");
		// A card without a category gets a zero rate. The book must be present, because its
		// primary key is read next.
		if (assetCatDO == null) {
			return BigDecimal.ZERO;
		}
		DynamicObject assetPolicy = AssetPolicyUtil.getByBookAndCat(assetBookDO.getPkValue(), assetCatDO.getPkValue());
		// No policy for the book and category gives null, which differs from the zero returned for
		// a missing category.
		return assetPolicy == null ? null : assetPolicy.getBigDecimal("netresidualvalrate");
	}

	public static BigDecimal getNetResidualValRate(DynamicObject assetBook, DynamicObject assetCat) {
		// If either the book or the category is null, the rate is zero. A null policy gives null.
		if (assetBook != null && assetCat != null) {
			DynamicObject assetPolicy = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), assetCat.getPkValue());
			return assetPolicy == null ? null : assetPolicy.getBigDecimal("netresidualvalrate");
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 获取卡片的净残值率.<br>
	 *	1.根据卡片上的账薄,找到对应的账薄策略.<br>
	 *	2.在账簿策略表体中,取资产分类长编码为卡片分类长编码前缀的行里,长编码最长的一行的净残值率<br>
	 * @param finObj 卡片数据对象
	 * @param longnumberMap 资产分类id-资产分类长编码
	 * @param bookIdAndassetPolicyIdCache 账簿-账簿策略
	 * @param depresystemCache 账簿策略-账簿策略表体数据
	 * @return 计算的净残值
	 */
	public static BigDecimal getNetResidualValRate(DynamicObject finObj, Map<String, String> longnumberMap, Map<String,String> bookIdAndassetPolicyIdCache, Map<String, DynamicObjectCollection> depresystemCache) {
		DynamicObject assetBookDO = finObj.getDynamicObject("assetbook");
		DynamicObject assetCatDO = finObj.getDynamicObject("assetcat");
		if (assetCatDO == null) {
			return BigDecimal.ZERO;
		}
		// The map is keyed by the category id as a string. An unknown id gives a zero rate.
		String cateLongNumber = longnumberMap.get( assetCatDO.getString("id"));
		if (cateLongNumber == null) {
			return BigDecimal.ZERO;
		}
		String policyId = bookIdAndassetPolicyIdCache.get(String.valueOf(assetBookDO.getPkValue()));
		
		DynamicObjectCollection entrysDOC = depresystemCache.get(policyId);
		Optional<DynamicObject> entryOp = entrysDOC.stream()
				.filter(v->{
					String onumber=v.getString("assetcat.longnumber");
					// Adding "." to both sides stops sibling codes from matching. For example,
					// "01.10." does not start with "01.1.", while "01.10.05." does start with
					// "01.10.".
					return (cateLongNumber + ".").startsWith(onumber + ".");
				})
				.reduce((u,v)->{
					int len_u=u.getString("assetcat.longnumber").length();
					int len_v=v.getString("assetcat.longnumber").length();
					if(len_u>len_v) {
						return u;
					}
					return v;
				});
		// When no policy row matches the category, the result is null.
		return entryOp.map(
					v->v.getBigDecimal("netresidualvalrate"))
				.orElse(null);
	}


	/**
	 *	设置净额，并将计算结果返回到obiWrapper中
	 */
	public static BigDecimal setNetAmount(IObjWrapper obiWrapper){
		Object obj1=obiWrapper.getValue("networth");
		Object obj2=obiWrapper.getValue("decval");
		BigDecimal result = null;
		if (null!=obj2 && null!=obj1){
			// Example: networth 700 minus decval 100 gives 600.
			result=((BigDecimal) obj1).subtract((BigDecimal) obj2);
			obiWrapper.setValue("netamount", result.toString());
		}
		return result;
	}


	/**
	 *	设置汇率，如果币别是本位币，则汇率设置为1，如果不是，则查询汇率
	 */
	public static boolean setCurrencyRate(IObjWrapper obiWrapper){
		DynamicObject dynObj=obiWrapper.getDynamicObject();
		DynamicObject currency=dynObj.getDynamicObject("currency");
		DynamicObject assetBook=dynObj.getDynamicObject("assetbook");
		DynamicObject exchangetable=assetBook.getDynamicObject("exchangetable");
		// The base currency comes from the book, queried by its primary key, rather than from the
		// card.
		DynamicObject baseCurrency=FaAssetBookDaoFactory.getInstance().queryCurrencyByBook(assetBook.getPkValue());
		boolean result=false;
		if (null!=currency && null!=baseCurrency){
			// Currencies are compared by number. When they match, the rate is fixed at 1 and the
			// method returns true.
			if (currency.getString("number").equals(baseCurrency.getString("number"))){
				obiWrapper.setValue("currencyrate", new BigDecimal(1).toString());
				result=true;
			}
			else{
				// Converts from the card currency to the book's base currency at finaccountdate,
				// using the book's exchange table. This branch returns false even when a rate is
				// written.
				Object exchangeRateValue=getExchangeRate(exchangetable,baseCurrency,currency,(Date)obiWrapper.getValue("finaccountdate"));
				obiWrapper.setValue("currencyrate", exchangeRateValue);
			}
		}
		return result;
	}


	/**
	 * 获取币别源汇率
	 *
	 * @param exchangetable 汇率表
	 * @param destCurrency 目标币别
	 * @param srcCurrency 源币别
	 * @param date 汇率日
	 * @return 对应的汇率
	 */
	private static Object getExchangeRate(DynamicObject exchangetable, DynamicObject destCurrency, DynamicObject srcCurrency, Date date) {
		Long sourceCurrencyID = (Long) srcCurrency.getPkValue();
		Long targetCurrencyID = (Long) destCurrency.getPkValue();
		Long exchangeTableID = (Long) exchangetable.getPkValue();
		return BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, date);
	}

	/**
	 *	设置原币原值，并将计算结果返回到obiWrapper中
	 */
	public static BigDecimal setPurOriginalValue(IObjWrapper obiWrapper){
		Object obj1=obiWrapper.getValue("currencyrate");
		Object obj2=obiWrapper.getValue("originalamount");
		BigDecimal result = null;
		if (null!=obj2 && null!=obj1){
			// Example: rate 7 × originalamount 100 writes originalval 700.
			result=((BigDecimal) obj1).multiply((BigDecimal) obj2);
			obiWrapper.setValue("originalval", result.toString());
		}
		return result;
	}

	/**
	 *	设置原币原值，并将计算结果返回到obiWrapper中
	 */
	public static BigDecimal setOriginalVal(IObjWrapper objWrapper){
		Object obj2=objWrapper.getValue("puroriginalval");
		Object obj1=objWrapper.getValue("originalval");
		BigDecimal result = null;
		// Copies puroriginalval only when originalval is empty or zero, so a non-zero original
		// value already on the card is kept.
		if (null!=obj2 && (obj1==null || BigDecimal.ZERO.compareTo((BigDecimal) obj1)==0)){
			result=(BigDecimal) obj2;
			objWrapper.setValue("originalval", result.toString());
		}
		return result;
	}

	/**
	 * 根据资产策略，找到一个合适的资产类别
	 * @param depresystemId 折旧制度id
	 * @param assetCat 资产分类
	 * @return 匹配的资产策略表体行
	 */
	public static DynamicObject getAssetPolicyEntryByBook(long depresystemId, DynamicObject assetCat){
		// ThreadCache keyed by the depreciation system id, so repeated calls in the same thread
		// reuse one loaded depreciation system.
		DynamicObject deprePolicy = ThreadCache.get(depresystemId, () -> BusinessDataServiceHelper.loadSingle(depresystemId, EntityMetadataCache.getDataEntityType("fa_depresystem")));

		String cardAssetCatLongNumber = assetCat.getString("longnumber");

		DynamicObjectCollection entrysDOC = deprePolicy.getDynamicObjectCollection("assetpolicy_entry");

		DynamicObject selectedRow = null;
		// 999 is a starting value larger than any expected length difference. The smallest
		// difference, meaning the closest ancestor category, wins.
		int index = 999;
		for (int i = 0; i < entrysDOC.size(); i++) {
			DynamicObject wholeRow = entrysDOC.get(i);
			DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");
			String rowAssetCatNumber = rowAssetCat.getString("longnumber");
			// Same "."-suffix prefix rule as the cached lookup. For example, card "01.02.03"
			// matches rows "01" (difference 6) and "01.02" (difference 3), and "01.02" is
			// selected.
			if ((cardAssetCatLongNumber + ".").startsWith(rowAssetCatNumber + ".")){
				int differenceLength = cardAssetCatLongNumber.length() - rowAssetCatNumber.length();
				// An exact category match ends the search at once.
				if (differenceLength == 0){
					selectedRow = wholeRow;
					break;
				}
				// Strict comparison keeps the first of equally close rows, unlike the
				// longest-match reduce above, which keeps the last. No match returns null.
				if (differenceLength < index) {
					index = differenceLength;
					selectedRow = wholeRow;
				}
			}
		}
		return selectedRow;
	}
}
