/*
 * Runs two fixed-asset queries for callers that pass a loose parameter map: a card list as of one
 * period, and a depreciation forecast over a range of periods. Both entry points first call
 * checkParams, which resolves organisation, depreciation use, asset book and periods from ids or
 * numbers into an AssetCardQueryParam, throwing KDBizException with a shared prefix when a value
 * is missing or unknown. The card list builds QFilters, fetches a DataSet through
 * AssetCardQueryServiceHelper, can drop cards cleared by clear bills, rewrites period-dependent
 * columns and flattens rows into maps. The forecast passes a ReportQueryParam to the forecast
 * helper and maps each row to fixed keys, caching period numbers per instance.
 */
package kd.fi.fa.mservice.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.card.AssetCardQueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.card.AssetCardQueryParam;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.service.FaCardListService;

/**
 * Keeps no per-call state; errorPrefix and the period number cache live as long as the instance,
 * so repeated calls reuse cached period numbers.
 */
public class FaCardListServiceImpl implements FaCardListService {

    /**
     * Loaded once in the constructor and put in front of every validation message thrown by
     * checkParams and checkPeriod.
     */
    private String errorPrefix;
    /**
     * These type keys tell checkParams and checkPeriod which map keys to read:
     * periodId/periodNumber and fields for the card list, start and end period keys and
     * extBaseField for the forecast.
     */
    private final static String RPT_TYPE_CARD_LIST = "fa_rpt_card_list";
    private final static String RPT_TYPE_DEPRE_FORECAST = "rpt_depre_forecast";

    public FaCardListServiceImpl() {
        this.errorPrefix = ResManager.loadKDString("查询参数不正确：", "FaCardListServiceImpl_0", "fi-fa-mservice");
    }

