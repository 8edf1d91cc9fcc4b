/*
 * Provides the shared operation logic for financial asset cards: it widens the loaded field list,
 * registers a common validator, and offers helpers that subclasses chain during import or API
 * runs. getAssetBookNetResidualValRateMap turns depreciation policy into rates per book and asset
 * category. queryRealCards and collectRealCardInfo load the matching real cards into a map keyed
 * by org id and card number. calcPreResidualVal only reads those two maps, so both must be built
 * first, with the same "org-number" key format, before it can fill preresidualval.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchByIsTaxBook;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaOpUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片操作插件基类
 */
public class FaAbstractFinCardOp extends FinSwitchByIsTaxBook {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The framework loads only the listed fields, so these real-card, source and book
        // attributes must be added here to be readable later in the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Fa.dot("realcard", "mergedcard"));
        fieldKeys.add("realcardmasterid");
        fieldKeys.add("sourcetype");
        fieldKeys.add(Fa.dot("assetbook", "mxcloseperiod"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent's validators are kept, and the common card validator is appended to them.
        super.onAddValidators(e);
        // 公共校验器
        e.addValidator(new FaFinCardCommonValidator());
    }

    /**
     * 获取账簿对应的净残值率
     */
    protected Map<Long, Map<Long, BigDecimal>> getAssetBookNetResidualValRateMap(DynamicObject[] dataEntities) {
        // Groups books by depreciation system, fetches policy entries per system and category, and
        // gives each book the category-to-rate map of its system; an empty batch short-circuits
        // with no queries.
        if (dataEntities.length == 0) {
            return new HashMap<>(0);
        }
        // 【1.是否需要计算导入+API】
        Boolean apiOrImport = FaOpUtil.isApiOrImport(this.getOption());
        // Outside import or API runs the result is always empty, which makes calcPreResidualVal
        // set nothing, because every rate lookup finds no map.
        if (!apiOrImport) {
            return new HashMap<>(0);
        }

        // 【2.获取折旧政策】
        // 收集账簿ID、资产类别ID
        Set<Long> assetBookIdSet = new HashSet<>(dataEntities.length);
        // Sets collapse duplicate book and category ids across the batch, so each id is queried
        // once.
        Set<Long> assetCatIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            assetBookIdSet.add(dataEntity.getLong("assetbook_id"));
            assetCatIdSet.add(dataEntity.getLong("assetcat_id"));
        }
        // 取账簿的折旧体系
        QFilter[] filters = new QFilter("id", "in", assetBookIdSet).toArray();
        // 折旧体系ID, 账簿ID
        Set<Long> depreSystemIdSet = new HashSet<>(dataEntities.length);
        Map<Long, Set<Long>> depreSysAssetBookMap = new HashMap<>(dataEntities.length);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.fi.fa.business.calc.FinCardCalc.getNetResidualValRate",
                "fa_assetbook", Fa.comma("id", "depresystem"), filters, null)) {
            for (Row row : ds) {
                depreSystemIdSet.add(row.getLong("depresystem"));
                // One depreciation system can serve several books, e.g. books 1 and 2 both on
                // system 10 give {10: [1, 2]}.
                depreSysAssetBookMap.computeIfAbsent(row.getLong("depresystem"), k -> new HashSet<>()).add(row.getLong("id"));
            }
        }
        // 政策取值[key：折旧体系ID， 政策条目（key：资产类别ID， 值：政策条目行）]
        Map<Long, Map<Long, BigDecimal>> assetBookNetResidualValRateMap = new HashMap<>(dataEntities.length);
        // Policy rows come back nested as system id, then category id, then the policy entry row.
        Map<Long, Map<Long, DynamicObject>> depreSystemPolicyEntryMap =
                AssetPolicyUtil.getPolicyByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet, false);
        for(Map.Entry<Long, Map<Long, DynamicObject>> depreSysEntry : depreSystemPolicyEntryMap.entrySet()){
            Long depreSysId = depreSysEntry.getKey();
            Map<Long, DynamicObject> policyMap = depreSysEntry.getValue();
            // A single inner map is built per depreciation system.
            Map<Long, BigDecimal> tmpMap = new HashMap<>(depreSystemPolicyEntryMap.size());
            for(Map.Entry<Long, DynamicObject> policyEntry : policyMap.entrySet()){
                Long assetCatId = policyEntry.getKey();
                DynamicObject policyEntryRow = policyEntry.getValue();
                BigDecimal netResidualValRate = policyEntryRow.getBigDecimal("netresidualvalrate");
                tmpMap.put(assetCatId, netResidualValRate);
            }
            // Systems with no books from this batch are skipped; books whose system has no policy
            // entries never get a key.
            Set<Long> assetBookIds = depreSysAssetBookMap.get(depreSysId);
            if (assetBookIds != null) {
                for (Long assetBookId : assetBookIds) {
                    // Books on the same system share the same inner map instance, e.g. books 1 and
                    // 2 on system 10 with category 5 at 0.05 both map to one {5: 0.05}.
                    assetBookNetResidualValRateMap.put(assetBookId, tmpMap);
                }
            }
        }
        return assetBookNetResidualValRateMap;
    }

    /**
     * 根据过滤条件查询实物卡片
     */
    protected DynamicObjectCollection queryRealCards(QFilter[] filters) {
        // QueryServiceHelper.query returns flat rows, so org and assetcat come back as id values
        // rather than referenced objects.
        return QueryServiceHelper.query("fa_card_real",
                String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "sourceflag", "realaccountdate", "billstatus", "masterid"),
                filters);
    }

    /**
     * 收集实物卡片的信息
     */
    protected Boolean collectRealCardInfo(Set<String> numbersSet, Map<String, DynamicObject> realCardsMap, DynamicObjectCollection realCards) {
        // Fills both passed-in collections as a side effect and returns true once any card's
        // sourceflag is not "IMPORT"; an empty collection returns false.
        boolean notImport = false;
        for (DynamicObject realCard : realCards) {
            // Key is org id plus "-" plus card number, e.g. "100-FA001"; a later card with the
            // same key replaces the earlier one.
            realCardsMap.put(realCard.getString("org") + "-" + realCard.getString("number"), realCard);
            numbersSet.add(realCard.getString("number"));
            // 如果实物卡片存在非导入来源的则不校验
            if (!notImport) {
                if (!"IMPORT".equals(realCard.getString("sourceflag"))) {
                    notImport = true;
                }
            }
        }
        return notImport;
    }



    /**
     * 计算预估残值
     */
    protected void calcPreResidualVal(DynamicObject[] dataEntities, Map<String, DynamicObject> realCardsMap, Map<Long, Map<Long, BigDecimal>> assetBookNetResidualValRateMap) {
        // Cards are updated in place, and only when the flag is set, the book is present, a real
        // card matches and the book has a non-empty rate map.
        for (DynamicObject fincard : dataEntities) {
            // 【calpreresidualval】计算预估残值
            if (fincard.getBoolean("calpreresidualval")) {
                DynamicObject assetBook = fincard.getDynamicObject("assetbook");
                if (assetBook != null) {
                    // 对应的实物卡片
                    DynamicObject realCard = realCardsMap.get(fincard.getString("org_id") + "-" + fincard.getString("number"));
                    if (realCard != null) {
                        Map<Long, BigDecimal> netResidualValRateMap = assetBookNetResidualValRateMap.get(assetBook.getLong("id"));
                        if (!CollectionUtils.isEmpty(netResidualValRateMap)) {
                            // The category comes from the real card, not from the financial card,
                            // so the real card's classification picks the rate.
                            long assetCatId = realCard.getLong("assetcat");
                            BigDecimal netResidualValRate = netResidualValRateMap.get(assetCatId);
                            BigDecimal originalVal = fincard.getBigDecimal("originalval");
                            DynamicObject currency = fincard.getDynamicObject("basecurrency");
                            // Original value, rate and base currency go to FinCardCalc, which
                            // produces the value stored on the card.
                            BigDecimal preResidualVal = FinCardCalc.calcPreResidualVal(originalVal, netResidualValRate, currency);
                            fincard.set("preresidualval", preResidualVal);
                        }
                    }
                }
            }
        }
    }
}
