/*
 * Answers a depreciation ledger query that arrives as a loosely typed parameter map, and returns
 * one plain map per result row. query first turns orgIds into Long[]. checkAndInitParam then
 * validates every parameter, builds the report filter and fills the extra-field set that query
 * created and handed to it, so that call must come before the data query. The helper produces a
 * DataSet, which formatResult copies into maps. query closes that DataSet in a finally block, even
 * when formatting throws.
 */
package kd.fi.fa.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.card.DepreciationRptQueryServiceHelper;
import kd.fi.fa.service.FaDepreciationRptQueryService;

/**
 * 查询指定时间范围内的折旧数据（账簿查询接口实现），传入参数为Map，返回结果也是Map
 *
 */
public class FaDepreciationRptQueryServiceImpl implements FaDepreciationRptQueryService {
    /**
     * The class name, passed as the first argument to every queryFullDepreciationData call made
     * here.
     */
    private static final String ALGO_KEY = FaDepreciationRptQueryServiceImpl.class.getName();

    @Override
    public List<Map<String, Object>> query(Map<String, Object> queryParam) {

        //将List或long[]形式的orgIds统一转成Long[]
        Object orgIdsParam = queryParam.get("orgIds");
        // Only a List or a primitive long[] is converted. Anything else, including an existing
        // Long[], stays as it is, and checkAndInitParam then rejects any value that is not Long[].
        if (orgIdsParam instanceof List) {
            List orgList = (List) queryParam.get("orgIds");
            Long[] array = new Long[orgList.size()];
            for (int i = 0; i < orgList.size(); i++) {
                // Each element must already be a Long. An Integer element fails this cast with
                // ClassCastException before validation runs, and a null element is copied as null.
                array[i] = (Long) orgList.get(i);
            }
            // Replaces the entry in the caller's own map, so after the call the caller sees Long[]
            // here. For example, List [1L, 2L] becomes Long[]{1L, 2L}.
            queryParam.put("orgIds", array);
        } else if (orgIdsParam instanceof long[]) {
            long[] orgls = (long[]) queryParam.get("orgIds");
            Long[] orgIds = new Long[orgls.length];
            for (int i = 0; i < orgls.length; i++) {
                // Autoboxing of each primitive into a Long.
                orgIds[i] = orgls[i];
            }
            queryParam.put("orgIds", orgIds);
        }

        // Starts empty and is filled only by checkAndInitParam. formatResult later uses it to pick
        // which extra columns to copy.
        Set<String> otherFinFieldSet = new HashSet<>(16);
        ReportQueryParam rptQueryParam = checkAndInitParam(queryParam, otherFinFieldSet);
        //控制账簿的汇总方式
        Object totalLine = queryParam.get("totalLine");
        // Only a Boolean TRUE keeps summary lines, and in that case no enableSum entry is written.
        // Null, false, or the string "true" all set enableSum to "false".
        if (!Boolean.TRUE.equals(totalLine)) {
            rptQueryParam.getCustomParam().put("enableSum", "false");
        }
        DataSet dataSet = DepreciationRptQueryServiceHelper.queryFullDepreciationData(ALGO_KEY, rptQueryParam,
                otherFinFieldSet);
        // The finally block closes the DataSet whether formatResult returns or throws.
        try {
            return formatResult(dataSet, otherFinFieldSet);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 检查账簿查询接口的入参合法性
     */
    private ReportQueryParam checkAndInitParam(Map<String, Object> queryParam, Set<String> otherFinFieldSet) {
        // Each parameter is checked on its own, and failures are appended rather than thrown at
        // once, so one call reports every problem. Filter items are added only for valid values,
        // but the ReportQueryParam is returned only when errInfo stays empty.
        ReportQueryParam rptQueryParam = new ReportQueryParam();
        List<String> errInfo = new ArrayList<>(10);
        FilterInfo filterInfo = new FilterInfo();
        rptQueryParam.setFilter(filterInfo);

        Object orgIdObj = queryParam.get("orgIds");
        // orgIds is required, and by this point it should already have been converted to Long[] by
        // query.
        if (orgIdObj == null) {
            errInfo.add(ResManager.loadKDString("请传入参数[orgIds]，类型为Long[]。", "FaDepreciationRptQueryServiceImpl_0", "fi-fa-mservice",
                    new Object[0]));
        } else {
            if (!(orgIdObj instanceof Long[])) {
                errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long[]的参数[orgIds]。",
                        "FaDepreciationRptQueryServiceImpl_1", "fi-fa-mservice", new Object[0]));
            } else {
                Long[] orgIds = (Long[]) orgIdObj;
                if (orgIds.length == 0) {
                    errInfo.add(ResManager.loadKDString("参数[orgIds]不能为空。",
                            "FaDepreciationRptQueryServiceImpl_2", "fi-fa-mservice", new Object[0]));
                } else {
                    // Ids with no matching bos_org record do not appear among the returned map's
                    // keys. The loop below relies on that to find missing organisations.
                    Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds, "bos_org");
                    Set<Object> existOrgIdSet = orgMap.keySet();
                    boolean existOrgNotFind = false;

                    // Each missing id adds its own message, so a missing id listed twice is
                    // reported twice. For example, with {100L, 200L} where only 100 exists, one
                    // message for 200 is recorded and no q_org filter is added.
                    for (Long orgId : orgIds) {
                        if (!existOrgIdSet.contains(orgId)) {
                            errInfo.add(String.format(
                                    ResManager.loadKDString("id为[%s]的组织不存在，请检查数据。",
                                            "FaDepreciationRptQueryServiceImpl_3", "fi-fa-mservice", new Object[0]),
                                    orgId));
                            existOrgNotFind = true;
                        }
                    }
                    // 每个不存在的组织都记录一条提示，全部存在时才添加组织过滤条件
                    if (!existOrgNotFind) {
                        MainEntityType bosOrgType = EntityMetadataCache.getDataEntityType("bos_org");
                        // Wraps the loaded organisations in a collection typed by the bos_org
                        // metadata, which becomes the q_org filter value.
                        DynamicObjectCollection orgList = new DynamicObjectCollection(bosOrgType, null);
                        orgList.addAll(orgMap.values());
                        filterInfo.addFilterItem("q_org", orgList);
                    }
                }
            }
        }

