/*
 * Copies a batch of fixed-asset financial cards into a destination asset book and records one sync
 * status row per source card. run takes the batch's card ids, either passed in through setCardIds
 * or queried from the batch entry. It loads the source cards and clones and adjusts each one in
 * convert. Then, in a new transaction, it writes status rows for cards that failed to convert and
 * saves the converted cards with the "save" operation, after which afterSaveOperation records a
 * success or failure row for each saved card. createBatchTask builds the tasks and accepts only
 * the INIT sync type.
 */
package kd.fi.fa.business.booksync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.billmapping.BillFieldMappingConvertHelper;
import kd.fi.fa.business.booksync.init.InitBatchCardSyncTask;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 数据同步-卡片同步任务
 */
public abstract class AbstractBatchCardSyncTask implements Runnable {

    /**
     * Logs under the runtime class, so messages name the concrete subclass.
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Shared latch that run counts down once in its finally block, so a coordinator can wait for
     * all batches; it may be null.
     */
    protected CountDownLatch cdl;
    protected BookSyncContext taskContext;
    protected Long entryId;
    protected String entityKey;
    /**
     * Source card ids for this batch; when still null at run time, run queries them from the batch
     * entry.
     */
    protected List<Long> cardIds;

    /**
     * Set in convert only when the context carries a convert rule; while null, field mapping is
     * skipped.
     */
    protected BillFieldMappingConvertHelper convertHelper = null;

