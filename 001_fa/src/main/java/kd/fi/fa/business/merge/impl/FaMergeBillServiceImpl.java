/*
 * Answers merge-bill queries from the in-entries of merge bills with status C.
 * findCardLatestMergedPeriod first reduces the matching rows to one period id per depreciation-use
 * and card master key, and then loads those periods in a single query. findMergedInCards returns
 * the card masters that have an in-entry in one given merge period.
 */
package kd.fi.fa.business.merge.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.merge.IFaMergeBillService;

/**
 * 合并单查询服务：按已审核合并单的并入分录（inentryentity）查询
 */
public class FaMergeBillServiceImpl implements IFaMergeBillService {

    private static final String ENTITY = "fa_mergebill";

    @Override
    public Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds) {
        // An empty input set, or no matching bills, gives an empty map.
        Map<String, DynamicObject> result = new HashMap<>(realCardMasterIds.size());
        if (realCardMasterIds.isEmpty()) {
            return result;
        }
        Map<String, Long> key2PeriodId = new HashMap<>(realCardMasterIds.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "mergeperiod,inentryentity.inrealcardmasterid masterid,inentryentity.indepreuse depreuse",
                new QFilter[]{new QFilter("billstatus", "=", "C"),
                        new QFilter("inentryentity.inrealcardmasterid", "in", realCardMasterIds)})) {
            // Key format is the depreciation-use id, an underscore and the card master id, for
            // example "12_345".
            String key = row.getLong("depreuse") + "_" + row.getLong("masterid");
            long periodId = row.getLong("mergeperiod");
            // Math::max keeps the largest period id seen for a key, and that id is the one
            // returned as the latest.
            key2PeriodId.merge(key, periodId, Math::max);
        }
        if (key2PeriodId.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> periods = new HashMap<>(key2PeriodId.size());
        // The distinct period ids are loaded once, reading only id, begindate and enddate.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                new QFilter[]{new QFilter("id", "in", new HashSet<>(key2PeriodId.values()))})) {
            periods.put(period.getLong("id"), period);
        }
        key2PeriodId.forEach((key, periodId) -> {
            // A key whose period row was not found is left out of the result.
            if (periods.containsKey(periodId)) {
                result.put(key, periods.get(periodId));
            }
        });
        return result;
    }

    @Override
    public Set<Long> findMergedInCards(Set<Long> realCardMasterIds, Long periodId) {
        Set<Long> result = new HashSet<>();
        // An empty input returns an empty set without querying.
        if (realCardMasterIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "inentryentity.inrealcardmasterid masterid",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("mergeperiod", "=", periodId),
                        new QFilter("inentryentity.inrealcardmasterid", "in", realCardMasterIds)})) {
            result.add(row.getLong("masterid"));
        }
        return result;
    }
}
