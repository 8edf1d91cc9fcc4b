/*
 * Builds asset card datasets for reports, mainly the depreciation forecast. queryRptDataSet reads
 * finance card rows with a base field set plus extra columns. queryFinDataSet4DepreForecast and
 * queryDepreForecastDataSet share the same filter chain: organisation, depreciation use, the asset
 * book's current period, the forecast end period, and optional card-tag and API filters.
 * queryDepreForecastDataSet then gathers historical results from FaDepreUtil and forecast results
 * from DailyDepreImpl into one map keyed "org_depreuse_periodId". transData2DataSet flattens that
 * map into an in-memory dataset, which is left-joined to the card rows by card number.
 */
package kd.fi.fa.business.card;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

public class AssetCardQueryServiceHelper {

	//折旧预测查询最大行数参数
	private static final String KEY_DEPRE_FORECAST_QUERY_MAX = "depre.forecast.query.max";
	//折旧预测查询最大行数默认值
	private static final int DEFAULT_QUERY_MAX = 100000;

    /**
     * 根据条件从卡片财务信息表中查询数据
     *
     * @param algoKey         Algo
     * @param otherRealFields 实卡表多选的字段
     * @param finCardFilters  财务信息过滤条件
     * @return 数据集
     */
    public static DataSet queryRptDataSet(String algoKey, Set<String> otherRealFields, List<QFilter> finCardFilters) {
        // Fields come from getCurSelectedFieds, and the rows are left unsorted. finCardFilters
        // must not be null, because toArray is called on it directly.
        return QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", getCurSelectedFieds(otherRealFields),
                finCardFilters.toArray(new QFilter[0]), null);
    }
    

    /**
     * 查询符合预测条件的rpt数据集(卡片财务信息数据集)
     *
     * @param algoKey AlgoKey
     * @param queryParam 查询参数
     * @param isPageQuery 是否分页查询
     * @return 数据集
     */
    public static DataSet queryFinDataSet4DepreForecast(String algoKey, ReportQueryParam queryParam, boolean isPageQuery) {
        // Reads q_org, depreuse and q_period from the report filter. The asset book found by
        // organisation and depreciation use supplies the current period that every later filter
        // compares against.
        FilterInfo filterInfo = queryParam.getFilter();
        //资产组织
        long orgId = filterInfo.getLong("q_org");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //折旧用途
        long depreuseId = filterInfo.getLong("depreuse");
        //资产主体当前期间
        DynamicObject book = QueryServiceHelper.queryOne(
        		"fa_assetbook",
        		Fa.comma("basecurrency", "curperiod"), 
        		new QFilter[] { //
	                orgFilter, //
	                new QFilter("depreuse", "=", depreuseId)//
        		});
        Object curPeriodId = book.get("curperiod");
        //预计结束期间
        DynamicObject predictEndPeriod = filterInfo.getDynamicObject("q_period");
        //结束期间需要大于接收日期所在的期间
        String exp = "(%s <= ? and %s > ?) or (%s > ? and %s <= ? and %s = %s)";
        exp = String.format(exp,
        		"bizperiod",
        		"endperiod",
        		"bizperiod",
        		Fa.dot("fa_card_fin", "finaccountdate"),
        		"bizperiod",
        		"period");
	
		// The placeholders bind in order: three times the current period id, then the end date of
		// q_period.
		QFilter periodFilter = QFilter.of(exp, new Object[] {
				curPeriodId,
				curPeriodId,
				curPeriodId,
				predictEndPeriod.getDate("enddate")});
	
		QFilter filter = periodFilter;

        //过滤卡片主档标签及预测期间
        QFilter commFilter = filterInfo.getCommFilter("fa_card_real");
        // A card-tag filter is matched against non-backup real cards of the same organisation. The
        // finance query is then narrowed to their master ids.
        if (commFilter != null) {
            QFilter isBackFilter = new QFilter("isbak", "=", false); // 卡片信息查询，过滤备份数据
            DataSet realCardDataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_real", "masterid", new QFilter[]{commFilter, orgFilter, isBackFilter}, null);
            Set<Long> realMasterIds = new HashSet<>(16);
            for (Row row : realCardDataSet) {
                realMasterIds.add(row.getLong("masterid"));
            }
            // An empty id set would match nothing, so the method fails early with the "no cards"
            // message instead.
            if (realMasterIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片。", "AssetCardQueryServiceHelper_0", "fi-fa-business"));
            }
            filter = filter.and("realcardmasterid", "in", realMasterIds);
        }

        //过滤api调用中的附加条件
        QFilter apiFilter = filterInfo.getCommFilter("apiQueryFilter");

        //过滤期初导入的卡片
        QFilter notOriginalDataFilter = new QFilter("originaldata", "=", false);
        // Only cards with billstatus C are kept. The clearperiod condition keeps cards that have
        // no clear period (0) or that are cleared in or after the current period.
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(new QFilter("billstatus", "=", "C"));
        filterList.add(new QFilter("clearperiod", "=", 0L).or("clearperiod", ">=", curPeriodId));  
        filterList.add(new QFilter("org", "=", orgId));
        filterList.add(new QFilter("depreuse", "=", depreuseId));
        filterList.add(filter);
        filterList.add(apiFilter);
        filterList.add(notOriginalDataFilter);
        
        //如果不显示折旧方法是工作量法的，则需要在卡片中过滤掉
        boolean showWorkload = FaBillParamUtils.getBooleanValue(null, null, null, "depreforecast.show.workload");
        if(!showWorkload) {
        	filterList.add(new QFilter("depremethod.type", "!=","5"));
        }

        String selectFields = Fa.comma(
				Fa.dot("realcard", "id") + " realcard", "id fincard",
				"number number",
				"assetcat.number assetcat.number",
				"basecurrency currency");
        // The query fails when nothing matches. The "period" ordering given here is replaced by
        // the report's configured sort order just below.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", selectFields, filterList.toArray(new QFilter[filterList.size()]), "period");
        if (!dataSet.hasNext()) {
        	// 没有符合预测条件的卡片
            throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片。", "AssetCardQueryServiceHelper_0", "fi-fa-business"));
        }

        // 排序设置
        FaRptSortQueryService batchAndSortService = new FaRptSortQueryService("fa_rpt_depre_forecast", queryParam, "q_org", "q_period", null);
        dataSet = dataSet.orderBy(batchAndSortService.getUsedDetailBatchOrderString(true));

        if (isPageQuery) {
            // Paged queries return at most the configured row count from the first row. When the
            // parameter is not set, DEFAULT_QUERY_MAX is used.
            Integer limit = FaBillParamUtils.getIntegerValue(null, null, "fa_rpt_depre_forecast", KEY_DEPRE_FORECAST_QUERY_MAX);
            if (limit == null) {
                limit = DEFAULT_QUERY_MAX;
            }
            return dataSet.limit(0, limit);
        } else {
            return dataSet;
        }
    }


    /**
     * 查询符合预测条件的rpt数据集
     *
     * @param algoKey AlgoKey
     * @param queryParam 查询参数
     * @param otherRealFields 其他的附加字段
     * @param onlyLastPeriod true只获取预计期间的数据
     * @return 数据集
     */
    public static DataSet queryDepreForecastDataSet(String algoKey, ReportQueryParam queryParam, List<String> otherRealFields, boolean onlyLastPeriod) {
        // Uses the same filter chain as queryFinDataSet4DepreForecast, with three differences: the
        // date test uses realcard.realaccountdate, it does not exclude opening-import cards, and
        // it also reads q_startperiod.
        FilterInfo filterInfo = queryParam.getFilter();
        //资产组织
        long orgId = filterInfo.getLong("q_org");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //折旧用途
        long depreuseId = filterInfo.getLong("depreuse");
        //资产主体当前期间
        DynamicObject book = QueryServiceHelper.queryOne(
        		"fa_assetbook",
        		Fa.comma("basecurrency", "curperiod"), 
        		new QFilter[] { //
	                orgFilter, //
	                new QFilter("depreuse", "=", depreuseId)//
        		});
        Object curPeriodId = book.get("curperiod");
        //预计开始期间
        DynamicObject predictStartPeriod = filterInfo.getDynamicObject("q_startperiod");
        //预计结束期间
        DynamicObject predictEndPeriod = filterInfo.getDynamicObject("q_period");
		//当前期间小于接收日期所在的期间时，结束期间需要大于接收日期所在的期间
        String exp = "(%s <= ? and %s > ?) or (%s > ? and %s <= ? and %s = %s)";
        exp = String.format(exp,
        		"bizperiod",
        		"endperiod",
        		"bizperiod",
        		"realcard.realaccountdate",
        		"bizperiod",
        		"period");
		QFilter periodFilter = QFilter.of(exp, new Object[] {
				curPeriodId,
				curPeriodId,
				curPeriodId,
				predictEndPeriod.getDate("enddate")});

        //过滤卡片主档标签及预测期间
        QFilter commFilter = filterInfo.getCommFilter("fa_card_real");
        QFilter filter = periodFilter;
        if (commFilter != null) {
            QFilter isBackFilter = new QFilter("isbak", "=", false); // 卡片信息查询，过滤备份数据
            DataSet realCardDataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_real", "masterid", new QFilter[]{commFilter, orgFilter, isBackFilter}, null);
            Set<Long> realMasterIds = new HashSet<>(16);
            for (Row row : realCardDataSet) {
                realMasterIds.add(row.getLong("masterid"));
            }
            if (realMasterIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片。", "AssetCardQueryServiceHelper_0", "fi-fa-business"));
            }
            filter = filter.and("realcardmasterid", "in", realMasterIds);
        }
        //过滤api调用中的附加条件
        QFilter apiFilter = filterInfo.getCommFilter("apiQueryFilter");
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(new QFilter("billstatus", "=", "C"));
        filterList.add(new QFilter("clearperiod", "=", 0L).or("clearperiod", ">=", curPeriodId));
        filterList.add(new QFilter("org", "=", orgId));
        filterList.add(new QFilter("depreuse", "=", depreuseId));
        filterList.add(filter);
        filterList.add(apiFilter);

        //如果不显示折旧方法是工作量法的，则需要在卡片中过滤掉
        boolean showWorkload = FaBillParamUtils.getBooleanValue(null, null, null, "depreforecast.show.workload");
        if(!showWorkload) {
        	filterList.add(new QFilter("depremethod.type", "!=","5"));
        }
        
        String selectFields = Fa.comma(
				Fa.dot("realcard", "id") + " realcard", "id fincard",
				"number number", "bizperiod",
				"originalval", "accumdepre",
				"basecurrency currency",
				"period");

        // otherRealFields must be non-null. Its entries are appended as extra columns, and the
        // same names are selected again after the join.
        if (!otherRealFields.isEmpty()) {
        	selectFields += ("," + Fa.join(otherRealFields, ","));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", selectFields, filterList.toArray(new QFilter[filterList.size()]), null);

        // finCardNumSet stays null when neither a tag filter nor an API filter is present. In that
        // case null is what the history and prediction calls receive.
        Set<String> finCardNumSet = null;
        //上面查询出的结果为空 就不需要再计算了
        if (commFilter != null || apiFilter != null) {
            //查询结果的卡片编号作为后面数据预测的过滤条件
            DataSet finCardIdDataSet = dataSet.copy();
            finCardNumSet = new HashSet<>();
            for (Row row : finCardIdDataSet) {
                finCardNumSet.add(row.getString("number"));
            }
            finCardIdDataSet.close();
            if (finCardNumSet.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片。", "AssetCardQueryServiceHelper_0", "fi-fa-business"));
            }
        }

        /**
         * hashMap ：
         * 第一层 key资产组织_折旧用途_期间id
         * 第二层 key卡片编号
         * 第三层 预测返回的各项数据
         */
        Map<String, Map<String, Map<String, Object>>> orgPredictResult = new HashMap<>();

        //当startPeriod小于当前会计期间，需要将这段历史期间的数据计算了，然后再判断当前期间与预计结束期间的数据
        if (predictStartPeriod.getLong("id") < Long.parseLong(curPeriodId.toString())) {
            // Covers periods from the start period up to, but not including, the current one,
            // stepping through queryNeighborPeriod. For example, start 3 and current 5 gives
            // history for 3 and 4. The loop stops early if no next period exists.
            long queryPeriodId;
            queryPeriodId = predictStartPeriod.getLong("id");
            while (queryPeriodId < Long.parseLong(curPeriodId.toString())) {
                Map<String, Map<String, Object>> hisDepredData = FaDepreUtil.depreHisCardHandle(orgId, depreuseId, queryPeriodId, finCardNumSet);
                orgPredictResult.put(orgId +"_"+ depreuseId +"_"+ queryPeriodId, hisDepredData);
                DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(queryPeriodId, 1);
                if (nextPeriod == null) {
                    break;
                }
                queryPeriodId = nextPeriod.getLong("id");
            }
        }

        Map<String, Object> customParam = queryParam.getCustomParam();
        Object ignoreUseStatusObj = customParam.get("ignoreUseStatus");
        // A missing ignoreUseStatus entry counts as false. Any value that is present must be a
        // Boolean, or the cast fails.
        boolean ignoreUseStatus = ignoreUseStatusObj == null ? false : (boolean)ignoreUseStatusObj;

        //折旧预测
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(false, "fa_rpt_depre_forecast");
        // The forecast result uses the same key format as the history entries. putAll lets a
        // forecast entry replace a history entry that has the same key.
        DailyDepreImpl.DeprePredictParam predictParam =
                new DailyDepreImpl.DeprePredictParam(orgId, depreuseId,
                        predictEndPeriod, true, true, finCardNumSet);
        predictParam.setIgnoreUseStatus(ignoreUseStatus);
        Map<String, Map<String, Map<String, Object>>> predictResult = dailyDepreImpl.predictPeriodDepe(predictParam);
        if (predictResult != null && predictResult.size() > 0) {
            orgPredictResult.putAll(predictResult);
        }

        //预测开始期间及预测结束期间的结果key
        StringBuilder keycurperiodSb = new StringBuilder();
        // The start-period key must match a map key exactly. If there is no result for the start
        // period, the method stops with that period's number in the message.
        keycurperiodSb.append(orgId).append("_").append(depreuseId).append("_").append(predictStartPeriod.getPkValue());
        String key_curperiod = keycurperiodSb.toString();
        StringBuilder keyPreperiodSb = new StringBuilder();
        keyPreperiodSb.append(orgId).append("_").append(depreuseId).append("_").append(predictEndPeriod.getLong("id"));
        Map<String, Map<String, Object>> predictCurPeriodResultValue = orgPredictResult.get(key_curperiod);
        //预测开始期间的预测结果为空，提示数据为空
        if (predictCurPeriodResultValue == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("会计期间“%s”预测数据为空。", "AssetCardQueryServiceHelper_1", "fi-fa-business"),
                    predictStartPeriod.getString("number")));
        }
        // For each card, computes the accumulated depreciation before the start period as that
        // period's accumdepre minus its monthdepre. For example, 1200 − 100 gives 1100.
        // transData2DataSet uses this as the baseline.
        Collection<Map<String, Object>> predictCurPeriodResult = predictCurPeriodResultValue.values();
        Map<String, BigDecimal> curPeriodPreDepreMap = new HashMap<>(16);
        for (Map<String, Object> curPredictRs : predictCurPeriodResult) {
            BigDecimal monthdepre = (BigDecimal) curPredictRs.get("monthdepre");
            BigDecimal accumdepre = (BigDecimal) curPredictRs.get("accumdepre");
            BigDecimal predictBeginDepre = accumdepre.subtract(monthdepre);
            curPeriodPreDepreMap.put((String) curPredictRs.get("number"), predictBeginDepre);
        }

        Algo algo = Algo.create(algoKey);
        // The field order must match the row positions written in transData2DataSet. fields.length
        // (15) is passed so the row arrays have the right size.
        Field[] fields = new Field[]{
                new Field("periodnumber", DataType.LongType),
                new Field("number", DataType.StringType),
                new Field("predictOriginalval", DataType.BigDecimalType),
                new Field("predictDepre", DataType.BigDecimalType),
                new Field("predictAccumDepre", DataType.BigDecimalType),
                new Field("predictNetWorth", DataType.BigDecimalType),
                new Field("predictdecval", DataType.BigDecimalType),
                new Field("predictNetAmount", DataType.BigDecimalType),
                new Field("preaddupyeardepre", DataType.BigDecimalType),
                new Field("preusingamount", DataType.BigDecimalType),
                new Field("predepredamount", DataType.BigDecimalType),
                new Field("preresidualval", DataType.BigDecimalType),
                new Field("preremainderamount", DataType.BigDecimalType),
                new Field("monthdepre", DataType.BigDecimalType),
                new Field("prehisadddepreamt", DataType.BigDecimalType) };
        RowMeta rowMeta = new RowMeta(fields);
        DataSetBuilder builder2 = algo.createDataSetBuilder(rowMeta);
        /**
         * 第一层 key资产组织_折旧用途_期间id
         * 第二层 key卡片编号
         * 第三层 预测返回的各项数据
         */
        orgPredictResult.forEach((k,v) -> {
            if (v == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("会计期间“%s”预测数据为空。", "AssetCardQueryServiceHelper_1", "fi-fa-business"),
                        predictEndPeriod.getString("name")));
            }
            long periodId = Long.parseLong(k.substring(k.lastIndexOf("_") + 1));
            // 只查询最后一个期间的数据
            if (onlyLastPeriod && periodId != predictEndPeriod.getLong("id")) {
                return;
            }
            transData2DataSet(builder2, fields.length, periodId, v, curPeriodPreDepreMap);
        });

        DataSet sumDataSet = builder2.build();
		// The column list mixes columns from the card dataset (realcard, number, fincard, currency
		// and the extra fields) with columns from the forecast rows. The left join on number
		// yields one row per card and period. Rows whose predicted depreciation is null or zero
		// are dropped.
		List<String> lst = new ArrayList<>(8 + otherRealFields.size());
        lst.add("periodnumber");
        lst.add("predictDepre");
        lst.add("monthdepre");
        lst.add("predictOriginalval");
        lst.add("predictAccumDepre");
        lst.add("predictNetWorth");
        lst.add("predictdecval");
        lst.add("predictNetAmount");
        lst.add("realcard");
        lst.add("number");
        lst.add("fincard");
        lst.add("preaddupyeardepre");
        lst.add("preusingamount");
        lst.add("predepredamount");
        lst.add("preresidualval");
        lst.add("preremainderamount");
        lst.add("prehisadddepreamt");
        lst.add("currency");
        lst.addAll(otherRealFields);
        sumDataSet = dataSet.leftJoin(sumDataSet)
                .on("number", "number")
                .select(lst.toArray(new String[0]))
                .finish().filter("predictdepre != null and predictdepre != 0");
        
        //只取最后一个期间时，预测折旧额取开始期间起各期本期折旧的合计
        if(onlyLastPeriod) {
        	lst.remove("predictDepre");
        	 DataSetBuilder predictBuilder = Algo.create(algoKey).createDataSetBuilder(
             		new RowMeta(new Field[] { new Field("periodId",
     						DataType.LongType),new Field("number", DataType.StringType),new Field("predictAmount",DataType.BigDecimalType)}));

     		orgPredictResult.forEach((k,v) -> {
     			long periodId = Long.parseLong(k.substring(k.lastIndexOf("_") + 1));
     			if (periodId < predictStartPeriod.getLong("id")) {
                    return;
                }

     			for(Map.Entry<String, Map<String, Object>> cardPredictMap : v.entrySet()) {

     				String number = cardPredictMap.getKey();
     				Map<String, Object> data = cardPredictMap.getValue();
     				Object curmonthdepre = data.get("monthdepre");
     				predictBuilder.append(new Object[]{periodId,number, curmonthdepre});

     			}
     		});

     		DataSet predictDataSet = predictBuilder.build();
     		// Grouping by number leaves one summed amount per card. That amount is joined onto the
     		// single end-period row each card has at this point.
     		predictDataSet = predictDataSet.groupBy(new String[] { "number" }).sum("predictAmount").finish();
     		
     		sumDataSet = sumDataSet.leftJoin(predictDataSet)
                    .on("number", "number")
                    .select(lst.toArray(new String[0]), new String[] { "predictAmount predictDepre" })
                    .finish()
                    .filter("predictDepre != null and predictDepre != 0")
					.orderBy(new String[] { "periodnumber" });
        
 		
        	return sumDataSet;
        }

        // Without onlyLastPeriod, forecast periods before the start period are removed. That
        // happens, for example, when the start period is after the current one. Rows are ordered
        // by period id.
        return sumDataSet.filter("predictdepre != null and predictdepre != 0 and periodnumber >=" + predictStartPeriod.getLong("id"))
				.orderBy(new String[] { "periodnumber" });
    }

    /**
     * Writes one row per card for a period. Position 0 is the period id, position 1 is the card
     * number, and the remaining positions follow the field list built in
     * queryDepreForecastDataSet. accumdepre, preusingamount and depredamount must be present,
     * because they are used in subtraction.
     */
    public static void transData2DataSet(DataSetBuilder builder, int fieldLength, long periodId, Map<String, Map<String, Object>> predictResultValue,
                                         Map<String, BigDecimal> curPeriodPreDepreMap) {
        Collection<Map<String, Object>> predictResult = predictResultValue.values();
        if (!predictResult.isEmpty()) {
            for (Map<String, Object> predictRs : predictResult) {
                Object[] row = new Object[fieldLength];
                String number = (String)predictRs.get("number");
                BigDecimal accumdepre = (BigDecimal)predictRs.get("accumdepre");
                // A card with no start-period baseline starts from zero. Its predicted
                // depreciation then equals its full accumulated depreciation.
                BigDecimal accumdepreBegin = curPeriodPreDepreMap.get(number);
                if (accumdepreBegin == null) {
                    accumdepreBegin = BigDecimal.ZERO;
                }

                BigDecimal preUsingAmount = (BigDecimal)predictRs.get("preusingamount");
                BigDecimal preDepredAmount = (BigDecimal)predictRs.get("depredamount");
                // The remaining amount is the planned usage minus the usage already depreciated.
                // For example, 1000 − 400 gives 600.
                BigDecimal preRemainderAmount = preUsingAmount.subtract(preDepredAmount);
                BigDecimal monthdepre = (BigDecimal)predictRs.get("monthdepre");
                BigDecimal hisadddepreamt = (BigDecimal)predictRs.get("hisadddepreamt");
                
                // The offset skips the period id in position 0, so row[1 + offset] lands in the
                // predictOriginalval field.
                int offset = 1;
                row[0] = periodId;
                row[offset] = number;
                row[1 + offset] = predictRs.get("originalval");

                // Depreciation accumulated since the start period. For example, a baseline of 1100
                // and a period accumdepre of 1400 give 300.
                row[2 + offset] = accumdepre.subtract(accumdepreBegin);
                row[3 + offset] = accumdepre;
                row[4 + offset] = predictRs.get("networth");
                row[5 + offset] = predictRs.get("decval");
                row[6 + offset] = predictRs.get("netamount");
                row[7 + offset] = predictRs.get("addupyeardepre");
                row[8 + offset] = preUsingAmount;
                row[9 + offset] = preDepredAmount;
                row[10 + offset] = predictRs.get("preresidualval");
                row[11 + offset] = preRemainderAmount;
                row[12 + offset] = monthdepre;
                row[13 + offset] = hisadddepreamt;
                builder.append(row);
            }
        }
    }


    /**
     * The set removes duplicates, so an extra field that repeats id, number or bizperiod is
     * selected only once. HashSet order is unspecified, so the column order is not fixed. A null
     * argument yields just the three base fields.
     */
    private static String getCurSelectedFieds(Set<String> otherRealFields) {
        Set<String> result = new HashSet<>(10);
        result.add("id");
        result.add("number");
        result.add("bizperiod");
        if (otherRealFields != null) {
            result.addAll(otherRealFields);
        }
        return String.join(",", result);
    }
}
