/*
 * Audits fixed-asset depreciation adjustment bills. A validator rejects a bill when depreciation
 * summaries for its period or later already have vouchers, when its cards have later business or
 * future physical changes, when the bill is not in the asset book's current period, or when the
 * adjusted amounts would make card values negative or disagree with the card's monthly
 * depreciation. Inside the transaction, beginOperationTransaction passes the bills and this
 * plugin, as IFaOpHandler, to a lock helper. doFaOp, the handler entry point, rewrites each card's
 * financial row for the bill period, flips its business status and adds missing dynamic-card rows.
 * endOperationTransaction then refreshes the depreciation splits for the bill's cards. isAudit
 * picks the direction: true here applies the before→after amounts, and an override returning false
 * swaps both the amounts and the statuses.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧调整单 审核
 */
public class DepreAdjustBillAuditPlugin extends AbstractBusyRecordServicePlugin implements IFaOpHandler {

    /**
     * Adds the bill and entry fields that the validator, update and handleDynamicCard read, so
     * they are loaded with the operation data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("period.id");
        fieldKeys.add("period.endDate");
        fieldKeys.add("entryentity.realcard");
        fieldKeys.add("entryentity.bfrdepreamount");
        fieldKeys.add("entryentity.aftdepreamount");
        fieldKeys.add(Fa.dot("entryentity", "isadjustdepre"));

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Caches the multi-voucher summation parameter per organization, so a batch with
                // many bills of one organization reads the parameter once.
                Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
                // Read once for the whole batch; when true, the check that net value stays above
                // the initial residual value is skipped for every card.
                boolean lessNetResidualval = FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    DynamicObject bill = dataEntity.getDataEntity();

                    // 后续期间的折旧汇总已生成凭证时不允许操作
                    Object org = bill.get("org.id");
                    Object depreuse = bill.get("depreuse.id");
                    DynamicObject period = bill.getDynamicObject("period");
                    boolean enableSumMutilVoucher = false;
                    Long orgId = bill.getLong("org.id");//组织
                    if (orgId2SumMutilVou.get(orgId) != null) {
                        enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
                    } else {
                        enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                        orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                    }

                    QFilter q1 = new QFilter("org.id", "=", org);
                    // By default only summaries of periods after the bill's period are matched.
                    QFilter q2 = new QFilter("period.id", ">", period.getPkValue());
                    QFilter q3 = new QFilter("depreuse.id", "=", depreuse);

                    // With multi-voucher summation disabled, the filter widens to include the
                    // bill's own period. For example, for a bill in period P, summaries for P and
                    // later block the audit; with the parameter enabled, only those after P do.
                    if (!enableSumMutilVoucher) {
                        q2 = new QFilter("period.id", ">=", period.getPkValue());
                    }
                    DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{q1, q2, q3});
                    List<Object> depreSumIdSet = new ArrayList<>();
                    for (DynamicObject depreSum : depreSumList) {
                        depreSumIdSet.add(depreSum.get("id"));
                    }


                    // Skips the voucher lookup when no summary matched, so it is never called with
                    // an empty id list.
                    if (depreSumIdSet.size() > 0) {
                        if (FaDepreUtil.hashVouncherV2(depreSumIdSet, "fa_depre_sum")) {
                            // addMessage does not stop validation, so the later checks still run
                            // and all messages pile up on the same bill.
                            addMessage(dataEntity,
                                ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "DepreAdjustBillAuditPlugin_0", "fi-fa-opplugin", new Object[0])
                            );
                        }
                    }

                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                    // The card ids are collected into a set, so duplicate entries for one card are
                    // checked once.
                    Set<Object> realCardIdSet = entries.stream().map(v -> v.get("realcard_id")).collect(Collectors.toSet());
                    //当前业务不可撤销校验
                    Optional<String> checkOp = new FutureBizChecker(bill.getPkValue(), org, realCardIdSet,
                        period.getDate("endDate"), BusyTypeDetailEnum.FIN_CHG, Long.valueOf(bill.getLong("depreuse.id"))).check();

                    // When later business exists, the period, future-change and amount checks in
                    // the else branch are skipped for this bill.
                    if (checkOp.isPresent()) {
                        addMessage(dataEntity, String.format(ResManager
                                .loadKDString("选择的卡片存在后续业务，不允许操作：%s", "DepreAdjustBillAuditPlugin_1", "fi-fa-opplugin", new Object[0]),
                            checkOp.get()));

                    } else {
                        QFilter[] filters = new QFilter[] {
                            new QFilter("org", "=", org),
                            new QFilter("depreuse", "=", depreuse)};
                        // The book is found by both organization and depreciation use. The bill's
                        // period must equal that book's current period.
                        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", filters);
                        if (bill.getLong("period.id") != book.getLong("curperiod")) {
                            addMessage(dataEntity, ResManager
                                .loadKDString("不允许审核/反审核非当期的折旧调整单。", "DepreAdjustBillAuditPlugin_2", "fi-fa-opplugin", new Object[0]));
                        }

                        //当期期间期间存在日期相关的实物业务变更单，审核时不允许生成凭证
                        Long orgId2 = bill.getDynamicObject("org").getLong("id");
                        // This lookup uses only the organization's main book, so the
                        // current-period end date below can come from a different book than the
                        // one checked above.
                        DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId2);
                        DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
                        // 当期日期
                        Date endDate = curPeriodDy.getDate("enddate");
                        //存在未来实物变更单已生成凭证不能调整
                        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                        // Maps real card id to card number. Only the keys feed the voucher check,
                        // while the whole map feeds the future-change check so that it can report
                        // card numbers.
                        Map<Long, String> realId2numberMap = new HashMap<>(entry.size(), 1);
                        for (DynamicObject entryDy : entry) {
                            realId2numberMap.put(entryDy.getLong(Fa.id("realcard")), entryDy.getString("realcard.number"));
                        }
                        Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId2, endDate, realId2numberMap.keySet());
                        // A null result and an empty result both mean no error.
                        if (billNos != null && billNos.size()>0) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。", "DepreAdjustBillAuditPlugin_3", "fi-fa-opplugin", new Object[0]),
                                    billNos.toString()));
                        }

                        //存在未来实物业务时不能调整
                        Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId2, endDate, realId2numberMap);
                        if (billNumbers != null && billNumbers.size()>0) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("卡片编码“%s”存在未来实物业务，开启“未来实物业务”相应参数或删除未来实物业务。", "DepreAdjustBillAuditPlugin_4", "fi-fa-opplugin", new Object[0]),
                                    billNumbers.toString()));
                        }

                        Set<Object> realIdSet = entries.stream().map(v -> v.get(Fa.id("realcard"))).collect(Collectors.toSet());

                        // Selects each card's non-original financial row for the bill's own period
                        // and depreciation use.
                        filters = new QFilter[] {
                            new QFilter("realcardmasterid", "in", realIdSet),
                            new QFilter("depreuse.id", "=", bill.get(Fa.id("depreuse"))),
                            new QFilter("bizperiod.id", "=", bill.get(Fa.id("period"))),
                            new QFilter("originaldata", "=", false)};
                        String field = Fa.join(",",
                            "realcard", "realcardmasterid", "originalval",
                            "preresidualval", "decval", "accumdepre", "monthdepre");
                        DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", field, filters);
                        // toMap throws IllegalStateException if one card has two matching rows, so
                        // at most one row per card is expected here.
                        Map<Object, DynamicObject> fincardCache = fincards.stream().collect(Collectors.toMap(v -> v.get("realcardmasterid"), v -> v));

                        // 审核时校验调整后的金额，反审核时校验当期折旧额与调整后折旧额一致
                        if (DepreAdjustBillAuditPlugin.this.isAudit()) {

                            // Gathers the cards that have no financial row in the bill's period.
                            // Only these are looked up again below.
                            Set<Object> realIdSet4Cur = new HashSet<>(100);
                            for (Object realId : realIdSet) {
                                if (!fincardCache.containsKey(realId)) {
                                    realIdSet4Cur.add(realId);
                                }
                            }
                            // Fallback lookup: rows from periods before the bill's period whose
                            // end period id equals the constant in the filter.
                            filters = new QFilter[]{
                                new QFilter("realcardmasterid", "in", realIdSet4Cur),
                                new QFilter("depreuse.id", "=", bill.get(Fa.id("depreuse"))),
                                new QFilter("bizperiod.id", "<", bill.get(Fa.id("period"))),
                                new QFilter("endperiod.id", "=", 99999999999L)
                            };

                            DynamicObjectCollection fincards4Cur = QueryServiceHelper.query("fa_card_fin", field, filters);
                            Map<Object, DynamicObject> fincard4CurCache = fincards4Cur.stream().collect(Collectors.toMap(v -> v.get("realcardmasterid"), v -> v));

                            for (DynamicObject entry1 : entries) {

                                DynamicObject realcard = entry1.getDynamicObject("realcard");
                                // Records whether the row came from the bill's period. A fallback
                                // row forces the expected current depreciation to zero further
                                // down.
                                boolean isBizPeriodFin = true;

                                DynamicObject fincard = fincardCache.get(realcard.get("id"));

                                if (fincard == null) {
                                    fincard = fincard4CurCache.get(realcard.get("id"));
                                    isBizPeriodFin = false;
                                }

                                BigDecimal originVal = fincard.getBigDecimal("originalval");
                                BigDecimal preResidualVal = fincard.getBigDecimal("preresidualval");
                                BigDecimal decVal = fincard.getBigDecimal("decval");
                                BigDecimal accumDepre = fincard.getBigDecimal("accumdepre");
                                BigDecimal beforeMonthDepre = entry1.getBigDecimal("bfrdepreamount");
                                // Worked example: original 1000, initial residual 50, decval 0,
                                // accumulated 900, before 10, after 70 gives 1000-50-0-900-70+10 =
                                // -10. That is below zero, so the message is added unless
                                // lessNetResidualval is set.
                                BigDecimal afterMonthDepre = entry1.getBigDecimal("aftdepreamount");

                                //原值-初始净残值-折旧偏差-已分配折旧-调整后折旧+调整前折旧<0
                                if (!lessNetResidualval&&originVal.subtract(preResidualVal).subtract(decVal).subtract(accumDepre)
                                    .subtract(afterMonthDepre).add(beforeMonthDepre).compareTo(BigDecimal.ZERO) < 0) {
                                    addMessage(dataEntity,
                                        String.format(ResManager
                                                .loadKDString("卡片“%s”的折旧额调整后，净值变为负数。", "DepreAdjustBillAuditPlugin_5", "fi-fa-opplugin",
                                                    new Object[0]),
                                            realcard.getString("number")));
                                }
                                //已分配折旧=调整前已分配折旧-调整前折旧+调整后折旧
                                BigDecimal newAccumDepre = accumDepre.subtract(beforeMonthDepre).add(afterMonthDepre);
                                // With the same numbers, the new accumulated depreciation is
                                // 900-10+70 = 960, which is not negative.
                                if (newAccumDepre.compareTo(BigDecimal.ZERO) < 0) {
                                    addMessage(dataEntity,
                                        String.format(ResManager
                                                .loadKDString("卡片“%s”的折旧额调整后，累计折旧变为负数。", "DepreAdjustBillAuditPlugin_6", "fi-fa-opplugin",
                                                    new Object[0]),
                                            realcard.getString("number")));
                                }

                                //原值-调整后已分配折旧-折旧偏差<0
                                if (originVal.subtract(newAccumDepre).subtract(decVal).compareTo(
                                    BigDecimal.ZERO) < 0) {
                                    // Continuing the example, 1000-960-0 = 40 adds no message.
                                    // This check fires only when the adjusted accumulated
                                    // depreciation plus decval exceeds the original value.
                                    addMessage(dataEntity,
                                        String.format(ResManager
                                                .loadKDString("卡片“%s”的折旧额调整后，净额变成了负数。", "DepreAdjustBillAuditPlugin_9",
                                                    "fi-fa-opplugin", new Object[0]),
                                            realcard.getString("number")));
                                }

                                BigDecimal monthDepre = fincard.getBigDecimal("monthdepre");

                                // A card whose row comes from an earlier period has no
                                // depreciation in the bill's period, so its before-amount must be
                                // zero.
                                if (!isBizPeriodFin) {
                                    monthDepre = BigDecimal.ZERO;
                                }

                                // compareTo ignores scale, so 10 and 10.00 count as equal.
                                if (monthDepre.compareTo(beforeMonthDepre) != 0) {
                                    addMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "卡片“%1$s”当期折旧额“%2$s”与调整前折旧额“%3$s”不相等，请检查。",
                                                "DepreAdjustBillAuditPlugin_7", "fi-fa-opplugin", new Object[0]),
                                            realcard.getString("number"), monthDepre, beforeMonthDepre));
                                }
                            }
                        } else {

                            // Runs only when isAudit is overridden to return false. The card's
                            // current monthly depreciation must still equal the after-amount,
                            // which is the value the audit wrote. Only rows of the bill's own
                            // period are consulted.
                            for (DynamicObject entry1 : entries) {

                                DynamicObject realcard = entry1.getDynamicObject("realcard");
                                DynamicObject fincard = fincardCache.get(realcard.get("id"));
                                BigDecimal afterMonthDepre = entry1.getBigDecimal("aftdepreamount");
                                BigDecimal monthDepre = fincard.getBigDecimal("monthdepre");
                                if (monthDepre.compareTo(afterMonthDepre) != 0) {
                                    addMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "卡片“%1$s”当期折旧额“%2$s”与调整后折旧额“%3$s”不相等，请检查。",
                                                "DepreAdjustBillAuditPlugin_8", "fi-fa-opplugin", new Object[0]),
                                            realcard.getString("number"), monthDepre, afterMonthDepre));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取互斥锁
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The parent step runs first, then the bill operation runs inside the helper's book/period
        // lock with no extra parameters.
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        FunctionMutexHelperV2Utils.doFaOpWithWithBookPcChildLock(operationKey, "fa_depreadjustbill",
                e.getDataEntities(), null, this);
    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // For each bill, the financial rows are rewritten before the status change. When auditing,
        // the status call gets READY then DEPREADJUST; otherwise it gets the two values in reverse
        // order.
        int len = dataEntities.length;

        for(int i = 0; i < len; ++i) {
            DynamicObject depreAdjustBill = dataEntities[i];
            this.update(depreAdjustBill, this.isAudit());
            FaModiRealStatsUtils.update_oneBill_bizStatus(depreAdjustBill, "entryentity", "realcard",
                this.isAudit() ? BizStatusEnum.READY : BizStatusEnum.DEPREADJUST,
                this.isAudit() ? BizStatusEnum.DEPREADJUST : BizStatusEnum.READY);
        }
    }

    /**
     * 更新折旧分摊
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Refreshes the depreciation split once per bill, using the financial rows written in
        // doFaOp.
        super.endOperationTransaction(e);
        DynamicObject[] depreAdjustBills = e.getDataEntities();
        int len = depreAdjustBills.length;
        for (int i = 0; i < len; i++) {
            DynamicObject depreAdjustBill = depreAdjustBills[i];
            updateDepreSplit(depreAdjustBill, isAudit());
        }
    }

    /**
     * Always true in this class, so only the audit branches run. Being protected, a subclass can
     * return false to reverse every step.
     */
    protected boolean isAudit() {
        return true;
    }

