/*
 * Save operation for fixed-asset change bills: it loads every field of the bill, registers the
 * change-bill validators, and does its writes when the operation transaction begins. That step is
 * skipped entirely when the inherited isTaxDepre flag is set. Otherwise it sets the change type
 * detail, builds main and other ledger entries from the field entries using each org's main book,
 * then fills time-point values from the financial card version valid at the change date. The
 * entries must be built before the time-point step reads them; master ids and real-card business
 * status are updated last. The two public helpers group a bill's field entries by real card and
 * add real and financial entries from those groups.
 */
package kd.fi.fa.opplugin.changebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaBizBaseValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillBeforeValueValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillChange2WorkloadValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillCheckDoOperableValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillPreusingAmountValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillRealCardChangeItemValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeChecAbandonValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeCheckMustValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillSaveOp extends AbstractBusyRecordServicePlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillSaveOp.class);

    /**
     * Adds every field of billEntityType to the loaded keys, so later steps and validators can
     * read any bill or entry property without a second load.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * Validators run in this order after those the superclass adds; each can reject a bill before
     * beginOperationTransaction runs.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaExitTaxEntriesValidator());
        e.addValidator(new FaChangeChecAbandonValidator());
        e.addValidator(new FaBizBaseValidator());
        e.addValidator(new FaChangeBillPreusingAmountValidator());
        e.addValidator(new FaChangeBillFeatureValidator());
        e.addValidator(new FaChangeBillLeaseCardValidator());
        e.addValidator(new FaChangeBillChange2WorkloadValidator());
        e.addValidator(new FaChangeBillCheckDoOperableValidator());
        e.addValidator(new FaChangeBillRealCardChangeItemValidator());
        e.addValidator(new FaChangeBillBeforeValueValidator());//检查卡片变更前值与当前属性值一致
        e.addValidator(new FaChangeCheckMustValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // With tax depreciation switched on, nothing is written here, not even the superclass
        // transaction work.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);
        updateChtypedetail(e.getDataEntities());
        // Org ids are gathered once for all bills, so books are loaded in one batch per step
        // rather than once per bill.
        Set<Long> orgIds = new HashSet<Long>(16);
        for (DynamicObject changeBill : e.getDataEntities()) {
            orgIds.add(changeBill.getLong(Fa.id("org")));
        }
        //根据字段分录生成主台账和其它台账
        createMainOtherEntryByFieldEntry(e.getDataEntities(), orgIds);
        //根据变动单对应的卡片财务维度生成变动单时点信息
        updateTimePoint4MainOtherEntry(e.getDataEntities(), orgIds);
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "fieldentry", "realcard1");
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "realentry", "realcard", BizStatusEnum.CHG, BizStatusEnum.READY);// 实物流卡片状态更新
    }

    /**
     * Looks up the main book of each bill's org from one bulk load and hands it to
     * FaChangeBillUtil.addField2ChangeEntry. A bill whose org has no main book in the map passes
     * null to that helper.
     */
    private void createMainOtherEntryByFieldEntry(DynamicObject[] dataEntities, Set<Long> orgIds) {
        Map<Long, DynamicObject> mainBookMap = FaBizUtils.loadMainBookByOrgIds(orgIds);
        for (DynamicObject changeBill : dataEntities) {
            Long orgId = changeBill.getLong(Fa.id("org"));
            DynamicObject mainBook = mainBookMap.get(orgId);
            FaChangeBillUtil.addField2ChangeEntry(changeBill, mainBook);
        }
    }

    /**
     * For each bill, writes the original value, accumulated depreciation and decrease value in
     * force at the change date into the _tp fields of its main and other entries.
     * periodTypeId2Periods is created once per call and passed to every period lookup, so whatever
     * the helper keeps there is shared by all bills.
     */
    private void updateTimePoint4MainOtherEntry(DynamicObject[] dataEntities, Set<Long> orgIds) {
        Map<Long, List<DynamicObject>> orgId2NormalAssetBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);
        Map<Long, Set<DynamicObject>> periodTypeId2Periods = new HashMap<>(dataEntities.length);
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection mainEntries = changeBill.getDynamicObjectCollection("main_changebillentry");
            // These two maps are filled in the main-entry branch. For a bill with no main entries
            // the book map is filled in the other-entry branch.
            Map<Long, DynamicObject> depUseId2AssetBook = new HashMap<>(4);
            Map<Long, DynamicObject> periodTypeId2CurPeriod = new HashMap<>(4);
            long orgId = changeBill.getLong(Fa.id("org"));
            Date changeDate = changeBill.getDate("changedate");
            // Main entries take their values from the main book's depreciation use. Every non-main
            // book of the org is also collected by depreciation use here, for the other-entry pass
            // below.
            if (CollectionUtils.isNotEmpty(mainEntries)) { //主台账
                Set<Long> realCardMasterIds = mainEntries.stream().map(v -> v.getLong(Fa.dot("m_realcard", "masterid"))).collect(Collectors.toSet());
                List<DynamicObject> allBookByOrg = orgId2NormalAssetBooks.get(orgId);
                //找到主账簿，其余账簿按折旧用途归集
                long periodTypeId = 0l;
                DynamicObject mainBook = null;
                for (DynamicObject book : allBookByOrg) {
                    if (book.getBoolean("ismainbook")) {
                        periodTypeId = book.getLong(Fa.id("periodtype"));
                        mainBook = book;
                    } else {
                        depUseId2AssetBook.put(book.getLong(Fa.id("depreuse")), book);
                    }
                }
                // A bill with main entries but no main book for its org fails the whole save.
                if (mainBook == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("\u7ec4\u7ec7\u201c%s\u201d\u627e\u4e0d\u5230\u4e3b\u8d26\u7c3f\u4fe1\u606f\u3002", "FaChangeBillSaveOp_1", "fi-fa-opplugin", new Object[0]), changeBill.getString(Fa.dot("org", "number"))));
                }
                // The period found for the main book is cached under its period type, so other
                // books with the same period type reuse it below instead of looking it up again.
                DynamicObject periodByDate = FaUtils.getPeriod4PeriodTypeAndDate(mainBook, periodTypeId2Periods, changeDate);
                periodTypeId2CurPeriod.put(periodTypeId, periodByDate);
                if (periodByDate == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("\u671f\u95f4\u7c7b\u578b(%1$s)\u6839\u636e\u8bb0\u8d26\u65e5\u671f(%2$s)\u627e\u4e0d\u5230\u671f\u95f4\u3002", "FaChangeBillSaveOp_2", "fi-fa-opplugin", new Object[0]), mainBook.getString(Fa.dot("periodtype", "number")), Fa.getDF().format(changeDate)));
                }
                // The bizperiod <= P and endperiod > P filters pick the card version in force in
                // period P. For P = 5, a version with bizperiod 4 and endperiod 7 matches; one
                // ending at 5 does not.
                DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("realcardmasterid", "originalval", "accumdepre", "decval"), new QFilter[]{
                        new QFilter("org", "=", orgId)
                        , new QFilter("realcardmasterid", "in", realCardMasterIds)
                        , new QFilter("depreuse", "=", mainBook.getLong(Fa.id("depreuse")))
                        , new QFilter("bizperiod", "<=", periodByDate.getLong("id"))
                        , new QFilter("endperiod", ">", periodByDate.getLong("id"))
                });
                // Collectors.toMap throws IllegalStateException if two returned rows share a real
                // card master id.
                Map<Long, DynamicObject> realCardMasterId2FinDy = finCards.stream().collect(Collectors.toMap(k -> k.getLong("realcardmasterid"), v -> v));
                //更新主台账时点值
                for (DynamicObject mainEntry : mainEntries) {
                    DynamicObject finCard = mainEntry.getDynamicObject("m_fincard");
                    long realCardMasterId = finCard.getLong("realcardmasterid");
                    // When no version is found for the period, the entry keeps the values of its
                    // own m_fincard.
                    if (realCardMasterId2FinDy.containsKey(realCardMasterId)) {
                        finCard = realCardMasterId2FinDy.get(realCardMasterId);
                    }
                    BigDecimal originalVal = finCard.getBigDecimal("originalval");
                    BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                    BigDecimal decval = finCard.getBigDecimal("decval");
                    mainEntry.set("m_originalval_tp", originalVal);
                    mainEntry.set("m_accumdepre_tp", accumDepre);
                    mainEntry.set("m_decval_tp", decval);
                }
            }
            DynamicObjectCollection otherEntries = changeBill.getDynamicObjectCollection("other_changebillentry");
            if (CollectionUtils.isNotEmpty(otherEntries)) { //其他台账
                // A bill with main entries already filled this map above. Without them, only the
                // non-main books are collected here, and nothing is collected if the org has no
                // normal books.
                if (!CollectionUtils.isNotEmpty(mainEntries) && orgId2NormalAssetBooks.containsKey(orgId)) {
                    for (DynamicObject book : orgId2NormalAssetBooks.get(orgId)) {
                        if (!book.getBoolean("ismainbook")) {
                            depUseId2AssetBook.put(book.getLong(Fa.id("depreuse")), book);
                        }
                    }
                }
                // There is one query per non-main book. Each pass writes the other entries whose
                // card's depreuse matches this book's key, or has no book at all. An entry takes
                // the queried version when found; otherwise it takes its own o_fincard values.
                for (Map.Entry<Long, DynamicObject> entry : depUseId2AssetBook.entrySet()) {
                    Long depUseId = entry.getKey();
                    DynamicObject assetBook = entry.getValue();
                    Long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
                    DynamicObject periodByDate;
                    // Books whose period type was already resolved for this bill reuse that
                    // period. Periods are cached per bill, because the change date differs from
                    // bill to bill.
                    if (periodTypeId2CurPeriod.containsKey(periodTypeId)) {
                        periodByDate = periodTypeId2CurPeriod.get(periodTypeId);
                    } else {
                        periodByDate = FaUtils.getPeriod4PeriodTypeAndDate(assetBook, periodTypeId2Periods, changeDate);
                        periodTypeId2CurPeriod.put(periodTypeId, periodByDate);
                    }
                    if (periodByDate == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u671f\u95f4\u7c7b\u578b(%1$s)\u6839\u636e\u8bb0\u8d26\u65e5\u671f(%2$s)\u627e\u4e0d\u5230\u671f\u95f4\u3002", "FaChangeBillSaveOp_2", "fi-fa-opplugin", new Object[0]), assetBook.getString(Fa.dot("periodtype", "number")), Fa.getDF().format(changeDate)));
                    }
                    // Every other entry's master id is queried for each book, but only rows of
                    // this book's depreciation use come back.
                    Set<Long> realCardMasterIds = otherEntries.stream().map(v -> v.getLong(Fa.dot("o_realcard", "masterid"))).collect(Collectors.toSet());
                    DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("realcardmasterid", "depreuse", "originalval", "accumdepre", "decval"), new QFilter[]{
                            new QFilter("org", "=", orgId)
                            , new QFilter("realcardmasterid", "in", realCardMasterIds)
                            , new QFilter("depreuse", "=", depUseId)
                            , new QFilter("bizperiod", "<=", periodByDate.getLong("id"))
                            , new QFilter("endperiod", ">", periodByDate.getLong("id"))
                    });
                    // The key joins master id and depreciation use; for example, master id 1001
                    // with depreciation use 3 gives "1001_3". Entries build the same key, so only
                    // a version with both the same card and the same use replaces the entry's
                    // card.
                    Map<String, DynamicObject> realMasterIdDepUseId2FinDy = finCards.stream().collect(Collectors.toMap(k -> k.getLong("realcardmasterid") + "_" + k.getLong("depreuse"),v-> v));
                    for (DynamicObject otherEntry : otherEntries) {
                        DynamicObject finCard = otherEntry.getDynamicObject("o_fincard");
                        long entryDepUseId = finCard.getLong(Fa.id("depreuse"));
                        // An entry is skipped only when its depreciation use belongs to another
                        // collected book. An entry whose use has no book here is written in every
                        // pass. With books for uses 2 and 3, an entry with use 9 is written twice,
                        // and the pass that runs last, in HashMap order, sets its values.
                        if (entryDepUseId != depUseId && depUseId2AssetBook.containsKey(entryDepUseId)) {
                            continue;
                        }
                        String key = finCard.getLong("realcardmasterid") + "_" + finCard.getLong(Fa.id("depreuse"));
                        if (realMasterIdDepUseId2FinDy.containsKey(key)) {
                            finCard = realMasterIdDepUseId2FinDy.get(key);
                        }
                        BigDecimal originalVal = finCard.getBigDecimal("originalval");
                        BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                        BigDecimal decval = finCard.getBigDecimal("decval");
                        otherEntry.set("o_originalval_tp", originalVal);
                        otherEntry.set("o_accumdepre_tp", accumDepre);
                        otherEntry.set("o_decval_tp", decval);
                    }
                }
            }
        }
    }

    /**
     * 根据字段分录设置变动类型明细
     */
    private void updateChtypedetail(DynamicObject[] dataEntities) {
        // Derives the detail from the whole field entry collection of each bill and stores the
        // enum's value in chtypedetail; getChangeTypeDetail must return non-null.
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection fieldList = changeBill.getDynamicObjectCollection("fieldentry");
            BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(fieldList);
            changeBill.set("chtypedetail", changeTypeDetail.getValue());
        }
    }

    /**
     * 设置变更卡片
     */
    public void setChangeCardDetail(DynamicObject billDy){
        //获取实物卡片-财务卡片的map，用于后续按照实物卡片层次生成结构
        Map<Long, List<DynamicObject>> changeCardMap = new LinkedHashMap<>();
        changeCardMap = getReal2FinCardMap(billDy);
        for (Map.Entry<Long, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
            DynamicObjectCollection realEntries = billDy.getDynamicObjectCollection("realentry");
            DynamicObject realEntry = realEntries.addNew();
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            realEntry.set("realcard", realMap.getKey());
            realEntry.set("aftrealcard", realMap.getKey());
            for (DynamicObject finDy : realMap.getValue()) {
                // Each financial card must carry a currency and a depreciation use, or getLong is
                // called on null.
                Long currencyId = finDy.getDynamicObject("currency").getLong("id");
                Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
                DynamicObject finEntry = finEntries.addNew();
                finEntry.set("fincard", finDy.getPkValue());
                finEntry.set("currency", currencyId);
                finEntry.set("depreuse", deperuseId);
            }
        }
    }

    /**
     * 根据变动单字段信息的实物to财务卡片的对应关系，获取Map
     */
    public Map<Long, List<DynamicObject>> getReal2FinCardMap(DynamicObject billDy) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        List<Long> finIds = new ArrayList<>();
        DynamicObjectCollection fieldDys = billDy.getDynamicObjectCollection("fieldentry");
        for (int i = 0; i < fieldDys.size(); i++) {
            DynamicObject realCard = fieldDys.get(i).getDynamicObject("realcard1");
            DynamicObject finCard = fieldDys.get(i).getDynamicObject("fincard1");
            if(realCard==null || finCard ==null){
                continue;
            }
            Long finID = finCard.getLong("id");
            Long realID = realCard.getLong("id");
            // finIds is a list, so this check scans all ids seen so far on each row.
            if(!finIds.contains(finID)){
                if (result.containsKey(realID)) {
                    result.get(realID).add(finCard);
                } else {
                    ArrayList<DynamicObject> curInitFinLst = new ArrayList<>();
                    curInitFinLst.add(finCard);
                    result.put(realID, curInitFinLst);
                }
                finIds.add(finID);
            }
        }
        return result;
    }

}
