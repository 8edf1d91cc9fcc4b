/*
 * Finds financial asset cards whose accumulated depreciation needs a top-up for an entered repair
 * year, and writes them into the fa_rs_yaccudepre helper table. A validator first rejects a year
 * that has no bd_period row. Then beginOperationTransaction handles each data entity in turn. It
 * picks asset books and collects org-number keys of real cards touched by department change,
 * clearing, split or devalue bills in periods 2 to 12 of that year, plus cards dispatched in
 * during that calendar year. insertDepreResult and insertDisptchInDepreResult turn those keys into
 * card versions, and a record is built when beginning-of-year accumulated depreciation exceeds the
 * month's depreciation. Finally the records are merged into the helper table by financial card id.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 查询修复年份需要累计折旧补提的财务卡片，写入累计折旧补提辅助表
 */
public class FaQueryRepairAccDepreOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Adds a validator that runs before the transaction phase, so a year with no accounting period
     * stops the operation before any of the queries, deletes or saves in
     * beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : this.getDataEntities()) {
                    DynamicObject object = entity.getDataEntity();
                    if (object != null) {
                        //校验填写年份在会计期间不存在
                        int year = object.getInt("integerfield");
                        // The check ignores period type: the year passes if any bd_period row of
                        // any type has it, while the period lookups later are made per period type
                        // and may still find nothing for a given type.
                        if (!QueryServiceHelper.exists("bd_period", new QFilter[]{new QFilter("periodyear", "=", year)})) {
                            this.addErrorMessage(entity, ResManager.loadKDString("填写的修复年份在所有会计期间类型下不存在。", "FaQueryRepairAccDepreOpPlugin_0", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each selected entity is handled on its own, with its own year and book list; nothing is
        // shared between iterations.
        Arrays.stream(e.getDataEntities()).forEach(dataEntity -> {
            int year = dataEntity.getInt("integerfield");
            //所有选择的帐簿
            Set<Long> assetbookIds = dataEntity.getDynamicObjectCollection("mulbasedatafield").stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
            // Both filters are optional, so with a year of 0 or less and no book chosen the query
            // has no filter at all and returns every asset book.
            List<QFilter> qFilters = new ArrayList<>(2);
            // 起始会计期间早于需要补录的会计年份
            if (year > 0) {
                // Keeps books whose start period year is before the repair year; with year 2023 a
                // book starting in period year 2022 stays and one starting in 2023 is dropped.
                qFilters.add(new QFilter(Fa.dot("startperiod", "periodyear"), "<", year));
            }
            // 帐簿id过滤
            if (!assetbookIds.isEmpty()) {
                qFilters.add(new QFilter("id", "in", assetbookIds));
            }
            DynamicObjectCollection assetbooks = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "periodtype"), qFilters.toArray(new QFilter[0]));
            // Returning from the lambda skips only this entity; the remaining entities are still
            // processed.
            if (assetbooks.isEmpty()) {
                return;
            }
            //会计期间类型下的帐簿组织，key：会计期间类型id，value：组织id集合
            Map<Long, Set<Long>> periodTypeAndOrgIds = new HashMap<>(assetbooks.size());
            for (DynamicObject assetbook : assetbooks) {
                // Orgs are grouped by period type so that each type's calendar is queried once,
                // since period numbers 1, 2 and 12 map to different dates under different types.
                periodTypeAndOrgIds.computeIfAbsent(assetbook.getLong("periodtype"), periodTypeId -> new HashSet<>(assetbooks.size())).add(assetbook.getLong("org"));
            }
            //符合条件的业务单据，格式：orgid-realcardnumber；按账簿、会计期间类型、会计年份过滤业务单据
            Set<String> bizNums = new HashSet<>();
            //1、按会计期间类型分别查询
            for (Map.Entry<Long, Set<Long>> entry : periodTypeAndOrgIds.entrySet()) {
                //当前会计期间类型下的业务单据，格式：orgid-realcardnumber
                Set<String> periodBizNums = new HashSet<>();
                //存储会计期间id和日期
                Map<String, Object> map = new HashMap<>(2);
                // Adjustment periods are excluded so that the periodnumber matches below only hit
                // regular periods of the year.
                DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", Fa.comma("id", "periodnumber", "begindate", "enddate"), new QFilter[]{
                        new QFilter("periodtype", "=", entry.getKey()),
                        new QFilter("periodyear", "=", year),
                        new QFilter("isadjustperiod", "=", false)
                });
                //修复会计期间1
                periods.stream().filter(period -> period.getInt("periodnumber") == 1).forEach(period -> {
                    // The map is rebuilt for each period type; if a period number is missing for
                    // the year, its key stays absent and map.get passes null into the filters that
                    // use it.
                    map.put("firstPeriod", period.getLong("id"));
                    map.put("firstPeriodBeginDate", period.getDate("begindate"));
                });
                //修复会计期间2
                periods.stream().filter(period -> period.getInt("periodnumber") == 2).forEach(period -> map.put("beginDate", period.getDate("begindate")));
                //修复会计期间12
                periods.stream().filter(period -> period.getInt("periodnumber") == 12).forEach(period -> map.put("endDate", period.getDate("enddate")));
                //查询进入所有资产组织的业务单据，变动部门单、资产清理单、资产拆分单、资产减值单这4个单据
                Set<String> changeNums = queryBizBillRealMsg("fa_change_dept", Fa.dot("realentry", "realcard", "number"), "org", new QFilter[]{
                        new QFilter("changedate", ">=", map.get("beginDate")),
                        new QFilter("changedate", "<=", map.get("endDate")),
                        new QFilter("org", "in", entry.getValue())
                });
                // All four bill queries use the same window, from the begin date of period 2 to
                // the end date of period 12, so bills dated in period 1 are not picked; each
                // returns keys like "100-FA-0001".
                Set<String> clearNums = queryBizBillRealMsg("fa_clearbill", Fa.dot("detail_entry", "realcard", "number"), "org", new QFilter[]{
                        new QFilter("cleardate", ">=", map.get("beginDate")),
                        new QFilter("cleardate", "<=", map.get("endDate")),
                        new QFilter("org", "in", entry.getValue())
                });
                Set<String> splitNums = queryBizBillRealMsg("fa_assetsplitbill", Fa.dot("assetsplitentry", "realcard", "number"), "org", new QFilter[]{
                        new QFilter("splitdate", ">=", map.get("beginDate")),
                        new QFilter("splitdate", "<=", map.get("endDate")),
                        new QFilter("org", "in", entry.getValue())
                });
                Set<String> devalueNums = queryBizBillRealMsg("fa_asset_devalue", Fa.dot("changebillentry", "realcard", "number"), "org", new QFilter[]{
                        new QFilter("businessdate", ">=", map.get("beginDate")),
                        new QFilter("businessdate", "<=", map.get("endDate")),
                        new QFilter("org", "in", entry.getValue())
                });
                // Union of the four sets; a card touched by several bills appears once, because
                // its key strings are equal.
                periodBizNums.addAll(changeNums);
                periodBizNums.addAll(splitNums);
                periodBizNums.addAll(clearNums);
                periodBizNums.addAll(devalueNums);
                //剔除在第1期有财卡版本或在修复期间内新增财卡的卡片
                Set<Long> realOrgs = periodBizNums.stream().map(billNum -> Long.parseLong(billNum.substring(0, billNum.indexOf("-")))).collect(Collectors.toSet());
                // Keys are split at the first '-', and the org part is a numeric id, so a hyphen
                // inside a card number is kept: "100-FA-0001" gives org 100 and number "FA-0001".
                Set<String> realNums = periodBizNums.stream().map(billNum -> billNum.substring(billNum.indexOf("-") + 1)).collect(Collectors.toSet());
                // Orgs and numbers go into two separate in-lists, so the two fa_card_fin queries
                // can return org-number pairs that were never collected; removeAll only drops keys
                // that are present, so those extra pairs have no effect.
                if (!realOrgs.isEmpty() && !realNums.isEmpty()) {
                    Set<String> firstNums = queryBizBillRealMsg("fa_card_fin", Fa.dot("realcard", "number"), "org", new QFilter[]{
                            new QFilter("bizperiod", "=", map.get("firstPeriod")),
                            new QFilter("org", "in", realOrgs),
                            new QFilter("number", "in", realNums)
                    });
                    Set<String> newNums = queryBizBillRealMsg("fa_card_fin", Fa.dot("realcard", "number"), "org", new QFilter[]{
                            new QFilter("finaccountdate", ">=", map.get("beginDate")),
                            new QFilter("finaccountdate", "<=", map.get("endDate")),
                            new QFilter("org", "in", realOrgs),
                            new QFilter("number", "in", realNums)
                    });
                    periodBizNums.removeAll(firstNums);
                    periodBizNums.removeAll(newNums);
                }
                // Keys from every period type are merged into the one set used below.
                bizNums.addAll(periodBizNums);
            }
            //查询财务卡片信息，只更新非初始化和非调入的累计折旧到辅助表
            //关联所有符合条件的财卡，所有资产组织，格式：orgId-realcardNumber
            Map<String, Map<Long, List<DynamicObject>>> depreResult = new HashMap<>(bizNums.size());
            // insertDepreResult fills depreResult keyed by org-number, then by depreuse id, with
            // the repair-year versions of qualifying cards.
            if (!bizNums.isEmpty()) {
                Set<Long> realOrgs = bizNums.stream().map(billNum -> Long.parseLong(billNum.substring(0, billNum.indexOf("-")))).collect(Collectors.toSet());
                Set<String> realNums = bizNums.stream().map(billNum -> billNum.substring(billNum.indexOf("-") + 1)).collect(Collectors.toSet());
                //其他业务
                insertDepreResult(realOrgs, realNums, depreResult, false, year, bizNums);
            }
            //修复年份调入的单据
            Set<String> dispatchInNums = queryDispatchInBillRealMsg("fa_dispatch_in", Fa.dot("dispatchentry", "realcard", "number"), "inorg", new QFilter[]{
                    new QFilter("inorg", "in", assetbooks.stream().map(book -> book.getLong("org")).collect(Collectors.toSet()))
            }, year);
            // Dispatch-in keys use the orgs of every book found, not grouped by period type, and
            // are matched on the calendar year of dispatchdate rather than on periods. The list is
            // sized for both sources: insertDisptchInDepreResult adds its records directly, and
            // depreResult adds its records in the loop below.
            List<DynamicObject> repairAccDepres = new ArrayList<>(bizNums.size() + dispatchInNums.size());
            if (!dispatchInNums.isEmpty()) {
                Set<Long> realOrgs = dispatchInNums.stream().map(billNum -> Long.parseLong(billNum.substring(0, billNum.indexOf("-")))).collect(Collectors.toSet());
                Set<String> realNums = dispatchInNums.stream().map(billNum -> billNum.substring(billNum.indexOf("-") + 1)).collect(Collectors.toSet());
                // dispatchInNums is passed as the match set so that only exact org-number pairs
                // survive the cross-product query.
                insertDisptchInDepreResult(realOrgs, realNums, year, dispatchInNums, repairAccDepres);
            }
            //获取符合条件的业务单据下的财卡，组装累计折旧补提字段
            for (Map.Entry<String, Map<Long, List<DynamicObject>>> entry : depreResult.entrySet()) {
                Map<Long, List<DynamicObject>> map = entry.getValue();
                for (Map.Entry<Long, List<DynamicObject>> depreEntry : map.entrySet()) {
                    List<DynamicObject> finCards = depreEntry.getValue();
                    if (!finCards.isEmpty()) {
                        // Versions were queried in ascending bizperiod order and grouped in that
                        // order, so get(0) is the earliest repair-year version for this depreuse.
                        DynamicObject fincard = finCards.get(0);
                        if (fincard != null) {
                            //计提本月折旧
                            BigDecimal monthDepre = (BigDecimal) fincard.get("monthdepre");
                            //年初累计折旧
                            BigDecimal yearDepre = (BigDecimal) fincard.get("addupyeardepre");
                            // 计算调整折旧，年初累计折旧-计提本月折旧
                            BigDecimal adjustDepreAmount = yearDepre.subtract(monthDepre);
                            // 调整折旧大于0时才生成补提数据
                            if (adjustDepreAmount.compareTo(new BigDecimal(0)) > 0) {
                                // With addupyeardepre 1200 and monthdepre 100 the adjustment is
                                // 1100, giving a record with bfyeardepre 1200 and yeardepreadjust
                                // 1100; a zero or negative difference builds nothing.
                                DynamicObject repairAccDepre = BusinessDataServiceHelper.newDynamicObject("fa_rs_yaccudepre");
                                repairAccDepre.set(Fa.id("org"), fincard.getLong("org"));
                                repairAccDepre.set("billno", fincard.getString("billno"));
                                repairAccDepre.set("billstatus", BillStatus.A);
                                repairAccDepre.set("number", fincard.getString("number"));
                                repairAccDepre.set(Fa.id("depreuse"), fincard.getLong("depreuse"));
                                repairAccDepre.set("finid", fincard.getLong("id"));
                                repairAccDepre.set("bfyeardepre", yearDepre);
                                repairAccDepre.set("yeardepreadjust", adjustDepreAmount);
                                repairAccDepre.set(Fa.id("basecurrency"), fincard.getLong("basecurrency"));
                                repairAccDepre.set(Fa.id("bizperiod"), fincard.getLong("bizperiod"));
                                repairAccDepre.set("creator", ContextUtil.getUserId());
                                repairAccDepres.add(repairAccDepre);
                            }
                        }
                    }
                }
            }
            //查询并更新数据到辅助表
            if (!repairAccDepres.isEmpty()) {
                //随要更新的数据，格式：财务卡片id-累计折旧补提
                Map<Long, BigDecimal> newRepairMap = repairAccDepres.stream().collect(Collectors.toMap(repairDepre -> repairDepre.getLong("finid"), repairDepre -> repairDepre.getBigDecimal("bfyeardepre")));
                //需要删除的数据，格式：财卡id
                Set<Long> hasDiffFinIds = new HashSet<>(newRepairMap.size());
                // Each finid must occur once in repairAccDepres, because Collectors.toMap throws
                // IllegalStateException on a repeated key.
                if (!newRepairMap.isEmpty()) {
                    DynamicObjectCollection collection = QueryServiceHelper.query("fa_rs_yaccudepre", Fa.comma("finid", "bfyeardepre"), new QFilter[]{new QFilter("finid", "in", newRepairMap.keySet())});
                    //已经存在的辅助表財卡数据
                    Set<Long> exitFinIds = collection.stream().map(collectionRow -> collectionRow.getLong("finid")).collect(Collectors.toSet());
                    // A stored row whose bfyeardepre differs from the new value is marked for
                    // replacement. With a new value of 1200, a stored 1000 is deleted and saved
                    // again, while a stored 1200 is kept and its new record is skipped.
                    for (DynamicObject repair : collection) {
                        long finId = repair.getLong("finid");
                        BigDecimal bfYearDepre = repair.getBigDecimal("bfyeardepre");
                        BigDecimal newBfYearDepre = newRepairMap.get(finId);
                        if (bfYearDepre.compareTo(newBfYearDepre) != 0) {
                            hasDiffFinIds.add(finId);
                        }
                    }
                    if (!hasDiffFinIds.isEmpty()) {
                        //删除数据后，数据肯定不存在
                        DeleteServiceHelper.delete("fa_rs_yaccudepre", new QFilter[]{new QFilter("finid", "in", hasDiffFinIds)});
                        // Taking the replaced ids out of exitFinIds lets their new records pass
                        // the filter below and be saved.
                        exitFinIds.removeAll(hasDiffFinIds);
                    }
                    //待保存的数据
                    DynamicObject[] newRepairs = repairAccDepres.stream().filter(item -> !exitFinIds.contains(item.getLong("finid"))).toArray(DynamicObject[]::new);
                    //存在待保存的数据，调用保存操作
                    if (newRepairs.length != 0) {
                        // Runs the entity's save operation with no option. Only cards absent from
                        // the table or just deleted are saved, so a rerun over unchanged data
                        // writes nothing.
                        OperationServiceHelper.executeOperate("save", "fa_rs_yaccudepre", newRepairs, null);
                    }
                }
            }
        });

    }

    /**
     * 获取原业务单据的组织和单据编号
     */
    private Set<String> queryBizBillRealMsg(String
                                                    entityName, String realNum, String org, QFilter[] qFilters) {
        // Selects the card-number path and the org field; each row becomes "org-number", and
        // duplicate rows collapse in the Set.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, Fa.comma(realNum, org), qFilters);
        return bills.stream().map(bill -> {
            return bill.getLong(org) + "-" + bill.getString(realNum);
        }).collect(Collectors.toSet());
    }

    /**
     * 获取修复年份的调入单信息
     */
    private Set<String> queryDispatchInBillRealMsg(String
                                                           entityName, String realNum, String org, QFilter[] qFilters, int year) {
        // Loads every dispatch-in bill for the orgs, then keeps those whose dispatchdate, read
        // through Calendar in the default time zone, falls in the repair year; a bill dated in
        // December of the previous year is dropped.
        List<DynamicObject> bills = QueryServiceHelper.query(entityName, Fa.comma(realNum, org, "dispatchdate"), qFilters).stream().filter((bill) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bill.getDate("dispatchdate"));
            return year == calendar.get(Calendar.YEAR);
        }).collect(Collectors.toList());
        // The org field passed here is inorg, so keys name the receiving org.
        return bills.stream().map(bill -> {
            return bill.getLong(org) + "-" + bill.getString(realNum);
        }).collect(Collectors.toSet());
    }

    /**
     * 获取修复期间数据符合累计折旧补提的数据（非初始化，非调入）
     */
    private void insertDepreResult(Set<Long> realOrgs, Set<String> realNums, Map<String, Map<Long, List<DynamicObject>>> depreResult, boolean isDispatchIn, int year, Set<String> bizNums) {
        // 先查询财务卡片
        String selectFields = Fa.comma("id", "number", "org", "monthdepre", "addupyeardepre"
                , "realcard"
                , "bizperiod"
                , Fa.dot("period", "periodyear")
                , Fa.dot("bizperiod", "periodyear")
                , "depreuse"
                , "basecurrency"
                , "billno");
        // Non-original versions in ascending bizperiod order. Because the in-lists form a cross
        // product, the stream keeps only versions whose own org and number pair is in bizNums.
        List<DynamicObject> fincards = QueryServiceHelper.query("fa_card_fin", selectFields, new QFilter[]{
                        new QFilter("number", "in", realNums),
                        new QFilter("org", "in", realOrgs),
                        new QFilter("originaldata", "=", false)},
                "bizperiod asc").stream().filter(card ->
                bizNums.contains(card.getLong("org") + "-" + card.getString("number")))
                .collect(Collectors.toList());
        //财卡信息 key为（org-number） value为卡片的所有版本
        Map<String, List<DynamicObject>> result = new HashMap<>(fincards.size());
        for (DynamicObject fincard : fincards) {
            // Groups all versions of one card under its org-number key; each ArrayList keeps the
            // ascending bizperiod order.
            result.computeIfAbsent(fincard.getLong("org") + "-" + fincard.getString("number"), key -> new ArrayList<>()).add(fincard);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : result.entrySet()) {
            Map<Long, List<DynamicObject>> depreMap = new HashMap<>(result.size());
            //只保留修复年份之前已有版本的卡片
            long count = entry.getValue().stream().filter(card -> card.getInt(Fa.dot("bizperiod", "periodyear")) < year).count();
            if (count > 0) {
                //按修复年份筛选
                List<DynamicObject> finCards = entry.getValue().stream().filter(card -> card.getInt(Fa.dot("bizperiod", "periodyear")) == year).collect(Collectors.toList());
                for (DynamicObject finCard : finCards) {
                    depreMap.computeIfAbsent(finCard.getLong("depreuse"), key -> new ArrayList<>()).add(finCard);
                }
                depreResult.put(entry.getKey(), depreMap);
            }
        }
    }

    /**
     * 获取修复年份调入的卡片的累计折旧补提数据
     */
    private void insertDisptchInDepreResult(Set<Long> realOrgs, Set<String> realNums, int year, Set<String> bizNums, List<DynamicObject> repairAccDepres) {
        // Same fields as in insertDepreResult plus period, which is needed for the comparison with
        // bizperiod below.
        String selectFields = Fa.comma("id", "number", "org", "monthdepre"
                , "addupyeardepre", "realcard", "bizperiod", "period"
                , Fa.dot("period", "periodyear")
                , Fa.dot("bizperiod", "periodyear")
                , "depreuse", "basecurrency", "billno");
        // Restricts to cards whose real card source flag is DISPATCH, with non-original data and a
        // business period in the repair year. The stream then keeps versions whose period equals
        // bizperiod and whose org-number pair is in bizNums.
        List<DynamicObject> fincards = QueryServiceHelper.query("fa_card_fin", selectFields, new QFilter[]{
                        new QFilter("number", "in", realNums),
                        new QFilter("org", "in", realOrgs),
                        new QFilter(Fa.dot("realcard", "sourceflag"), "=", "DISPATCH"),
                        new QFilter("originaldata", "=", false),
                        new QFilter(Fa.dot("bizperiod", "periodyear"), "=", year)},
                "bizperiod asc")
                .stream().filter(card -> card.getLong("period") == card.getLong("bizperiod"))
                .filter(card -> bizNums.contains(card.getLong("org") + "-" + card.getString("number")))
                .collect(Collectors.toList());
        //按财卡组装累计折旧补提数据
        for (DynamicObject fincard : fincards) {
            if (fincard != null) {
                //计提本月折旧
                BigDecimal monthDepre = (BigDecimal) fincard.get("monthdepre");
                //年初累计折旧
                BigDecimal yearDepre = (BigDecimal) fincard.get("addupyeardepre");
                // 计算调整折旧，年初累计折旧-计提本月折旧
                BigDecimal adjustDepreAmount = yearDepre.subtract(monthDepre);
                // 调整折旧大于0时才生成补提数据
                if (adjustDepreAmount.compareTo(new BigDecimal(0)) > 0) {
                    // Same rule as the caller's loop, a record only when addupyeardepre minus
                    // monthdepre is positive, but here every qualifying version is added rather
                    // than only the first per depreuse.
                    DynamicObject repairAccDepre = BusinessDataServiceHelper.newDynamicObject("fa_rs_yaccudepre");
                    repairAccDepre.set(Fa.id("org"), fincard.getLong("org"));
                    repairAccDepre.set("billno", fincard.getString("billno"));
                    repairAccDepre.set("billstatus", BillStatus.A);
                    repairAccDepre.set("number", fincard.getString("number"));
                    repairAccDepre.set(Fa.id("depreuse"), fincard.getLong("depreuse"));
                    repairAccDepre.set("finid", fincard.getLong("id"));
                    repairAccDepre.set("bfyeardepre", yearDepre);
                    repairAccDepre.set("yeardepreadjust", adjustDepreAmount);
                    repairAccDepre.set(Fa.id("basecurrency"), fincard.getLong("basecurrency"));
                    repairAccDepre.set(Fa.id("bizperiod"), fincard.getLong("bizperiod"));
                    repairAccDepre.set("creator", ContextUtil.getUserId());
                    repairAccDepres.add(repairAccDepre);
                }
            }
        }
    }
}
