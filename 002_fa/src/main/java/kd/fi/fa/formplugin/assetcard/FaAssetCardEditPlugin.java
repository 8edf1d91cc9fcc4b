/*
 * Keeps an asset card and its financial cards, one per depreciation use, in step while the card is
 * edited. The financial cards live in the page cache as a Base64-serialized map from
 * depreciation-use id to card. initFinCard or loadFinCard fill the map, and cacheCurrentFinCard
 * writes the card shown in the embedded form back into it. updateCurrentFinCard and
 * reloadDefaultFinCard push a card from the map into that form. insertFinCardLayout embeds the
 * financial form and stores its page id, which every later step needs to find the child view.
 * Changes to assetcat and realaccountdate are applied to every cached card, and the map is handed
 * to each operation.
 */
package kd.fi.fa.formplugin.assetcard;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFinEditUtils;

public class FaAssetCardEditPlugin extends AbstractBillPlugIn implements TabSelectListener {
    private static final Log logger = LogFactory.getLog(FaAssetCardEditPlugin.class);

    /**
     * Page cache key of the serialized map from depreciation-use id to financial card; every read
     * and write of the map goes through this key.
     */
    public static final String PAGE_CACHE_DEPRE_USE_CARD = "depreUseCard";
    /**
     * Page cache key of the embedded financial form's page id, stored after showForm and used to
     * look up the child view.
     */
    public static final String PAGE_CACHE_FIN_CARD_PAGE_ID = "finCardPageId";
    /**
     * Page cache key of the flag telling whether the embedded form still waits for its default
     * card: "1" until reloadDefaultFinCard fills it, "0" once it holds a card.
     */
    public static final String PAGE_CACHE_RELOAD_FIN_CARD = "reloadFinCard";
    /**
     * Page cache key set while an asset card field is rolled back, so the property change caused
     * by the rollback is not applied to the financial cards again.
     */
    private static final String PAGE_CACHE_RESTORE_VALUE = "restoreValue";

    private static final String RELOAD_FIN_TRUE = "1";
    private static final String RELOAD_FIN_FALSE = "0";
    private static final String RESTORE_VALUE = "1";

    /**
     * Custom parameter name under which a split bill passes the depreciation use to show;
     * getDefaultFinCard reads the same literal.
     */
    public static final String KEY_DEFAULT_DEPREUSE_ID = "default_depreuse_id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab assetInfoTab = (Tab)this.getView().getControl("assetinfotab");
        assetInfoTab.addTabSelectListener(this);

    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // cards opened from the split bill are initialised by the split bill itself
        if(parentFormIsSplitBill()) {
            return;
        }