        Object depreUseIdObj = queryParam.get("depreUseId");
        if (depreUseIdObj == null) {
            errInfo.add(ResManager.loadKDString("请传入参数[depreUseId]，类型为Long。", "FaDepreciationRptQueryServiceImpl_4",
                    "fi-fa-mservice", new Object[0]));
        } else {
            if (!(depreUseIdObj instanceof Long)) {
                errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long的参数[depreUseId]。",
                        "FaDepreciationRptQueryServiceImpl_5", "fi-fa-mservice", new Object[0]));
            } else {
                // A null result means no fa_depreuse record has this id; it produces an error
                // instead of a filter item.
                DynamicObject depreUse = BusinessDataServiceHelper.loadSingleFromCache(depreUseIdObj, "fa_depreuse");
                if (depreUse == null) {
                    errInfo.add(String.format(
                            ResManager.loadKDString("id为[%s]的折旧用途不存在，请检查数据。",
                                    "FaDepreciationRptQueryServiceImpl_6", "fi-fa-mservice", new Object[0]),
                            depreUseIdObj.toString()));
                } else {
                    filterInfo.addFilterItem("depreuse", depreUse);
                }
            }
        }
        Object startPeriodIdObj = queryParam.get("startPeriodId");
        if (startPeriodIdObj == null) {
            errInfo.add(ResManager.loadKDString("请传入参数[startPeriodId]，类型为Long。",
                    "FaDepreciationRptQueryServiceImpl_7", "fi-fa-mservice", new Object[0]));
        } else {
            if (!(startPeriodIdObj instanceof Long)) {
                errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long的参数[startPeriodId]。",
                        "FaDepreciationRptQueryServiceImpl_8", "fi-fa-mservice", new Object[0]));
            } else {
                // The start and end periods are loaded and checked separately against bd_period.
                // Both use message key _9 when the id is not found.
                DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPeriodIdObj, "bd_period");
                if (startPeriod == null) {
                    errInfo.add(String.format(
                            ResManager.loadKDString("id为[%s]的会计期间不存在，请检查数据。",
                                    "FaDepreciationRptQueryServiceImpl_9", "fi-fa-mservice", new Object[0]),
                            startPeriodIdObj.toString()));
                } else {
                    filterInfo.addFilterItem("period_start", startPeriod);
                }
            }
        }
        Object endPeriodIdObj = queryParam.get("endPeriodId");
        if (endPeriodIdObj == null) {
            errInfo.add(ResManager.loadKDString("请传入参数[endPeriodId]，类型为Long。",
                    "FaDepreciationRptQueryServiceImpl_10", "fi-fa-mservice", new Object[0]));
        } else {
            if (!(endPeriodIdObj instanceof Long)) {
                errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long的参数[endPeriodId]。",
                        "FaDepreciationRptQueryServiceImpl_11", "fi-fa-mservice", new Object[0]));
            } else {
                DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPeriodIdObj, "bd_period");
                if (endPeriod == null) {
                    errInfo.add(String.format(
                            ResManager.loadKDString("id为[%s]的会计期间不存在，请检查数据。",
                                    "FaDepreciationRptQueryServiceImpl_9", "fi-fa-mservice", new Object[0]),
                            endPeriodIdObj.toString()));
                } else {
                    // Only a period that was found becomes the period_end filter item.
                    filterInfo.addFilterItem("period_end", endPeriod);
                }
            }
        }
        // showExceptZero is required. finCardFilter and otherFinFields below are optional and are
        // skipped when absent.
        Object showExceptZeroObj = queryParam.get("showExceptZero");
        if (showExceptZeroObj == null) {
            errInfo.add(ResManager.loadKDString("请传入参数[showExceptZero]，类型为Boolean。",
                    "FaDepreciationRptQueryServiceImpl_12", "fi-fa-mservice", new Object[0]));
        } else {
            if (!(showExceptZeroObj instanceof Boolean)) {
                errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Boolean的参数[showExceptZero]。",
                        "FaDepreciationRptQueryServiceImpl_13", "fi-fa-mservice", new Object[0]));
            } else {
                Boolean showExceptZero = (Boolean) showExceptZeroObj;
                // The Boolean goes directly into the showexcept0 filter item.
                filterInfo.addFilterItem("showexcept0", showExceptZero);
            }
        }

        //finCardfilter 该过滤条件允许传入一段查询过滤字符串，作用于财务卡片
        Object finCardFilterObj = queryParam.get("finCardFilter");
        if (finCardFilterObj != null) {
            if (!(finCardFilterObj instanceof String)) {
                errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为String的参数[finCardFilter]。",
                        "FaDepreciationRptQueryServiceImpl_14", "fi-fa-mservice", new Object[0]));
            } else {
                String finCardFilterStr = (String) finCardFilterObj;
                // The caller's string goes to QFilter.of and becomes the only entry of the common
                // filter map, under the fa_card_fin key.
                QFilter finCardFilter = QFilter.of(finCardFilterStr);
                Map<String, QFilter> commFilter = new HashMap<>(1);
                commFilter.put("fa_card_fin", finCardFilter);
                // setCommFilter is given a new single-entry map, so fa_card_fin is the only common
                // filter this method sets.
                filterInfo.setCommFilter(commFilter);
            }
        }

        Object otherFinFieldsObj = queryParam.get("otherFinFields");
        if (otherFinFieldsObj != null) {
            // Must be a String[]. A List of names is rejected here, unlike orgIds, which query
            // converts.
            if (!(otherFinFieldsObj instanceof String[])) {
                errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为String[]的参数[otherFinFields]。",
                        "FaDepreciationRptQueryServiceImpl_15", "fi-fa-mservice", new Object[0]));
            } else {
                String[] otherFinFields = (String[]) otherFinFieldsObj;
                // Putting the names in a set drops duplicate field names.
                otherFinFieldSet.addAll(Arrays.asList(otherFinFields));
            }
        }

        // All collected messages are joined with CRLF, one per line, and thrown as a single
        // KDBizException.
        if (!errInfo.isEmpty()) {
            String msg = String.join("\r\n", errInfo);
            throw new KDBizException(msg);
        }
        return rptQueryParam;
    }

    private List<Map<String, Object>> formatResult(DataSet dataSet, Set<String> otherFinFieldSet) {
        List<Map<String, Object>> rowList = new ArrayList<>();
        // A null DataSet produces an empty list rather than an exception.
        if (dataSet == null) {
            return rowList;
        }
        // The field metadata is read once and reused for every row when picking the extra columns.
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Row row : dataSet) {
            Map<String, Object> rowMap = new HashMap<>(16);
            // The map is added to the list first and filled afterwards. Every row gets the same
            // fixed set of keys, each read by column name.
            rowList.add(rowMap);
            rowMap.put("basecurrency", row.get("basecurrency"));
            rowMap.put("org", row.get("org"));
            rowMap.put("period", row.get("period"));
            rowMap.put("category", row.get("category"));
            rowMap.put("number", row.get("number"));
            rowMap.put("realcard", row.get("realcard"));
            rowMap.put("fid", row.get("fid"));
            rowMap.put("prepare_use_amount", row.get("prepare_use_amount"));
            rowMap.put("depreciation_amount", row.get("depreciation_amount"));
            rowMap.put("depreciation_method", row.get("depreciation_method"));
            rowMap.put("depreciation_rate", row.get("depreciation_rate"));
            rowMap.put("original_value_begin", row.get("original_value_begin"));
            rowMap.put("accumulated_depre_begin", row.get("accumulated_depre_begin"));
            rowMap.put("depre_reserves_begin", row.get("depre_reserves_begin"));
            rowMap.put("net_value_begin", row.get("net_value_begin"));
            rowMap.put("original_adjust", row.get("original_adjust"));
            rowMap.put("accumulated_depre_adjust", row.get("accumulated_depre_adjust"));
            rowMap.put("depre_adjust", row.get("depre_adjust"));
            rowMap.put("bef_adjust_depreciation", row.get("bef_adjust_depreciation"));
            rowMap.put("actual_depreciation", row.get("actual_depreciation"));
            rowMap.put("year_depreciation", row.get("year_depreciation"));
            rowMap.put("original_value_end", row.get("original_value_end"));
            rowMap.put("accumulated_depre_end", row.get("accumulated_depre_end"));
            rowMap.put("depre_reserves_end", row.get("depre_reserves_end"));
            rowMap.put("net_value_end", row.get("net_value_end"));
            // summarytype is copied along with the other fixed columns.
            rowMap.put("summarytype", row.get("summarytype"));
            //otherFinFieldsMap，把用户在入参otherFinFields中指定的字段放在一个map里面返回
            if (!otherFinFieldSet.isEmpty()) {
                Map<String, Object> otherFinFieldsMap = new HashMap<>(8);
                rowMap.put("otherFinFieldsMap", otherFinFieldsMap);
                for (Field field : fields) {
                    if (otherFinFieldSet.contains(field.getName())) {
                        otherFinFieldsMap.put(field.getName(), row.get(field.getName()));
                    }
                }
            }
        }
        // Rows appear in the order the DataSet yields them.
        return rowList;
    }
}
