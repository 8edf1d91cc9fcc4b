/*
 * Audits merge bills by adding each in entry's amounts to the finance card of its in card and
 * subtracting each out entry's amounts from the out cards' finance cards. For each bill it also
 * rewrites the bill's finance-card links, records snapshots before and after, adds missing
 * dynamic-card rows and generates a clearance bill. beginOperationTransaction passes the work to a
 * lock helper with this plug-in as the handler. doFaOp then does the work, reading the transaction
 * args back from the params map. Snapshots and dynamic cards from all bills are gathered first and
 * saved in one batch at the end.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.clear.ClearBillHDGenerator;
import kd.fi.fa.business.clear.convertor.MergeBill2ClearBillConvertor;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

public class FaMergeBillAuditOp extends AbstractBizCtrOperationServicePlugIn implements IFaOpHandler {
    /**
     * Key under which beginOperationTransaction puts its args into the params map, so that doFaOp
     * can cancel the operation through them.
     */
    private static final String BEGIN_ARGS = "beginArgs";
    /**
     * Passed unchanged as the selector argument to every copyFinCards call in doFaOp.
     */
    private static final String[] SELECTOR = new String[]{"originalval","monthorigvalchg","yearorigvalchg"};

    /**
     * Loads every bill and entry field that doFaOp and its helpers read. A field used there but
     * missing from this list would not be loaded on the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("mergedate");
        fieldKeys.add("mergeperiod");
        fieldKeys.add("type");
        fieldKeys.add("realcard");
        fieldKeys.add("inentryentity");
        fieldKeys.add(Fa.dot("inentryentity", "infincard"));
        fieldKeys.add(Fa.dot("inentryentity", "indepreuse"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcardmasterid"));
        fieldKeys.add(Fa.dot("inentryentity", "inoriginalval"));
        fieldKeys.add(Fa.dot("inentryentity", "inaccumdepre"));
        fieldKeys.add(Fa.dot("inentryentity", "indecval"));
        fieldKeys.add(Fa.dot("inentryentity", "inpreresidualval"));
        fieldKeys.add(Fa.dot("inentryentity", "beforeinfin"));
        fieldKeys.add(Fa.dot("inentryentity", "afterinfin"));
        fieldKeys.add(Fa.dot("inentryentity", "incompfieldsv"));
        fieldKeys.add(Fa.dot("inentryentity", "inchangemode"));
        fieldKeys.add("inbasecurrency");
        fieldKeys.add("outdepreuse");
        fieldKeys.add("outentryentity");
        fieldKeys.add("outbasecurrency");
        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
        fieldKeys.add(Fa.dot("outentryentity", "outfincard"));
        fieldKeys.add(Fa.dot("outentryentity", "OUTREALCARDMASTERID"));
        fieldKeys.add(Fa.dot("outentryentity", "outoriginalval"));
        fieldKeys.add(Fa.dot("outentryentity", "outaccumdepre"));
        fieldKeys.add(Fa.dot("outentryentity", "outdecval"));
        fieldKeys.add(Fa.dot("outentryentity", "outpreresidualval"));
        fieldKeys.add(Fa.dot("outentryentity", "afteroutfin"));
        fieldKeys.add(Fa.dot("outentryentity", "beforeoutfin"));
        fieldKeys.add(Fa.dot("outentryentity", "outcompfieldsv"));
        fieldKeys.add(Fa.dot("outentryentity", "outchangemode"));

    }

    /**
     * Adds a merge-bill depreciation-sum validator and a comparison-field validator on top of
     * those the base class adds.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaMergeBillDepreSumValidator());
        e.addValidator(new FaMergeBillAuditCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // When the inherited tax-depreciation flag is set, nothing runs, not even the base class
        // step, so no card or bill is changed.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Capacity 1 with load factor 1 fits the single BEGIN_ARGS entry without a resize.
        Map<String, Object> otherParams = new HashMap<>(1, 1);
        otherParams.put(BEGIN_ARGS, e);
        // The helper takes a lock keyed by operation, bill name and the bills' org and period,
        // then runs the work through this plug-in as IFaOpHandler. doFaOp depends on the map built
        // above.
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_mergebill", e.getDataEntities(), otherParams, this);

    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // An empty batch returns before any lookup or save.
        if (dataEntities.length == 0) {
            return;
        }
        BeginOperationTransactionArgs e = (BeginOperationTransactionArgs) otherParams.get(BEGIN_ARGS);
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        MainEntityType dynamicCardType = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        Set<DynamicObject> snapshots = new HashSet<>(16);
        Set<DynamicObject> dynamicCards = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            String type = dataEntity.getString("type");
            // Only type "1" can be merged. Any other type cancels the whole operation and throws,
            // so bills already handled in this call are not saved as a batch either.
            if (!"1".equals(type)) {
                e.setCancelOperation(true);
                throw new KDBizException(ResManager.loadKDString("暂不支持该业务类型的合并操作", "FaMergeBillAuditOp_0", "fi-fa-opplugin"));
            }
            // 将合并单涉及卡片的业务状态由“就绪”更新为“合并中”
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(dataEntity, BizStatusEnum.READY, BizStatusEnum.MERGING);
            // 记录修改记录
            Map<Long, DynamicObject> befFinCard2Snapshot = FaMergeBillUtils.genFinCardSnapshot4MergeBill(dataEntity, true);
            // Snapshots go into one set across all bills and are saved together after the loop.
            snapshots.addAll(befFinCard2Snapshot.values());
            // 保存被合并卡片的信息
            // key:真实卡片id，value:（key：折旧用途id，value：财务卡片id）
            Map<Long, Map<Long, Long>> real2depreUse2FinCard = new HashMap<>(8);
            long periodId = dataEntity.getLong(Fa.id("mergeperiod"));
            DynamicObjectCollection inEntryEntity = dataEntity.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                long inRealCardId = inEntry.getLong("inrealcardmasterid");
                long depreUseId = inEntry.getLong(Fa.id("indepreuse"));
                // The in card's finance card for this period and depreciation use goes through
                // inFinCardMergeHandle, which adds the in entry's amounts to it.
                Map<Long, Map<Long, Long>> inReal2depreUse2FinCard = fCardDao.copyFinCards(periodId, depreUseId, new Object[]{inRealCardId},
                        v -> inFinCardMergeHandle(inEntry, v), SELECTOR, null);
                real2depreUse2FinCard = FaCommonUtils.mergeMap(real2depreUse2FinCard, inReal2depreUse2FinCard);
                DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
                // Duplicate out card ids in one in entry collapse here, so each out card is
                // handled once per in entry.
                Set<Long> outRealCardIds = outEntryEntity.stream().map(v -> v.getLong("OUTREALCARDMASTERID")).collect(Collectors.toSet());
                // Each out card's finance card goes through outFinCardMergeHandle. That handler
                // subtracts only where an out entry's outfincard id equals the card's id.
                Map<Long, Map<Long, Long>> outReal2depreUse2FinCard = fCardDao.copyFinCards(periodId, depreUseId, outRealCardIds.toArray(),
                        v -> outFinCardMergeHandle(outEntryEntity, v, periodId), SELECTOR, null);
                real2depreUse2FinCard = FaCommonUtils.mergeMap(real2depreUse2FinCard, outReal2depreUse2FinCard);
                // The asset book is the org of the in entry's current finance card. It scopes the
                // depreciation-split update for the out cards.
                long assetBookId = inEntry.getLong(Fa.dot("infincard", Fa.id("org")));
                DepreSplitSum depreSplitSum = new DepreSplitSum();
                depreSplitSum.updateDepreSplit4ChangeBill(assetBookId, depreUseId, outRealCardIds);
            }
            // Must run after every in entry is processed, because it needs the complete id map for
            // this bill.
            updateFinCard(dataEntity, real2depreUse2FinCard);
            // 记录修改记录
            Map<Long, DynamicObject> aftFinCard2Snapshot = FaMergeBillUtils.genFinCardSnapshot4MergeBill(dataEntity, false);
            snapshots.addAll(aftFinCard2Snapshot.values());
            // Dynamic cards are only collected here and saved after the loop.
            inCard2DynamicCard(dataEntity, dynamicCardType, dynamicCards);
            // 增加合并业务生成对应清理单
            generateClearBillByMerge(dataEntity.getPkValue());
        }
        // Empty sets are not saved, so no save call is made with an empty array.
        if (!snapshots.isEmpty()) {
            SaveServiceHelper.save(snapshots.toArray(new DynamicObject[0]));
        }
        if (!dynamicCards.isEmpty()) {
            SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Repoints each in and out entry to the finance card id that copyFinCards returned for its
     * real card and depreciation use, then saves the bill. Every real card on the bill is expected
     * to be a key of the map.
     */
    private void updateFinCard(DynamicObject dataEntity, Map<Long, Map<Long, Long>> real2depreUse2FinCard) {
        Set<Long> finCardIds = new HashSet<>(8);
        for (Map.Entry<Long, Map<Long, Long>> mapEntry : real2depreUse2FinCard.entrySet()) {
            Map<Long, Long> depreUse2FinCard = mapEntry.getValue();
            for (Map.Entry<Long, Long> depreUse2FinCardMap : depreUse2FinCard.entrySet()) {
                finCardIds.add(depreUse2FinCardMap.getValue());
            }
        }
        // All referenced finance cards are loaded in one call, so the loop below only reads from
        // the map.
        Map<Object, DynamicObject> finCardId2FinCard = BusinessDataServiceHelper.loadFromCache(finCardIds.toArray(), "fa_card_fin");
        DynamicObjectCollection inEntryEntity = dataEntity.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            Long inRealCardId = inEntry.getLong("inrealcardmasterid");
            // 获取被合并卡片财务与被合并卡片的关系信息
            Long depreUseId = inEntry.getLong(Fa.id("indepreuse"));
            // 修改被合并卡片财务信息
            Long inFinCardId = real2depreUse2FinCard.get(inRealCardId).get(depreUseId);
            // If no id was returned for this depreciation use, the entry keeps its current finance
            // card.
            if (inFinCardId != null) {
                inEntry.set(Fa.id("infincard"), inFinCardId);
                inEntry.set("infincard", finCardId2FinCard.get(inFinCardId));
            }
            // 修改被复制原卡片信息
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryEntity) {
                Long outRealCardId = outEntry.getLong("OUTREALCARDMASTERID");
                // Out entries are matched by the in entry's depreciation use, since each in entry
                // groups the out cards for one use.
                Long outFinCardId = real2depreUse2FinCard.get(outRealCardId).get(depreUseId);
                if (outFinCardId != null) {
                    outEntry.set(Fa.id("outfincard"), outFinCardId);
                    outEntry.set("outfincard", finCardId2FinCard.get(outFinCardId));
                }
            }
        }
        // Persists the new links. The after snapshot and clearance bill generated later in doFaOp
        // read the bill in this state.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * Adds one dynamic-card row for each depreciation use of the in entries that has no row for
     * the in real card yet. The real card is taken from the first in entry, so every in entry is
     * treated as that card.
     */
    private void inCard2DynamicCard(DynamicObject mergeBill, MainEntityType type, Set<DynamicObject> dynamicCards) {
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        Set<Long> depreUseIds = inEntryEntity.stream().map(v -> v.getLong(Fa.id("indepreuse"))).collect(Collectors.toSet());
        long realCardId = inEntryEntity.get(0).getLong("inrealcardmasterid");
        DynamicObjectCollection existsDynamicCards = QueryServiceHelper.query("fa_card_dynamic", "depreuse", new QFilter[]{
                new QFilter("realcard", "=", realCardId),
                new QFilter("depreuse", "in", depreUseIds)
        });
        Set<Long> existDepreUseIds = existsDynamicCards.stream().map(v -> v.getLong("depreuse")).collect(Collectors.toSet());
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", Fa.comma("id", "depreuse"),
                new QFilter("org", "=", mergeBill.getLong(Fa.id("org"))).toArray());
        // Maps each depreciation use to the asset book id for the bill's org, giving the assetbook
        // of each new row. A use with no book gets a null book.
        Map<Long, Long> bookMap = books.stream().collect(Collectors.toMap(v -> v.getLong("depreuse"), v -> v.getLong("id")));
        for (DynamicObject inEntry : inEntryEntity) {
            Long depreUseId = inEntry.getLong(Fa.id("indepreuse"));
            // Uses that already have a row are skipped, so auditing does not add a second row for
            // the same card and use.
            if (!existDepreUseIds.contains(depreUseId)) {
                DynamicObject dynamicCard = new DynamicObject(type);
                dynamicCard.set("realcard", realCardId);
                dynamicCard.set("assetbook", bookMap.get(depreUseId));
                dynamicCard.set("depreuse", depreUseId);
                dynamicCard.set("date", mergeBill.getDate("mergedate"));
                dynamicCard.set("entityname", "fa_mergebill");
                dynamicCard.set("changebillid", mergeBill.getPkValue());
                dynamicCard.set("sourcename", mergeBill.getString("billno"));
                dynamicCards.add(dynamicCard);
            }
        }
    }

    /**
     * Adds the in entry's amounts to the finance card and recomputes the net values. Example:
     * original value 1000+500=1500, accumulated depreciation 200+100=300, impairment 50+0=50, net
     * worth 1500−300=1200, net amount 1200−50=1150.
     */
    private void inFinCardMergeHandle(DynamicObject inEntry, DynamicObject finCard) {
        BigDecimal inOriginalVal = inEntry.getBigDecimal("inoriginalval");
        BigDecimal inAccumDepre = inEntry.getBigDecimal("inaccumdepre");
        BigDecimal inDecVal = inEntry.getBigDecimal("indecval");
        BigDecimal inPreResidualVal = inEntry.getBigDecimal("inpreresidualval");
        // 原值、累计折旧、减值金额和净残值累加合并金额
        BigDecimal newOriginalVal = finCard.getBigDecimal("originalval").add(inOriginalVal);
        finCard.set("originalval", newOriginalVal);
        BigDecimal finAccumDepre = finCard.getBigDecimal("accumdepre");
        BigDecimal newAccumDepre = finAccumDepre.add(inAccumDepre);
        finCard.set("accumdepre", newAccumDepre);
        BigDecimal newDecVal = finCard.getBigDecimal("decval").add(inDecVal);
        finCard.set("decval", newDecVal);
        finCard.set("preresidualval", finCard.getBigDecimal("preresidualval").add(inPreResidualVal));
        // 净值等于原值-累计折旧
        BigDecimal newNetWorth = newOriginalVal.subtract(newAccumDepre);
        finCard.set("networth", newNetWorth);
        // 净额则需要减去减值金额
        BigDecimal newNetAmount = newNetWorth.subtract(newDecVal);
        finCard.set("netamount", newNetAmount);
        // 当月原值变动
        finCard.set("monthorigvalchg", finCard.getBigDecimal("monthorigvalchg").add(inOriginalVal));
        // 当月计提减值准备
        finCard.set("monthdeprechg", finCard.getBigDecimal("monthdeprechg").add(inDecVal));
        // 当月累计折旧变动
        finCard.set("monthaccumdeprechg", finCard.getBigDecimal("monthaccumdeprechg").add(inAccumDepre));
        //增加计提折旧标识
        finCard.set("isneeddepre",true);

    }

    /**
     * Takes merged-out amounts off the finance card for each out entry whose outfincard id equals
     * the card's id. If no entry matches, the card is left as it was.
     */
    private void outFinCardMergeHandle(DynamicObjectCollection outEntryEntity, DynamicObject finCard, long mergePeriodId) {
        long finCardId = finCard.getLong("id");
        // 先匹配后复制的财务卡片
        for (DynamicObject outEntry : outEntryEntity) {
            long outFinCardId = outEntry.getLong(Fa.id("outfincard"));
            if (finCardId == outFinCardId) {
                BigDecimal outOriginalVal = outEntry.getBigDecimal("outoriginalval");
                BigDecimal outAccumDepre = outEntry.getBigDecimal("outaccumdepre");
                BigDecimal outDecVal = outEntry.getBigDecimal("outdecval");
                BigDecimal outPreResidualVal = outEntry.getBigDecimal("outpreresidualval");
                // 原值、累计折旧、减值金额和净残值扣减合并金额
                BigDecimal finOriginalVal = finCard.getBigDecimal("originalval");
                BigDecimal newOriginalVal = finOriginalVal.subtract(outOriginalVal);
                finCard.set("originalval", newOriginalVal);
                long finBizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                BigDecimal finAccumDepre = finCard.getBigDecimal("accumdepre");
                BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");
                // 合并期间为卡片当前业务期间时冲回当月折旧
                if (mergePeriodId == finBizPeriodId) {
                    // Read before monthdepre is zeroed further down. Moving that zeroing earlier
                    // would reverse nothing.
                    BigDecimal finMonthDepre = finCard.getBigDecimal("monthdepre");
                    finAccumDepre = finAccumDepre.subtract(finMonthDepre);
                    // 当月折旧需要计算在本年累计
                    addUpYearDepre = addUpYearDepre.subtract(finMonthDepre);
                    finCard.set("addupyeardepre", addUpYearDepre);
                    // 已折旧需要增减增补折旧金额
                    finCard.set("depredamount", finCard.getBigDecimal("depredamount").subtract(finCard.getBigDecimal("addidepreamount")));
                    finCard.set("addidepreamount", 0);
                    // 月折旧率需要设为0
                    finCard.set("monthdeprerate", 0);
                }
                BigDecimal newAccumDepre = finAccumDepre.subtract(outAccumDepre);
                finCard.set("accumdepre", newAccumDepre);
                BigDecimal newDecVal = finCard.getBigDecimal("decval").subtract(outDecVal);
                finCard.set("decval", newDecVal);
                finCard.set("preresidualval", finCard.getBigDecimal("preresidualval").subtract(outPreResidualVal));
                // 净值等于原值-累计折旧
                BigDecimal newNetWorth = newOriginalVal.subtract(newAccumDepre);
                finCard.set("networth", newNetWorth);
                // 净额则需要减去减值金额
                BigDecimal newNetAmount = newNetWorth.subtract(newDecVal);
                finCard.set("netamount", newNetAmount);
                // 当月原值变动
                finCard.set("monthorigvalchg", finCard.getBigDecimal("monthorigvalchg").subtract(outOriginalVal));
                // 当月计提减值准备
                finCard.set("monthdeprechg", finCard.getBigDecimal("monthdeprechg").subtract(outDecVal));
                // 当月累计折旧变动
                finCard.set("monthaccumdeprechg", finCard.getBigDecimal("monthaccumdeprechg").subtract(outAccumDepre));
                // 当期折旧金额需要设为0
                finCard.set("monthdepre", BigDecimal.ZERO);
                // 是否计提折旧字段改为否
                finCard.set("isneeddepre", false);
            }
        }
    }

    /**
     * Generates the clearance bill for this merge bill from the merge bill's id. doFaOp calls it
     * after the bill's entries have been repointed and saved.
     */
    public void generateClearBillByMerge(Object BillId) {
        MergeBill2ClearBillConvertor convertor = new MergeBill2ClearBillConvertor();
        ClearBillHDGenerator generator = new ClearBillHDGenerator(convertor);
        generator.generate(BillId, "fa_mergebill");
    }
}