    /**
     * Chooses the concrete task by sync type; any type other than INIT throws
     * UnsupportedOperationException.
     */
    public static AbstractBatchCardSyncTask createBatchTask(BookSyncContext context, long entryId, String entityKey, CountDownLatch cdl) {
        if (BookSyncTypeEnum.INIT == context.getSyncType()) {
            return new InitBatchCardSyncTask(context, entryId, entityKey, cdl);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public AbstractBatchCardSyncTask(BookSyncContext taskContext, long entryId, String entityKey, CountDownLatch cdl) {
        this.taskContext = taskContext;
        this.entryId = entryId;
        this.entityKey = entityKey;
        this.cdl = cdl;
    }

    /**
     * Takes effect only if called before run; an empty list makes run finish the entry with zero
     * cards.
     */
    public void setCardIds(List<Long> cardIds) {
        this.cardIds = cardIds;
    }

    @Override
    public void run() {
        try {
            logger.info("批次数据同步开始{}", entryId);
            if (cardIds == null) {
                cardIds = BookSyncTaskHelper.queryBatchEntryCards(entryId);
            }
            // An empty batch finishes with count 0 and opens no transaction; the finally block
            // still releases the latch.
            if (CollectionUtils.isEmpty(cardIds)) {
                BookSyncTaskHelper.finishBatchEntry(entryId, 0);
                return;
            }
            // Records the batch size as started before any conversion, so a later exception is
            // reported on this entry through failBatchEntry.
            BookSyncTaskHelper.startBatchEntry(entryId, cardIds.size());

            // 构造源卡片
            DynamicObject[] srcEntities = querySrcEntities();
            // 经过转换后的目标卡片
            Map<Long, Long> dest2srcMap = new HashMap<>(cardIds.size(), 1.0f);
            // Conversion failures are keyed by source card id, while save failures are keyed by
            // generated destination id; both are merged into syncFailMap.
            Map<Long, String> convertFailMap = new HashMap<>(32);
            // convert fills dest2srcMap and convertFailMap as side effects and returns only the
            // cards that converted without an exception.
            List<DynamicObject> destEntities = convert(dest2srcMap, srcEntities, convertFailMap);
            Map<Long, String> syncFailMap = new HashMap<>(32);
            syncFailMap.putAll(convertFailMap);

            // 事务控制
            try(TXHandle h = TX.requiresNew()) {
                try {
                    // 保存数据同步日志-转换失败的卡片
                    if(convertFailMap.size() > 0) {
                        saveConvertFailEntry(convertFailMap);
                    }
                    // 保存目标卡片
                    Map<Long, String> saveFailMap = saveDestCard(dest2srcMap, destEntities);
                    syncFailMap.putAll(saveFailMap);

                } catch (Exception ex) {
                    // Marks the rollback before rethrowing; the outer catch then marks the whole
                    // entry failed.
                    h.markRollback();
                    throw ex;
                }
            }

            // The finished count is the batch size minus the conversion and save failures; for
            // example, 50 cards with 3 errors finish as 47, with the partial-failure message.
            if (CollectionUtils.isEmpty(syncFailMap)) {
                BookSyncTaskHelper.finishBatchEntry(entryId, cardIds.size());
            } else {
                // 存在部分数据同步失败
                BookSyncTaskHelper.finishBatchEntry(entryId, cardIds.size() - syncFailMap.size()
                    , ResManager.loadKDString("存在部分数据同步失败", "AbstractBatchCardSyncTask_1", "fi-fa-business", new Object[0]));
            }
            logger.info("批次数据同步完成{}", entryId);
        } catch (Exception ex) {
            logger.error("批次数据同步异常{}", entryId, ex);
            BookSyncTaskHelper.failBatchEntry(entryId, ex);
        } finally {
            // Counting down in finally releases a waiting coordinator even when run throws.
            if (cdl != null) {
                cdl.countDown();
            }
        }
    }

    /**
     * Loads full card objects for the batch ids using the metadata of entityKey.
     */
    protected DynamicObject[] querySrcEntities() {
        // 待同步的卡片
        DynamicObject[] srcEntities = BusinessDataServiceHelper.load(cardIds.toArray(), MetadataServiceHelper.getDataEntityType(entityKey));
        return srcEntities;
    }

    /**
     * Clones each source card, applies book defaults, then the optional field mapping, then fixed
     * id, depreciation use and book. A card that throws is recorded in syncFailMap under its
     * source id and left out of both the result and dest2srcMap.
     */
    protected List<DynamicObject> convert(Map<Long, Long> dest2srcMap, DynamicObject[] srcEntities, Map<Long, String> syncFailMap) {
        FaCopyFinCardService copyService = new FaCopyFinCardService(true, true);
        if (taskContext.getConvertRule() != null) {
            convertHelper = new BillFieldMappingConvertHelper(taskContext.getConvertRule());
        }
        DynamicObject depreuseDyn = BusinessDataServiceHelper.loadSingleFromCache(taskContext.getDepreuseId(), "fa_depreuse");
        DynamicObject bookDyn = BusinessDataServiceHelper.loadSingleFromCache(taskContext.getDestBookId(), "fa_assetbook");
        List<DynamicObject> destEntities = new ArrayList<>(srcEntities.length);
        // Reserves one destination id per source card up front; i advances only after a card's
        // defaults and mapping succeed, so a failed card uses no id and the trailing ids go
        // unused.
        long[] genIds = DBServiceHelper.genLongIds("t_fa_card_fin", srcEntities.length);
        int i = 0;
        for (DynamicObject srcFinCard : srcEntities) {
            try {
                DynamicObject destFinCard = copyService.clone(srcFinCard);
                IObjWrapper objWrapper = new DynamicObjectWrapper(destFinCard);
                // 设置默认值
                customFieldSetVal(bookDyn, srcFinCard, destFinCard, objWrapper);
                // 根据映射设置字段值
                if (convertHelper != null) {
                    // Base currency, asset category and org are excluded so the mapping rule
                    // cannot overwrite the book currency set by customFieldSetVal or the cloned
                    // category and org.
                    Set<String> ignoreFields = new HashSet<>(Arrays.asList("basecurrency", "assetcat", "org"));
                    convertHelper.convert(srcFinCard, destFinCard, false, true, ignoreFields);
                }
                long genId = genIds[i++];
                // These values are set after the mapping, so no rule can override the new id,
                // depreciation use or book.
                destFinCard.set("id", genId);
                destFinCard.set(Fa.id("depreuse"), taskContext.getDepreuseId());
                destFinCard.set("depreuse", depreuseDyn);
                destFinCard.set(Fa.id("assetbook"), taskContext.getDestBookId());
                destFinCard.set("assetbook", bookDyn);
                dest2srcMap.put(genId, srcFinCard.getLong("id"));
                destEntities.add(destFinCard);
            } catch (Exception ex) {
                logger.warn("数据同步-卡片字段转换异常", ex);
                syncFailMap.put(srcFinCard.getLong("id"), ex.getMessage());
            }
        }
        return destEntities;
    }

    /**
     * Sets book-dependent values on the cloned card: book, base currency, original amount,
     * depreciation method, residual rate, expected periods, expected residual value and the user
     * and time fields. A missing depreciation policy throws, and convert turns that into a failure
     * for this card only.
     */
    protected void customFieldSetVal(DynamicObject assetBook, DynamicObject srcEntity, DynamicObject destEntity, IObjWrapper objWrapper) {
        // 切换卡片账簿
        destEntity.set("assetbook", assetBook);

        // 切换本位币
        DynamicObject baseCurrency = assetBook.getDynamicObject("basecurrency");
        destEntity.set("basecurrency", baseCurrency);

        // 设置原值
        long cardCurrency = destEntity.getLong(Fa.id("currency"));
        // Same currency: originalamount copies originalval. Other currency: it is replaced by the
        // source originalval only when the source amount is null or zero. For example, a source
        // originalamount of 0 and an originalval of 1000 gives 1000; a nonzero source amount keeps
        // the cloned value.
        if (cardCurrency == baseCurrency.getLong("id")) {
            destEntity.set("originalamount", destEntity.get("originalval"));
        } else {
            BigDecimal srcOriginalAmount = srcEntity.getBigDecimal("originalamount");
            if (srcOriginalAmount == null || BigDecimal.ZERO.compareTo(srcOriginalAmount) == 0) {
                destEntity.set("originalamount", srcEntity.get("originalval"));
            }
        }

        // 资产类别
        DynamicObject assetCat = srcEntity.getDynamicObject("assetcat");
        DynamicObject assetBookDepreSys = assetBook.getDynamicObject("depresystem");
        long depresystemId = assetBookDepreSys.getLong("id");

        // The policy is looked up by the book's depreciation system and the source card's asset
        // category.
        DynamicObject assetPolicyEntry = FinCardCalc.getAssetPolicyEntryByBook(depresystemId, assetCat);
        if (assetPolicyEntry == null) {
            String longNumber = assetCat.getString("longnumber");
            String depreSystemName = assetBook.getDynamicObject("depresystem").getString("name");
            throw new KDBizException(
                String.format(ResManager.loadKDString("根据资产类别“%1$s”在“%2$s”下找不到折旧政策。",
                    "AssetPolicyUtil_1", "fi-fa-business", new Object[0]), longNumber, depreSystemName));
        }
        DynamicObject depreMethod = assetPolicyEntry.getDynamicObject("depremethod");
        destEntity.set("depremethod", depreMethod);
        // Stays empty when the policy has no method, which sends the card down the branch for
        // types other than "5".
        String depreMethodType = "";
        if (depreMethod != null) {
            depreMethodType = depreMethod.getString("type");
        }
        // 残值率取自折旧政策
        BigDecimal rate = assetPolicyEntry.getBigDecimal("netresidualvalrate");
        destEntity.set("netresidualvalrate", rate);
        BigDecimal expectUse = assetPolicyEntry.getBigDecimal("expectuse");
        // For types other than "5", expected periods are expectuse times the number of periods per
        // year that the book's period type has in the current calendar year: expectuse 5 with 12
        // periods gives 60. Type "5" keeps expectuse as it is and copies the workload unit.
        if (!"5".equals(depreMethodType)) {
            DynamicObject periodType = assetBook.getDynamicObject("periodtype");
            int yearPeriodType = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR), periodType.getLong("id"));
            // 预计使用期间数=预计使用期间*按年期间类型数
            destEntity.set("preusingamount", expectUse.multiply(new BigDecimal(yearPeriodType)));
        } else {
            destEntity.set("preusingamount", expectUse);
            destEntity.set("workloadunit", assetPolicyEntry.get("workloadunit"));
        }

        // 预计残值
        BigDecimal preresidualval = FinCardCalc.setPreResidualVal(objWrapper, false, assetBook.getDynamicObject("basecurrency"));
        destEntity.set("preresidualval", preresidualval);

        // 创建人、审核人、修改人
        Date nowTime = new Date();
        destEntity.set("creator", RequestContext.get().getCurrUserId());
        destEntity.set("creator_id", RequestContext.get().getCurrUserId());
        destEntity.set("createtime", nowTime);
        destEntity.set("auditor", RequestContext.get().getCurrUserId());
        destEntity.set("auditor_id", RequestContext.get().getCurrUserId());
        destEntity.set("auditdate", nowTime);
        destEntity.set("modifier", RequestContext.get().getCurrUserId());
        destEntity.set("modifier_id", RequestContext.get().getCurrUserId());
        destEntity.set("modifytime", nowTime);
    }

