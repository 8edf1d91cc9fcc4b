/*
 * Base operation plugin for asset cards that, inside the operation transaction, fetches the
 * finance cards tied to the submitted asset cards and keeps those cards and their link records in
 * step. Validators are added after AssetCardToFinCardHandler has processed the entities with the
 * option flag assetCardOperate set. beginOperationTransaction then fetches the finance cards and
 * hands them to the subclass group by group. On save or submit it rebuilds each asset card's
 * finentry and writes link rows; on delete it removes those rows. Subclasses supply the
 * finance-card check function and the per-group handling, and can use the residual-value helpers
 * at the end, which act only for API or import calls.
 */
package kd.fi.fa.opplugin.assetcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.dao.impl.AssetCardToFinCardHandler;
import kd.fi.fa.business.utils.FaOpUtil;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaFinCardOperationPlugin;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * @description: 资产卡片相关操作抽象类
 */
public abstract class AbstractAssetCardOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AbstractAssetCardOp.class);

    /**
     * Operation type values compared with operateMeta's type in beginOperationTransaction; any
     * other type skips the finentry and link steps entirely.
     */
    private static final String OPERATE_SAVE = "save";
    private static final String OPERATE_SUBMIT = "submit";
    private static final String OPERATE_DELETE = "delete";
    /**
     * 财务库db
     */
    private static final DBRoute DB_ROUTE_FA = DBRoute.of("fa");

    /**
     * Adds the fields that later steps read so they are loaded with the entities: the finentry
     * card references and seq for updateFinEntry, and fin_calpreresidualval for
     * collectFinCalcInfo.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assetunit");
        fieldKeys.add("mergedcard");
        fieldKeys.add(Fa.dot("finentry", "fincard"));
        fieldKeys.add(Fa.dot("finentry", "seq"));
        fieldKeys.add(Fa.dot("finentry", "originalfincard"));
        fieldKeys.add("productline");
        fieldKeys.add(Fa.dot("finentry", "fin_calpreresidualval"));
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperateOption option = getOption();
        // The flag is set on the option before the option is passed to AssetCardToFinCardHandler,
        // so it is already present when the handler is built and run.
        option.setVariableValue("assetCardOperate", "1");
        AssetCardToFinCardHandler handler = new AssetCardToFinCardHandler(option);
        handler.handle(e.getDataEntities());
        e.addValidator(new AbstractAssetCardValidator());
        // The subclass decides which finance-card checks run by supplying the function given to
        // this validator at construction.
        AbstractAssetFinCardValidator finCardValidator = new AbstractAssetFinCardValidator(getFinValidateFunc());
        e.addValidator(finCardValidator);
    }

    /**
     * 操作事务开始时，处理财务卡片：新增/更新/删除
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] realCards = e.getDataEntities();
        // Finance cards are fetched once, and the same array goes to the per-group handling and to
        // the link steps below, so the cards handled are the cards linked or unlinked.
        DynamicObject[] finCards = getFinCards(e);
        handleFinCards(realCards, finCards);

        // 处理botp关系：新增botp关系/删除botp关系
        String operationType = (String) operateMeta.get("type");
        // Save and submit first point each asset card's finentry at these finance cards, then add
        // link rows only for cards without one; delete removes the link rows of the same cards.
        if (OPERATE_SAVE.equals(operationType) || OPERATE_SUBMIT.equals(operationType)) {
            updateFinEntry(realCards, finCards);
            createBotpRelation(finCards);
        } else if (OPERATE_DELETE.equals(operationType)) {
            deleteBotpRelation(finCards);
        }
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }

    @Override
    public void onReturnOperation(final ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Drops cached entries for t_fa_card_fin once the operation returns, so later reads are
        // not served rows cached before this operation.
        new DataEntityCacheManager("t_fa_card_fin").removeByDt();
    }

    protected abstract Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc();

    protected abstract void handleFinCardsByBook(final DynamicObject[] assetCards, final DynamicObject[] finCards);

    // region 处理财务卡片：新增/更新/删除

    private void handleFinCards(final DynamicObject[] assetCards, final DynamicObject[] finCards) {
        // Each group from FaFinCardOperationPlugin.classify is passed with the full asset card
        // array, so the subclass must match finance cards to asset cards itself.
        Map<Long, List<DynamicObject>> finCardsGroupByBook = FaFinCardOperationPlugin.classify(finCards);
        for (Map.Entry<Long, List<DynamicObject>> entry : finCardsGroupByBook.entrySet()) {
            List<DynamicObject> bookFinCard = entry.getValue();
            handleFinCardsByBook(assetCards, bookFinCard.toArray(new DynamicObject[0]));
        }
    }

    private DynamicObject[] getFinCards(BeginOperationTransactionArgs e) {
        // 获取提交的所有实物卡片id
        Object[] realCardIds = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取提交的所有财务卡片
        List<DynamicObject> assetCardFinList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dy : dataEntities) {
            DynamicObjectCollection assetCardFins = dy.getDynamicObjectCollection("finentry");
            for (DynamicObject entry : assetCardFins) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                assetCardFinList.add(finCard);
            }
        }
        return FaAssetCardUtils.getFinCardsForOperate(getOption(), realCardIds, assetCardFinList);
    }

    private void updateFinEntry(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // Indexes the finance cards by their realcard id so each asset card can find its own; an
        // asset card with no match stops the whole operation with an exception.
        Map<Long, List<DynamicObject>> realFinCardMap = new HashMap<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            List<DynamicObject> finCardList = realFinCardMap.computeIfAbsent(realCardId, v -> new ArrayList<>());
            finCardList.add(finCard);
        }
        for (DynamicObject assetCard : assetCards) {
            long assetCardId = assetCard.getLong("id");
            List<DynamicObject> finCardList = realFinCardMap.get(assetCardId);
            if (finCardList == null || finCardList.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("未找到实物卡片对应的财务卡片，实物卡片id“%s”。", "AbstractAssetCardOp_0", "fi-fa-opplugin", new Object[0]), assetCardId));
            }
            boolean fromDatabase = assetCard.getDataEntityState().getFromDatabase();
            // Cards loaded from the database keep their rows as they are; only originalfincard is
            // set to each row's current fincard.
            if(fromDatabase){
                DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
                for (DynamicObject entry : finEntry) {
                    DynamicObject finCard = entry.getDynamicObject("fincard");
                    entry.set("originalfincard", finCard);
                    entry.set("originalfincard_id", finCard.getPkValue());
                }
                continue;
            }
            DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
            // Rows of new cards are rebuilt with one row per finance card in list order. The
            // existing row ids are captured before the clear so they can be reused by position.
            List<Long> finEntryIds = getFinEntryIds(finEntry);

            finEntry.clear();
            int seq = 1;
            for (DynamicObject finCard : finCardList) {
                DynamicObject row = finEntry.addNew();
                // With prior row ids [11, 12] and two finance cards, the new rows keep ids 11 and
                // 12 and get seq 1 and 2; with no prior rows the ids stay unset.
                if (!finEntryIds.isEmpty()) {
                    row.set("id", finEntryIds.get(finCardList.indexOf(finCard)));
                }
                row.set("seq", seq++);
                row.set("fincard", finCard);
                row.set("fincard_id", finCard.getPkValue());
                row.set("originalfincard", finCard);
                row.set("originalfincard_id", finCard.getPkValue());
            }
        }
    }

    private void createBotpRelation(DynamicObject[] finCards) {
        DBRoute dbRouteFa = DBRoute.of("fa");

        // Cards that already have a row in t_fa_card_fin_lk are skipped, so repeated saves do not
        // write duplicate links; when every card is already linked, nothing is written.
        List<Long> finCardPks = Arrays.stream(finCards).map(v -> v.getLong("id")).collect(Collectors.toList());

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct fid from t_fa_card_fin_lk where ");
        sqlBuilder.appendIn(" fid ", finCardPks.toArray());
        Set<Long> existBotpCardSet = new HashSet<>(32);
        try (DataSet existBotpCard = DB.queryDataSet("fi/fa/assetCard/createBotp", dbRouteFa, sqlBuilder)) {
            for (Row row : existBotpCard) {
                Long finCardId = row.getLong("fid");
                existBotpCardSet.add(finCardId);
            }
        }

        logger.info("已经存在botp关系的卡片不再重复生成：{}", existBotpCardSet);
        List<Long> genBotpCardIds = finCardPks.stream().filter(v -> !existBotpCardSet.contains(v)).collect(Collectors.toList());
        if (genBotpCardIds.isEmpty()) {
            return;
        }

        Map<Long, Long> cardIdMap = new HashMap<>(32);
        // Every card in the array, not only the ones being linked, must have a nonzero id and a
        // nonzero realcard id, else the operation fails before any insert.
        for (DynamicObject finCard : finCards) {
            long finCardId = finCard.getLong("id");
            if (finCardId == 0) {
                throw new KDBizException(ResManager.loadKDString("发现异常数据，财务卡片id为0。", "AbstractAssetCardOp_1", "fi-fa-opplugin", new Object[0]));
            }
            long realCardId = finCard.getLong(Fa.id("realcard"));
            if (realCardId == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("未找到财务卡片“%s”对应的实物卡片。", "AbstractAssetCardOp_2", "fi-fa-opplugin", new Object[0]), finCardId));
            }
            cardIdMap.put(finCardId, realCardId);
        }

        // 实物卡片的tableid
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        // 财务卡片的tableid
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();

        // Three ids are drawn per new link and used in order: the link row key, the tc row id and
        // the tracker row id. With two cards, six ids are drawn; the first card takes ids[0] to
        // ids[2] and the second ids[3] to ids[5].
        long[] ids = DB.genGlobalLongIds(genBotpCardIds.size() * 3);
        int idIndex = 0;
        List<Object[]> paramsOfLk = new ArrayList<>(finCards.length);
        List<Object[]> paramsOfTc = new ArrayList<>(finCards.length);
        List<Object[]> paramsOfBillTracker = new ArrayList<>(finCards.length);
        Date createTime = new Date();
        for (Long finCardId : genBotpCardIds) {
            Long realCardId = cardIdMap.get(finCardId);
            // Each row records the finance card as target and its asset card as source, with the
            // table ids fetched above; fseq is always 1.
            paramsOfLk.add(new Object[]{finCardId, ids[idIndex++], 1, realCardTableId, realCardId, realCardId});
            paramsOfTc.add(new Object[]{ids[idIndex++], finCardId, finCardTableId, finCardId, realCardId, realCardTableId, realCardId});
            paramsOfBillTracker.add(new Object[]{ids[idIndex++], realCardTableId, realCardId, finCardTableId, finCardId, createTime});
        }

        String insertLk = "INSERT INTO t_fa_card_fin_lk (fid, fpkid, fseq, fstableid, fsbillid, fsid) VALUES(?, ?, ?, ?, ?, ?);";
        String insertTc = "INSERT INTO t_fa_card_fin_tc (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
        String insertBillTracker = "INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime) VALUES(?, ?, ?, ?, ?, ?);";

        // The fa inserts run under TX.required, and the tracker insert on the basedata route runs
        // under TX.requiresNew. A failure marks that handle for rollback and rethrows; an inner
        // failure also passes through the outer catch and marks the outer handle.
        try (TXHandle h1 = TX.required()) {
            try {
                logger.info("开始插入资产卡片botp关系：财务库");
                DB.executeBatch(dbRouteFa, insertLk, paramsOfLk);
                DB.executeBatch(dbRouteFa, insertTc, paramsOfTc);
                logger.info("插入资产卡片botp关系完成：财务库");

                try (TXHandle h2 = TX.requiresNew()) {
                    try {
                        logger.info("开始插入资产卡片botp关系：系统库");
                        DB.executeBatch(DBRoute.basedata, insertBillTracker, paramsOfBillTracker);
                        logger.info("插入资产卡片botp关系完成：系统库");
                    } catch (Exception e) {
                        logger.error("资产卡片创建botp关系出错（系统库）", e);
                        h2.markRollback();
                        throw e;
                    }
                }
            } catch (Exception e) {
                logger.error("资产卡片创建botp关系出错（财务库）", e);
                h1.markRollback();
                throw e;
            }
        }
    }

    private void deleteBotpRelation(DynamicObject[] finCards) {
        // An empty array returns at once, so no delete statement is built or run.
        if (finCards.length == 0) {
            return;
        }

        // Rows are removed by the columns that createBotpRelation fills with the finance card id:
        // fid in the link table and ftbillid in the other two.
        Object[] finCardIds = Arrays.stream(finCards).map(v -> v.getLong("id")).toArray();
        SqlBuilder deleteLkSql = new SqlBuilder();
        deleteLkSql.append("delete from t_fa_card_fin_lk where ");
        deleteLkSql.appendIn(" fid ", finCardIds);

        SqlBuilder deleteTcSql = new SqlBuilder();
        deleteTcSql.append("delete from t_fa_card_fin_tc where ");
        deleteTcSql.appendIn(" ftbillid ", finCardIds);

        SqlBuilder deleteBillTrackerSql = new SqlBuilder();
        deleteBillTrackerSql.append("delete from t_botp_billtracker where ");
        deleteBillTrackerSql.appendIn(" ftbillid ", finCardIds);

        // Same transaction layout as the inserts: the fa deletes run under the required handle,
        // and the tracker delete runs in a new one; each handle is marked for rollback on failure.
        try (TXHandle h1 = TX.required()) {
            try {
                logger.info("开始删除资产卡片botp关系：财务库");
                DB.execute(DB_ROUTE_FA, deleteLkSql);
                DB.execute(DB_ROUTE_FA, deleteTcSql);
                logger.info("删除资产卡片botp关系完成：财务库");

                try (TXHandle h2 = TX.requiresNew()) {
                    try {
                        logger.info("开始删除资产卡片botp关系：系统库");
                        DB.execute(DBRoute.basedata, deleteBillTrackerSql);
                        logger.info("删除资产卡片botp关系完成：系统库");
                    } catch (Exception e) {
                        logger.error("资产卡片删除botp关系出错（系统库）", e);
                        h2.markRollback();
                        throw e;
                    }
                }
            } catch (Exception e) {
                logger.error("资产卡片删除botp关系出错（财务库）", e);
                h1.markRollback();
                throw e;
            }
        }
    }

    /**
     * Collects row ids in collection order; a null or empty collection gives an empty list, which
     * makes updateFinEntry leave the ids of the new rows unset.
     */
    private List<Long> getFinEntryIds(DynamicObjectCollection finentry) {
        List<Long> ids = new ArrayList<>(1);
        if (finentry != null && !finentry.isEmpty()) {
            finentry.stream().forEach(fincard ->
                    ids.add(fincard.getLong("id"))
            );
        }
        return ids;
    }

    // endregion

    /**
     * 获取净残值率
     */
    protected Map<Long, BigDecimal> getNetResidualValRate(final DynamicObject[] finCards) {
        // Returns null unless the call comes through API or import; then the rates come from
        // FinCardCalc, and calcPreResidualVal looks them up by asset category id and does nothing
        // when the map is null or empty.
        Map<Long, BigDecimal> netResidualValRateMap = null;
        Boolean apiOrImport = FaOpUtil.isApiOrImport(getOption());
        if (apiOrImport) {
            netResidualValRateMap = FinCardCalc.getNetResidualValRate(finCards);
        }
        return netResidualValRateMap;
    }


    /**
     * Maps each asset card id to a fin_calpreresidualval flag, or returns an empty map outside API
     * or import calls. Since the key is the asset card, a card with several rows keeps its last
     * row's flag: rows true then false give false.
     */
    protected Map<Long, Boolean> collectFinCalcInfo(DynamicObject[] assetCards) {
        Boolean apiOrImport = FaOpUtil.isApiOrImport(getOption());
        if(!apiOrImport){
            return new HashMap<>(0);
        }
        Map<Long, Boolean> finEntryCalcMap = new HashMap<>(assetCards.length);
        for (DynamicObject assetCard : assetCards) {
            long realCardId = assetCard.getLong("id");
            DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
            for (DynamicObject row : finEntry) {
                boolean calc = row.getBoolean("fin_calpreresidualval");
                finEntryCalcMap.put(realCardId, calc);
            }
        }
        return finEntryCalcMap;
    }
    
    /**
     * 计算预计净残值
     */
    protected void calcPreResidualVal(DynamicObject finCard,Map<Long, Boolean> finEntryCalcMap,Long realCardId, Map<Long, BigDecimal> netResidualValRateMap, Long assetCatId) {
        // Leaves preresidualval unchanged unless the call is API or import, a rate exists for
        // assetCatId, and the asset card's flag is true; a missing flag counts as false.
        Boolean apiOrImport = FaOpUtil.isApiOrImport(getOption());
        if (!apiOrImport) {
            return;
        }
        if (netResidualValRateMap == null || netResidualValRateMap.size() == 0) {
            return;
        }

        BigDecimal netResidualValRate = netResidualValRateMap.get(assetCatId);
        if (netResidualValRate == null) {
            return;
        }
        Boolean calc = finEntryCalcMap.get(realCardId) == null ? false : finEntryCalcMap.get(realCardId);
        if (!calc) {
            return;
        }
        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        DynamicObject currency = finCard.getDynamicObject("basecurrency");
        // FinCardCalc derives the value from the card's originalval, the rate and its
        // basecurrency, and the result is written back onto the same finance card.
        BigDecimal preResidualVal = FinCardCalc.calcPreResidualVal(originalVal, netResidualValRate, currency);
        finCard.set("preresidualval", preResidualVal);
    }
}