    /**
     * Handles only entries flagged isadjustdepre. Cards that already have a dynamic row for this
     * depreciation use are dropped, and each remaining card gets one new row.
     */
    protected void handleDynamicCard(DynamicObject depreAdjustBill) {
        DynamicObjectCollection entries = depreAdjustBill.getDynamicObjectCollection("entryentity");
        Set<Object> adjustRealCardPkSet = entries.stream()
            .filter(v -> v.getBoolean("isadjustdepre"))
            .map(v -> v.getDynamicObject("realcard").getPkValue())
            .collect(Collectors.toSet());

        // If no entry is flagged, nothing is queried or saved.
        if(adjustRealCardPkSet.isEmpty()){
           return;
        }

        DynamicObject org = depreAdjustBill.getDynamicObject("org");
        DynamicObject depreuse = depreAdjustBill.getDynamicObject("depreuse");
        long depreUseId = depreuse.getLong("id");
        DynamicObjectCollection dynamicCards = QueryServiceHelper.query("fa_card_dynamic", Fa.join(",", "realcard"),
            new QFilter[] {
              new QFilter("realcard", "in", adjustRealCardPkSet),
              new QFilter("depreuse", "=", depreUseId)
            }
        );

        // Removes each card that already has a dynamic row, so a repeated run adds no second row
        // for it.
        for(DynamicObject dynCard : dynamicCards) {
            long cardId = dynCard.getLong("realcard");
            adjustRealCardPkSet.remove(cardId);
        }

        // If every flagged card already had a row, the method ends before loading the book.
        if (adjustRealCardPkSet.isEmpty()) {
            return;
        }

        // The book for this organization and depreciation use supplies the assetbook id written on
        // each new row.
        DynamicObject orgAssetBook =
            BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
            new QFilter[] {
                new QFilter("org", "=", org.getPkValue()),
                new QFilter("depreuse", "=", depreUseId)
            }
        );