    /**
     * Writes status "B" rows for cards that failed to convert. The finance card id is stored as 0,
     * and the error text is cut to 100 characters, or a single space when empty.
     */
    private void saveConvertFailEntry(Map<Long, String> convertFailMap) {
        List<Object[]> paramList = new ArrayList<>(convertFailMap.size());

        List<Object[]> deleteParamList = new ArrayList<>(convertFailMap.size());
        // Entry ids are generated in one call, one per failed card.
        long[] entryIds = DBServiceHelper.genLongIds("a", convertFailMap.size());
        int i = 0;
        for (Map.Entry<Long, String> failCardRow : convertFailMap.entrySet()) {
            long srcId = failCardRow.getKey();
            Object[] param = new Object[7];
            param[0] = entryIds[i++];
            param[1] = srcId;
            param[2] = 0L;
            param[3] = taskContext.getOrgId();
            param[4] = taskContext.getDepreuseId();
            param[5] = "B";
            // 是否有错误信息
            String errorInfo = failCardRow.getValue();
            if (!StringUtils.isEmpty(errorInfo)) {
               // A 150-character message is stored as its first 100 characters.
               param[6] = errorInfo.length() > 100 ? errorInfo.substring(0, 100) : errorInfo;
            } else {
                param[6] = " ";
            }
            paramList.add(param);
            deleteParamList.add(new Object[]{srcId, taskContext.getDepreuseId()});
        }
        // Deleting by source card and depreciation use before inserting leaves one status row per
        // pair, replacing any row from an earlier sync.
        DB.executeBatch(DBRoute.of("fa"), "delete from t_fa_cardsyncentry where fid = ? and fdepreuseid = ?", deleteParamList);
        DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_cardsyncentry(fentryid,fid,ffincardid,forgid,fdepreuseid,fsyncstatus,fsyncinfo) values(?,?,?,?,?,?,?)",
            paramList);
    }

    /**
     * 保存目标卡片
     * @param dest2srcMap 目标卡片与源卡片id映射
     * @param destEntities 目标卡片
     * @return 同步失败
     */
    protected Map<Long, String> saveDestCard(Map<Long, Long> dest2srcMap, List<DynamicObject> destEntities) {
        // Keyed by destination card id, the same ids that afterSaveOperation checks.
        Map<Long, String> syncFailMap = new HashMap<>(4);
        String globalErrorInfo = "";
        if (destEntities.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("INIT_SYNC", "true");
            OperationResult opResult = OperationServiceHelper.executeOperate("save", entityKey, destEntities.toArray(new DynamicObject[0]), option);
            // When the save fails with no per-item info, every card in the batch is marked failed
            // with the overall message (a space if null). Otherwise only the cards named in the
            // error info are marked.
            if (!opResult.isSuccess()) {
                List<IOperateInfo> allErrorInfo = opResult.getAllErrorOrValidateInfo();
                if (CollectionUtils.isEmpty(allErrorInfo)) {
                    globalErrorInfo = opResult.getMessage();
                    for (DynamicObject destEntity : destEntities) {
                        syncFailMap.put(destEntity.getLong("id"), globalErrorInfo == null ? " " : globalErrorInfo);
                    }
                } else {
                    for (IOperateInfo errorInfo : allErrorInfo) {
                        // Each error entry's primary key value is cast to Long and used as the
                        // destination id key.
                        Long pkValue = (Long) errorInfo.getPkValue();
                        syncFailMap.put(pkValue, errorInfo.getMessage());
                    }
                }
            }
            // Runs whether the save succeeded or not, so success rows are written too; it is
            // skipped only when no card converted.
            afterSaveOperation(destEntities, dest2srcMap, globalErrorInfo, syncFailMap);
        }

        return syncFailMap;
    }

    /**
     * 保存操作完成后置处理
     */
    protected void afterSaveOperation(List<DynamicObject> destEntities, Map<Long, Long> dest2srcMap, String globalErrorInfo, Map<Long, String> syncFailMap) {
        List<Object[]> paramList = new ArrayList<>(destEntities.size());
        List<Object[]> deleteParamList = new ArrayList<>(destEntities.size());
        long[] entryIds = DBServiceHelper.genLongIds("a", destEntities.size());
        int i = 0;
        for (DynamicObject destEntity : destEntities) {
            long destId = destEntity.getLong("id");
            // Every destination id was put into dest2srcMap by convert, so this unboxing finds a
            // value.
            long srcId = dest2srcMap.get(destId);

            Object[] param = new Object[7];
            param[0] = entryIds[i++];
            param[1] = srcId;
            param[2] = 0L;
            param[3] = taskContext.getOrgId();
            param[4] = taskContext.getDepreuseId();
            // A non-empty global message overrides any per-card message.
            if (!StringUtils.isEmpty(globalErrorInfo)) {
                param[5] = "B";
                param[6] = globalErrorInfo.length() > 100 ? globalErrorInfo.substring(0, 100) : globalErrorInfo;
            } else if (syncFailMap.containsKey(destId)) {
                param[5] = "B";
                String singleError = syncFailMap.get(destId);
                param[6] = singleError.length() > 100 ? singleError.substring(0, 100) : singleError;
            } else {
                // Only successful rows record the new finance card id; failure rows keep 0.
                param[2] = destId;
                param[5] = "C";
                param[6] = " ";
            }
            paramList.add(param);
            deleteParamList.add(new Object[]{srcId, taskContext.getDepreuseId()});
        }
        // Uses the same delete-then-insert as saveConvertFailEntry, keeping one row per source
        // card and depreciation use.
        DB.executeBatch(DBRoute.of("fa"), "delete from t_fa_cardsyncentry where fid = ? and fdepreuseid = ?", deleteParamList);
        DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_cardsyncentry(fentryid,fid,ffincardid,forgid,fdepreuseid,fsyncstatus,fsyncinfo) values(?,?,?,?,?,?,?)",
            paramList);
    }
}
