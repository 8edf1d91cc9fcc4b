/*
 * Checks asset change bills (fa_change_dept) at audit time and attaches error messages to bills
 * that must not pass. If the tax-depreciation switch is on for the batch, no checks run. Otherwise
 * each bill is checked first on its own: whether it can be operated on, the dates of cards whose
 * real card is flagged DISPATCH, depreciation adjustments in the change-date period, and vouchers
 * in each asset book's current period. A second pass covers bills whose organisation has the
 * multi-voucher summary parameter off. If any of their change types includes a
 * depreciation-affecting change item, it rejects when the matching period's depreciation summary
 * has a row in ai_daptracker.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.cache.CacheHelper;
import kd.fi.fa.cache.CacheModule;
import kd.fi.fa.cache.DistributeCache;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * The inherited dataEntities array holds the bills being audited; problems are reported through
 * addErrorMessage and addMessage instead of being thrown.
 */
public class FaChangeBillAuditValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(FaChangeBillAuditValidator.class);

    /**
     * 校验
     */
    public void validate() {
        // When the switch is on for these entities, every check below is skipped and the whole
        // batch passes.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
             return;
        }
        // Distinct organisation ids let the asset books of every bill be read with a single query.
        Set<Long> affectDepreOrgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long org = bill.getLong("org.id");
            affectDepreOrgIds.add(org);
        }

        //查询组织下的账簿，构建"OrgID_depreUseId" =》当前期间Id的map
        Map<String, Long> orgIdDepreUseIdCurPeriodId = new HashMap<>(16);
        QFilter orgFilter = new QFilter("org", "in", affectDepreOrgIds);
        DynamicObjectCollection assetBookList = QueryServiceHelper.query("fa_assetbook", "org,depreuse,curperiod", new QFilter[]{orgFilter});

        for (DynamicObject assetBook : assetBookList) {
            // Key is "orgId_depreuseId", e.g. org 100 with depreciation use 2 gives "100_2",
            // mapped to that book's current period id; a repeated key keeps the last row read.
            orgIdDepreUseIdCurPeriodId.put(assetBook.getLong("org") + "_" + assetBook.getLong("depreuse"), assetBook.getLong("curperiod"));
        }

        // Shared by all bills in this call and keyed "org_depreuse_curperiod", so hasVoucher runs
        // at most once per combination.
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // An exception from any step is logged and reported as an error on this bill only; the
            // loop then goes on to the next bill.
            try{
                DynamicObject bill = dataEntity.getDataEntity();
                //变更明细
                DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
                BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);

                //忽略的来源类型不做可操作校验
                String sourceType = bill.getString("sourcetype");
                // Bills whose source type is in IGNORE_SOURCE_TYPE skip the operability check but
                // still get every check below.
                if (!FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)) {
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(),
                            "realentry",
                            "realcard.masterid","fa_change_dept",
                            changeTypeDetail);
                }

                long orgId = ((DynamicObject) dataEntity.getValue("org")).getLong("id");
                this.getOption();
                Date changeDate = (Date) dataEntity.getValue("changedate");

                for (DynamicObject bf : changeFieldEntry) {
                    Object sourceflag = bf.getDynamicObject("realcard1").get("sourceflag");
                    long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
                    // Only detail rows whose real card has sourceflag DISPATCH are checked; each
                    // failing row adds the same message again.
                    if (sourceflag != null && "DISPATCH".equals(sourceflag)) {
                        //如果卡片（调拨生成的），业务日期对应期间不得早于财务入账日期对应期间
                        Date bizdata = bf.getDate("bizdate1");
                        long bizPeriod = PeriodUtil.getBizPeriodPK(orgId, bizdata, depreuseId);
                        DynamicObject fincard = bf.getDynamicObject("fincard1");
                        Date date = fincard.getDate("finaccountdate");
                        long finaccountdatePeriod = PeriodUtil.getBizPeriodPK(orgId, date, depreuseId);
                        // Both dates are turned into period keys with the same org and
                        // depreciation use, and the bill fails when the business-date key is the
                        // smaller one.
                        if (bizPeriod < finaccountdatePeriod) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("调拨生成的卡片做未来适用变更时，业务日期对应期间不得早于财务入账日期对应期间。", "FaChangeBillAuditValidator_0", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }

                //分组校验
                Map<Object, List<DynamicObject>> grp = changeFieldEntry.stream()
                        .filter(v -> ChangeBillStrategy.getDepreFieldSet()
                                .contains(v.getString("field")))
                        .collect(Collectors.groupingBy(v -> v.get("depreuse1_id")));

                Set<Map.Entry<Object, List<DynamicObject>>> entrySet = grp.entrySet();
                QFilter filter = null;
                // Card id to card number, filled while building the filter, so the ids returned by
                // the query can be reported as numbers.
                Map<Long, String> realId2NumberMap = new HashMap<>(16);
                for(Map.Entry<Object, List<DynamicObject>> entry : entrySet) {
                    Object depreuseId = entry.getKey();
                    Set<Object> realIds = entry.getValue().stream().map(v -> {
                        DynamicObject realCard = v.getDynamicObject("realcard1");
                        Long realId1 = realCard.getLong("id");
                        String number = realCard.getString("number");
                        realId2NumberMap.put(realId1, number);
                        return realId1;
                    }).collect(Collectors.toSet());
                    // Builds one OR chain with a clause per group, e.g. (depreuse = 1 AND realcard
                    // in {10,11}) OR (depreuse = 2 AND realcard in {12}).
                    if (filter == null){
                        filter = new QFilter("depreuse", "=", depreuseId)
                                .and(Fa.dot("entryentity", "realcard"), "in", realIds);
                    } else {
                        filter = filter.or(new QFilter("depreuse", "=", depreuseId)
                                .and(Fa.dot("entryentity", "realcard"), "in", realIds));
                    }
                }
                // Filter stays null when no row changes a depreciation field, and the adjustment
                // query is skipped.
                if (filter != null){
                    // An adjustment counts only when it is in the same org and its period contains
                    // changeDate, i.e. begindate <= changeDate <= enddate.
                    QFilter[] filters = new QFilter[]{
                            new QFilter("org", "=", orgId),
                            new QFilter("period.begindate", "<=", changeDate),
                            new QFilter("period.enddate", ">=", changeDate),
                            filter
                    };
                    DynamicObjectCollection existDepreAdjustEntities =
                            QueryServiceHelper.query("fa_depreadjustbill", Fa.comma(Fa.dot("entryentity", "realcard")), filters);
                    // The set removes duplicates, so a card with several matching adjustment
                    // entries is listed once.
                    Set<String> existDepreAdjustCardNumbers = new HashSet<>();
                    if (existDepreAdjustEntities != null && !existDepreAdjustEntities.isEmpty()) {
                        for (DynamicObject existEntry : existDepreAdjustEntities) {
                            Long realId = existEntry.getLong(Fa.dot("entryentity", "realcard"));
                            existDepreAdjustCardNumbers.add(realId2NumberMap.get(realId));
                        }
                    }
                    if (CollectionUtils.isNotEmpty(existDepreAdjustCardNumbers)) {
                        // All conflicting card numbers are joined with commas into a single
                        // message for the bill.
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片（编码：%s）本期已存在折旧调整，不允许做影响折旧的变更。",
                                "FaChangeBillAuditValidator_1", "fi-fa-opplugin", new Object[0]),
                                existDepreAdjustCardNumbers.stream().collect(Collectors.joining(","))));
                    }
                }

                //如果有多个折旧套，需要校验所有的
                Set<Long> depreUseIdSet = new HashSet<>(3);
                // Depreciation uses are taken from every row's financial card, whatever field the
                // row changes, so every book the bill touches is checked.
                for (DynamicObject bf : changeFieldEntry) {
                    long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
                    depreUseIdSet.add(depreuseId);
                }
                for (Long depreUseId : depreUseIdSet) {
                    // If the org has no asset book for this use, curPeriodId is null and the cache
                    // key ends in "null".
                    Long curPeriodId =  orgIdDepreUseIdCurPeriodId.get(orgId + "_" +  depreUseId);
                    StringBuilder sb = new StringBuilder();
                    sb.append(orgId).append("_").append(depreUseId).append("_").append(curPeriodId);
                    boolean isHasvoucher = false;
                    // Reuses a result already found for an earlier bill with the same org, use and
                    // period.
                    if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null){
                        isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
                    } else {
                        isHasvoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, curPeriodId, Boolean.FALSE);
                        orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString() , isHasvoucher);
                    }
                    //后续期间生成过凭证，不允许变更
                    if (isHasvoucher){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaChangeBillAuditValidator_2", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }catch (Exception e){
                log.error("变更单审核存在错误：" , e);
                // The exception text becomes an error-level message on the bill being checked.
                this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }

        //1.定义一个标记，用于判断是否包含了相关字段
        Boolean hasChange = false;

        /**
         * 2.查询影响折旧的变更项目（fa_change_item 的 id,number,topic）并放入缓存
         */
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.haschangeitem);

        // Six change items affect depreciation: originalval, preresidualval, preusingamount and
        // depremethod on fa_card_fin, and usestatus and realaccountdate on fa_card_real.
        QFilter originalvalFilter = new QFilter("number", "=", "originalval")
                .and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter preresidualvalFilter = new QFilter("number", "=", "preresidualval")
                .and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter preusingamountFilter = new QFilter("number", "=", "preusingamount")
                .and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter usestatusFilter = new QFilter("number", "=", "usestatus")
                .and(new QFilter("topic", "=", "fa_card_real"));
        QFilter depremethodFilter = new QFilter("number", "=", "depremethod")
                .and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter realaccountdateFilter = new QFilter("number", "=", "realaccountdate")
                .and(new QFilter("topic", "=", "fa_card_real"));

        QFilter filter = originalvalFilter.or(preresidualvalFilter).or(preusingamountFilter)
                .or(usestatusFilter).or(depremethodFilter).or(realaccountdateFilter);

        DynamicObjectCollection depreChangeItems = QueryServiceHelper
                .query("fa_change_item",
                        "id,number,topic",
                        filter.toArray());
        // The item list is serialized to Base64 and stored under "deprechangeitems" in the
        // haschangeitem cache on every call, before knowing whether any bill needs it.
        distributeCache.put("deprechangeitems", SerializationUtils.serializeToBase64(depreChangeItems));

        // The parameter is read once per organisation in this call, then taken from this map.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);

        List<Long> changeids = new ArrayList<>(dataEntities.length);
        List<Long> itemids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntry : dataEntities) {
            DynamicObject dataEntity = dataEntry.getDataEntity();
            Long orgId = dataEntity.getLong("org.id");
            if (orgId != null) {
                boolean enableSumMutilVoucher = false;
                if (orgId2SumMutilVou.get(orgId) != null){
                    enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
                } else {
                    enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId,false);
                    orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                }
                //启用折旧汇总多凭证功能的 不走下面的判断
                if (!enableSumMutilVoucher) {
                    long cid = dataEntity.getLong("changetype_id");
                    itemids.add(cid);
                    //校验是不是已经生成了当期折旧汇总单并且已经生成的凭证
                    Long id = Long.parseLong(dataEntity.getPkValue().toString());
                    changeids.add(id);
                }
            }
        }

        // No bill needs the summary-voucher check, so validation ends here.
        if (changeids.size() == 0) {
            return;
        }

        /**
         * 判断变更类型中是否包含影响折旧的变更项目，包含则 hasChange 为 true
         */
        Set<Object> depreChgItemIds = depreChangeItems.stream().map(v -> v.get("id")).collect(Collectors.toSet());
        // One row per change type entry, giving every change item the collected change types
        // contain.
        DynamicObjectCollection changeItems = QueryServiceHelper.
                query("fa_change_type",
                        "changetypeentry.changeitem changeitem",
                        new QFilter("id", "in", itemids)
                                .toArray());
        Set<Object> chgItemIds = changeItems.stream().map(v -> v.get("changeitem")).collect(Collectors.toSet());
        // Works on a copy so depreChgItemIds stays intact; one shared item sets hasChange for the
        // whole batch, so every collected bill is checked below.
        Set<Object> depreChgItemCopy = new HashSet<>(depreChgItemIds);
        depreChgItemCopy.retainAll(chgItemIds);
        if (!depreChgItemCopy.isEmpty()) {
            hasChange = true;
        }

        // Reloads the collected bills with just the fields needed to find their periods.
        DynamicObject[] load = BusinessDataServiceHelper.load("fa_change_dept",
                "org.id,changedate,fieldentry.depreuse1,"+
                        "fieldentry.isadjustdepre1,fieldentry.realcard1,fieldentry.field,"+
                        "fieldentry.bizdate1",
                new QFilter[]{new QFilter("id", "in", changeids)});

        /**
         * 只有变更过包含了之前设置的的字段才会去做如下的判断
         * 遍历变更单明细，通过组织、折旧用途和日期获取期间
         */
        if (hasChange) {
            List<String> os = new ArrayList<>();
            for (DynamicObject cc : load) {
                long orgid = cc.getLong("org.id");
                Date cd = cc.getDate("changedate");
                DynamicObjectCollection main = cc.getDynamicObjectCollection("fieldentry");
                for (DynamicObject cm : main) {
                    String field = cm.getString("field");
                    String[] split = field.split("\\.");
                    // For fields outside fa_card_real, and for fa_card_real.usestatus, the date
                    // moves back to bizdate1 when it is earlier. cd is not reset between rows, so
                    // with changedate 15 March and a row's bizdate1 10 February, later rows of
                    // that bill also use 10 February.
                    if (!split[0].equals("fa_card_real") || split[1].equals("usestatus")) {
                        cd = cm.getDate("bizdate1").before(cd) ? cm.getDate("bizdate1") : cd;
                    }
                    long depre = cm.getLong("depreuse1.id");
                    //组织id + 折旧用途 + 期间
                    Long period = getPeriod(orgid, depre, cd);
                    // Key is "org:depreuse:period"; an unresolved period is written as the text
                    // "null".
                    os.add(orgid + ":" + depre + ":" + period);
                }
            }

            // Duplicates are dropped so each summary is looked up once.
            List<String> collect = os.stream().distinct().collect(Collectors.toList());
            collect.stream().forEach(
                    v -> {
                        String[] split1 = v.split(":");
                        // Keys whose period could not be resolved are skipped.
                        if (split1.length > 0 && !"null".equals(split1[2])) {
                            DynamicObject cc1 = BusinessDataServiceHelper.loadSingleFromCache("fa_depre_sum",
                                    "number,id",
                                    new QFilter[]{new QFilter("org", "=", Long.valueOf(split1[0])),
                                            new QFilter("depreuse", "=", Long.valueOf(split1[1])),
                                            new QFilter("period", "=", Long.valueOf(split1[2]))});

                            if (cc1 !=null){
                                // A tracker row whose sourcebillid is the summary id counts as a
                                // voucher already made from that summary.
                                boolean exists = QueryServiceHelper.exists("ai_daptracker",
                                        new QFilter[]{new QFilter("sourcebillid", "=", cc1.getLong("id"))});
                                if (exists) {
                                    // The message is attached to the first bill in the batch, not
                                    // to the bill that produced this key.
                                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("审核的变更单存在当期折旧汇总已生成凭证，不允许做影响折旧以及分摊维度的变更。", "FaChangeBillAuditValidator_3", "fi-fa-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * 获取期间
     */
    public Long getPeriod(Long orgId, Long depreuseId, Date bizdate) {

        // Resolves the period as follows: the asset book for this org and use gives the period
        // type, then the bd_period of that type whose range contains bizdate. The result is null
        // when either lookup finds nothing.
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter filterDepreuse = new QFilter("depreuse", "=", depreuseId);
        DynamicObject assetbook = BusinessDataServiceHelper.loadSingle("fa_assetbook",
                "periodtype",
                new QFilter[]{filterOrg, filterDepreuse});
        if (assetbook == null) {
            return null;
        }
        QFilter periodtype = new QFilter("periodtype", "=", assetbook.getLong("periodtype.id"));
        QFilter periodbegin = new QFilter("begindate", "<=", bizdate);
        QFilter periodend = new QFilter("enddate", ">=", bizdate);
        DynamicObject periodDate =
                BusinessDataServiceHelper.loadSingle("bd_period",
                        "id," + "number",
                        new QFilter[]{periodtype, periodbegin, periodend});
        if (periodDate == null) {
            return null;
        }
        // The primary key is read through its string form and returned as a Long.
        return Long.parseLong(periodDate.getPkValue().toString());
    }
}