        DynamicObject curPeriod = depreAdjustBill.getDynamicObject("period");
        // New rows take effect from the first day of the period after the bill's period.
        DynamicObject nextPeriod = PeriodUtil.getNextPeriod(curPeriod.getLong("id"), false);
        Date applyDate = nextPeriod.getDate("begindate");
        List<DynamicObject> newDynCards = new ArrayList<>(adjustRealCardPkSet.size());
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");

        for(Object cardId : adjustRealCardPkSet) {
            DynamicObject dynCard = new DynamicObject(type);
            dynCard.set("realcard", cardId);
            dynCard.set("assetbook", orgAssetBook.get("id"));
            dynCard.set("depreuse", depreUseId);
            dynCard.set("date", applyDate);
            // Links each row back to this bill by entity name, bill id and bill number.
            dynCard.set("entityname", "fa_depreadjustbill");
            dynCard.set("changebillid", depreAdjustBill.get("id"));
            dynCard.set("sourcename", depreAdjustBill.getString("billno"));
            newDynCards.add(dynCard);
        }

        // All new rows are saved in one call.
        SaveServiceHelper.save(newDynCards.toArray(new DynamicObject[0]));
    }

    private void update(DynamicObject depreAdjustBill, boolean isAudit) {
        DynamicObject org = depreAdjustBill.getDynamicObject("org");
        DynamicObject depreuse = depreAdjustBill.getDynamicObject("depreuse");
        long depreUseId = depreuse.getLong("id");
        DynamicObject period = depreAdjustBill.getDynamicObject("period");
        DynamicObjectCollection entries = depreAdjustBill.getDynamicObjectCollection("entryentity");
        Object[] realCardIds = entries.stream().map(v -> v.get("realcard_id")).toArray();

        // The copy runs before the load below, so the rows loaded there are read after the copy.
        new FaFinCardDaoOrmImpl().copyFinCards(period.getLong("id"), depreUseId, realCardIds, null, null,
            null);

        // Yields [current amount, new amount]. Auditing gives [before, after]; otherwise it gives
        // [after, before], so the same arithmetic below undoes an earlier audit.
        Function<DynamicObject, BigDecimal[]> depreAmtFn = v -> {
            return (isAudit
                ? new BigDecimal[] {v.getBigDecimal("bfrdepreamount"), v.getBigDecimal("aftdepreamount")}
                : new BigDecimal[] {v.getBigDecimal("aftdepreamount"), v.getBigDecimal("bfrdepreamount")}
            );
        };

        // realcard pkId -> [current depreAmt, new depreAmt]
        Map<Object, BigDecimal[]> rCardPk_depreAmt = entries.stream().collect(Collectors.toMap(
            v -> v.getDynamicObject("realcard").getPkValue(), depreAmtFn
        ));


        // all realCard pkId, operation on batch data
        Set<Object> realCardPkSet = entries.stream().map(v -> v.getDynamicObject("realcard").getPkValue())
            .collect(Collectors.toSet());

        String selector = Fa.join(",",
            "realcard.id", "realcardmasterid", "monthdepre", "accumdepre", "addupyeardepre", "originalval",
            "networth", "decval", "netamount", "depredept.id", "assetcat.id","monthdeprerate", "isneeddepre");

        QFilter[] filters = new QFilter[] {
            new QFilter("org", "=", org.getPkValue()),
            new QFilter("depreuse", "=", depreuse.getPkValue()),
            new QFilter("bizperiod", "=", period.getPkValue()),
            new QFilter("realcardmasterid", "in", realCardPkSet),
            new QFilter("originaldata", "=", false),
        };

        // Full objects are loaded rather than queried, because they are modified and saved back.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters);

        for (DynamicObject fincard : finCards) {
            Object realCardPk = fincard.get("realcardmasterid");
            BigDecimal[] depreAmt = rCardPk_depreAmt.get(realCardPk);
            fincard.set("monthdepre", depreAmt[1]);
            BigDecimal oldAccumDepre = fincard.getBigDecimal("accumdepre");
            // The delta is new minus current. Example: accumulated 900, current 10, new 70 gives
            // 960. Net worth is then 1000-960 = 40, and net amount is 40 minus decval.
            BigDecimal newAccumDepre = oldAccumDepre.add(depreAmt[1]).subtract(depreAmt[0]);
            fincard.set("accumdepre", newAccumDepre);
            BigDecimal originalVal = fincard.getBigDecimal("originalval");
            BigDecimal newNetWorth = originalVal.subtract(newAccumDepre);
            fincard.set("networth", newNetWorth);
            BigDecimal decVal = fincard.getBigDecimal("decval");
            BigDecimal newNetAmount = newNetWorth.subtract(decVal);
            fincard.set("netamount", newNetAmount);
            BigDecimal oldYearDepre = fincard.getBigDecimal("addupyeardepre");
            // Year-to-date depreciation moves by the same delta as accumulated depreciation, for
            // example +60.
            fincard.set("addupyeardepre", oldYearDepre.add(depreAmt[1]).subtract(depreAmt[0]));
            // The monthly rate is the new amount divided by original value, rounded HALF_UP to 4
            // places. For example, 70/1000 gives 0.0700.
            BigDecimal monthDepreRate = depreAmt[1].divide(originalVal, 4, RoundingMode.HALF_UP);
            fincard.set("monthdeprerate", monthDepreRate);
            // Every adjusted row is marked as not needing depreciation.
            fincard.set("isneeddepre", Boolean.FALSE);
        }

        // Financial rows are saved before the dynamic-card rows are created.
        SaveServiceHelper.save(finCards);
        this.handleDynamicCard(depreAdjustBill);
    }

    private void updateDepreSplit(DynamicObject depreAdjustBill, boolean isAudit) {
        DynamicObject org = depreAdjustBill.getDynamicObject("org");
        DynamicObject depreuse = depreAdjustBill.getDynamicObject("depreuse");
        DynamicObject period = depreAdjustBill.getDynamicObject("period");
        DynamicObjectCollection entries = depreAdjustBill.getDynamicObjectCollection("entryentity");
        // Collects the card ids as a set of longs and passes them with mode DETAILADDREVERSE and
        // the flag true. The isAudit argument does not change this call.
        Set<Long> realCardPkSet = entries.stream().map(v -> v.getDynamicObject("realcard").getLong("id"))
            .collect(Collectors.toSet());
        new DepreSplitSum().updateDepreSplit(org.getLong("id"), depreuse.getLong("id"), period.getLong("id"),
            true, realCardPkSet, SplitMode.DETAILADDREVERSE);
    }
}
