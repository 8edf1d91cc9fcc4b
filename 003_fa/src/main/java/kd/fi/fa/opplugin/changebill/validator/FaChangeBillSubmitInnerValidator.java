/*
 * Checks fixed-asset change bills on submit and records an error message per bill for each rule a
 * bill breaks; when the batch counts as tax depreciation it checks nothing. A first pass rejects
 * bills whose field entries change nothing on a card. A second pass builds lookups shared by all
 * bills (book enable dates, non-changeable items, main-book depreciation uses, per-org earliest
 * period dates) and then checks each field entry against dates, periods, card status, quantity,
 * depreciation method switches, merges, clears and restarts. A third pass runs only when some
 * entry changes an asset category, and compares depreciation policies before and after in every
 * book of the org.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.merge.impl.FaMergeBillServiceImpl;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * Submit validator run by the platform over the bills in dataEntities; all its work happens in
 * validate, which calls the private helpers below and the nested category classes.
 */
public class FaChangeBillSubmitInnerValidator extends AbstractValidator {

    /**
     * Receives one ChangeBillPOJO per bill in the last pass of validate, which then runs each
     * one's own check.
     */
    private final List<ChangeBillPOJO> changeBillPojoLst = new ArrayList<>();

    /**
     * Three passes in a fixed order: change-presence check, per-entry rules, then category-policy
     * check. Errors are added per bill and passes do not stop on one another's errors, so a bill
     * can collect messages from all three passes.
     */
    @Override
    public void validate() {
        // When the tax-depreciation switch is on for these entities, every rule below is skipped
        // and the bills are accepted here.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        // Filled in the first loop in the same order as dataEntities, so it can repeat an org id;
        // it is later used for the date, book and main-book lookups.
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        // Org ids collected up front so the change-empty system parameter can be read for all orgs
        // in one call before the loop.
        List<Long> orgIdList = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org")))
                .collect(Collectors.toList());
        // 各组织的变更为空参数
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            long orgId = org.getLong("id");
            orgIds.add(orgId);
            // Per-org parameter passed to the per-card change check; the map is expected to hold
            // every org in the batch, because the Boolean is unboxed here.
            boolean changeNo = changeEmptyParam.get(org.getLong("id"));
            // 检测是否变更
            String billStatus = bill.getString("billstatus");
            // Bills whose status is C skip the change-presence check; every other status is
            // checked.
            if (!"C".equals(billStatus)) {
                // Groups field entries by real card id, so an empty map means the bill has no
                // field entries at all.
                Map<Long, List<DynamicObject>> changeMap = getCardChangeMap(bill);
                if (changeMap.size() == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("变更前后的值没有变化。", "FaChangeBillSubmitOp_0", "fi-fa-opplugin", new Object[0]));
                } else {
                    // The caller can set the IGNORE_CHANGE option variable to true
                    // (case-insensitive) to skip the per-card check; any other value or a missing
                    // variable keeps it.
                    OperateOption option = getOption();
                    boolean ignoreChangeFlag = option.containsVariable("IGNORE_CHANGE");
                    boolean ignoreChange = false;
                    if(ignoreChangeFlag && "true".equalsIgnoreCase(option.getVariableValue("IGNORE_CHANGE"))) {
                        ignoreChange = true;
                    }
                    if(!ignoreChange){
                        // Collects the number of each card none of whose entries reports a change,
                        // so one message can list all such cards separated by commas.
                        List<String> errCard = new ArrayList<>();
                        for (Map.Entry<Long, List<DynamicObject>> kv : changeMap.entrySet()) {
                            String cardInfo = checkChangeStatus(kv.getValue(), changeNo);
                            if (!cardInfo.isEmpty()) {
                                errCard.add(cardInfo);
                            }
                        }
                        if (errCard.size() > 0) {
                            addErrorMessage(dataEntity,
                                    String.format("%s:%s", ResManager.loadKDString("变更前后的值没有变化", "FaChangeBillSubmitOp_1", "fi-fa-opplugin", new Object[0]),
                                            String.join(",", errCard)));
                        }
                    }
                }
            }
        }
        // 校验会计期间类型中最小的会计年度的起始日的早否
        Map<Long, Date> orgToCompareDate = getCompareDate(orgIds);
        // Only normal books are loaded here; their depreciation uses and start periods feed the
        // enable-date map and the next-period lookup.
        Map<Long, List<DynamicObject>> orgId2NormalAssetBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);
        // 账簿的启用期间首日
        Map<String, Date> orgDepreuseId2EnablePeriodBeginDateMap = new HashMap<>(orgId2NormalAssetBooks.size());
        // Keyed as orgId_depreuseId, for example 101_7, and holds the begin date of the book's
        // start period; books without a start period add no key.
        orgId2NormalAssetBooks.forEach((orgId, assetBooks) -> assetBooks.forEach(assetBook -> {
            long depUseId = assetBook.getLong(Fa.id("depreuse"));
            DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
            if (startPeriod != null) {
                orgDepreuseId2EnablePeriodBeginDateMap.put(orgId + "_" + depUseId, startPeriod.getDate("begindate"));
            }
        }));
        // 资产类别
        Set<Long> assetCateIds = new HashSet<>(16);
        // 不能变更的字段（变更项目）
        String selectFields = Fa.comma("topic",
                "number");
        // Items that post vouchers, are marked not changeable and are enabled; a card added in the
        // current period may not change these fields.
        QFilter[] changeItemFilters = new QFilter[] {new QFilter("isgenvoucher", "=", Boolean.TRUE), new QFilter("ischange", "=", Boolean.FALSE),
                new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item", selectFields, changeItemFilters);
        // Built as topic.number so it can be matched directly against an entry's field string,
        // which has the same topic.property form.
        Set<String> notAllowedChangeItems =
                changeItems.stream().map(v -> Fa.dot(v.getString("topic"), v.getString("number"))).collect(Collectors.toSet());

        // Org id to the depreciation use of the org's main book; lets each entry be labelled as a
        // main-book or assist-book row.
        Map<Long, Long> mainBookDepreUseMap = queryDepreUseOfMainBook(orgIds);
        // Ids of depreciation methods counted as daily methods; used to forbid switching between
        // daily and non-daily methods.
        Set<Object> allDayDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();

        // Localized message templates are loaded once before the bill loop and filled per entry
        // with String.format, mostly with the row label as the first argument.
        String kdErrorStr2 = ResManager.loadKDString("%s：实物卡片的启用日期不能变更到财务入账日期之后。", "FaChangeBillSubmitOp_2", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr3 =
                ResManager.loadKDString("当期新增的卡片（%1$s）不能做参与记账的变更，如确需变更，请先设置可变更项目。", "FaChangeBillSubmitOp_3", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr4 = ResManager.loadKDString("%s：业务日期不能为空", "FaChangeBillSubmitOp_4", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr5 = ResManager.loadKDString("%1$s：根据业务日期“%2$s”找不到期间。", "FaChangeBillSubmitOp_5", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr6 = ResManager.loadKDString("%s：本期已维护工作量，不能变更为不参与计提的使用状态。", "FaChangeBillSubmitOp_6", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr7 = ResManager.loadKDString("%s：业务日期不能大于记账日期", "FaChangeBillSubmitOp_7", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr8 = ResManager.loadKDString("%1$s：业务日期不能小于实物启用日期“%2$s”。", "FaChangeBillSubmitOp_8", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr9 = ResManager.loadKDString("%1$s：业务日期不能大于下期期间结束日期“%2$s”。", "FaChangeBillSubmitOp_9", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr10 =
                ResManager.loadKDString("%1$s：根据业务日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。", "FaChangeBillSubmitOp_10", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr11 =
                ResManager.loadKDString("%1$s：根据启用日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。", "FaChangeBillSubmitOp_11", "fi-fa-opplugin",
                        new Object[0]);
        ResManager.loadKDString("卡片[%s]做过清理业务，不能做追溯调整或业务日期在清理之前的未来适用变更", "FaChangeBillSubmitOp_12", "fi-fa-opplugin", new Object[0]);

        String kdErrorStr15 = ResManager.loadKDString("%1$s：业务日期不能小于财务入账日期“%2$s”。", "FaChangeBillSubmitOp_13", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr16 = ResManager.loadKDString("%1$s：使用状态“%2$s”不是明细数据。", "FaChangeBillSubmitOp_14", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr17 = ResManager.loadKDString("实物卡片“%s”不是就绪状态。", "FaChangeBillSubmitOp_15", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr20 = ResManager.loadKDString("%s：资产数量不能变更为0。", "FaChangeBillSubmitOp_16", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr24 = ResManager.loadKDString("%s：存在卡片已使用未来适用，不可以进行追溯调整。", "FaChangeBillSubmitOp_17", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr25 = ResManager.loadKDString("%s：存在工作量法与非工作量法相互转换。", "FaChangeBillSubmitOp_18", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr26 = ResManager.loadKDString("%s：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。", "FaChangeBillSubmitOp_19", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr27 = ResManager.loadKDString("%s：变更后日期不能晚于变更单记账日期，请检查。", "FaChangeBillSubmitOp_20", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr28 = ResManager.loadKDString("%s：存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillSubmitOp_27", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr29 = ResManager.loadKDString("%s：卡片新增当期已做合并，不允许做影响折旧的变更。", "FaChangeBillSubmitOp_28", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr30 = ResManager.loadKDString("%s：卡片新增当期已做部分清理，不允许做影响折旧的变更。", "FaChangeBillSubmitOp_29", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr31 = ResManager.loadKDString("%1$s：未来适用时业务日期不能小于账簿启用期间第一天“%2$s”。", "FaChangeBillSubmitOp_30", "fi-fa-opplugin", new Object[0]);

        // Row labels for messages: main-book entries and assist-book entries are numbered in
        // separate sequences.
        String mainRowName = ResManager.loadKDString("主账簿分录第%s行", "FaChangeBillSubmitOp_21", "fi-fa-opplugin", new Object[0]);
        String assistRowName = ResManager.loadKDString("副账簿分录第%s行", "FaChangeBillSubmitOp_22", "fi-fa-opplugin", new Object[0]);

        // Second pass, one bill at a time; its messages go into errorMsgSet and are reported as
        // one error at the end of the bill.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject changeType = bill.getDynamicObject("changetype");
            // 是否为系统预置的工作量法折旧方法变更类型
            boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
            // 当期新增的卡片
            Set newRealCardId = new HashSet<>();
            Date changeDate = bill.getDate("changedate");
            DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
            // 查询期间
            Set<Long> periods = new HashSet<>();
            boolean finEntrysEmpty = false;
            // Reads the period from the first financial entry of each real entry; a real entry
            // with no financial entries sets finEntrysEmpty.
            for (DynamicObject realEntry : realEntries) {
                DynamicObjectCollection finEntrys = realEntry.getDynamicObjectCollection("finentry");
                if (!finEntrys.isEmpty()) {
                    DynamicObject finEntry = finEntrys.get(0);
                    DynamicObject curPeriod = finEntry.getDynamicObject(Fa.dot("fincard", "period"));
                    if (curPeriod == null) {
                        continue;
                    }
                    periods.add(curPeriod.getLong("id"));
                } else {
                    finEntrysEmpty = true;
                }
            }
            // All the per-entry rules run only when every real entry has at least one financial
            // entry; if any lacks one, the bill gets none of these checks.
            if (!finEntrysEmpty) {
                // Loads every referenced period in one cached query so the loop below can read
                // begin and end dates by id.
                Map<Object, DynamicObject> periodId2Period =
                        BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[] {new QFilter("id", "in", periods)});
                for (DynamicObject realEntry : realEntries) {
                    DynamicObject finEntry =  realEntry.getDynamicObjectCollection("finentry").get(0);
                    DynamicObject finPeriod = finEntry.getDynamicObject(Fa.dot("fincard", "period"));
                    if (finPeriod == null) {
                        continue;
                    }
                    Object curPeriodPk = finPeriod.getPkValue();
                    DynamicObject curPeriod = periodId2Period.get(curPeriodPk);
                    Timestamp startDate = new Timestamp(curPeriod.getDate("begindate").getTime());
                    Timestamp endDate = new Timestamp(curPeriod.getDate("enddate").getTime());
                    // 是否当期新增
                    if (!changeDate.before(startDate) && !changeDate.after(endDate)) {
                        newRealCardId.add(realEntry.get("realcard_id"));
                    }
                }

                DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
                long orgId = (Long)bill.get("org_id");
                // 各账簿的下期期间
                List<DynamicObject> normalAssetBooks = orgId2NormalAssetBooks.get(orgId);
                // Depreciation use id to the period after each normal book's current period; null
                // when no such period exists, which changes the business-date upper-bound check.
                Map<Long, DynamicObject> nextPeriods = getDepUseNextPeriod(normalAssetBooks);
                // Collectors.toMap needs each depreciation use to appear once among the org's
                // normal books; a repeated depreciation use makes it throw IllegalStateException.
                Map<Object, Object> depreUse_PeriodType =
                        normalAssetBooks.stream().collect(Collectors.toMap(v -> v.get(Fa.id("depreuse")), v -> v.get(Fa.id("periodtype"))));

                // key:期间id, value:当期新增的实物卡片masterid
                Map<Long, Set<Long>> periodId2RealMasterIdsMap = new HashMap<>(16);
                // key:账簿用途id, value:实物卡片masterid
                Map<Long, Set<Long>> realCardMap = new HashMap<>(fieldEntries.size());

                // Only retrospective-adjustment entries feed the two maps built here; other
                // entries are skipped.
                for (DynamicObject fieldEntry : fieldEntries) {
                    boolean isAdjustdepre = fieldEntry.getBoolean("isadjustdepre1");
                    if (!isAdjustdepre) {
                        continue;
                    }
                    DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
                    long periodId = finCard.getLong(Fa.id("period"));
                    // 启用日期所在期间id
                    long bizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                    DynamicObject finPeriodObj = periodId2Period.get(finCard.getLong(Fa.id("period")));
                    if (finPeriodObj != null) {
                        Timestamp startDate = new Timestamp(finPeriodObj.getDate("begindate").getTime());
                        Timestamp endDate = new Timestamp(finPeriodObj.getDate("enddate").getTime());
                        // 追溯调整 且是新增完成的
                        if (periodId == bizPeriodId && periodId != 0) {
                            // 不是当期新增的不用处理
                            if (!changeDate.before(startDate) && !changeDate.after(endDate)) {
                                Set<Long> realMasterIds = periodId2RealMasterIdsMap.get(periodId);
                                if (CollectionUtils.isEmpty(realMasterIds)) {
                                    realMasterIds = new HashSet<>(16);
                                    periodId2RealMasterIdsMap.put(periodId, realMasterIds);
                                }
                                realMasterIds.add(finCard.getLong("realcardmasterid"));
                            }
                        }
                    }
                    // Groups real-card master ids by depreciation use so the dynamic-record query
                    // below can run once per book.
                    long depreuseId = fieldEntry.getLong("depreuse1_id");
                    Set<Long> ids = realCardMap.get(depreuseId);
                    if (ids == null) {
                        ids = new HashSet<>(10);
                        realCardMap.put(depreuseId, ids);
                    }
                    ids.add(fieldEntry.getDynamicObject("realcard1").getLong("masterid"));
                }

                /*
                 * 本期做了合并的实物卡片masterid
                 */
                Set<Long> curPeriodHasMergeInRealMasterIds =
                        FaBizUtils.filterHasCurPeriodBizFinIds(periodId2RealMasterIdsMap, "fa_mergebill");
                // 本期做了部分清理,值为实物卡片master id
                Set<Long> curPeriodHasPartClrRealMasterIds =
                        FaBizUtils.filterHasCurPeriodBizFinIds(periodId2RealMasterIdsMap, "fa_clearbill");
                /*
                 *  检查是否当前卡片进行过影响折旧的变更
                 */
                // key:账簿用途id, value:实物卡片master ID
                Map<Long, Set<Long>> initDynCardMap = new HashMap<>(fieldEntries.size());
                // 按账簿逐个查询
                for (Map.Entry<Long, Set<Long>> entry : realCardMap.entrySet()) {
                    try (DataSet ds = QueryServiceHelper.queryDataSet("", "fa_card_dynamic",
                            "realcard.id realcard, depreuse.id depreuse",
                            new QFilter[] {new QFilter("entityname", "=", "fa_card_fin"),
                                    new QFilter("depreuse", "=", entry.getKey()),
                                    new QFilter("realcard", "in", entry.getValue())},
                            null)) {
                        Row row;
                        while (ds.hasNext()) {
                            row = ds.next();
                            Set<Long> ids = initDynCardMap.get(row.getLong("depreuse"));
                            if (ids == null) {
                                ids = new HashSet<>(10);
                                initDynCardMap.put(row.getLong("depreuse"), ids);
                            }
                            ids.add(row.getLong("realcard"));
                        }
                    }
                }

                // Real card id to the earliest date among its depreciation-affecting entries; the
                // clear and restart checks compare against it.
                Map<Object, Date> realIdDateMap = new HashMap<>();

                // key 账簿用途id_实物卡片masterid, value 卡片编号与变更的业务日期
                Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap = new HashMap<>(16);
                // 已校验过的 账簿用途id_实物卡片masterid
                Set<String> dulpCard = new HashSet<>();

                // 主账簿的账簿用途
                Long mainBookDepreUseId = mainBookDepreUseMap.get(orgId);

                // Last seen card and book for each row sequence; the sequence grows when the card
                // (or, for assist books, the card or book) changes between consecutive entries.
                long mainCardId = 0;
                int mainSeq = 0;
                long otherCardId = 0;
                long otherDepreUseId = 0;
                int otherSeq = 0;

                // 实物卡片masterid
                List<Long> sourceMasterIdList = getMasterIdList(fieldEntries);
                // 动态字段的实物卡片id,动态字段的账簿list
                Map<Long, List<Long>> dynamicMap = FaChangeBillUtil.getDynamicMapList(sourceMasterIdList);

                // 收集错误提示
                Set<String> errorMsgSet = new HashSet<>(16);

                // Field entries are taken in bill order; a continue skips the remaining rules for
                // the current entry, while a break stops checking all later entries of this bill.
                for (DynamicObject fieldEntry : fieldEntries) {
                    String field = fieldEntry.getString("field");
                    // Field has the form cardType.property, for example fa_card_real.assetcat; the
                    // part before the dot is the card entity and the part after is the property
                    // checked by name below.
                    String[] split = field.split("\\.");
                    String cardType = split[0];
                    // 属性名
                    String propName = split[1];
                    long rCardId = fieldEntry.getLong("realcard1_id");
                    long depreuseId = fieldEntry.getLong("depreuse1_id");
                    // Compares against the unboxed main-book depreciation use of the org, so the
                    // org must have a main book in mainBookDepreUseMap.
                    boolean isMain = depreuseId == mainBookDepreUseId;
                    if (isMain) {
                        // Example: main-book entries for cards A, A, B get labels 1, 1, 2; assist
                        // entries for (A, book 2), (A, book 3) get 1, 2 because the book changed.
                        if (rCardId != mainCardId) {
                            mainCardId = rCardId;
                            mainSeq += 1;
                        }
                    } else {
                        if (rCardId != otherCardId || depreuseId != otherDepreUseId) {
                            otherCardId = rCardId;
                            otherDepreUseId = depreuseId;
                            otherSeq += 1;
                        }
                    }
                    String rowName = isMain ? String.format(mainRowName, mainSeq) : String.format(assistRowName, otherSeq);
                    Date finAccountDate = fieldEntry.getDynamicObject("fincard1").getDate("finaccountdate");
                    // 如果是实物卡片启用日期,做提示
                    if ("realaccountdate".equalsIgnoreCase(propName)) {
                        String dateStr = fieldEntry.getString("aftervalue");
                        try {
                            if (StringUtils.isNotEmpty(dateStr)) {
                                Date afterDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                                // 实物卡片的启用日期不能变更到财务入账日期之后
                                if (afterDate.compareTo(finAccountDate) > 0) {
                                    errorMsgSet.add(String.format(kdErrorStr2, rowName));
                                }
                            }
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // The after value is read as a decimal number; zero or a negative value is
                    // rejected, and an empty value is not checked.
                    if ("assetamount".equalsIgnoreCase(propName)) {
                        String assetAmountStr = fieldEntry.getString("aftervalue");
                        if (StringUtils.isNotEmpty(assetAmountStr)) {
                            double assetAmount = Double.parseDouble(assetAmountStr);
                            if (assetAmount <= 0) {
                                errorMsgSet.add(String.format(kdErrorStr20, rowName));
                            }
                        }
                    }
                    // 收集变更前后的资产类别
                    if ("fa_card_real".equalsIgnoreCase(cardType)) {
                        if (propName.equalsIgnoreCase("assetcat")) {
                            assetCateIds.add((Long)FaChangeBillUtil.parseValue(field, fieldEntry.getString("beforevalue")));
                            assetCateIds.add((Long)FaChangeBillUtil.parseValue(field, fieldEntry.getString("aftervalue")));
                        }
                    }

                    DynamicObject realCardObj = fieldEntry.getDynamicObject("realcard1");

                    // 当期新增的卡片不允许修改不可变更的项目
                    if (newRealCardId.contains(rCardId) && notAllowedChangeItems.contains(field)) {
                        errorMsgSet.add(String.format(kdErrorStr3, realCardObj.getString("number")));
                        continue;
                    }
                    // 启用当前账簿期间的第一天
                    DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
                    // Begin date of the start period of this org and book; a
                    // depreciation-affecting real-card field replaces it below with the latest
                    // such date.
                    Date bookEnablePeriodBeginDate = orgDepreuseId2EnablePeriodBeginDateMap.get(orgId + "_" + depreuseId);
                    Date realAccountDate = realCardObj.getDate("realaccountdate");

                    Date bizDate = fieldEntry.getDate("bizdate1");
                    boolean isadjustdepre = fieldEntry.getBoolean("isadjustdepre1");
                    DynamicObject nextPeriod = nextPeriods.get(depreuseId);
                    // A missing business date ends checking of this entry after the message, since
                    // every later rule compares against it.
                    if (bizDate == null) {
                        // 业务日期为空
                        errorMsgSet.add(String.format(kdErrorStr4, rowName));
                        continue;
                    }
                    String bizstatus = realCardObj.getString("bizstatus");
                    // Only cards whose business status is the READY or CHG enum name pass; others
                    // get the not-ready message and no further checks.
                    if (!(bizstatus.equals(BizStatusEnum.READY.name()) || bizstatus.equals(BizStatusEnum.CHG.name()))) {
                        errorMsgSet.add(String.format(kdErrorStr17, realCardObj.getString("number")));
                        continue;
                    }

                    // 取折旧方法类型
                    DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
                    String depreMethodType;
                    if (depreMethod == null) {
                        depreMethodType = "";
                    } else {
                        depreMethod = BusinessDataServiceHelper.loadSingleFromCache(depreMethod.getPkValue(), "fa_depremethod", "type");
                        depreMethodType = depreMethod.getString("type");
                    }
                    // 变更项为使用状态，必须是明细数据
                    if ("usestatus".equals(propName)) {
                        String dateStr = fieldEntry.getString("aftervalue");
                        if (StringUtils.isNotEmpty(dateStr)) {
                            DynamicObject useStatus = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(dateStr),
                                    "fa_usestatus", Fa.join(",", "number", "isleaf"));
                            if (useStatus != null) {
                                if (!useStatus.getBoolean("isleaf")) {
                                    errorMsgSet.add(String.format(kdErrorStr16, rowName, useStatus.getString("number")));
                                }
                            }
                        }
                    }

                    // 工作量法卡片变更使用状态时，校验本期是否已维护了工作量
                    if ("usestatus".equals(propName) && "5".equals(depreMethodType)) {
                        Long periodTypeId = (Long)depreUse_PeriodType.get(depreuseId);
                        DynamicObject period = PeriodUtil.getPeriodByDate(bizDate, "id", periodTypeId);
                        if (period == null) {
                            // 业务日期所在期间不存在
                            errorMsgSet.add(String.format(kdErrorStr5, rowName, Fa.getDF().format(bizDate)));
                            continue;
                        }
                        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                                new QFilter("period", "=", period.getLong("id")),
                                new QFilter("realcard", "=", realCardObj.getLong("masterid"))};
                        boolean exists = QueryServiceHelper.exists("fa_workload", filters);
                        if (exists) {
                            errorMsgSet.add(String.format(kdErrorStr6, rowName));
                            continue;
                        }
                    }
                    // Everything in this block applies only to fields listed as
                    // depreciation-affecting by the strategy's field set.
                    if (ChangeBillStrategy.getDepreFieldSet().contains(field)) {
                        if ("fa_card_real".equals(cardType)) {
                            // 实物卡片字段取所有账簿中最晚的启用期间首日
                            Optional<Date> optional =
                                    orgDepreuseId2EnablePeriodBeginDateMap.values().stream().map(DateUtil::stripTime).max(Date::compareTo);
                            if (optional.isPresent()) {
                                bookEnablePeriodBeginDate = optional.get();
                            }
                        }
                        // Key of the form depreuseId_masterId, for example 7_5001, so each card is
                        // range-checked once per book.
                        String dulpKey = depreuseId + "_" + realCardObj.getLong("masterid");
                        if (isadjustdepre) {
                            // 下期期间不存在且业务日期大于记账日期，则提示
                            if (nextPeriod == null && bizDate.compareTo(changeDate) > 0) {
                                // "%s：业务日期不能大于记账日期"
                                errorMsgSet.add(String.format(kdErrorStr7, rowName));
                                continue;
                            }
                            // 同一账簿同一卡片只校验一次
                            if (dulpCard.add(dulpKey)) {
                                // 校验：
                                // 追溯调整的变更既影响折旧，又影响下一期间的期初卡片
                                // 因此，所选业务日期必须小于等于下一期间的期末日期，
                                // 所以，所选业务日期应`>=`实物卡片的启用日期，`>=`财务卡片的入账日期
                                // 所选业务日期应`<=`下期期间的期末日期 `>`下期期末提示不能大于`下期期间结束日期`
                                Date parseFinDate = DateUtil.getCurrentDayStart(finAccountDate);
                                Date nextEndDate = nextPeriod == null ? null : nextPeriod.getDate("enddate");
                                if (initDynCardMap.get(depreuseId) != null && initDynCardMap.get(depreuseId).contains(realCardObj.getLong("masterid"))
                                        && parseFinDate != null && bizDate.compareTo(parseFinDate) < 0) {
                                    // 影响折旧时，业务日期不能小于财务入账日期
                                    errorMsgSet.add(String.format(kdErrorStr15, rowName, Fa.getDF().format(finAccountDate)));
                                    continue;
                                } else if (bizDate.compareTo(realAccountDate) < 0) {
                                    String realAccountDateStr = DateUtil.getShortDate().format(realAccountDate);
                                    errorMsgSet.add(String.format(kdErrorStr8, rowName, realAccountDateStr));
                                    continue;
                                } else if (nextEndDate != null && bizDate.compareTo(nextEndDate) > 0) {
                                    String nextEndDateStr = DateUtil.getShortDate().format(nextEndDate);
                                    errorMsgSet.add(String.format(kdErrorStr9, rowName, nextEndDateStr));
                                    continue;
                                }else if(bookEnablePeriodBeginDate != null && bizDate.compareTo(bookEnablePeriodBeginDate) < 0){
                                    String enablePeriodBeginDate = DateUtil.getShortDate().format(bookEnablePeriodBeginDate);
                                    errorMsgSet.add(String.format(kdErrorStr31, rowName, enablePeriodBeginDate));
                                    continue;
                                }
                            }
                            // 业务日期须存在对应的期间
                            boolean exists = QueryServiceHelper.exists("bd_period",
                                    new QFilter[] {new QFilter("periodtype", "=", depreUse_PeriodType.get(depreuseId)),
                                            new QFilter("begindate", "<=", bizDate), new QFilter("enddate", ">=", bizDate)});
                            if (!exists) {
                                // %1$s：根据业务日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。
                                errorMsgSet.add(String.format(kdErrorStr10, rowName, Fa.getDF().format(bizDate)));
                            }
                        } else {
                            // 未来适用
                            Date traceDate = realAccountDate;
                            if ("realaccountdate".equalsIgnoreCase(propName)) {
                                try {
                                    String dateStr = fieldEntry.getString("aftervalue");
                                    if (StringUtils.isNotEmpty(dateStr)) {
                                        traceDate = Fa.getDF().parse(dateStr);
                                    }
                                } catch (ParseException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // 启用日期须存在对应的期间
                            boolean exists = QueryServiceHelper.exists("bd_period",
                                    new QFilter[] {new QFilter("periodtype", "=", depreUse_PeriodType.get(depreuseId)),
                                            new QFilter("begindate", "<=", traceDate), new QFilter("enddate", ">=", traceDate)});
                            if (!exists) {
                                // %1$s：根据启用日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。
                                errorMsgSet.add(String.format(kdErrorStr11, rowName, Fa.getDF().format(traceDate)));
                            }
                        }
                        // The date kept per card is the business date for retrospective
                        // adjustments, the new enable date when that field changes, and otherwise
                        // the real enable date.
                        Date date = realAccountDate;
                        // 追溯调整
                        if (isadjustdepre) {
                            date = bizDate;
                            String futureKey = depreuseId + "_" + realCardObj.getLong("masterid");
                            // 同一账簿同一卡片只记录一次
                            if (!depUseIdRCardMasterIdInfoMap.containsKey(futureKey)) {
                                Map<String, Object> valueMap = new HashMap<>(2);
                                valueMap.put("number", realCardObj.getString("number"));
                                valueMap.put("bizdate1", date);
                                depUseIdRCardMasterIdInfoMap.put(futureKey, valueMap);
                            }
                        } else if ("realaccountdate".equalsIgnoreCase(propName)) {
                            String dateStr = fieldEntry.getString("aftervalue");
                            try {
                                if (StringUtils.isNotEmpty(dateStr)) {
                                    date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                                }
                            } catch (ParseException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // 记录卡片最早的日期
                        if (!realIdDateMap.containsKey(rCardId)) {
                            realIdDateMap.put(rCardId, date);
                        } else {
                            if (date.compareTo(realIdDateMap.get(rCardId)) < 0) {
                                realIdDateMap.put(rCardId, date);
                            }
                        }

                        // 卡片新增当期已做合并
                        Long realMasterId = finCard.getLong("realcardmasterid");
                        if (curPeriodHasMergeInRealMasterIds.contains(realMasterId)) {
                            // %s：卡片新增当期已做合并，不允许做影响折旧的变更。
                            errorMsgSet.add(String.format(kdErrorStr29, rowName));
                        }
                        // 当期部分清理的包含在其中,提示
                        if (curPeriodHasPartClrRealMasterIds.contains(realMasterId)) {
                            errorMsgSet.add(String.format(kdErrorStr30, rowName));
                        }
                    }
                    long masterId = fieldEntry.getDynamicObject("realcard1").getLong("masterid");
                    // Cards with a dynamic record in this book may not take a non-retrospective
                    // change on a field that allows retrospective adjustment; the first such entry
                    // stops the bill's entry loop.
                    boolean canAdjust = FaChangeBillUtil.canAdjustDepre(propName);
                    // 判断卡片是否为动态字段卡片
                    boolean isDynamic = cardIsDynamic(masterId, depreuseId, dynamicMap);
                    // 校验：当前卡片就绪情况下使用过影响折旧的变更，则本期不允许使用采用`当前适用`的影响折旧的变更
                    if (isDynamic && !isadjustdepre && canAdjust) {
                        errorMsgSet.add(String.format(kdErrorStr24, rowName));
                        break;
                    }
                    // 校验：折旧方法为工作量法时，不允许在工作量法和非工作量法卡片之间进行相互变更
                    if (propName.equals("depremethod") && !isSystemPreChange4Workload) {
                        Long befDepre = fieldEntry.getLong("beforevalue");
                        Long afterDepre = fieldEntry.getLong("aftervalue");
                        Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad();
                        if ((allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) && !befDepre.equals(afterDepre)) {
                            errorMsgSet.add(String.format(kdErrorStr25, rowName));
                            break;
                        }
                        // 按日折旧法与非按日折旧法折旧方法相互转换
                        if (!befDepre.equals(afterDepre) && ((allDayDepreIds.contains(befDepre) && !allDayDepreIds.contains(afterDepre))
                                || (!allDayDepreIds.contains(befDepre) && allDayDepreIds.contains(afterDepre)))) {
                            errorMsgSet.add(String.format(kdErrorStr28, rowName));
                            break;
                        }
                    }
                    // 校验：变更字段为实物卡片启用日期时，变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日 & 变更后日期不能晚于变更单记账日期
                    if (!"realaccountdate".equals(propName)) {
                        continue;
                    }
                    // Lower bound from getCompareDate for this org.
                    Date compareDate = orgToCompareDate.get(orgId);
                    // Starts as the current time; if the after value does not parse as yyyy-MM-dd,
                    // the comparisons below use that time.
                    Date afterDepre = new Date();
                    String afterDate = fieldEntry.getString("aftervalue");
                    try {
                        // 按年月日解析
                        SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
                        afterDepre = datePattern.parse(afterDate);
                    } catch (ParseException ignore) {
                        // ignore
                    }
                    // 时间早于会计年度起始日
                    if (afterDepre.before(compareDate) && StringUtils.isNotEmpty(afterDate)) {
                        errorMsgSet.add(String.format(kdErrorStr26, rowName));
                        break;
                    }
                    // 时间晚于变更单记账日期
                    if (changeDate.compareTo(afterDepre) < 0 && StringUtils.isNotEmpty(afterDate)) {
                        errorMsgSet.add(String.format(kdErrorStr27, rowName));
                        break;
                    }
                }

                // 清理业务的校验
                checkAboutClearBiz(dataEntity, realIdDateMap);

                // 合并单的校验
                checkAboutMergeBill4Future(dataEntity, depUseIdRCardMasterIdInfoMap);

                // 重启业务的校验
                checkAboutReStartBiz(dataEntity, realIdDateMap);

                // All collected messages for the bill become a single error.
                if (errorMsgSet.size() > 0) {
                    addErrorMessage(dataEntity, String.join("", errorMsgSet));
                }
            }
        }
        // With no asset-category changes in any bill, the policy pass is skipped.
        if (assetCateIds.isEmpty()) {
            return;
        }
        // 查询组织下的账簿
        DynamicObjectCollection books =
                QueryServiceHelper.query("fa_assetbook", Fa.comma("id", "org", "depreuse.id", "depreuse.name",
                        "depresystem.id", "depresystem.name"), new QFilter("org", "in", orgIds).toArray());
        Object[] depreSystemIdArr = books.stream().map(v -> v.get("depresystem.id")).toArray();
        // <折旧制度ID，折旧政策信息>
        Map<Object, List<Tuple<String, DynamicObject>>> depreSystemId_assetPolicyInfo = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depreSystemIdArr);
        // Org id to one policy entry per book of that org, so a category change is checked in
        // every book the org has.
        Map<Object, List<AssetPolicyEntry>> orgId_assetPolicyEntries = new HashMap<>();
        for (DynamicObject book : books) {
            Object orgId = book.get("org");
            if (!orgId_assetPolicyEntries.containsKey(orgId)) {
                orgId_assetPolicyEntries.put(orgId, new ArrayList<>());
            }
            List<AssetPolicyEntry> assetPolicyEntryLst = orgId_assetPolicyEntries.get(orgId);
            List<Tuple<String, DynamicObject>> assetPolicyInfo = depreSystemId_assetPolicyInfo.get(book.get("depresystem.id"));
            AssetPolicyEntry assetPolicyEntry = new AssetPolicyEntry();
            assetPolicyEntry.assetPolicyInfo = assetPolicyInfo;
            assetPolicyEntry.depreSystemName = book.getString("depresystem.name");
            assetPolicyEntry.depreuseName = book.getString("depreuse.name");
            assetPolicyEntryLst.add(assetPolicyEntry);
        }
        // Categories are loaded with longnumber for the policy lookup and name for messages.
        DynamicObject[] assetCates =
                BusinessDataServiceHelper.load("fa_assetcategory", "id,name,longnumber", new QFilter("id", "in", assetCateIds).toArray());
        Map<Long, DynamicObject> assetCateMap = Stream.of(assetCates).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        // Builds one ChangeBillPOJO per bill, including bills with no category change, whose check
        // then adds nothing.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            ChangeBillPOJO assetCatChange = new ChangeBillPOJO();
            // 收集单据变更前后的资产类别值
            assetCatChange.dataEntity = dataEntity;
            assetCatChange.assetPolicyEntries = orgId_assetPolicyEntries.get(bill.get("org_id"));
            DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntry : fieldEntries) {
                String field = fieldEntry.getString("field");
                String[] split = field.split("\\.");
                if ("fa_card_real".equalsIgnoreCase(split[0])) {
                    if (split[1].equalsIgnoreCase("assetcat")) {
                        long bfrCatId = (Long)FaChangeBillUtil.parseValue(field, fieldEntry.getString("beforevalue"));
                        long aftCatId = (Long)FaChangeBillUtil.parseValue(field, fieldEntry.getString("aftervalue"));
                        // Only entries with an after category id above zero are checked.
                        if (aftCatId > 0) {
                            AssetCatChangeEntry assetCatChangeEntry = new AssetCatChangeEntry();
                            assetCatChangeEntry.assetName = fieldEntry.getDynamicObject("realcard1").getString("assetname");
                            assetCatChangeEntry.beforeCate = assetCateMap.get(bfrCatId);
                            assetCatChangeEntry.afterCate = assetCateMap.get(aftCatId);
                            assetCatChange.cateEntries.add(assetCatChangeEntry);
                        }
                    }
                }
            }
            changeBillPojoLst.add(assetCatChange);
        }
        // Each message from a bill's category check becomes a separate error on that bill.
        for (ChangeBillPOJO assetCatChange : changeBillPojoLst) {
            List<String> msgLst = assetCatChange.validate();
            if (!msgLst.isEmpty()) {
                for (String msg : msgLst) {
                    addErrorMessage(assetCatChange.dataEntity, msg);
                }
            }
        }
    }

    /**
     * Returns the card number from the first entry when none of the card's entries reports a
     * change, or an empty string when one does or when the list is empty; the loop stops at the
     * first change.
     */
    String checkChangeStatus(List<DynamicObject> fieldDys, boolean changeNo) {
        String result = "";
        if (fieldDys.isEmpty()) {
            return result;
        }
        boolean changeStatus = false;
        for (DynamicObject dy : fieldDys) {
            changeStatus = FaChangeBillUtil.checkChangeStatus(dy, changeNo);
            if (changeStatus) {
                break;
            }
        }
        if (!changeStatus) {
            result = fieldDys.get(0).getDynamicObject("realcard1").getString("number");
        }
        return result;
    }

    /**
     * Groups a bill's field entries by real card id, keeping entry order within each card's list.
     */
    private Map<Long, List<DynamicObject>> getCardChangeMap(DynamicObject dyBill) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection dys = dyBill.getDynamicObjectCollection("fieldentry");
        for (DynamicObject dy : dys) {
            Long cardId = dy.getDynamicObject("realcard1").getLong("id");
            if (result.containsKey(cardId)) {
                result.get(cardId).add(dy);
            } else {
                List<DynamicObject> curDys = new ArrayList<>();
                curDys.add(dy);
                result.put(cardId, curDys);
            }
        }
        return result;
    }

    /**
     * 重启业务的校验
     *
     * @param dataEntity 单据
     * @param realIdDateMap 卡片的最早日期
     */
    private void checkAboutReStartBiz(ExtendedDataEntity dataEntity, Map<Object, Date> realIdDateMap) {
        // Reads restart date, card id and card number from the restart entries of restart bills
        // that include any card in realIdDateMap.
        String realCardIdField = Fa.dot("restartentity", "realcard", "id");
        String realCardNumberField = Fa.dot("restartentity", "realcard", "number");
        String selectFields = Fa.comma("restartdate", realCardIdField, realCardNumberField);
        QFilter filter = new QFilter(Fa.dot("restartentity", "realcard"), "in", realIdDateMap.keySet());
        DynamicObjectCollection reStartRealBillDynObjCollection = QueryServiceHelper.query("fa_restartrealbill", selectFields, filter.toArray());
        if (reStartRealBillDynObjCollection.isEmpty()) {
            return;
        }
        Set<String> invalidRealCardNumbers = new HashSet<>(reStartRealBillDynObjCollection.size());
        for (DynamicObject reStartRealBillDynObj : reStartRealBillDynObjCollection) {
            Long realCardId = reStartRealBillDynObj.getLong(realCardIdField);
            Date restartDate = reStartRealBillDynObj.getDate("restartdate");
            Date bizDate = realIdDateMap.get(realCardId);
            // A restart on or after the card's earliest date fails; for example a restart on
            // 2024-06-01 against a date of 2024-06-01 is reported.
            if (Objects.nonNull(restartDate) && restartDate.compareTo(bizDate) >= 0) {
                invalidRealCardNumbers.add(reStartRealBillDynObj.getString(realCardNumberField));
            }
        }
        if (invalidRealCardNumbers.size() > 0) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("卡片[%s]做过重启业务，不能做追溯调整或业务日期在重启之前的未来适用变更。", "FaChangeBillSubmitOp_26", "fi-fa-opplugin", new Object[0]),
                    String.join(", ", invalidRealCardNumbers)));
        }
    }

    /**
     * 校验追溯调整的业务日期不能早于卡片最近一次合并单记账期间的第一天
     *
     * @param dataEntity 单据
     * @param depUseIdRCardMasterIdInfoMap 账簿用途id_实物卡片masterid 对应的卡片编号与业务日期
     */
    private void checkAboutMergeBill4Future(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap) {
        // Collects the master-id part of each depreuseId_masterId key for one call to the merge
        // service.
        Set<Long> realCardMasterIds = new HashSet<>(depUseIdRCardMasterIdInfoMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()) {
            String[] splitArray = entry.getKey().split("_");
            realCardMasterIds.add(Long.valueOf(splitArray[1]));
        }
        // 1. 查询合并单详情
        IFaMergeBillService mergeBillService = new FaMergeBillServiceImpl();
        Map<String, DynamicObject> mergeBills = mergeBillService.findCardLatestMergedPeriod(realCardMasterIds);
        Set<String> nonCompliantCardNumber = new HashSet<>(16);
        // 2. 业务日期不能早于最近一次合并期间的第一天
        for (Map.Entry<String, Map<String, Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()) {
            Map<String, Object> valueMap = entry.getValue();
            Date bizDate = (Date)valueMap.get("bizdate1");
            String cardNumber = (String)valueMap.get("number");
            // The merge result is looked up by the same depreuseId_masterId key; a key with no
            // merged period passes.
            DynamicObject latestMergedPeriod = mergeBills.get(entry.getKey());
            if (latestMergedPeriod == null) {
                continue;
            }
            Date mergeBeginDate = latestMergedPeriod.getDate("begindate");
            // The recorded business date must be on or after the begin date of the card's latest
            // merged period.
            if (bizDate.compareTo(mergeBeginDate) < 0) {
                nonCompliantCardNumber.add(cardNumber);
            }
        }
        if (!CollectionUtils.isEmpty(nonCompliantCardNumber)) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]做过合并业务，不能做业务日期在最近一次合并单记账期间第一天之前的未来适用变更。",
                    "FaChangeBillSubmitOp_23", "fi-fa-opplugin", new Object[0]), nonCompliantCardNumber.stream().collect(Collectors.joining(", "))));
        }
    }

    /**
     * 校验单据业务日期或追溯调整，卡片的清理日期是否已经存在了在其之后，不允许做
     * @param dataEntity 单据
     * @param realIdDateMap 卡片的最早日期
     */
    private void checkAboutClearBiz(ExtendedDataEntity dataEntity, Map<Object, Date> realIdDateMap) {
        // Reads clear date, card id and card number from the detail entries of clear bills that
        // include any card in realIdDateMap.
        String selectFields = Fa.comma("cleardate", Fa.dot("detail_entry", "realcard", "id"),
                Fa.dot("detail_entry", "realcard", "number"));
        QFilter filter =
                new QFilter(Fa.dot("detail_entry", "realcard"), "in", realIdDateMap.keySet());
        DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", selectFields, filter.toArray());
        if (CollectionUtils.isEmpty(clearBills)) {
            return;
        }
        Set<String> invalidRealCardNumbers = new HashSet<>(realIdDateMap.size());
        for (DynamicObject clearBill : clearBills) {
            Long realCardId = clearBill.getLong(Fa.dot("detail_entry", "realcard", "id"));
            Date clearDate = clearBill.getDate("cleardate");
            Date bizDate = realIdDateMap.get(realCardId);
            // A clear dated on or after the card's earliest date fails; a clear bill without a
            // clear date is ignored.
            if (clearDate != null && clearDate.compareTo(bizDate) >= 0) {
                invalidRealCardNumbers.add(clearBill.getString(Fa.dot("detail_entry", "realcard", "number")));
            }
        }
        if (CollectionUtils.isEmpty(invalidRealCardNumbers)) {
            return;
        }
        String clearCardNumber = invalidRealCardNumbers.stream().collect(Collectors.joining(", "));
        addErrorMessage(dataEntity, String.format(
                ResManager.loadKDString("卡片[%s]做过清理业务，不能做追溯调整或业务日期在清理之前的未来适用变更", "FaChangeBillSubmitOp_12", "fi-fa-opplugin", new Object[0]),
                clearCardNumber));
    }

    /**
     * 获取账簿的下期期间
     * 
     * @param assetBooks 账簿
     * @return 下期期间
     */
    private Map<Long, DynamicObject> getDepUseNextPeriod(List<DynamicObject> assetBooks) {
        // Keyed by depreciation use; the value is the neighbouring period at offset 1 from the
        // book's current period and can be null.
        Map<Long, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(assetBooks.size()));
        for (DynamicObject assetBook : assetBooks) {
            Long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curPeriodId, 1);
            result.put(assetBook.getLong(Fa.id("depreuse")), nextPeriod);
        }
        return result;
    }

    /**
     * 判断卡片是否为动态字段卡片
     *
     * @param masterId 当前卡片的masterid
     * @param depreuseId 当前已分配的账簿
     * @param dynamicMap 记录所有动态字段的卡片对应账簿集合
     * @return 是否为动态字段卡片
     */
    private boolean cardIsDynamic(long masterId, long depreuseId, Map<Long, List<Long>> dynamicMap) {
        // True only when the card's master id has a list of books in dynamicMap that contains this
        // depreciation use.
        if (null == dynamicMap || dynamicMap.isEmpty()) {
            return false;
        }
        List<Long> depreuseIdList = dynamicMap.get(masterId);
        if (CollectionUtils.isEmpty(depreuseIdList)) {
            return false;
        }
        return depreuseIdList.contains(depreuseId);
    }

    /**
     * 获取分录中实物卡片的masterid
     *
     * @param fieldEntries 分录
     * @return ids
     */
    private List<Long> getMasterIdList(DynamicObjectCollection fieldEntries) {
        // One id per entry in entry order, so a card appearing in several entries appears several
        // times.
        List<Long> resultList = new LinkedList<>();
        if (CollectionUtils.isEmpty(fieldEntries)) {
            return resultList;
        }
        fieldEntries.stream().forEach(t -> resultList.add(t.getDynamicObject("realcard1").getLong("masterid")));
        return resultList;
    }

    /**
     * 获取组织下各账簿期间类型最早起始日中的最大日期
     * 
     * @param orgIds 组织
     * @return 对应的最大日期
     */
    private Map<Long, Date> getCompareDate(List<Long> orgIds) {
        // For each org, the earliest begin date of each book's period type, then the latest of
        // those; e.g. types starting 2019-01-01 and 2020-01-01 give 2020-01-01.
        Map<Long, Date> result = new HashMap<>(orgIds.size());
        Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(orgIds);
        Map<Long, Date> periodId2BeginDate = new HashMap<>(orgIds.size());
        Map<Long, List<Date>> orgToDateList = new HashMap<>(orgIds.size());
        for (Map.Entry<Long, List<DynamicObject>> orgToAssetBookObj : orgId2AssetBooks.entrySet()) {
            Long orgId = orgToAssetBookObj.getKey();
            List<DynamicObject> assetBooks = orgToAssetBookObj.getValue();
            List<Date> periodTypes = new ArrayList<>(assetBooks.size());
            for (DynamicObject assetBook : assetBooks) {
                Date compareDate = null;
                long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
                // The earliest date is cached per period type, so books sharing a type load that
                // type's periods once.
                if (periodId2BeginDate.containsKey(periodTypeId)) {
                    compareDate = periodId2BeginDate.get(periodTypeId);
                } else {
                    QFilter qPeriodType = new QFilter("periodtype", "=", periodTypeId);
                    Map<Object, DynamicObject> periods =
                            BusinessDataServiceHelper.loadFromCache("bd_period", Fa.comma("id", "begindate"), new QFilter[] {qPeriodType});
                    for (DynamicObject period : periods.values()) {
                        Date temp = period.getDate("begindate");
                        if (compareDate == null) {
                            compareDate = temp;
                        } else {
                            if (temp.before(compareDate)) {
                                compareDate = temp;
                            }
                        }
                    }
                    periodId2BeginDate.put(periodTypeId, compareDate);
                }
                periodTypes.add(compareDate);
            }
            orgToDateList.put(orgId, periodTypes);
        }
        // Takes the latest date; a null from a period type with no periods is stored only if it
        // comes first in the list.
        for (Map.Entry<Long, List<Date>> orgToDate : orgToDateList.entrySet()) {
            Long orgId = orgToDate.getKey();
            List<Date> periodTypes = orgToDate.getValue();
            Date compareDate = null;
            for (Date date : periodTypes) {
                Date temp = date;
                if (compareDate == null) {
                    compareDate = temp;
                } else {
                    if (temp.after(compareDate)) {
                        compareDate = temp;
                    }
                }
            }
            result.put(orgId, compareDate);
        }
        return result;
    }

    /**
     * <组织，主账簿的账簿用途>
     * 
     * @param orgIds 组织
     * @return 组织 - 主账簿的账簿用途
     */
    private Map<Long, Long> queryDepreUseOfMainBook(List<Long> orgIds) {
        // Orgs with no main book get no key in the result.
        Map<Long, DynamicObject> orgId2MainBook = FaBizUtils.loadMainBookByOrgIds(orgIds);
        Map<Long, Long> orgId2MainDepUseId = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
        orgId2MainBook.forEach((orgId, mainBook) -> orgId2MainDepUseId.put(orgId, mainBook.getLong(Fa.id("depreuse"))));
        return orgId2MainDepUseId;
    }

    /**
     * One category change: asset name for messages and the loaded before and after category
     * objects.
     */
    private static class AssetCatChangeEntry {
        private String assetName;
        private DynamicObject beforeCate;
        private DynamicObject afterCate;
    }

    /**
     * One book of an org: its depreciation use name, depreciation system name and the policy info
     * of that system.
     */
    private static class AssetPolicyEntry {
        private String depreuseName;
        private String depreSystemName;
        private List<Tuple<String, DynamicObject>> assetPolicyInfo;
    }

    /**
     * One bill's category changes and the books of its org; validate returns the messages for
     * every change and book pair.
     */
    private static class ChangeBillPOJO {
        private final List<AssetCatChangeEntry> cateEntries = new ArrayList<>();
        private ExtendedDataEntity dataEntity;
        // 组织对应的账簿政策信息
        private List<AssetPolicyEntry> assetPolicyEntries = null;

        /**
         * For each change and book, finds the policy for the before and after category longnumber;
         * a missing policy is reported and the pair is skipped, otherwise the two policies must
         * agree on the no-depreciation flag.
         */
        public List<String> validate() {
            List<String> ret = new ArrayList<>();
            for (AssetCatChangeEntry cateEntry : cateEntries) {
                for (AssetPolicyEntry assetPolicyEntry : assetPolicyEntries) {
                    String msg = null;
                    DynamicObject beforePolicy =
                            AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(cateEntry.beforeCate.getString("longnumber"), assetPolicyEntry.assetPolicyInfo);
                    DynamicObject afterPolicy =
                            AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(cateEntry.afterCate.getString("longnumber"), assetPolicyEntry.assetPolicyInfo);
                    if (beforePolicy == null) {
                        msg = String.format(
                                ResManager.loadKDString("资产类别：%1$s 在 %2$s 所关联的 %3$s 下找不到对应的折旧政策", "FaChangeBillSubmitOp_24", "fi-fa-opplugin", new Object[0]),
                                cateEntry.beforeCate.getString("name"), assetPolicyEntry.depreuseName, assetPolicyEntry.depreSystemName);
                        ret.add(msg);
                        continue;
                    }

                    if (afterPolicy == null) {
                        msg = String.format(
                                ResManager.loadKDString("资产类别：%1$s 在 %2$s 所关联的 %3$s 下找不到对应的折旧政策", "FaChangeBillSubmitOp_24", "fi-fa-opplugin", new Object[0]),
                                cateEntry.afterCate.getString("name"), assetPolicyEntry.depreuseName, assetPolicyEntry.depreSystemName);
                        ret.add(msg);
                        continue;
                    }

                    boolean beforeNoDepre = beforePolicy.getBoolean("nodepre");
                    boolean afterNoDepre = afterPolicy.getBoolean("nodepre");
                    // True when exactly one of the two policies has no-depreciation set, for
                    // example before true and after false.
                    if (beforeNoDepre && !afterNoDepre || (!beforeNoDepre && afterNoDepre)) {
                        msg = String.format(
                                ResManager.loadKDString("卡片 %1$s 所变更的资产类别（从%2$s到%3$s）在 %4$s 所关联的 %5$s 下，“不提折旧”属性值不一致", "FaChangeBillSubmitOp_25",
                                        "fi-fa-opplugin", new Object[0]),
                                cateEntry.assetName, cateEntry.beforeCate.getString("name"), cateEntry.afterCate.getString("name"), assetPolicyEntry.depreuseName,
                                assetPolicyEntry.depreSystemName);
                        ret.add(msg);
                    }
                }
            }
            return ret;
        }
    }
}
