/*
 * Handles the save of initial financial asset cards: it adds fields to load, validates each card,
 * fills derived values, and after the save updates the linked real cards, asset card finance
 * entries and relation records. Validation runs in the anonymous validator registered in
 * onAddValidators, next to LeasePushCardValidator. The transaction hooks then compute amounts, set
 * real card status, copy fin cards and correct card ids. Every overridden hook and the validator
 * return early when the tax-depreciation switch is on. Cards whose sourcetype is "SYNC" take their
 * own path in the real card lookup, the future-business check and the relation updates, and three
 * instance maps cache lookups for as long as the plugin instance lives.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * @ClassName: FaInitFinCardSaveOp
 * @Desp 初始化财务卡片的保存插件
 */
public class FaInitFinCardSaveOp extends FaAbstractFinCardOp {

    /**
     * Pattern used only to format the two dates inside the checkRealFinDate error messages.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Depreciation system id to the long numbers of the categories in its assetpolicy_entry rows;
     * filled on the first lookup in fincCardAssetValidate and reused for later cards of the same
     * system.
     */
    private final Map<Object, List<String>> depresystemCache = new HashMap<>();
    /**
     * Category id to category object; fincCardAssetValidate reads the longnumber from here when
     * the id is present and queries fa_assetcategory otherwise.
     */
    private final Map<Object, DynamicObject> assetObjects = new HashMap<>();
    /**
     * Period id to that period's begindate, filled by getTypePeriodStartDate so a found period row
     * is read from bd_period only once per plugin instance.
     */
    private final Map<Object, Date> enablePeriodMapCache = new HashMap<>();