    @Override
    public List<Map<String, Object>> queryAssetCard(Map<String, Object> queryParamMap) {
        AssetCardQueryParam queryParam = checkParams(RPT_TYPE_CARD_LIST, queryParamMap);
        QFilter qorg = new QFilter("org", QCP.equals, queryParam.getOrgId());
        QFilter qdepreUse = new QFilter("depreuse", QCP.equals, queryParam.getDepreUseId());
        List<QFilter> finCardFilters = new ArrayList<>();
        // The book is found by the organisation and by the depreciation use that checkParams took
        // from the resolved book; only its base currency is used below, for every output row.
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(
                "fa_assetbook", "id,basecurrency,periodtype",
                new QFilter[]{qorg, qdepreUse});
        DynamicObject currency = assetBook.getDynamicObject("basecurrency");
        currency.getPkValue();
        finCardFilters.add(qorg);
        finCardFilters.add(qdepreUse);
        // Unless the caller set includeUnAudit, only cards whose billstatus is C are kept.
        if (!queryParam.isIncludeUnAudit()) {
            finCardFilters.add(new QFilter("billstatus", QCP.equals, BillStatus.C.toString()));
        }
        // The two conditions keep cards that are live at the query period: endperiod strictly
        // after it and bizperiod at or before it. Example with query period id 5: a card with
        // bizperiod 3 and endperiod 9 is kept, but one with endperiod 5 is not.
        finCardFilters.add(new QFilter("endperiod", QCP.large_than, queryParam.getStartPeriod().getPkValue()));
        finCardFilters.add(new QFilter("bizperiod", QCP.less_equals, queryParam.getStartPeriod().getPkValue()));
        // With the last argument true, clearperiod is read as a field name, so each row compares
        // its own bizperiod with its own clearperiod; rows with clearperiod 0 pass through the or
        // branch.
        if(!queryParam.isIncludeClearCard()) {
            finCardFilters.add(new QFilter("bizperiod", QCP.less_than, "clearperiod", true)
                    .or(new QFilter("clearperiod", QCP.equals, 0L)));
        }
        // Comes from the caller's otherFilters string, which checkParams parses into a single
        // QFilter; it is ANDed with the filters above.
        if (queryParam.getOtherFilters() != null) {
            finCardFilters.addAll(queryParam.getOtherFilters());
        }
        // Both are declared outside the try so finally can close them; each join, filter or update
        // step below reassigns resultData, so finally closes the last DataSet in that chain.
        DataSet resultData = null;
        DataSet clearDs = null;
        try {
            resultData = AssetCardQueryServiceHelper.queryRptDataSet("FaCardListService",
                    queryParam.getFields(), finCardFilters);
            // 排除已通过清理单（变动方式21）清理的卡片
            if (queryParam.isIncludeClearCard()) {
                // Clear bills of this organisation whose clear period is at or before the query
                // period and whose change mode is 21 give the ids of the cleared cards, under the
                // alias clearfincard.
                QFilter periodFilter = new QFilter("clearperiod", QCP.less_equals, queryParam.getStartPeriod().getPkValue());
                QFilter changeModeFilter = new QFilter("changemode", QCP.equals, 21L);
                clearDs = QueryServiceHelper.queryDataSet("FaCardListService", "fa_clearbill", "detail_entry.fincard clearfincard", new QFilter[]{qorg, periodFilter, changeModeFilter}, null);
                // The left join keeps every card row and fills clearfincard only where a matching
                // clear bill exists, so filtering on null keeps the uncleared cards; the helper
                // column is then dropped. Example: cards 1, 2 and 3 with a clear bill for 2 leave
                // rows 1 and 3.
                resultData = resultData.join(clearDs, JoinType.LEFT).on("id", "clearfincard")
                        .select(resultData.getRowMeta().getFieldNames(), clearDs.getRowMeta().getFieldNames()).finish();
                resultData = resultData.filter("clearfincard = null");
                resultData = resultData.removeFields("clearfincard");
            }
            // True only when the caller supplied a non-empty field list; it controls the rewrites
            // below and whether convertDataSet3ResultMap copies columns other than number.
            boolean addExtField = queryParam.getFields() != null && queryParam.getFields().size() > 0;
            if (addExtField) {
                // 当期计提折旧金额，如果业务期间不是查询期间则取0
                Long periodPk = (Long) queryParam.getStartPeriod().getPkValue();
                if (queryParam.getFields().contains("monthdepre")) {
                    // Evaluated per row: a card whose bizperiod is not the query period reports 0.
                    // Example: query period 5, row with bizperiod 4 and monthdepre 100 gives 0.
                    resultData = resultData.updateField("monthdepre",
                            "case when bizperiod = " + periodPk + " then monthdepre else 0 end");
                }
                // 本年累计折旧金额，业务期间早于本年第一期时取0，否则取本年累计折旧值
                if (queryParam.getFields().contains("addupyeardepre")) {
                    // FaPeriodUtils supplies the first period of the query period's year; rows
                    // whose bizperiod id is lower are zeroed, which relies on period ids rising
                    // with time, the same ordering checkPeriod uses.
                    DynamicObject firstYearPeriod = FaPeriodUtils.getFirstYearPeriod(periodPk);
                    resultData = resultData.updateField("addupyeardepre",
                            "case when bizperiod < " + firstYearPeriod.getLong("id") + " then 0 else addupyeardepre end");
                }
                // bizperiod feeds both expressions above, so it can only be removed after them,
                // and only when the caller did not ask for it.
                if (!queryParam.getFields().contains("bizperiod")) {
                    resultData = resultData.removeFields("bizperiod");  // 未指定时移除bizperiod
                }
            }
            List<Map<String, Object>> resultMap = convertDataSet3ResultMap(resultData, currency, addExtField);
            return resultMap;
        } catch (Exception e) {
            // Every failure in the try, including a KDBizException raised there, becomes one
            // KDBizException whose message carries the cause text from ThrowableHelper.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("资产清单查询失败，异常信息如下：%s",
                            "FaCardListServiceImpl_1", "fi-fa-mservice"),
                    ThrowableHelper.toString(e)));
        } finally {
            if (clearDs != null) {
                clearDs.close();
            }
            if (resultData != null) {
                resultData.close();
            }
        }
    }

    @Override
    public List<Map<String, Object>> queryCardDepreForecast(Map<String, Object> queryParamMap) {
        // Validation runs before anything else, so a bad map fails before the report query is
        // built.
        AssetCardQueryParam queryParam = checkParams(RPT_TYPE_DEPRE_FORECAST, queryParamMap);
        // 查询参数
        ReportQueryParam rptParam = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();
        // The forecast helper reads the organisation, the depreciation use object and the start
        // and end periods through these filter item keys.
        filterInfo.addFilterItem("q_org", queryParam.getOrgId());
        DynamicObject depreuseDyn = BusinessDataServiceHelper.loadSingleFromCache(
                queryParam.getDepreUseId(), "fa_depreuse");
        filterInfo.addFilterItem("depreuse",  depreuseDyn);
        filterInfo.addFilterItem("q_startperiod", queryParam.getStartPeriod());
        filterInfo.addFilterItem("q_period", queryParam.getEndPeriod());
        // Only the first other filter is passed, under the key apiQueryFilter; checkParams never
        // builds more than one.
        if (queryParam.getOtherFilters() != null && queryParam.getOtherFilters().size() > 0) {
            filterInfo.setCommFilter(Collections.singletonMap(
                    "apiQueryFilter", queryParam.getOtherFilters().get(0)));
        }
        // The currency, asset category, asset name and using department lookups are always
        // requested; caller fields are appended and distinct() drops repeats while keeping
        // first-seen order.
        List<String> otherFields = new ArrayList<>(2);
        otherFields.add("basecurrency.number");
        otherFields.add("basecurrency.name");
        otherFields.add("assetcat.number");
        otherFields.add("assetcat.name");
        otherFields.add("realcard.assetname");
        otherFields.add("realcard.headusedept.number");
        otherFields.add("realcard.headusedept.name");        
        if (queryParam.getFields() != null) {
        	 otherFields.addAll(queryParam.getFields());
        	 //去重
             otherFields = otherFields.stream().distinct().collect(Collectors.toList()); 
        }
        rptParam.setFilter(filterInfo);
        // containsDetail must be present in the map as a Boolean, because it is unboxed directly.
        boolean containsDetail = (boolean) queryParamMap.get("containsDetail");
        Object ignoreUseStatusObj = queryParamMap.get("ignoreUseStatus");
        // Defaults to false when absent; checkParams has already rejected values that are not
        // Boolean, so this cast holds.
        boolean ignoreUseStatus = ignoreUseStatusObj == null ? false : (boolean) ignoreUseStatusObj;
        Map<String, Object> customParam = rptParam.getCustomParam();
        customParam.put("ignoreUseStatus", ignoreUseStatus);
        // 查询未来折旧预测
        DataSet dataSet = AssetCardQueryServiceHelper.queryDepreForecastDataSet(
                "FaCardListService.queryCardForecast",
                rptParam, otherFields, !containsDetail);
        // 返回结果
        List<Map<String, Object>> rowList = new ArrayList<>();
        // Extra fields are collected only when the caller asked for at least one through
        // extBaseField.
        boolean addExtFields = queryParam.getFields().size() > 0;
        // The column list is read once from the row metadata and reused for every row.
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Row row : dataSet) {
            Map<String, Object> rowMap = new HashMap<>(16);
            rowList.add(rowMap);
            rowMap.put("number", row.getString("number"));//卡片编码
            // The periodnumber column holds the period id as text; it is returned as periodid and
            // turned into a real period number by getPeriodNumberById.
            rowMap.put("periodid", row.getString("periodnumber"));//期间ID
            rowMap.put("periodnumber", getPeriodNumberById(row.getString("periodnumber")));//期间编码
            rowMap.put("predictdepre", row.get("predictDepre"));//预测折旧金额
            rowMap.put("monthdepre", row.get("monthdepre"));//计提折旧金额
            rowMap.put("prehisadddepreamt", row.get("prehisadddepreamt"));//预测本期累计折旧额 
            rowMap.put("predictoriginalval", row.get("predictoriginalval"));//期末原值
            rowMap.put("predictaccumdepre", row.get("predictAccumDepre"));//期末累计折旧额
            rowMap.put("predictnetworth", row.get("predictNetWorth"));//期末净值
            rowMap.put("predictdecval", row.get("predictdecval"));//期末减值准备初始值
            rowMap.put("predictnetamount", row.get("predictNetAmount")); //期末可收回金额（预计未来现金流量现值）
            rowMap.put("preusingamount", row.get("preusingamount"));
            rowMap.put("predepredamount", row.get("predepredamount"));//预测期末已提存货跌价准备
            rowMap.put("preresidualval", row.get("preresidualval"));//预测期末预计残值
            rowMap.put("preremainderamount", row.get("preremainderamount"));//预测可税前扣除金额
            rowMap.put("preaddupyeardepre", row.get("preaddupyeardepre"));//预测本年累计折旧 
            rowMap.put("assetname", row.get("realcard.assetname"));//资产名称
            rowMap.put("currency", row.get("currency"));//本位币
            rowMap.put("currencynumber", row.get("basecurrency.number"));//币种
            rowMap.put("currencyname", row.get("basecurrency.name"));//币种名称
            rowMap.put("assetcatnumber", row.get("assetcat.number"));//资产类别
            rowMap.put("assetcatname", row.get("assetcat.name"));//资产类别名称
            rowMap.put("headusedeptnumber", row.get("realcard.headusedept.number"));//部门
            rowMap.put("headusedeptname", row.get("realcard.headusedept.name"));//部门名称
            
            if (addExtFields) {
            	Map<String, Object> extFieldMap = new HashMap<>(6);
            	rowMap.put("extBaseFieldMap", extFieldMap);
                // A column goes into extBaseFieldMap only if its name is not already a rowMap key,
                // is neither realcard nor fincard, and was requested by the caller.
                for (Field field : fields) {
                    // 跳过已放入rowMap的字段
                    // 跳过realcard、fincard两个隐藏字段
                    if (!rowMap.containsKey(field.getName()) && !"realcard".equals(field.getName())
                            && !"fincard".equals(field.getName())
                            && queryParam.getFields().contains(field.getName()) ) {
                    	extFieldMap.put(field.getName(), row.get(field.getName()));
                    }
                }
            }
        }
        dataSet.close();
        return rowList;
    }

    /**
     * Resolution order matters: organisation first, then the asset book from organisation and
     * depreciation use, then periods, which need the book's period type. Only a Long zero counts
     * as an absent id, because equals(0L) compares with a Long.
     */
    private AssetCardQueryParam checkParams(String type, Map<String, Object> queryParamMap) {
        if (queryParamMap == null) {
            throw new KDBizException(errorPrefix + "queryParam is null!");
        }
        AssetCardQueryParam queryParam = new AssetCardQueryParam();
        DynamicObject bookInfo;
        // 验证财务组织和财务折旧域
        Object orgId = queryParamMap.get("orgId");
        // With no usable orgId, orgNumber is required and is looked up in bos_org; an empty number
        // or an unknown organisation both throw.
        if (orgId == null || orgId.equals(0L)) {
            String orgNumber = (String) queryParamMap.get("orgNumber");
            if (StringUtils.isEmpty(orgNumber)) {
                throw new KDBizException(errorPrefix + "org is null!");
            }
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_org", "id", new QFilter[]{new QFilter("number", QCP.equals, orgNumber)});
            if (orgDyn == null) {
                throw new KDBizException(errorPrefix + "org is not exists!");
            }
            orgId = orgDyn.getLong("id");
        }
        // Going through toString lets the id arrive as a Long, an Integer or a numeric String.
        queryParam.setOrgId(Long.valueOf(orgId.toString()));
        // 按组织和折旧用途获取资产账簿
        Object depreUseId = queryParamMap.get("depreUseId");
        // The book is found by depreciation use id, by depreciation use number, or, when neither
        // is given, by organisation alone through getAsstBookByOrg.
        if (depreUseId == null || depreUseId.equals(0L)) {
            String depreUseNumber = (String) queryParamMap.get("depreUseNumber");
            if (StringUtils.isEmpty(depreUseNumber)) {
                bookInfo = FaBizUtils.getAsstBookByOrg(Long.valueOf(orgId.toString()));
            } else {
                DynamicObject depreUseDyn = BusinessDataServiceHelper.loadSingleFromCache(
                        "fa_depreuse", "id", 
                        new QFilter[]{new QFilter("number", QCP.equals, depreUseNumber)});
                if (depreUseDyn == null) {
                    throw new KDBizException(errorPrefix + "depreUse is not exists!");
                }
                bookInfo = FaBizUtils.getAsstBookByOrgAndDepreuse(Long.valueOf(orgId.toString()), depreUseDyn.getLong("id"),"id,periodtype,curperiod,depreuse");
            }
        } else {
            bookInfo = FaBizUtils.getAsstBookByOrgAndDepreuse(Long.valueOf(orgId.toString()), Long.valueOf(depreUseId.toString()),"id,periodtype,curperiod,depreuse");
        }
        if (bookInfo == null) {
            String errorMsg = ResManager.loadKDString( "该组织的“资产账簿”不存在或未启用。"
                    , "FaCardListServiceImpl_2", "fi-fa-mservice");
            throw new KDBizException(errorPrefix + errorMsg);
        }
        // The depreciation use is taken from the resolved book rather than from the input, so the
        // organisation-only path still yields one.
        long bookDepreUse = bookInfo.getLong("depreuse");
        queryParam.setDepreUseId(bookDepreUse);
        queryParam.setPeriodType(bookInfo.getLong("periodtype"));
        // 验证期间信息
        checkPeriod(type, queryParamMap, queryParam, bookInfo);
        // 是否包含清理卡片
        Object includeClearCard = queryParamMap.get("includeClearCard");
        if (includeClearCard != null) {
            // parseBoolean on the text means a Boolean true or the string true in any letter case
            // enables the flag; any other value disables it.
            queryParam.setIncludeClearCard(Boolean.parseBoolean(includeClearCard.toString()));
        }
        // 是否包含未审核单据
        Object includeUnAudit = queryParamMap.get("includeUnAudit");
        if (includeUnAudit != null) {
            queryParam.setIncludeUnAudit(Boolean.parseBoolean(includeUnAudit.toString()));
        }
        // 其他扩展字段
        if (RPT_TYPE_DEPRE_FORECAST.equals(type)) {
            List<String> fields = (List<String>) queryParamMap.get("extBaseField");
            if (fields != null) {
                queryParam.setFields(new HashSet<>(fields));
            }
        } else if (RPT_TYPE_CARD_LIST.equals(type)) {
            List<String> fields = (List<String>) queryParamMap.get("fields");
            if (fields != null) {
                queryParam.setFields(new HashSet<>(fields));
            }
        }
        // 其他过滤条件
        String otherFilters = (String) queryParamMap.get("otherFilters");
        if (StringUtils.isNotEmpty(otherFilters)) {
            // The string is parsed with QFilter.of into the single filter both queries read.
            queryParam.setOtherFilters(Collections.singletonList(QFilter.of(otherFilters)));
        }
        // 是否忽略使用状态，须为Boolean类型
        Object ignoreUseStatus = queryParamMap.get("ignoreUseStatus");
        // Only the type is checked here; queryCardDepreForecast reads the value again from the
        // map.
        if (ignoreUseStatus != null) {
            if (!(ignoreUseStatus instanceof Boolean)) {
                throw new KDBizException(errorPrefix + "the param ignoreUseStatus must be Boolean type!");
            }
        }
        return queryParam;
    }

    private void checkPeriod(String type, Map<String, Object> queryParamMap,
                             AssetCardQueryParam queryParam, DynamicObject bookInfo) {
        // For the forecast, the start and end periods are each found by id or by number; a number
        // is looked up together with the book's period type.
        if (RPT_TYPE_DEPRE_FORECAST.equals(type)) {
            long periodType = bookInfo.getLong("periodtype");
            bookInfo.getLong("curperiod");
            Object startPeriodId = queryParamMap.get("startPeriodId");
            DynamicObject startPeriodDyn = null;
            if (startPeriodId == null || startPeriodId.equals(0L)) {
                String periodNumber = (String) queryParamMap.get("startPeriodNumber");
                if (StringUtils.isEmpty(periodNumber)) {
                    throw new KDBizException(errorPrefix + "start period is null!");
                }
                startPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        new QFilter[] { new QFilter("number", QCP.equals, periodNumber)
                                , new QFilter("periodtype", QCP.equals, periodType) });
            } else {
                startPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, "bd_period");
            }
            if (startPeriodDyn == null) {
                throw new KDBizException(errorPrefix + "start period is not exists!");
            }
            queryParam.setStartPeriod(startPeriodDyn);
            Object endPeriodId = queryParamMap.get("endPeriodId");
            DynamicObject endPeriodDyn = null;
            if (endPeriodId == null || endPeriodId.equals(0L)) {
                String periodNumber = (String) queryParamMap.get("endPeriodNumber");
                if (StringUtils.isEmpty(periodNumber)) {
                    throw new KDBizException(errorPrefix + "end period is null!");
                }
                endPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        new QFilter[] { new QFilter("number", QCP.equals, periodNumber)
                                , new QFilter("periodtype", QCP.equals, periodType) });
                if (endPeriodDyn == null) {
                    throw new KDBizException(errorPrefix + "end period is not exists!");
                }
            } else {
                endPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "bd_period");
                if (endPeriodDyn == null) {
                    throw new KDBizException(errorPrefix + "end period is not exists!");
                }
            }
            queryParam.setEndPeriod(endPeriodDyn);
            // The range check compares period ids, and equal ids pass, so a one-period range is
            // accepted.
            if (endPeriodDyn.getLong("id") < startPeriodDyn.getLong("id")) {
                String errorInfo = ResManager.loadKDString("结束期间应晚于开始期间。",
                        "FaCardListServiceImpl_3", "fi-fa-mservice");
                throw new KDBizException(errorPrefix + errorInfo);
            }
        } else if (RPT_TYPE_CARD_LIST.equals(type)) {
            // The card list needs a single period, found by periodId or by periodNumber with the
            // book's period type, and stored as the start period.
            Object periodId = queryParamMap.get("periodId");
            DynamicObject startPeriodDyn = null;
            if (periodId == null || periodId.equals(0L)) {
                String periodNumber = (String) queryParamMap.get("periodNumber");
                if (StringUtils.isEmpty(periodNumber)) {
                    throw new KDBizException(errorPrefix + "period is null!");
                }
                DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        new QFilter[]{new QFilter("number", QCP.equals, periodNumber)
                                , new QFilter("periodtype", QCP.equals, bookInfo.getLong("periodtype"))});
                if (periodDyn == null) {
                    throw new KDBizException(errorPrefix + "period is not exists!");
                }
                startPeriodDyn = periodDyn;
            } else {
                startPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                if (startPeriodDyn == null) {
                    throw new KDBizException(errorPrefix + "period is not exists!");
                }
            }
            queryParam.setStartPeriod(startPeriodDyn);
        }
    }

    private List<Map<String, Object>> convertDataSet3ResultMap(DataSet dataSet, DynamicObject currency, boolean addExtFields) {
        // An empty DataSet returns Collections.emptyList(), which callers cannot add to.
        if (dataSet.isEmpty()) {
            return Collections.emptyList();
        }
        Field[] fields = dataSet.getRowMeta().getFields();
        List<Map<String, Object>> resultMap = new ArrayList<>(100);
        // Each row gets its card number plus the book's currency id, name and number; with
        // addExtFields, every other column is copied under its own name, bizperiod included when
        // it was kept.
        for (Row row : dataSet) {
            Map<String, Object> card = new HashMap<>(10);
            card.put("number", row.getString("number"));
            card.put("currency", currency.getLong("id"));
            card.put("currencyName", currency.getString("name"));
            card.put("currencyNumber", currency.getString("number"));
            resultMap.add(card);
            if (addExtFields) {
                for (Field field : fields) {
                    if (!"number".equals(field.getName())) {
                        card.put(field.getName(), row.get(field.getName()));
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * Maps period id to period number; getPeriodNumberById fills it and nothing clears it, so it
     * grows with each distinct period the instance sees.
     */
    private Map<Long, String> cachePeriodMap = new HashMap<>(10);
    private String getPeriodNumberById(String period) {
        // The argument is the period id as text, so text that is not numeric throws
        // NumberFormatException before any lookup.
        long periodId = Long.parseLong(period);
        if(cachePeriodMap.containsKey(periodId)) {
            return cachePeriodMap.get(periodId);
        }
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(
                periodId, "bd_period", "number");
        String periodNumber = periodDyn.getString("number");
        cachePeriodMap.put(periodId, periodNumber);
        return periodNumber;
    }
}