        // Imported cards skip initCard, so they get neither a generated id nor generated financial
        // cards here.
        IBillModel iBillModel = (IBillModel)getModel();
        boolean isImport = iBillModel.isFromImport();
        if (!isImport) {
            initCard();
        }
    }

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        loadFinCard();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        insertFinCardLayout();
        setAssetInfoTabSelect();
    }

    @Override
    public void tabSelected(final TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if ("fintab".equals(tabKey)) {
            String reloadFin = getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
            if (RELOAD_FIN_FALSE.equals(reloadFin)) {
                return;
            }
            reloadDefaultFinCard();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();

        if ("assetcat".equals(propKey)) {
            processFieldChangedToFinCard(e, this::handleAssetCatChanged);
        } else if ("realaccountdate".equals(propKey)) {
            processFieldChangedToFinCard(e, this::handleRealAccountDateChanged);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (operate instanceof New) {
            getView().getFormShowParameter().setCustomParam("finCardId", null);
        }

        // pass the cached financial cards on to the operation
        String depreUseCardStr = cacheCurrentFinCard();
        operate.getOption().setVariableValue("assetCardFinInfo", depreUseCardStr);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (result != null && result.isSuccess()) {
            String operateKey = args.getOperateKey();
            if ("viewbillrelation".equals(operateKey)) {
                return;
            }
            // loadFinCard takes card ids from the finentry rows, so those rows are refreshed
            // first; then it loads the cards that audit or unaudit linked in the database.
            if ("unaudit".equals(operateKey) || "audit".equals(operateKey)) {
                Long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
                if (enableCurPeriodSplit) {
                    updateEntryFinCard();
                }
            }
            loadFinCard();
            updateCurrentFinCard();
        }
    }

    /**
     * Refreshes the fincard reference of each finentry row from the database without marking the rows as changed.
     */
    private void updateEntryFinCard() {

        DynamicObject assetCard = this.getModel().getDataEntity(true);
        DynamicObjectCollection finEntries = assetCard.getDynamicObjectCollection("finentry");
        Set<Long> entryIds = new HashSet<>();
        // Entry ids of the in-memory rows drive the query below, so rows not yet saved get no
        // match.
        finEntries.stream().forEach(t -> entryIds.add(t.getLong("id")));

        Map<Long, Long> entryIdFinCardIdMap = new HashMap<>(finEntries.size());
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fentryid,ffincardid from t_fa_asset_finentry where ");
        querySql.appendIn(" fentryid ", entryIds.toArray(new Long[0]));
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                entryIdFinCardIdMap.put(row.getLong("fentryid"), row.getLong("ffincardid"));
            }
        }
        // Loads the financial card base records for the ids read from the database, keyed by
        // primary key, so each row can hold the full object as well as its id.
        Map<Object, DynamicObject> finCardRecords = BusinessDataServiceHelper.loadFromCache("fa_card_fin_base", new QFilter[]{new QFilter("id", "in", entryIdFinCardIdMap.values())});

        MainEntityType entityType = this.getModel().getDataEntityType();
        DynamicObjectType itemPropertyType = ((EntryProp)entityType.getProperty("finentry")).getDynamicCollectionItemPropertyType();
        // Both the object property and its id property are needed so that the change flags of both
        // can be cleared.
        DynamicProperty property = itemPropertyType.getProperty("fincard");

        DynamicProperty cardIdProperty = itemPropertyType.getProperty(Fa.id("fincard"));

        Iterator<DynamicObject> iterator = finEntries.iterator();
        while (iterator.hasNext()) {
            DynamicObject finEntry = iterator.next();
            Long entryId = finEntry.getLong("id");
            DataEntityState dataEntityState = finEntry.getDataEntityState();
            // Rows without a database record keep their current fincard values.
            if (entryIdFinCardIdMap.containsKey(entryId)) {
                Long finCardId = entryIdFinCardIdMap.get(entryId);
                finEntry.set(Fa.id("fincard"), finCardId);
                finEntry.set("fincard", finCardRecords.get(finCardId));
                // Clearing the biz-changed flags keeps the refreshed reference from counting as a
                // user edit of the row.
                dataEntityState.setBizChanged(property.getOrdinal(), Boolean.FALSE);
                dataEntityState.setBizChanged(cardIdProperty.getOrdinal(), Boolean.FALSE);
            }
        }
    }

    /**
     * Applies a changed asset card field to every cached financial card.
     *
     * @param e       the property change event
     * @param handler updates one financial card with the new value
     */
    private void processFieldChangedToFinCard(PropertyChangedArgs e, BiConsumer<DynamicObject, Object> handler) {
        String restoreValue = getPageCache().get(PAGE_CACHE_RESTORE_VALUE);
        // The flag is removed as soon as it is seen, so only the one change triggered by the
        // rollback is skipped.
        if (RESTORE_VALUE.equals(restoreValue)) {
            // this change is the rollback of a failed change, so skip it
            getPageCache().remove(PAGE_CACHE_RESTORE_VALUE);
            return;
        }

        // Only the first entry of the change set is used; a null new value leaves every financial
        // card as it is.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            logger.info("\u53d8\u66f4\u540e\u7684\u503c\u4e3anull\uff0c\u4e0d\u8054\u52a8\u66f4\u65b0\u5b57\u6bb5\u3002");
            return;
        }

        // The embedded form's card is cached first so edits made there are kept before the handler
        // works on the map.
        String cacheDepreUseCardStr = cacheCurrentFinCard();

        Map<Long, DynamicObject> depreUseCardMap = deSerializeFromBase64Log(cacheDepreUseCardStr);
        try {
            // On a KDBizException the map is rebuilt from the cache taken before the loop, so no
            // card keeps a partial change when it is written back below.
            for (DynamicObject finCard : depreUseCardMap.values()) {
                handler.accept(finCard, newValue);
            }
        } catch (KDBizException kdBizException) {
            // The earlier cached string is deserialized again, so cards the loop had already
            // changed are discarded.
            depreUseCardMap = deSerializeFromBase64Log(cacheDepreUseCardStr);
            // restore the old value on the asset card
            Object oldValue = e.getChangeSet()[0].getOldValue();
            String propName = e.getProperty().getName();
            // The flag must be set before setValue, because setValue fires propertyChanged again
            // and the check above then skips that call.
            getPageCache().put(PAGE_CACHE_RESTORE_VALUE, RESTORE_VALUE);
            this.getModel().setValue(propName, oldValue);

            logger.error("\u8d44\u4ea7\u5361\u7247\u503c\u6539\u53d8\u4e8b\u4ef6\u53d1\u751f\u5f02\u5e38\u3002", kdBizException);
            this.getView().showErrorNotification(kdBizException.getMessage());
        }

        // Written back on success and on failure; after a failure this is the map as it was before
        // the loop.
        cacheDepreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);

        getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, cacheDepreUseCardStr);

        setPageCacheDepreUseCard("processFieldChangedToFinCard",cacheDepreUseCardStr);

        // Shows the updated card for the depreciation use that the embedded form currently
        // displays.
        updateCurrentFinCard();
    }

    // keeps a trace of every cache write, logged when deserialization fails
    private void setPageCacheDepreUseCard(String method,String cacheDepreUseCardStr){
        String key = "LOG_CACHE";
        long currentTimeMillis = System.currentTimeMillis();
        String value = this.getPageCache().get(key);
        if (value!=null){
            value=value+";"+method+"-"+currentTimeMillis+":"+cacheDepreUseCardStr;
        }else {
            value=method+"-"+currentTimeMillis+":"+cacheDepreUseCardStr;
        }
        this.getPageCache().put(key,value);

    }

    /**
     * Returns the deserialized map. On failure it logs the payload and the "LOG_CACHE" trace, then
     * calls the deserializer again.
     */
    private Map<Long, DynamicObject> deSerializeFromBase64Log(String cacheDepreUseCardStr){
        Map<Long, DynamicObject> depreUseCardMap = new HashMap<>(2);
        try{
            depreUseCardMap = (Map<Long, DynamicObject>)SerializationUtils.deSerializeFromBase64(cacheDepreUseCardStr);

        }catch (Exception e){
            String logCache = this.getPageCache().get("LOG_CACHE");
            logger.error("deSerializeFromBase64Log1\uff1a"+ cacheDepreUseCardStr);
            logger.error("deSerializeFromBase64Log2\uff1a"+logCache);
            SerializationUtils.deSerializeFromBase64(cacheDepreUseCardStr);
        }
        logger.info("deSerializeFromBase64_success", cacheDepreUseCardStr);
        return depreUseCardMap;
    }

    /**
     * Sets the new category and looks up the policy entry for book and category. The missing
     * depreciation method and workload unit are filled from it, and its net residual value rate
     * always overwrites the card's. Expected use and pre residual value are derived only while
     * they are zero.
     */
    private void handleAssetCatChanged(DynamicObject finCard, Object newValue) {
        if (newValue == null)
            return;
        DynamicObject newAssetCat = (DynamicObject)newValue;

        finCard.set("assetcat", newAssetCat);

        DynamicObject assetBook = finCard.getDynamicObject("assetbook");

        // Without a book no policy can be looked up, so the card keeps only the new category and
        // the user sees an error.
        if (assetBook == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8d22\u52a1\u5361\u7247\u6570\u636e\u5f02\u5e38\uff0c\u672a\u5173\u8054\u8d44\u4ea7\u8d26\u7c3f\u3002", "FaAssetCardEditPlugin_0", "fi-fa-formplugin", new Object[0]));
            return;
        }

        DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), newAssetCat.getPkValue());
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        if (depreMethod == null) {
            depreMethod = policyEntry.getDynamicObject("depremethod");
            finCard.set("depremethod", depreMethod);
        }
        // Uses the category currently on the asset card and may set preusingamount before the zero
        // check below.
        setDefaultPreusingamount(assetBook, finCard);

        DynamicObject workLoadUnitDynObj = finCard.getDynamicObject("workloadunit");
        if(Objects.isNull(workLoadUnitDynObj)){
            workLoadUnitDynObj = policyEntry.getDynamicObject("workloadunit");
            finCard.set("workloadunit",workLoadUnitDynObj);
        }
        finCard.set("netresidualvalrate", policyEntry.get("netresidualvalrate"));
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        // A non-zero value, entered or set above, is kept. Example: expectuse 5 with
        // yearPeriodType 12 gives 60; with method type "5" it stays 5.
        if (BigDecimal.ZERO.compareTo(preUsingAmount) == 0) {
            String depreMethodType = depreMethod == null ? "" : depreMethod.getString("type");
            long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            BigDecimal expectUse = policyEntry.getBigDecimal("expectuse");
            // depreciation method type "5" keeps the expected use as it is, others scale it by the periods per year
            if (!"5".equals(depreMethodType)) {
                int yearPeriodType =
                    FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR), periodTypeId);

                finCard.set("preusingamount", expectUse.multiply(new BigDecimal(yearPeriodType)));

            } else {
                finCard.set("preusingamount", expectUse);

            }
        }

        // pre residual value = original value * net residual value rate / 100
        BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
        // Computed only while zero, so a value already on the card is kept.
        if (BigDecimal.ZERO.compareTo(preResidualVal) == 0) {
            DynamicObject baseCurrency = finCard.getDynamicObject("basecurrency");
            int amtPrecision = baseCurrency.getInt("amtprecision");
            BigDecimal originalVal = finCard.getBigDecimal("originalval");
            BigDecimal netResidualValRate = policyEntry.getBigDecimal("netresidualvalrate");

            // Example: originalval 10000, rate 5, precision 2 gives 10000 * 5 / 100 = 500.00,
            // rounded half up.
            preResidualVal =
                (originalVal.multiply(netResidualValRate)).divide(FaBigDecimalUtil.HUNDRED, amtPrecision, BigDecimal.ROUND_HALF_UP);
            finCard.set("preresidualval", preResidualVal);
        }
    }

    /**
     * Finds the policy entry by the book's depreciation system and the long number of the asset
     * card's current category. The helper's result becomes preusingamount. A missing category,
     * book or policy entry, or a null result, leaves the card unchanged.
     */
    public void setDefaultPreusingamount(DynamicObject assetbook, DynamicObject finObj) {
        IDataModel thisModel = getModel();
        Object assetObj = thisModel.getValue("assetcat");
        if (assetObj == null)
            return;
        String assetcatLnNew = ((DynamicObject)assetObj).getString("longnumber");

        if (assetbook == null)
            return;
        DynamicObject assetPolicyEntry = FaFinEditUtils.getAssetPolicyEntryByBook(assetbook.getLong("depresystem_id"), assetcatLnNew);

        if (assetPolicyEntry != null) {
            Integer preUsingAmount = FaFinEditUtils.getPreDepreAmountAssetPolicy(assetbook, assetPolicyEntry, finObj, this.getView());
            if (preUsingAmount != null) {
                finObj.set("preusingamount", preUsingAmount);

            }
        }
    }

    /**
     * Copies the new real account date to the embedded real card and derives finaccountdate,
     * period and bizperiod. It then re-derives the expected use amount. A KDBizException thrown
     * here is caught in processFieldChangedToFinCard, which rolls the date back.
     */
    private void handleRealAccountDateChanged(DynamicObject finCard, Object newValue) {
        if (newValue == null)
            return;
        Date newRealAccountDate = (Date)newValue;

        DynamicObject realcard = finCard.getDynamicObject("realcard");
        if (realcard != null) {
            realcard.set("realaccountdate", newRealAccountDate);
        }
        // Called before the period check, so a book without a current period throws even when the
        // card has no period.
        Date defaultFinAccountDate = getDefaultFinAccountDate(finCard);

        long periodId = finCard.getLong(Fa.id("period"));

        Date finAccountDate;
        // the financial account date is never earlier than the default date when a period is set
        if (DateUtil.compareShortDate(newRealAccountDate, defaultFinAccountDate) < 0 && periodId != 0L) {
            finAccountDate = defaultFinAccountDate;
        } else {
            finAccountDate = newRealAccountDate;
        }

        // Period and bizperiod both come from the period that contains the chosen date, so a date
        // with no period fails the whole change.
        if (periodId != 0L) {
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            DynamicObject accountPeriod = PeriodUtil.getPeriodFullObjByDate(finAccountDate, periodTypeId);
            if (accountPeriod == null) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("\u8bf7\u7ef4\u62a4\u8d22\u52a1\u5165\u8d26\u65e5\u671f[%s]\u5bf9\u5e94\u7684\u4f1a\u8ba1\u671f\u95f4\u3002", "FaAssetCardEditPlugin_1", "fi-fa-formplugin", new Object[0]),
                        DateUtil.formatToString(finAccountDate)));
            }
            finCard.set("period", accountPeriod);
            finCard.set("bizperiod", accountPeriod);
        }

        finCard.set("finaccountdate", finAccountDate);

        DynamicObject assetBook = finCard.getDynamicObject("assetbook");
        if (assetBook == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8d22\u52a1\u5361\u7247\u6570\u636e\u5f02\u5e38\uff0c\u672a\u5173\u8054\u8d44\u4ea7\u8d26\u7c3f\u3002", "FaAssetCardEditPlugin_0", "fi-fa-formplugin", new Object[0]));
            return;
        }
        setDefaultPreusingamount(assetBook, finCard);

    }

    /**
     * @return today if it lies in the book's current period, otherwise the end date of that period
     */
    private Date getDefaultFinAccountDate(DynamicObject finCard) {

        DynamicObject book = finCard.getDynamicObject("assetbook");
        if (book.getDynamicObject("curperiod") == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u7ef4\u62a4\u5bf9\u5e94\u8d26\u7c3f\u5e76\u8bbe\u7f6e\u542f\u7528\u72b6\u6001\u3002", "FaAssetCardEditPlugin_2", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject currentPeriod = book.getDynamicObject("curperiod");

        // A period loaded as a reference may lack its dates, so the full period is read from the
        // cache.
        if (!currentPeriod.containsProperty("begindate")) {
            currentPeriod = BusinessDataServiceHelper.loadSingleFromCache(currentPeriod.getPkValue(), "bd_period");
        }

        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");

        Date defaultFinAccountDate = endDate;

        Date now = Calendar.getInstance().getTime();
        // Both bounds are inclusive and compared by date only, so today on the first or last day
        // of the period still counts.
        if (DateUtil.compareShortDate(beginDate, now) <= 0 && DateUtil.compareShortDate(now, endDate) <= 0) {
            defaultFinAccountDate = now;
        }

        try {
            // drop the time part
            DateFormat format = Fa.getDF();
            defaultFinAccountDate = format.parse(format.format(defaultFinAccountDate));

            return defaultFinAccountDate;
        } catch (ParseException e) {
            logger.error(String.format("\u683c\u5f0f\u5316\u8d22\u52a1\u5165\u8d26\u65e5\u671f\u9ed8\u8ba4\u503c\u53d1\u751f\u5f02\u5e38\u3002[%s]", defaultFinAccountDate), e);
            throw new KDBizException(ResManager.loadKDString("\u683c\u5f0f\u5316\u8d22\u52a1\u5165\u8d26\u65e5\u671f\u9ed8\u8ba4\u503c\u65f6\u53d1\u751f\u5f02\u5e38\u3002", "FaAssetCardEditPlugin_3", "fi-fa-formplugin", new Object[0]));
        }
    }

    /**
     * A card opened with a given financial card id starts on "fintab", any other card on
     * "realtab".
     */
    private void setAssetInfoTabSelect() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object finCardId = parameter.getCustomParam("finCardId");
        Tab assetInfoTab = (Tab)this.getView().getControl("assetinfotab");
        if (finCardId != null) {
            assetInfoTab.activeTab("fintab");
        } else {
            assetInfoTab.activeTab("realtab");
        }
    }

    /**
     * The real card must come first: initRealCard sets the id that initFinCard uses to pick this
     * card's generated financial cards.
     */
    private void initCard() {
        initRealCard();
        initFinCard();
    }

    private void initRealCard() {
        // Cards created here are always marked as merged cards.
        getModel().setValue("mergedcard", Boolean.TRUE);

        // Opened from the "fa_asset_initcard" form, the card is marked as an initial card with
        // source flag "INITIAL".
        if ("fa_asset_initcard".equals(getView().getRootControl().getKey())) {
            getModel().setValue("initialcard", Boolean.TRUE);
            getModel().setValue("sourceflag", "INITIAL");
        }

        // The id is generated before saving so the financial cards can reference the real card at
        // once.
        long realCardId = DB.genLongId("t_fa_card_real");
        getModel().setValue("id", realCardId);
    }

    /**
     * Converts the unsaved real card to its base data type and generates financial cards for it.
     * Only the entry for this card's id goes into the cache; none at all gives an empty map.
     */
    private void initFinCard() {
        DynamicObject realCard = getModel().getDataEntity(Boolean.TRUE.booleanValue());
        List<DynamicObject> realCardList = new ArrayList<>(1);
        DynamicObjectType realBaseDataType = EntityMetadataCache.getDataEntityType("fa_card_real_base");
        realCardList.add(FaBizUtils.realCard2RealCardBaseData(realCard, realBaseDataType));

        String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
        Map<Long, Map<Long, DynamicObject>> finCardMap = CardGenerateHelper.generateFinCardForAssetCard(realCardList, entityName);

        Map<Long, DynamicObject> depreUseCardMap = finCardMap.getOrDefault(realCard.getLong("id"), new HashMap<>(0));
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);

        setPageCacheDepreUseCard("initFinCard",depreUseCardStr);

    }

    /**
     * Loads the financial cards of this asset card, keyed by depreciation use, into the page cache.
     */
    private void loadFinCard() {
        // Takes the financial card ids from the finentry rows, originalfincard for
        // "fa_asset_initcard" and fincard otherwise. Only when there are no rows does it query the
        // cards. It then caches them by depreciation use.
        long realCardId = (Long)getModel().getValue("id");
        String entryName = this.getModel().getDataEntityType().getName();

        DynamicObjectCollection finEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("finentry");
        Set<Long> finIds = new HashSet<>(2);
        for (DynamicObject entry : finEntry) {
            if ("fa_asset_initcard".equals(entryName)) {
                finIds.add(entry.getLong(Fa.id("originalfincard")));
            } else {
                finIds.add(entry.getLong(Fa.id("fincard")));
            }
        }

        Object[] finCardIds;
        if (!finIds.isEmpty()) {
            finCardIds = finIds.toArray();
        } else {
            long masterId = (Long)getModel().getValue("masterid");
            QFilter[] filters;
            if ("fa_asset_initcard".equals(entryName)) {
                // Initial cards match on the real card master id and on rows whose period equals
                // their bizperiod.
                filters = new QFilter[] {new QFilter("realcardmasterid", "=", masterId), new QFilter("period", "=", "bizperiod", true)};
            } else {
                String billStatus = (String)getModel().getValue("billstatus");
                Long orgId = (Long)getModel().getValue(Fa.id("org"));
                boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
                if (curPeriodSplitEnable && !BillStatus.C.name().equals(billStatus)) {
                    // unaudited cards also take the original data
                    filters = new QFilter[] {new QFilter("realcard", "=", realCardId),
                        new QFilter("endperiod", "=", 99999999999L).or(new QFilter("originaldata", "=", true))};
                } else {
                    // Audited cards, or orgs without current period split, take only the rows
                    // whose endperiod is 99999999999L.
                    filters = new QFilter[] {new QFilter("realcard", "=", realCardId), new QFilter("endperiod", "=", 99999999999L)};
                }
            }
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
            finCardIds = finCards.stream().map(v -> v.getLong("id")).toArray();
        }

        String finEntityName = "fa_card_fin";
        if ("fa_asset_initcard".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            finEntityName = "fa_initcard_fin";
        }

        DynamicObject[] finCardArr = BusinessDataServiceHelper.load(finCardIds, EntityMetadataCache.getDataEntityType(finEntityName));
        // Two loaded cards with the same depreciation use make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> depreUseCardMap = Arrays.stream(finCardArr).collect(Collectors.toMap(v -> v.getLong(Fa.id("depreuse")), v -> v));
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);

        getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);

        setPageCacheDepreUseCard("loadFinCard",depreUseCardStr);

    }

    /**
     * Shows the financial card form inside the "fininfo" container.
     */
    private void insertFinCardLayout() {
        // Embeds the financial form that matches the bill type inside "fininfo", with the same
        // status as the asset card. It sets the reload flag and stores the page id of the embedded
        // form.
        String billName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        String layoutName = "fa_asset_card_fin";
        if (billName.equals("fa_asset_initcard")) {
            layoutName = "fa_asset_cardinit_fin";
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object finCardId = showParameter.getCustomParam("finCardId");
        BillShowParameter showFinCardParam = new BillShowParameter();
        showFinCardParam.setFormId(layoutName);
        showFinCardParam.getOpenStyle().setShowType(ShowType.InContainer);
        showFinCardParam.getOpenStyle().setTargetKey("fininfo");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        showFinCardParam.setStatus(status);
        // A card opened from the split bill passes its biz type, bill status and page id on to the
        // financial form.
        if (parentFormIsSplitBill()) {
            Object splitBizType = showParameter.getCustomParam("biztype");
            showFinCardParam.setCustomParam("biztype", splitBizType);
            showFinCardParam.setCustomParam("fa_assetsplitbill_billstatus", showParameter.getCustomParam("fa_assetsplitbill_billstatus"));
            showFinCardParam.setCustomParam("split_page_id", showParameter.getCustomParam("split_page_id"));
        }
        // without a given financial card the default one is loaded when the tab is selected
        if (finCardId == null) {
            getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_TRUE);
        } else {
            showFinCardParam.setPkId(finCardId);
            getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_FALSE);
        }

        this.getView().showForm(showFinCardParam);
        // The page id exists only after showForm; reloadDefaultFinCard, updateCurrentFinCard and
        // cacheCurrentFinCard need it to reach the child view.
        getPageCache().put(PAGE_CACHE_FIN_CARD_PAGE_ID, showFinCardParam.getPageId());
    }

    /**
     * Fills the embedded form with the default card and sets the reload flag to "0".
     */
    private void reloadDefaultFinCard() {
        String finCardPageId = getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        IDataModel finCardModel = finCardView.getModel();

        DynamicObject defaultFinCard = getDefaultFinCard();
        // If there is no default card, the flag stays unchanged, so the next selection of "fintab"
        // tries again; meanwhile "fininfo" is disabled.
        if (defaultFinCard == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u76f8\u5173\u7684\u8d22\u52a1\u4fe1\u606f\u3002", "FaAssetCardEditPlugin_4", "fi-fa-formplugin", new Object[0]));
            this.getView().setEnable(false, new String[] {"fininfo"});
            return;
        }

        finCardModel.createNewData(defaultFinCard);
        finCardView.updateView();
        this.getView().sendFormAction(finCardView);
        getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_FALSE);
    }

    private void updateCurrentFinCard() {
        // While the flag is "1" the embedded form has no card yet, so nothing is shown until the
        // tab is opened.
        String reloadFinCard = getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
        if (RELOAD_FIN_TRUE.equals(reloadFinCard)) {
            return;
        }

        String depreUseCardStr = getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);

        Map<Long, DynamicObject> depreUseCardMap = deSerializeFromBase64Log(depreUseCardStr);
        String finCardPageId = getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        IDataModel finCardModel = finCardView.getModel();

        DynamicObject depreUse = (DynamicObject)finCardModel.getValue("depreuse");
        // The cached card for the depreciation use shown in the form replaces the form's data, so
        // switching depreciation use is not done here.
        DynamicObject finCard = depreUseCardMap.get(depreUse.getLong("id"));

        finCardModel.createNewData(finCard);
        finCardView.updateView();
        this.getView().sendFormAction(finCardView);
    }

    /**
     * @return the cached financial card of the main book, or of the first book of the organisation
     */
    private DynamicObject getDefaultFinCard() {
        String depreUseCardStr = getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        if (depreUseCardStr == null) {
            logger.info("pageCache\u4e2d\u672a\u627e\u5230\u8d22\u52a1\u5361\u7247\u4fe1\u606f");
            return null;
        }

        Map<Long, DynamicObject> depreUseCardMap = deSerializeFromBase64Log(depreUseCardStr);
        long orgId = (Long)this.getModel().getValue(Fa.id("org"));
        String fields = Fa.comma("depreuse", "ismainbook");
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", fields, new QFilter("org", "=", orgId).toArray());
        if (books.isEmpty()) {
            logger.info(String.format("\u672a\u627e\u5230\u6838\u7b97\u7ec4\u7ec7\u5bf9\u5e94\u7684\u8d44\u4ea7\u8d26\u7c3f\uff0c\u6838\u7b97\u7ec4\u7ec7id:%s", orgId));
            return null;
        }

        long defaultDepreUseId = 0L;
        // Outside the split bill the main book's depreciation use is chosen; if no book is marked
        // main, the id stays 0.
        if (!this.parentFormIsSplitBill()) {
            for (DynamicObject book : books) {
                boolean isMainBook = book.getBoolean("ismainbook");
                if (isMainBook) {
                    defaultDepreUseId = book.getLong("depreuse");
                    break;
                }
            }
        } else {
            // the split bill passes the depreciation use to show
            defaultDepreUseId = (Long)this.getView().getFormShowParameter().getCustomParam("default_depreuse_id");
        }

        // Falls back to the first book returned by the query when no depreciation use was chosen.
        if (defaultDepreUseId == 0L) {
            defaultDepreUseId = books.get(0).getLong("depreuse");
        }

        return depreUseCardMap.get(defaultDepreUseId);
    }

    /**
     * Puts the financial card shown in the embedded form into the page cache.
     *
     * @return the serialized financial cards keyed by depreciation use
     */
    private String cacheCurrentFinCard() {
        String reloadFinCard = getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
        if (RELOAD_FIN_TRUE.equals(reloadFinCard)) {
            return getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        }

        String finCardPageId = getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        DynamicObject finCard = finCardView.getModel().getDataEntity(true);

        DynamicObject realCard = BusinessDataServiceHelper.newDynamicObject("fa_card_real_base");
        DynamicObject assetCard = this.getModel().getDataEntity();
        realCard.set("id", assetCard.getPkValue());
        realCard.set("sourceflag", assetCard.getString("sourceflag"));
        realCard.set("realaccountdate", assetCard.getDate("realaccountdate"));
        finCard.set("realcard", realCard);

        String depreUseCardStr = getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);

        Map<Long, DynamicObject> depreUseCardMap = deSerializeFromBase64Log(depreUseCardStr);

        long depreUseId = finCard.getLong(Fa.id("depreuse"));
        depreUseCardMap.put(depreUseId, finCard);
        depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);

        getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);

        setPageCacheDepreUseCard("cacheCurrentFinCard",depreUseCardStr);

        return depreUseCardStr;
    }

    /**
     * True only when the card form was opened from "fa_assetsplitbill".
     */
    private boolean parentFormIsSplitBill() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentFormId = showParameter.getParentFormId();
        return StringUtils.isNotEmpty(parentFormId) && "fa_assetsplitbill".equals(parentFormId);
    }
}