    /**
     * Adds the fields that the later hooks read, so they are loaded with each card; for example
     * realcardmasterid is read in afterExecuteOperationTransaction, sourcetype drives the SYNC
     * split and calpreresidualval is the target of calcPreResidualVal.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("realcard"); // 实物卡片
        fieldKeys.add(Fa.join(".", "realcard", "sourceflag")); // 实物卡片的来源标志
        fieldKeys.add("org"); // 业务单元
        fieldKeys.add("depreuse"); // 折旧用途
        fieldKeys.add("number"); // 卡片编码
        fieldKeys.add("sourcetype"); // 数据来源
        fieldKeys.add("assetbook"); // 资产账簿
        fieldKeys.add("realcardmasterid"); // 实物卡片主单据master ID
        fieldKeys.add("calpreresidualval"); // 计提前净残值
    }

    /**
     * Inside the transaction, recomputes each card's net worth and net amount through FinCardCalc
     * on a wrapper over the card itself, and sets currencyrate to the scale defined in the entity
     * metadata; only the "save" key also sets bill status C on all cards.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // The scale is read once from the metadata and applied to every card in the loop.
        int currencyRateScale = FaUtils.getBigDecimalScaleFromMeta(billEntityType, "currencyrate");
        for (DynamicObject fincard : dataEntities) {
            IObjWrapper objWrapper = new DynamicObjectWrapper(fincard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);
            FaUtils.updateScale(fincard, "currencyrate", currencyRateScale);
        }
        String operateName = e.getOperationKey();
        // Under any other operation key the cards keep the bill status they arrived with.
        if ("save".equals(operateName)) {
            Stream.of(dataEntities).forEach(v -> v.set("billstatus", BillStatus.C));
        }
    }

    /**
     * After the cards are written: marks real cards READY when none of their fin cards is
     * unaudited, copies the fin cards once per depreciation use, then creates or repairs asset
     * card finance entries and relation records, split by sourcetype.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> fincards = new ArrayList<>(dataEntities.length);
        // Depreciation use id to the real card ids of this batch's cards with that use. Example:
        // three cards with uses 1, 1, 2 and real cards 10, 11, 12 give {1=[10, 11], 2=[12]}.
        Map<Long, Set<Long>> depreUseToRealMap = new HashMap<>(4);
        //财务卡片按照折旧用途分组
        for (DynamicObject finCard : dataEntities) {
            long depreUseId = finCard.getLong(Fa.id("depreuse"));
            Set<Long> realCardIdSet = depreUseToRealMap.computeIfAbsent(depreUseId, v -> new HashSet<>(dataEntities.length));
            long realCardId = finCard.getLong(Fa.id("realcard"));
            realCardIdSet.add(realCardId);

            fincards.add(finCard.getLong("id"));
        }

        // 更新实物卡片的业务状态
        String selectfields = "realcard.id,assetbook.id,depreuse.id,finaccountdate,accumdepre,decval,realcard.initialcard";
        // Re-reads the saved cards by id; only realcard.id of the result is used below, to collect
        // the distinct real cards this batch touches.
        DynamicObjectCollection finCardPlainObjs = QueryServiceHelper.query("fa_card_fin", selectfields, new QFilter("id", "in", fincards).toArray());

        Set<?> realCardPks = finCardPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());

        // Any fin card under these real cards whose billstatus is not C, in this batch or not,
        // holds its real card back from READY.
        QFilter[] unAuditFilter = new QFilter[]{
            new QFilter("realcard.id", "in", realCardPks),
            new QFilter("billstatus", "!=", BillStatus.C.toString())
        };
        // 查询这些实物卡片下未审核的财务卡片
        final DynamicObjectCollection finCardUnAuditPlainObjs = QueryServiceHelper.query("fa_card_fin", "realcard.id", unAuditFilter);
        // 只有财务卡片均已审核的实物卡片才更新业务状态为“准备就绪”
        Set<?> realCardNotReadyPks = finCardUnAuditPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());
        // Example: real cards 10 and 11 are touched and a fin card of 11 is still unaudited, so
        // only 10 is set to READY.
        realCardPks.removeAll(realCardNotReadyPks);
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(realCardPks.toArray(), BizStatusEnum.READY);

        // copyFinCards is called once per depreciation use with that use's real card ids; the
        // first argument is 0 and the last three are null, as the call stands.
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        for (Map.Entry<Long, Set<Long>> entry : depreUseToRealMap.entrySet()) {
            fCardDao.copyFinCards(0L, entry.getKey(), entry.getValue().toArray(), null, null, null);
        }

        // Splits the batch by sourcetype; the equals test is made on the literal, so a card with a
        // null sourcetype falls into the non-SYNC group.
        DynamicObject[] fromSyncCards = Arrays.stream(e.getDataEntities())
                                              .filter(card -> "SYNC".equals(card.getString("sourcetype")))
                                              .toArray(DynamicObject[]::new);
        DynamicObject[] fromAddCards = Arrays.stream(e.getDataEntities())
                .filter(card -> !"SYNC".equals(card.getString("sourcetype")))
                .toArray(DynamicObject[]::new);
        //补充资产卡片财务信息
        if(fromAddCards.length > 0){
            // Runs for the manually added cards of the batch only. The botp repair gets the ids
            // of those cards.
            FaAssetCardUtils.updateAssetCardFinEntry4FinSave(fromAddCards);
            // 财务初始化卡片整批新增(包括分批)需修复botp
            Object[] finCardIdArr = Stream.of(fromAddCards).map(v -> v.getLong("id")).toArray();
            FaCardBotpUtil.repairBotp(finCardIdArr);
        }

        // SYNC cards get new asset card finance entries and new relation records, whereas the
        // other cards above get their existing entries updated and their relations repaired.
        if(fromSyncCards.length > 0){
            // 新增资产卡片财务信息
            FaAssetCardUtils.insertAssetCardFinEntry(fromSyncCards);
            FaCardBotpUtil.createBotpRelation(fromSyncCards);
        }
    }

    /**
     * After the transaction, deletes the initialization relation records of non-SYNC cards when
     * the operation succeeded, then gives each card the id of the stored fin card with the same
     * asset book and realcardmasterid whose endperiod equals the filter value.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        // 删除关联关系
        if (this.getOperationResult().isSuccess()) {
            // Skipped when the operation result is not successful, so the relation records stay in
            // place in that case.
            deleteBotp4InitFinCard(e.getDataEntities());
        }

        DynamicObject[] entities = e.getDataEntities();
        //同步数据更正 id
        List<Long> realCardMasterIds = Arrays.stream(entities).map(v -> v.getLong("realcardmasterid")).collect(Collectors.toList());
        QFilter[] filters = new QFilter[]{
            new QFilter("realcardmasterid", "in", realCardMasterIds), // 0 : master id of real card
            new QFilter("endperiod", "=", 99999999999L) // 1 : exist
        };
        DynamicObjectCollection newFinCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("assetbook", "realcardmasterid", "id"), filters);
        // Key is the assetbook id and the realcardmasterid joined by "_", for example book 100 and
        // master 200 give "100_200"; if two rows share a key the later row wins.
        Map<String, Long> number2NewId = new HashMap<>(newFinCards.size(), 1);
        for (DynamicObject newFin : newFinCards) {
            number2NewId.put(newFin.getLong("assetbook") + "_" + newFin.getLong("realcardmasterid"), newFin.getLong("id"));
        }
        for (DynamicObject fin : entities) {
            Object newId = number2NewId.get(fin.getLong(Fa.id("assetbook")) + "_" + fin.getLong("realcardmasterid"));
            // When no row has the card's key the lookup gives null, and null is what gets set as
            // the id.
            fin.set("id", newId);
        }
    }

    //删除财务卡片初始化的时候生成的botp关联关系
    private void deleteBotp4InitFinCard(DynamicObject[] finCards) {
        // Collects the pk of each non-SYNC card, the same group whose relations
        // endOperationTransaction repairs; SYNC cards are left out.
        Object[] finCardIdArr = Arrays.stream(finCards)
                                      .filter(card -> !"SYNC".equals(card.getString("sourcetype")))
                                      .map(DataEntityBase::getPkValue)
                                      .toArray();
        FaCardBotpUtil.deleteBotp4InitFinCard(finCardIdArr);
    }

    /**
     * Looks for later business on any version of the real card: all real cards with the same
     * masterid are loaded and their ids passed, with the card's org, to a FutureBizChecker of type
     * REAL_FIN_CHG. For SYNC cards the check date is passed and setFromFin is false; other cards
     * pass no date and setFromFin true. A present result is text that the validator puts into its
     * error message.
     */
    private Optional<String> checkFutureBiz(DynamicObject realCard, Date checkDate, boolean fromSync) {
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=", realCard.getLong("masterid")));
        Set<Object> realCardPkSet = Arrays.stream(realCards).map(v -> (Long) v.get("id")).collect(Collectors.toSet());
        Object orgId = realCard.get("org.id");
        FutureBizChecker futureBizChecker = null;
        if (fromSync) {
            futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, checkDate, BusyTypeDetailEnum.REAL_FIN_CHG);
            futureBizChecker.setFromFin(false);
        } else {
            futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, null, BusyTypeDetailEnum.REAL_FIN_CHG);
            futureBizChecker.setFromFin(true);
        }
        return futureBizChecker.check();
    }

    /**
     * Before the transaction: clears billhead_lk on stored SYNC cards, finds initial real cards by
     * org and number to compute calpreresidualval, and, for imported batches only, rewrites each
     * card's real card link and the fields copied from that real card.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        // 1.取得实物卡片
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            //正式保存时，清空同步卡片关联的实物卡片
            boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
            if (fromDatabase) {
                //如果是同步的卡片则清空关联实物卡片
                String sourceType = dataEntity.getString("sourcetype");
                if ("SYNC".equals(sourceType)) {
                    DynamicObjectCollection headLkEntry = dataEntity.getDynamicObjectCollection("billhead_lk");
                    headLkEntry.clear();
                }
            }
            // The org id and number of each card feed the real card query and later form the
            // lookup key.
            orgIdSet.add(dataEntity.getLong("org_id"));
            numbersFinSet.add(dataEntity.getString("number"));
        }
        //2.查询对应的实物卡片
        QFilter[] realCardFilters = new QFilter[]{
                new QFilter("org", "in", orgIdSet),
                new QFilter("number", "in", numbersFinSet),
                new QFilter("sourceflag", "in", new String[]{"INITIAL","INITLEASECONTRACT"})
        };
        // Only real cards whose sourceflag is INITIAL or INITLEASECONTRACT match here, so a SYNC
        // card whose real card has another flag finds no entry in the map.
        DynamicObjectCollection realCards = queryRealCards(realCardFilters);
        Map<String, DynamicObject> realCardsMap = new HashMap<>(dataEntities.length);
        // collectRealCardInfo fills realCardsMap, which is read below with the key org_id + "-" +
        // number.
        collectRealCardInfo(new HashSet<>(), realCardsMap, realCards);
        Map<Long, Map<Long, BigDecimal>> assetBookNetResidualValRateMap = getAssetBookNetResidualValRateMap(dataEntities);
        // calcPreResidualVal runs only when at least one residual value rate was found for the
        // batch's asset books.
        if (assetBookNetResidualValRateMap.size() > 0) {
            calcPreResidualVal(dataEntities, realCardsMap, assetBookNetResidualValRateMap);
        }
        // The import flag of the first card decides for the whole batch: if it is false no card
        // gets its real card fields rewritten, even if a later card is flagged as imported.
        if (dataEntities.length > 0) {
            if (!dataEntities[0].getBoolean("isimport")) {
                return;
            }
        }
        for (DynamicObject finCard : dataEntities) {
            // Key example: org 5 and number "A1" give "5-A1"; a card without a match keeps the
            // values it came with.
            DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
            if (realCard != null) {
                //从导入表传进来的基础资料字段都只带有pk值，但是主表基础资料字段是单据体类型，需要重新赋值id及对应值
                long realCardId = realCard.getLong("id");
                // The imported reference is dropped before the matched real card's id is written;
                // billno, assetcat and depredept then come from that same real card.
                finCard.set("realcard", null);
                finCard.set("realcard_id", realCardId);
                finCard.set("billno",realCard.getString("billno"));
                finCard.set("assetcat_id",realCard.getLong("assetcat"));
                finCard.set("depredept_id",realCard.getLong("headusedept"));
            }
        }
    }

    /**
     * Distinct card numbers of the batch, used to find stored fin cards with bizperiod 0 and the
     * same number.
     */
    private Set getNumbers(ExtendedDataEntity[] dataEntities) {
        Set<String> numbers = Arrays.stream(dataEntities)
                .map(v -> v.getDataEntity().getString("number"))
                .collect(Collectors.toSet());
        return numbers;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The switch is computed here from the validator's own entities; this local
                // variable shadows the plugin's inherited flag of the same name.
                Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(this.dataEntities);
                if (isTaxDepre) {
                    return;
                }
                // 校验数量+折旧用途内编码，若相同，给出提示
                // 获取操作名称(新增，修改)
                String operationName = getValidateContext().getOperateName();
                if ("save".equals(getOperateKey())) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    // An empty batch passes without any check.
                    if (dataEntities.length < 1) {
                        return;
                    }
                    /*1.参数校验
                    校验账簿是否已启用*/
                    checkAssetBookEnable(dataEntities);

                    /*2.取得同折旧用途，同编码的财务卡片*/
                    Set<String> numbers = getNumbers(dataEntities);
                    // Stored fin cards with bizperiod 0 and any of the batch numbers, across all
                    // depreciation uses; they are grouped below as depreuse to its set of numbers.
                    QFilter[] filters = new QFilter[]{new QFilter("bizperiod", "=", 0L),
                            new QFilter("number", "in", numbers)};
                    DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", "depreuse,number", filters);
                    Map<Object, Set> depreuse_numbers = new HashMap<>();
                    for (DynamicObject fincard : fincards) {
                        Object key = fincard.get("depreuse");
                        if (!depreuse_numbers.containsKey(key)) {
                            depreuse_numbers.put(key, new HashSet<>());
                        }
                        Set value = depreuse_numbers.get(key);
                        value.add(fincard.getString("number"));
                    }

                    /*3.取得所有单据体财务卡片所需的实物卡片，并缓存实物卡片，组织Map，头部和业务单元联合主键=》实物卡片*/
                    Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
                    Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
                    Set<String> numbersSyncFinSet = new HashSet<>(dataEntities.length);
                    Set<Long> depreuseIdSet = new HashSet<>(dataEntities.length);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject fincard = dataEntity.getDataEntity();
                        long depreuseId = fincard.getLong("depreuse_id");
                        String number = fincard.getString("number");
                        String sourceType = fincard.getString("sourcetype");
                        // 校验本位币金额精度
                        String chResult = FaFinValidatorUtils.checkFinAmountPrecision(dataEntity);
                        // A non-empty result is an amount precision error; the card still goes
                        // through the remaining checks.
                        if (chResult != null && chResult.length() > 0) {
                            addMessage(dataEntity, chResult, ErrorLevel.Error);
                        }
                        // 校验是否重复导入
                        boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
                        // Only new cards are checked for duplicates, so a stored card saved again
                        // is not matched against its own number.
                        if(!fromDatabase){
                            Set numberSet = depreuse_numbers.get(depreuseId);
                            // Each number is added to depreuse_numbers at the end of this loop, so
                            // a later new card in the same batch with the same use and number also
                            // fails. Example: two new cards with use 7 and number "A1", none
                            // stored: the first passes and the second gets the error.
                            if (depreuse_numbers.containsKey(depreuseId) && numberSet.contains(number)) {
                                addErrorMessage(dataEntity , ResManager.loadKDString("同一折旧用途下，财务卡片编码已存在，不允许重复导入。", "FaInitFinCardSaveOp_0", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                        orgIdSet.add(fincard.getLong("org_id"));
                        // SYNC numbers and other numbers go to separate sets because their real
                        // cards are found with different filters below.
                        if("SYNC".equals(sourceType)){
                            numbersSyncFinSet.add(number);
                        }else{
                            numbersFinSet.add(number);
                        }
                        depreuseIdSet.add(depreuseId);
                        Set numberSet = depreuse_numbers.computeIfAbsent(depreuseId, k -> new HashSet<>(4));
                        numberSet.add(number);
                    }
                    List<DynamicObject> realCards = new ArrayList<>(dataEntities.length);
                    if(numbersSyncFinSet.size() > 0){
                        // SYNC numbers match any real card in these orgs that is not a backup
                        // (isbak false), whatever its sourceflag.
                        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real", String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "masterid", "sourceflag", "realaccountdate", "billstatus"), new QFilter[]{
                                new QFilter("org", "in", orgIdSet),
                                new QFilter("number", "in", numbersSyncFinSet),
                                new QFilter("isbak", "=", false)});
                        realCards.addAll(Arrays.asList(cards));
                    }
                    if(numbersFinSet.size() > 0){
                        // Other numbers match only real cards whose sourceflag is INITIAL or
                        // INITLEASECONTRACT.
                        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real", String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "masterid", "sourceflag", "realaccountdate", "billstatus"), new QFilter[]{
                            new QFilter("org", "in", orgIdSet),
                            new QFilter("number", "in", numbersFinSet),
                            new QFilter("sourceflag", "in", new String[]{"INITIAL","INITLEASECONTRACT"})});
                        realCards.addAll(Arrays.asList(cards));
                    }
                    realCards.removeIf(Objects::isNull);

                    Set<String> numbersSet = new HashSet<>(realCards.size());
                    Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.size());
                    for (DynamicObject realCard : realCards) {
                        // Key is org id, "-", number, the same shape as the card lookup below;
                        // when both queries return the same org and number the later card wins.
                        realCardsMap.put(realCard.getString(Fa.id("org")) + "-" + realCard.getString("number"), realCard);
                        numbersSet.add(realCard.getString("number"));
                    }
                    // When nothing was found the whole validation stops with an exception instead
                    // of per-card errors.
                    if (realCardsMap.size() < 1 || numbersSet.size() < 1 || depreuseIdSet.size() < 1) {
                        throw new KDBizException(ResManager.loadKDString("财务卡片对应的实物卡片、折旧用途等基础资料未找到。", "FaInitFinCardSaveOp_1", "fi-fa-opplugin", new Object[0]));
                    }
                    // When this cached parameter is true the two zero-pairing checks below are
                    // skipped and their cards go on to the life checks.
                    boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");
                    // Second pass per card: link the real card, check future business, real card
                    // status, depreciation method, dates, the depreciated amount pairing, the
                    // expected life and the asset policy.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject finCard = dataEntity.getDataEntity();
                        DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
                        if (realCard == null) {
                            addErrorMessage(dataEntity , ResManager.loadKDString("财务卡片对应的实物卡片未找到。", "FaInitFinCardSaveOp_2", "fi-fa-opplugin", new Object[0]));
                        } else {
                            // Stores the loaded real card on the entity; checkRealFinDate and
                            // fincCardAssetValidate later read realcard from the card, including
                            // realaccountdate and assetcat, which this load selects.
                            dataEntity.setValue("realcard", realCard);
                            String sourceType = finCard.getString("sourcetype");
                            // 校验卡片是否涉及后续业务
                            Date enableStartPeriod = getTypePeriodStartDate(finCard, "startperiod");
                            Optional<String> checkResult = Optional.empty();
                            // Both paths compute the begin date of the book's start period, but
                            // only the SYNC path passes it on; see checkFutureBiz.
                            if ("SYNC".equals(sourceType)) {
                                checkResult = checkFutureBiz(realCard,enableStartPeriod,true);
                            }else{
                                checkResult = checkFutureBiz(realCard,enableStartPeriod,false);
                            }

                            // A future-business hit adds an error but does not stop the remaining
                            // checks for this card.
                            if (checkResult.isPresent()) {
                                String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务“%s”，无法删除或更新。",
                                        "FaInitFinCardSaveOp_3", "fi-fa-opplugin", new Object[0]), checkResult.get());
                                addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                            }
                            // The department and category are taken from the real card whatever
                            // the card carried, and the policy lookup below uses this new
                            // category.
                            finCard.set("depredept_id", realCard.getLong(Fa.id("headusedept")));
                            finCard.set("assetcat_id", realCard.getLong(Fa.id("assetcat")));
                            String realCardStates = realCard.getString("billstatus");
                            // Only a real card in status C lets the remaining checks run;
                            // otherwise this is the last error added for the card.
                            if (!realCardStates.equals(BillStatus.C.name())) {
                                addErrorMessage(dataEntity , ResManager.loadKDString("实物卡片单据状态为已审核才能导入财务卡片", "FaInitFinCardSaveOp_4", "fi-fa-opplugin", new Object[0]));
                            } else {
                                DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
                                DynamicObject assetPolicyEntry = AssetPolicyUtil.getByBookAndCat(finCard.get("assetbook_id"), finCard.get("assetcat_id"));
                                // 折旧方法必录
                                if (depreMethod == null && !assetPolicyEntry.getBoolean("nodepre") ) {
                                    addErrorMessage(dataEntity , ResManager.loadKDString("请输入折旧方法", "FaInitFinCardSaveOp_6", "fi-fa-opplugin", new Object[0]));
                                } else {
                                    // 校验本年累计折旧
                                    if (finCard.get("addupyeardepre") != null) {
                                        checkAddUpYearDepre(dataEntity, finCard);
                                    }
                                    checkRealFinDate(dataEntity, finCard);
                                    //如果已录的累计折旧为0，则已录寿命必为0；反之亦然
                                    if (depreMethod != null) {

                                        long depredamount = finCard.getLong("depredamount");
                                        BigDecimal accumdepre = finCard.getBigDecimal("accumdepre");
                                        BigDecimal accumWorkLoad = finCard.getBigDecimal("depredamount");
                                        String depreMethodType = depreMethod.getString("type");
                                        if(!"5".equals(depreMethodType)){
                                            // True when exactly one side is zero, with accumdepre
                                            // counted only when above zero. Example: depredamount
                                            // 12 with accumdepre 0 gives true and an error; 0 with
                                            // 0, or 12 with 300, gives false.
                                            boolean checkNotWorkLoad = depredamount == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0 ||
                                                    depredamount != 0 && BigDecimal.ZERO.compareTo(accumdepre) == 0;
                                            if (m0AndAccumdepreE0 == false) {
                                                if (checkNotWorkLoad) {
                                                    addMessage(dataEntity, operationName, ResManager.loadKDString("已折旧寿命和累计折旧必须同时为0，或者同时大于0。", "FaInitFinCardSaveOp_7", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                                    // continue skips every later check for this card,
                                                    // including the asset policy check in
                                                    // fincCardAssetValidate.
                                                    continue;
                                                }
                                            }
                                        }else{
                                            // The same pairing in the branch for type "5", with
                                            // the depredamount value as the work load: 0 with
                                            // accumdepre 50 fails, 40 with 0 fails, 40 with 50
                                            // passes.
                                            boolean checkWorkLoad = BigDecimal.ZERO.compareTo(accumWorkLoad) == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0 ||
                                                    BigDecimal.ZERO.compareTo(accumWorkLoad) != 0 && (BigDecimal.ZERO.compareTo(accumdepre) == 0);
                                            if (m0AndAccumdepreE0 == false) {
                                                if (checkWorkLoad) {
                                                    addMessage(dataEntity, operationName, ResManager.loadKDString("已折旧工作量和累计工作量必须同时为0，或者同时大于0。", "FaInitFinCardSaveOp_8", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                                    continue;
                                                }
                                            }
                                            // The work load unit is required only when
                                            // FaFinCardUtil reports that it must be entered.
                                            boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();
                                            Object workLoadUnitObj = finCard.get("workloadunit");
                                            if(mustInputWorkLoadUnit && Objects.isNull(workLoadUnitObj)){
                                                addMessage(dataEntity, operationName, ResManager.loadKDString("工作量单位不能为空。", "FaInitFinCardSaveOp_9", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                                continue;
                                            }
                                        }
                                        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
                                        getOption().containsVariable("genfincard");
                                        // A null, zero or negative preusingamount is an error and
                                        // skips the rest of the checks for this card.
                                        if (preUsingAmount == null || preUsingAmount.compareTo(BigDecimal.ZERO) <= 0) {
                                            addMessage(dataEntity, operationName, ResManager.loadKDString("请输入预计寿命。", "FaInitFinCardSaveOp_10", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                            continue;
                                        }
                                        BigDecimal depredamountBig = finCard.getBigDecimal("depredamount");
                                        // For types other than "5", a preusingamount below
                                        // depredamount is an error, for example 60 against 72;
                                        // equal values pass.
                                        if (preUsingAmount.compareTo(depredamountBig) < 0 && !"5".equals(depreMethodType)) {
                                            addMessage(dataEntity, operationName, ResManager.loadKDString("预计寿命不能小于已折旧寿命。", "FaInitFinCardSaveOp_11", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                                        }
                                    }
                                    // Runs for every card that reached this point, with or without
                                    // a depreciation method.
                                    fincCardAssetValidate(operationName, dataEntity, finCard);
                                }
                            }
                        }
                    }
                    // Cards already stored also go through FinCardValidator, whose results are
                    // keyed by index into fromDbEntities, so this list and the list handed to the
                    // validator must keep one order.
                    List<ExtendedDataEntity> fromDbEntities = Arrays.stream(getDataEntities())
                            .filter(v -> v.getDataEntity().getDataEntityState().getFromDatabase())
                            .collect(Collectors.toList());
                    List<DynamicObject> finCards = fromDbEntities.stream()
                            .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                    if (!finCards.isEmpty()) {
                        FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
                        Map<Integer, List<String>> errInfo = validator.validateInitFinCardForDelete();
                        Map<Integer, List<String>> errInfo1 = validator.validateInitFinCardForSave();
                        // putAll replaces entries by index, so when two checks return lists for
                        // the same index only the later list is reported.
                        errInfo.putAll(errInfo1);
                        Map<Integer, List<String>> errInfo2 = validator.validateFinCardCheckDepreMethod();
                        errInfo.putAll(errInfo2);
                        for (int i = 0; i < fromDbEntities.size(); i++) {
                            List<String> errMsg = errInfo.get(i);
                            if (errMsg == null || errMsg.isEmpty()) {
                                continue;
                            }
                            ExtendedDataEntity dataEntity = fromDbEntities.get(i);
                            errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                        }
                    }
                }
            }

        // A card without an asset book gets an error, and a book that is enabled and in status C
        // has finished initialization and rejects the card. Otherwise a new non-SYNC card on a
        // book that is not the main book must have the same startperiod as its org's main book.
        // The main book is fetched once per org; a null result is cached too and skips the
        // comparison.
        private void checkAssetBookEnable(ExtendedDataEntity[] dataEntities) {
            Map<Long,DynamicObject> orgMainBookMap = new HashMap<>();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject finCard = dataEntity.getDataEntity();
                DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                if (assetBook == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("卡片数据异常，未关联资产账簿。", "FaInitFinCardSaveOp_12", "fi-fa-opplugin", new Object[0]));
                    continue;
                }
                String sourceType = finCard.getString("sourcetype");
                boolean enable = assetBook.getBoolean("enable");
                String status = assetBook.getString("status");
                if (enable && BillStatus.C.name().equals(status)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("资产账簿已结束初始化，不能保存初始化财务卡片。", "FaInitFinCardSaveOp_13", "fi-fa-opplugin", new Object[0]));
                }else {
                    long orgId = finCard.getLong(Fa.id("org"));
                    if(!"SYNC".equals(sourceType)){
                        if(!assetBook.getBoolean("ismainbook")
                                && !finCard.getDataEntityState().getFromDatabase()){
                            DynamicObject mainBook = null;
                            if(!orgMainBookMap.containsKey(orgId)){
                                mainBook = FaBizUtils.getAsstBookByOrg(orgId);
                                orgMainBookMap.put(orgId,mainBook);
                            }else{
                                mainBook = orgMainBookMap.get(orgId);
                            }
                            if(mainBook != null){
                                long mainBookEnablePeriod = mainBook.getLong("startperiod");
                                long curBookEnablePeriod = assetBook.getLong(Fa.id("startperiod"));
                                //当前账簿与主账簿开始期间不一致，不能新增
                                if(mainBookEnablePeriod != curBookEnablePeriod){
                                    addErrorMessage(dataEntity, ResManager.loadKDString("账簿启用期间不等于主账簿启用期间，不允许新增。", "FaInitFinCardSaveOp_18", "fi-fa-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        }

        /*验证实物卡片入账日期和初始化财务卡片入账日期*/
        private void checkRealFinDate(ExtendedDataEntity dataEntity, DynamicObject initCard) {
            // Accepts a finaccountdate on or after the real card's realaccountdate and strictly
            // before the begin date of the book's start period, both compared with
            // DateUtil.compareShortDate. A null finaccountdate skips both checks, and one card can
            // get both errors.
            Date finRecordingPeriod = initCard.getDate("finaccountdate");
            Date realRecordingPeriod = initCard.getDynamicObject("realcard").getDate("realaccountdate");
            Date enableStartPeriod = getTypePeriodStartDate(initCard, "startperiod");
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

            if (finRecordingPeriod != null) {
                if (DateUtil.compareShortDate(finRecordingPeriod, realRecordingPeriod) < 0) {
                    addErrorMessage(dataEntity ,
                            String.format(ResManager.loadKDString("财务入账日期(%1$s)应晚于实物卡片启用日期(%2$s)", "FaInitFinCardSaveOp_14", "fi-fa-opplugin", new Object[0]),
                                    dateFormat.format(finRecordingPeriod), dateFormat.format(realRecordingPeriod)));

                }
                // A finaccountdate equal to the period begin date also fails, since the test is <=
                // 0.
                if (DateUtil.compareShortDate(enableStartPeriod, finRecordingPeriod) <= 0) {
                    addErrorMessage(dataEntity ,
                            String.format(ResManager.loadKDString("财务入账日期(%1$s)应早于资产账簿启用期间的开始时间(%2$s)。", "FaInitFinCardSaveOp_15", "fi-fa-opplugin", new Object[0]),
                                    dateFormat.format(finRecordingPeriod), dateFormat.format(enableStartPeriod)));
                }
            }
        }

        // Reads the number of the book's start period; when it is 1, any non-zero addupyeardepre
        // is an error, so 500 fails and 0 passes. The caller runs this only when addupyeardepre is
        // not null.
        private void checkAddUpYearDepre(ExtendedDataEntity dataEntity, DynamicObject finCard) {
            BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");
            DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject("startperiod");
            Long periodId = (Long) enablePeriod.getPkValue();
            int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
            if (periodNumber == 1 && addUpYearDepre.compareTo(BigDecimal.ZERO) != 0) {
                addErrorMessage(dataEntity ,
                        ResManager.loadKDString("账簿启用期间为1期时，不允许录入本年累计折旧。", "FaInitFinCardSaveOp_16", "fi-fa-opplugin", new Object[0]));
            }
        }

        // Tests whether the card's category, taken from the real card, is covered by an
        // assetpolicy_entry row of the book's depreciation system. The system's policy long
        // numbers come from depresystemCache; on a miss the system is loaded, its numbers stored,
        // then matched. No match adds an error under the operation name.
        private void fincCardAssetValidate(String operationName, ExtendedDataEntity de, DynamicObject initCard) {
            //没有对应的资产政策，不允许新增
            Long assetCateId = initCard.getDynamicObject("realcard").getLong(Fa.id("assetcat"));
            //fa_assetcategory
            DynamicObject faAssetCate = null;
            // The category's longnumber comes from assetObjects when it holds this id, and from
            // fa_assetcategory otherwise.
            if (assetObjects.get(assetCateId) == null) {
                // 获得过滤条件
                QFilter[] filter = new QFilter("id", "=", assetCateId).toArray();
                faAssetCate = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", filter);
            } else {
                faAssetCate = assetObjects.get(assetCateId);
            }
            String assetcatLongNumber = faAssetCate.getString("longnumber");
            DynamicObject depresystem = initCard.getDynamicObject("assetbook").getDynamicObject("depresystem");
            Object depresystemId = depresystem.getPkValue();
            List<String> entryLongNumber = new ArrayList<>();
            boolean isContainLongNumber = false;
            if (depresystemCache.get(depresystemId) != null) {
                entryLongNumber = depresystemCache.get(depresystemId);
                for (String entryNumber : entryLongNumber) {
                    // Prefix match on long numbers: a policy entry covers its own category and
                    // every category below it. For example, entry "01"
                    // covers "01.05", not "0105".
                    if ((assetcatLongNumber + ".").startsWith(entryNumber + ".")) {
                        isContainLongNumber = true;
                        break;
                    }
                }
            } else {
                // First use of this depreciation system: it is loaded with the fa_depresystem
                // metadata and its policy rows are read.
                DynamicObjectCollection entrysDoc = BusinessDataServiceHelper.loadSingle(depresystemId, EntityMetadataCache.getDataEntityType("fa_depresystem"))
                        .getDynamicObjectCollection("assetpolicy_entry");
                for (DynamicObject entry : entrysDoc) {
                    String longnumber = entry.getDynamicObject("assetcat").getString("longnumber");
                    entryLongNumber.add(longnumber);
                }
                depresystemCache.put(depresystemId, entryLongNumber);
                for (DynamicObject entry : entrysDoc) {
                    String  longnumber = entry.getDynamicObject("assetcat").getString("longnumber");
                    // Same dot-suffixed prefix test as in the cached branch, so both paths give
                    // the same answer for a category.
                    if((assetcatLongNumber + ".").startsWith(longnumber + ".")){
                        isContainLongNumber = true;
                        break;
                    }
                }
            }

            if (!isContainLongNumber) {
                addMessage(de, operationName, new LocaleString(ResManager.loadKDString("财务卡片对应的资产类别未维护资产政策。", "FaInitFinCardSaveOp_17", "fi-fa-opplugin", new Object[0])).toString(),
                        ErrorLevel.Error);
            }
        }

        // Returns the begin date of the period stored in the card's asset book under periodType,
        // or null when the card, the period reference or the bd_period row is missing. Found dates
        // are cached by period id; a null is not cached, so a missing row is queried again on each
        // call.
        private Date getTypePeriodStartDate(DynamicObject finCard, String periodType) {
            if (finCard == null) {
                return null;
            }
            DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject(periodType);
            if (enablePeriod == null) {
                return null;
            }
            Object enablePeriodPk = enablePeriod.getPkValue();
            Date enableDate = enablePeriodMapCache.get(enablePeriodPk);
            if (enableDate != null) {
                return enableDate;
            }

            DynamicObject period = FaBaseDaoFactory.getInstance("bd_period").queryOne(String.format("%s,%s", "id", "begindate"), enablePeriodPk);
            if (period == null) {
                return null;
            }

            enableDate = period.getDate("begindate");
            enablePeriodMapCache.put(enablePeriodPk, enableDate);
            return enableDate;
        }
        });
        //增加租赁推送财务卡片必录字段的校验
        e.addValidator(new LeasePushCardValidator());
    }
}
