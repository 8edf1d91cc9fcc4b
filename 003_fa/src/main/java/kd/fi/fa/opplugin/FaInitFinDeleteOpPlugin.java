/*
 * Runs the delete operation for initial financial asset cards, first validating each card and
 * then, inside the operation transaction, removing data tied to the cards. The validator rejects a
 * card whose asset book has status "C", a card with later business, and, for cards whose source
 * type is not SYNC, a card on an open clearing application, a lease-contract card with a transfer
 * bill, or one whose upstream lease contract has a change bill. After those per-card checks,
 * FinCardValidator runs a batch check. The transaction deletes dynamic records and non-initial
 * cards, deducts the cards from the depreciation summary, resets real card status to ADD, and
 * drops sync-entry and BOTP link rows.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.checker.AssetBookBusyChecker;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.utils.FaAssetCardUtils;

public class FaInitFinDeleteOpPlugin extends FaAbstractFinCardOp {
    private static final String queryAllFin2Fields = Fa.comma("fid", "billstatus");
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Errors are recorded per data entity, so one card can collect several messages and the
        // operation framework decides which cards are blocked.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // When the tax-depreciation switch is on for the batch, the validator returns at
                // once, so neither the per-card checks nor the batch check below runs.
                final Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(this.dataEntities);
                if(isTaxDepre) {
                    return;
                }
                // Shared across the loop so each asset book start period is loaded once, however
                // many cards point to it.
                final Map<Long, DynamicObject> periodCache = new HashMap<>(8);
                final String operationName = getValidateContext().getOperateName();

                for (ExtendedDataEntity dataEntity : getDataEntities()) {

                    DynamicObject initFinCard = dataEntity.getDataEntity();
                    DynamicObject assetBook = initFinCard.getDynamicObject("assetbook");
                    // A book with status "C" produces only this message; every other check for the
                    // card sits in the else branch.
                    if ("C".equals(assetBook.getString("status"))) {
                        this.addMessage(dataEntity, operationName, ResManager.loadKDString("资产账簿已经启用，不允许删除。","FaInitFinDeleteOpPlugin_0", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                    } else {
                        final DynamicObject enablePeriod = getPeriodByCache(periodCache, initFinCard.getDynamicObject("assetbook").getDynamicObject("startperiod").getLong("id"));

                        Optional<String> checkResult = Optional.empty();
                        final String sourceType = initFinCard.getString("sourcetype");
                        // 同步卡片按账簿启用期间检查后续业务
                        if ("SYNC".equals(sourceType)) {
                            // The book start period id and its begin date bound the later-business
                            // search for synced cards.
                            checkResult = checkFutureBiz(initFinCard, enablePeriod.getLong("id"), enablePeriod.getDate("begindate"), true);
                        } else {
                            // Other cards pass null period and date and use FutureBizChecker
                            // instead.
                            checkResult = checkFutureBiz(initFinCard, null, null, false);
                        }
                        // Only the first later business found is named, because the checker
                        // returns a single Optional value.
                        if (checkResult.isPresent()) {
                            final String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务“%s”，无法删除。", "FaInitFinDeleteOpPlugin_2", "fi-fa-opplugin", new Object[0]), checkResult.get());
                            this.addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                        }

                        if (!"SYNC".equals(sourceType)) {
                            DynamicObject real = initFinCard.getDynamicObject("realcard");
                            Long realCardid = real.getLong("id");
                            String selectFields = Fa.dot("clrapplybill_entry", "realcard");
                            // Fetches entries of every clearing application in the same asset unit
                            // whose status is not C, then matches the real card in memory rather
                            // than by filter.
                            QFilter[] filters = new QFilter[] {new QFilter("assetunit", "=", real.get("assetunit.id")), new QFilter("billstatus", "!=", BillStatus.C)};
                            DynamicObjectCollection clearApplyBills = QueryServiceHelper.query("fa_clearapplybill", selectFields, filters);

                            for (DynamicObject clearApplyBill : clearApplyBills) {
                                if (realCardid == clearApplyBill.getLong("clrapplybill_entry.realcard")) {
                                    String errorMsg = ResManager.loadKDString("卡片在清理申请单中，不能操作。", "FaInitFinDeleteOpPlugin_1", "fi-fa-opplugin", new Object[0]);
                                    this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                                    // Stops after the first matching entry so a card gets this
                                    // message at most once.
                                    break;
                                }
                            }

                            DynamicObject realCard = initFinCard.getDynamicObject("realcard");
                            String sourceFlag = realCard.getString("sourceflag");
                            // Only cards whose real card came from an initial lease contract are
                            // checked against transfer bills; the first matching bill number goes
                            // into the message.
                            if (SourceFlagEnum.INITLEASECONTRACT.name().equalsIgnoreCase(sourceFlag)) {
                                DynamicObject transferBill = QueryServiceHelper.queryOne("fa_asset_transfer", "billno", new QFilter[]{new QFilter(Fa.dot("assettransferentry","realcard"), "=", realCard.getPkValue())});
                                if (transferBill != null) {
                                    final String msg = String.format(ResManager.loadKDString("初始化财务卡片存在后续业务，无法删除：资产移交单“%s”。", "FaInitFinDeleteOpPlugin_3", "fi-fa-opplugin", new Object[0]), transferBill.getString("billno"));
                                    this.addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                                }
                            }

                            if (FaFinCardOperationPlugin.existLeaseChangeBill(initFinCard)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("卡片的上游租赁合同存在租赁变更单，不允许反审核。", "FaInitFinDeleteOpPlugin_4", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                    }
                }
                // 批量校验初始化财务卡片能否删除
                List<DynamicObject> finCards = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);

                // Results are keyed by position, which matches because finCards is built from
                // getDataEntities() in the same order; a missing or empty list means no error for
                // that card.
                Map<Integer, List<String>> errInfo = validator.validateInitFinCardForDelete();
                for (int i = 0;i < getDataEntities().length;i++) {
                    List<String> errMsg = errInfo.get(i);
                    if (errMsg != null && !errMsg.isEmpty()) {
                        final ExtendedDataEntity dataEntity = getDataEntities()[i];
                        errMsg.forEach(v -> this.addErrorMessage(dataEntity, v));
                    }
                }
            }

        });
        e.addValidator(new FaChangeApplyValidator());
    }

    /**
     * Reloads the real card to read its masterid, then gathers every real card sharing that
     * masterid, so later business on any of them counts. Synced cards go to AssetBookBusyChecker
     * with org, depreciation use, period and date; other cards go to FutureBizChecker for
     * REAL_FIN_CHG with checkDate and setFromFin(true), returning the first business found.
     */
    private Optional<String> checkFutureBiz(DynamicObject finCard, Long bookEnablePeriod, Date checkDate, boolean fromSync){
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid", realCard.getPkValue());
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=", realCard.getLong("masterid")));

        Set<Object> realCardPkSet = Arrays.stream(realCards).map(v-> (Long) v.get("id")).collect(Collectors.toSet());
        Object orgId = finCard.getLong(Fa.id("org"));
        if(fromSync){
            return AssetBookBusyChecker.syncCardFutureFinBusy((Long) orgId, finCard.getLong(Fa.id("depreuse")), bookEnablePeriod, checkDate, realCardPkSet);
        }
        FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, checkDate, BusyTypeDetailEnum.REAL_FIN_CHG);
        futureBizChecker.setFromFin(true);
        return futureBizChecker.checkWhenun();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add(Fa.dot("realcard", "srcbillentityname"));
        e.getFieldKeys().add(Fa.dot("realcard", "srcbillid"));
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("assetbook");
        e.getFieldKeys().add("finaccountdate");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("depreuse.taxdepre");
        e.getFieldKeys().add("endperiod");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("realcardmasterid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // isTaxDepre is an inherited field; when it is set, nothing below runs after the
        // superclass step.
        if(isTaxDepre) {
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();

        // 同步卡片：按折旧用途收集实物卡片主ID
        Map<Long, List<Long>> syncRealCardMids = new HashMap<>(4);
        List<Object> destFinCardIds = new ArrayList<>(100);

        // 删除表体的删除详情条目
        FaAssetCardUtils.deleteAssetCardFinEntry4FinDelete(dataEntities);

        List<Object> pks = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pks.add(dataEntity.getPkValue());
            String sourceType = dataEntity.getString("sourcetype");
            if ("SYNC".equals(sourceType)) {
                long depreuseId = dataEntity.getLong(Fa.id("depreuse"));
                long realMid = dataEntity.getLong("realcardmasterid");
                List<Long> ids = syncRealCardMids.computeIfAbsent(depreuseId, v-> new ArrayList<>(100));
                ids.add(realMid);
            }
        }

        // For each depreciation use, finds fin cards of the collected master ids whose endperiod
        // equals 99999999999L; their ids drive the t_fa_cardsyncentry delete further down.
        for (Map.Entry<Long, List<Long>> depreuseEntry : syncRealCardMids.entrySet()) {
            List<Object> endlestFinPks = QueryServiceHelper.queryPrimaryKeys("fa_card_fin",
                    new QFilter[]{new QFilter("realcardmasterid", "in", depreuseEntry.getValue()),
                            new QFilter("depreuse", "=", depreuseEntry.getKey()),
                            new QFilter("endperiod", "=", 99999999999L)}, "", -1);
            destFinCardIds.addAll(endlestFinPks);
        }

        IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
        String selector = Fa.join(new String[]{"id", "realcard", "sourcetype", "period",
                Fa.dot("realcard", "masterid"), "bizperiod", "depreuse", "org",
                Fa.dot("assetbook", "startperiod")}, ",");
        // Reloads the cards with nested real card masterid, bizperiod and book start period, which
        // deleteNonInitFinCard and DepreSplitSum read.
        DynamicObject[] finCards = dao.query(selector, new QFilter("id", "in", pks));

        // Non-initial cards and dynamic records go before the depreciation summary deduction.
        this.deleteNonInitFinCard(e, finCards);

        // 初始化卡片从折旧汇总中扣减
        new DepreSplitSum().deductForFinCard(finCards, false);

        // SYNC cards are left out, so their real cards keep their current business status.
        Set<Object> realCardPKs = new HashSet<Object>(finCards.length);
        for (DynamicObject finCard : finCards) {
            Object realCardPK = finCard.getDynamicObject("realcard").getPkValue();
            //从其它系统同步的卡片无需更新实物卡片业务状态
            String sourceType = finCard.getString("sourcetype");
            if (!"SYNC".equals(sourceType)) {
                realCardPKs.add(realCardPK);
            }
        }

        //财务卡片删除之后，实物卡片无财务初始化卡片，状态变为新增
        if (!realCardPKs.isEmpty()) {
            DynamicObject[] realCardEntity = FaRealCardDaoFactory.getInstance()
                    .query("bizstatus", new QFilter("id", "in", realCardPKs));
            for (DynamicObject dyn : realCardEntity) {
                dyn.set("bizstatus", BizStatusEnum.ADD);
            }
            // Only bizstatus is loaded and changed before the save.
            SaveServiceHelper.save(realCardEntity);
        }

        // Skipped when no SYNC card produced matching ids, so no delete runs with an empty IN
        // list.
        if(destFinCardIds.size() > 0) {
            SqlBuilder deleteRef = new SqlBuilder();
            deleteRef.append("delete from t_fa_cardsyncentry where ");
            deleteRef.appendIn("ffincardid", destFinCardIds);
            DB.execute(DBRoute.of("fa"), deleteRef);
        }

        // 删除botp关联关系
        this.deleteBotp(pks.toArray());
    }

    /**
     * 删除botp操作
     *
     * @param finCardIdArr
     */
    private void deleteBotp(Object[] finCardIdArr) {
        // Builds one single-value parameter row per id for the batch statements. The
        // t_fa_card_fin_tc delete runs in the current transaction, while the t_botp_billtracker
        // delete on the sys route runs in a new transaction that is marked for rollback and
        // rethrows if the batch fails.
        List<Object[]> params = new ArrayList<>(finCardIdArr.length);
        for (Object finCardId : finCardIdArr) {
            params.add(new Object[]{finCardId});
        }
        DBRoute routeFa = DBRoute.of("fa");
        String deleteFinTc = "delete from t_fa_card_fin_tc where ftid = ?;";
        DB.executeBatch(routeFa, deleteFinTc, params);
        // 使用新事务删除botp关联关系
        try (TXHandle tx = TX.requiresNew()) {
            DBRoute routeSys = DBRoute.of("sys");
            String deleteSysBotp = "delete from t_botp_billtracker where ftbillid = ?;";
            try {
                DB.executeBatch(routeSys, deleteSysBotp, params);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 根据缓存获取会计期间，优化循环校验下的会计期间查询效率
     * @param cacheMap
     * @param periodId
     */
    private DynamicObject getPeriodByCache(Map<Long, DynamicObject> cacheMap, Long periodId){
        // Uses containsKey, so a period id whose load returned null is also cached and not queried
        // again.
        if(cacheMap.containsKey(periodId)){
            return cacheMap.get(periodId);
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        cacheMap.put(periodId, period);
        return period;
    }

    /**
     * 删除财务卡片对应的动态信息，以及同一实物卡片、同一折旧用途下的非初始化财务卡片
     * @param e
     * @param finCards
     */
    private void deleteNonInitFinCard(BeginOperationTransactionArgs e, DynamicObject[] finCards){
        IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
        String selector = Fa.join(new String[]{"id", "realcard", Fa.dot("realcard", "masterid"),
                "bizperiod", "depreuse", "org", "period"}, ",");

        // 按折旧用途删除对应的动态信息
        Map<Long, Set<Long>> depreUseId2RealCardIds = new HashMap<>(2);
        for (DynamicObject finCard : finCards) {
            long depreUse = finCard.getLong(Fa.id("depreuse"));
            Set<Long> realCardIds = depreUseId2RealCardIds.get(depreUse);
            if (realCardIds == null) {
                realCardIds = new HashSet<>(8);
                depreUseId2RealCardIds.put(depreUse, realCardIds);
            }
            realCardIds.add(finCard.getLong(Fa.dot("realcard", "masterid")));
        }
        for (Map.Entry<Long, Set<Long>> entry : depreUseId2RealCardIds.entrySet()) {
            DeleteServiceHelper.delete("fa_card_dynamic", new QFilter[] { new QFilter("depreuse", "=", entry.getKey()), new QFilter("realcard", "in", entry.getValue()) });
        }

        // 收集业务期间为空的初始化财务卡片对应的实物卡片及折旧用途
        Map<Object, Set<Object>> real_depreuses = new HashMap<>();
        for (DynamicObject finCard : finCards) {
            Long bizPeriodId = finCard.getLong("bizperiod.id");
            // A bizperiod id of 0 marks an initial card; only these decide which other cards are
            // removed.
            if (bizPeriodId == 0) {
                Object realCardMasterId = finCard.getDynamicObject("realcard").getLong("masterid");
                if (!real_depreuses.containsKey(realCardMasterId)) {
                    real_depreuses.put(realCardMasterId, new HashSet<>());
                }
                Set<Object> depreuseIdLst = real_depreuses.get(realCardMasterId);
                depreuseIdLst.add(finCard.getDynamicObject("depreuse").getPkValue());
            }
        }

        DynamicObject[] real2AllFincards = dao.query(selector, new QFilter("realcard", "in", real_depreuses.keySet()).toArray());
        // 收集需要删除的非初始化财务卡片
        Set<Object> notInitFinCardPKs = new HashSet<>();
        for (DynamicObject finCard : real2AllFincards) {
            Set<Object> toHandleDepreUseSet = real_depreuses.get(finCard.getLong("realcard.masterid"));
            // Limits deletion to the same depreciation use as the initial card being deleted, so
            // cards under other uses of the same real card remain.
            if (toHandleDepreUseSet.contains(finCard.getLong("depreuse.id"))) {
                Long bizPeriodId = finCard.getLong("bizperiod.id");
                if (bizPeriodId != 0) {
                    notInitFinCardPKs.add(finCard.getPkValue());
                }
            }
        }

        // The DAO delete runs only when at least one non-initial card was found.
        if (!notInitFinCardPKs.isEmpty()) {
            dao.delete(new QFilter("id", "in", notInitFinCardPKs));
        }
    }
}
