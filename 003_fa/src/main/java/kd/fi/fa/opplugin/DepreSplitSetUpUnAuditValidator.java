/*
 * Checks un-audit requests for depreciation split setups and attaches an error to each bill that
 * must not be un-audited. A first pass over the bills collects org ids and groups card ids by
 * begin period and depreciation use. Those groups drive batched loads of later audited setups, and
 * the org ids drive one load of asset books. A second pass checks each bill against both caches
 * and groups the bills by a config key. Each config then gets one depreciation-summary query,
 * whose voucher result can block every bill in that group.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;

/**
 * 折旧分摊方案设置反审核校验器
 */
public class DepreSplitSetUpUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // orgids feeds the single asset-book load below; periodGroup maps begin period id to
        // depreciation use id to card ids, so each (period, use) pair costs one load.
        Set<Long> orgids = new HashSet<>(dataEntities.length);
        Map<Long, Map<Long, Set<Long>>> periodGroup = new HashMap<>();
        //缓存被操作的数据，避免重复查询数据库
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vo = dataEntity.getDataEntity();
            orgids.add(vo.getLong("org.id"));
            //以开始期间分组
            Long periodid = vo.getLong("beginperiod.id");
            Map<Long, Set<Long>> depreUseGroup;
            // Example: bills with begin period 5 and use 1 on cards 10 and 11 produce {5: {1: {10,
            // 11}}}, so one query covers both cards.
            if (periodGroup.containsKey(periodid)) {
                depreUseGroup = periodGroup.get(periodid);
            } else {
                depreUseGroup = new HashMap<>();
                periodGroup.put(periodid, depreUseGroup);
            }
            //以折旧用途和卡片分组
            Long depreUseId = vo.getLong("depreuse.id");
            Set<Long> cardids;
            if (depreUseGroup.containsKey(depreUseId)) {
                cardids = depreUseGroup.get(depreUseId);
            } else {
                cardids = new HashSet<>();
                depreUseGroup.put(depreUseId, cardids);
            }
            cardids.add(vo.getLong("realcard.id"));
        }
        //缓存所有已审核的后期设置
        Set<String> afterAuditKeys = new HashSet<>();
        for (Map.Entry<Long, Map<Long, Set<Long>>> e : periodGroup.entrySet()) {
            for (Map.Entry<Long, Set<Long>> de : e.getValue().entrySet()) {
                // For each (period, use) pair, loads setups for the grouped cards with the same
                // use, in status "C", whose begin period is strictly greater than the group's
                // period.
                DynamicObject[] afterSetUps = BusinessDataServiceHelper.load("fa_depresplitsetup",
                        "id,realcard.id,depreuse.id",
                        new QFilter[]{
                                new QFilter("realcard.id", "in", de.getValue()),
                                new QFilter("beginperiod", ">", e.getKey()),
                                new QFilter("depreuse.id", "=", de.getKey()),
                                new QFilter("status", "=", "C")});
                for (DynamicObject afterSetUp : afterSetUps) {
                    // The key is the card id and the use id joined by a separator, with no period. Any
                    // later audited setup for the same card and use blocks every bill for that
                    // pair.
                    afterAuditKeys.add("" + afterSetUp.getLong("realcard.id") + "_" + afterSetUp.getLong("depreuse.id"));
                }
            }
        }
        //缓存账簿当前期间
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", "id,org.id,depreuse.id,curperiod.id",
                new QFilter[]{new QFilter("org", "in", orgids)});
        // Filled before the per-bill loop, because the first check reads a book's current period
        // for every bill.
        Map<String, Long> bookPeriodMap = new HashMap<>(books.length);
        for (DynamicObject book : books) {
            // The key is the org id and the depreciation use id joined by a separator. The same format
            // is rebuilt for each bill to find its book's current period.
            bookPeriodMap.put("" + book.getLong("org.id") + "_" + book.getLong("depreuse.id"), book.getLong("curperiod.id"));
        }
        //对配置进行分组，减少数据库查询
        Map<String, DepreConfig> configs = new HashMap<>(dataEntities.length);
        Map<String, List<ExtendedDataEntity>> configBills = new HashMap<>();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vo = dataEntity.getDataEntity();
            String key = "" + vo.getLong("org.id") + "_" + vo.getLong("depreuse.id");
            // curPeriodId is null when no book exists for this org and use; the containsKey guard
            // then skips the first check, so such bills pass it.
            Long curPeriodId = bookPeriodMap.get(key);
            //反审核条件一：只能反审核当期
            if (bookPeriodMap.containsKey(key) && vo.getLong("beginperiod.id") != curPeriodId) {
                addMessage(dataEntity, ResManager.loadKDString("\u53ea\u80fd\u53cd\u5ba1\u6838\u5f53\u671f\u5206\u644a\u8bbe\u7f6e",
                        "DepreSplitSetUpUnAuditValidator_0", "fi-fa-opplugin", new Object[]{}), ErrorLevel.Error);
            }
            //反审核条件二：后期未审核
            String setUpKey = "" + vo.getLong("realcard.id") + "_" + vo.getLong("depreuse.id");
            // setUpKey uses the same card-and-use format as afterAuditKeys, so a match means a
            // later audited setup exists; the bill gets DepreSplitSetUpUnAuditValidator_1.
            if (afterAuditKeys.contains(setUpKey)) {
                addMessage(dataEntity, ResManager.loadKDString("\u540e\u671f\u5b58\u5728\u5df2\u5ba1\u6838\u5206\u644a\u8bbe\u7f6e\uff0c\u8bf7\u5148\u53cd\u5ba1\u6838\u540e\u671f\u8bbe\u7f6e",
                        "DepreSplitSetUpUnAuditValidator_1", "fi-fa-opplugin", new Object[]{}), ErrorLevel.Error);
            }
            // A bill can collect several errors, because every check adds its own message and none
            // of them skips the grouping that follows.
            DepreConfig config = new DepreConfig();
            config.setOrgid(vo.getLong("org.id"));
            config.setDepreuseid(vo.getLong("depreuse.id"));
            config.setBeginperiodid(vo.getLong("beginperiod.id"));
            // A zero end period is replaced by a fixed large value before the config key is built
            // from it.
            config.setEndperiodid(vo.getLong("endperiod.id") == 0 ? 99999999999L : vo.getLong("endperiod.id"));
            // Bills whose configs give the same toString() share one map entry and one summary
            // query. A later equal config overwrites the stored one, while configBills keeps every
            // bill.
            String configKey = config.toString();
            configs.put(configKey, config);
            List<ExtendedDataEntity> bills = configBills.get(configKey);
            if (bills == null) {
                bills = new ArrayList<>();
                configBills.put(configKey, bills);
            }
            bills.add(dataEntity);
        }
        //反审核时，需要判断折旧汇总是否生成过凭证。分两种情况：
        //1、允许多期间调整折旧汇总，生成凭证后期调整则不允许反审核
        //2、不允许多期间调整折旧汇总，当期及后期生成凭证则不允许反审核
        Map<Long,Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        //如果配置中的分摊设置时间跨期，则折旧汇总都需要查询
        for (Map.Entry<String, DepreConfig> e : configs.entrySet()) {
            DepreConfig config = e.getValue();
            boolean enableSumMutilVoucher = false;
            Long orgId = config.getOrgid();
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId).booleanValue();
            }else{
                enableSumMutilVoucher =
                        SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            QFilter q1 = new QFilter("org.id", "=" , config.getOrgid());
            QFilter q2 = new QFilter("depreuse.id", "=", config.getDepreuseid());
            // Example: with begin period 5, an enabled parameter queries summaries with period >
            // 5, while a disabled one uses >= 5 and so includes the begin period itself.
            QFilter q3 = new QFilter("period.id", ">", config.getBeginperiodid());
            if (!enableSumMutilVoucher) {
                q3 = new QFilter("period.id", ">=", config.getBeginperiodid());
            }
            DynamicObjectCollection depreSumList =
                            QueryServiceHelper.query("fa_depre_sum", "id",
                                    new QFilter[] {q1, q2, q3});
            // 判断横跨所有期间折旧汇总是否生成了凭证
            Set<Object> depreSumIdSet = new HashSet<>(16);
            for (DynamicObject depreSum : depreSumList) {
                depreSumIdSet.add(depreSum.get("id"));
            }
            // The size check keeps an empty id set from reaching FaDepreUtil.hashVouncher. When
            // that call returns true, every bill grouped under this config key gets
            // DepreSplitSetUpUnAuditValidator_2.
            if (depreSumIdSet.size() > 0 && FaDepreUtil.hashVouncher(depreSumIdSet)) {
                List<ExtendedDataEntity> bills = configBills.get(e.getKey());
                for (ExtendedDataEntity dataEntity : bills) {
                    addMessage(dataEntity, ResManager.loadKDString("\u53d7\u5f71\u54cd\u7684\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838",
                        "DepreSplitSetUpUnAuditValidator_2", "fi-fa-opplugin", new Object[] {}),
                        ErrorLevel.Error);
                }
            }
        }
    }
}
