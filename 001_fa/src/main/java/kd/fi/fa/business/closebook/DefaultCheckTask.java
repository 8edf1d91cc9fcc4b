/*
 * Runs the period-closing check for one asset book. Each configured check item is sent to a
 * BizChecker method chosen by its business entity, and the outcome of every item is written as a
 * row of a new close-book log. Only when all items pass is the book's mxcloseperiod moved to the
 * current period. call drives the sequence inside the lambda passed to
 * FunctionMutexHelper.lockWithBook: first doCheck, then updateMXPeriod, reporting the outcome as a
 * CheckResult keyed by the book id. The constructor's assetBookObj supplies the organisation,
 * depreciation use and period data for the checks, while assetBookId is used to reload the book.
 */
package kd.fi.fa.business.closebook;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.closebook.enums.FaOptStatusEnum;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * T is only the cast type of the returned CheckResult, so callers receive a CheckResult whatever T
 * is.
 */
public class DefaultCheckTask<T> implements ICheckTask {

    private static final Log logger = LogFactory.getLog(DefaultCheckTask.class);

    private Long assetBookId;
    private Long curPeriodId;
    /**
     * Read for the org, the depreciation use, the current period id and dates, and the main-book
     * flag; it is never reloaded here, so these values are as they were at construction.
     */
    private DynamicObject assetBookObj;
    /**
     * Each entry yields one log row; its bizobject.id picks the checker, and its primary key is
     * stored as the row's checkitem.
     */
    private List<DynamicObject> checkItems;

    public DefaultCheckTask(Long bookId, Long curPeriodId, DynamicObject assetBookObj, List<DynamicObject> checkItems) {
        this.assetBookId = bookId;
        this.curPeriodId = curPeriodId;
        this.assetBookObj = assetBookObj;
        this.checkItems = checkItems;
    }

    @Override
    public T call() throws Exception {
        CheckResult cr = new CheckResult();
        // Reloaded by id so that the failure message uses the org, depreciation use and period
        // names as they are stored.
        DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
        // 锁工具
        FunctionMutexHelper.lockWithBook("fa_assetbook", bookObj, true, () -> {
            try {
                boolean checkSuccess = doCheck();
                if (checkSuccess) {
                    // Runs only after every item passed; a failure inside is logged and marks the
                    // result as failed.
                    cr.setSuccess(this.updateMXPeriod());
                    if (!cr.isSuccess()) {
                        cr.setDescription(geErrorMsg(bookObj));
                    }
                } else {
                    String mMsg = geErrorMsg(bookObj);
                    cr.setDescription(mMsg);
                    cr.setSuccess(false);
                }
            } catch (Throwable e) {
                logger.error("关账检查时出现异常: " + e);
                String mMsg = geErrorMsg(bookObj);
                cr.setSuccess(false);
                cr.setDescription(mMsg);
                throw e;
            }
        });
        // The id is set after the locked block, so it is present whether the check passed or
        // failed, as long as the block returns normally.
        cr.setID(assetBookId);

        return (T) cr;
    }

    /**
     * Fills the three placeholders with the organisation, depreciation use and current period
     * names of the given book; the text points the user to the close-book results for the reasons
     * each item failed.
     */
    static String geErrorMsg(DynamicObject bookObj) {
        String msgTemplate = ResManager.loadKDString("核算组织“%1$s”、折旧用途“%2$s”%3$s关账失败，请在关账结果查看失败原因。",
                "FCloseBookTask_0", "fi-fa-business");
        String orgName = bookObj.getString("org.name");
        String depreUseName = bookObj.getString("depreuse.name");
        String curPeriodName = bookObj.getString("curperiod.name");

        String mMsg = String.format(msgTemplate, orgName, depreUseName, curPeriodName);
        return mMsg;
    }

    /**
     * Every item is checked even after one fails, so the saved log lists all items; returns true
     * only if each validate call returned a tuple whose item1 is false.
     */
    private boolean doCheck() {

        boolean status = true;

        Object orgId = assetBookObj.get("org.id");
        Object depreUseId = assetBookObj.get("depreuse.id");

        // 创建关账日志
        DynamicObject newLogObj = CloseBookHelper.buildLogInfo(assetBookId,
                curPeriodId, orgId, depreUseId, FaOptStatusEnum.OPEN.getType());

        // 创建检查项行
        DynamicObjectCollection rows = newLogObj.getDynamicObjectCollection("entryentity");
        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        for (DynamicObject checkItem : checkItems) {

            Object pk = checkItem.getPkValue();

            // Rows start with checkstatus 0 and are set to 1 only for a passing item, so
            // exceptions, unhandled entity types and failed checks all stay at 0.
            DynamicObject itemRow = new DynamicObject(dynamicObjectType);
            itemRow.set("checkitem", pk);
            itemRow.set("checkstatus", 0);

            Tuple<Boolean, QFilter> tuple = null;
            try {
                tuple = validate(checkItem);
            } catch (Exception e) {
                logger.error("关账--检查出现异常" + e);
            }

            // 检查异常或未支持的检查对象
            if (tuple == null) {
                status = false;
                // 检查已完成，但是检查不通过
            } else if (tuple.item1) {
                status = false;
                // When the failing check returned a non-blank filter, it is stored in serialized
                // form as the row's bizfilterjson.
                if (StringUtils.isNotBlank(tuple.item2)) {
                    itemRow.set("bizfilterjson", tuple.item2.toSerializedString());
                }
            } else {
                itemRow.set("checkstatus", 1);
            }

            rows.add(itemRow);
        }

        // Only an all-pass run sets optstatus '1', closingstatus 'S', the current user and the
        // creation time; otherwise these fields keep whatever buildLogInfo gave them.
        if (status) {
            newLogObj.set("optstatus", '1');
            newLogObj.set("closingstatus", 'S');
            newLogObj.set("creator_id", RequestContext.get().getCurrUserId());
            newLogObj.set("createtime", new Date());
        }

        // The log is saved whether or not the checks passed, and before call decides whether to
        // update the book.
        SaveServiceHelper.save(new DynamicObject[]{newLogObj});

        return status;
    }

    /**
     * Failures are logged and give false, so the check result is marked as failed.
     */
    private boolean updateMXPeriod() {
        try {
            // A fresh copy of the book is loaded, and this code changes only its mxcloseperiod
            // before saving.
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            bookObj.set("mxcloseperiod", curPeriodId);
            SaveServiceHelper.save(new DynamicObject[]{bookObj});
            return true;
        } catch (Exception ex) {
            logger.error("关账--更新最大期间失败：" + ex);
            return false;
        }
    }

    /**
     * Returns null for an entity type outside the nine handled names; otherwise returns the
     * BizChecker result, where item1 true marks a failed check and item2 is the filter that
     * doCheck stores.
     */
    private Tuple<Boolean, QFilter> validate(DynamicObject item) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(item.getString("bizobject.id"));
        Object bookID = assetBookObj.getPkValue();
        Object orgID = assetBookObj.getLong("org.id");
        Object depreuseID = assetBookObj.getLong("depreuse.id");
        Object currentPeriodID = assetBookObj.getLong("curperiod.id");
        Date beginDate = assetBookObj.getDate("curperiod.begindate");
        Date endDate = assetBookObj.getDate("curperiod.enddate");
        boolean isMainBook = assetBookObj.getBoolean("ismainbook");

        // Every checker gets the same inputs: the book's org, depreciation use, current period
        // with its begin and end dates, and the main-book flag.
        BizChecker checker = new BizChecker(orgID, bookID, depreuseID, currentPeriodID, beginDate, endDate, isMainBook);
        Tuple<Boolean, QFilter> checkTuple = null;
        // Dispatch uses the metadata name of the item's bizobject; for example, an item whose
        // bizobject resolves to fa_clearbill runs checkClear.
        switch (entityType.getName()) {
            case "fa_card_fin":
                checkTuple = checker.checkFCard();
                break;
            case "fa_asset_card":
                checkTuple = checker.checkAssetCard();
                break;
            case "fa_change_dept":
                checkTuple = checker.checkChange();
                break;
            case "fa_clearbill":
                checkTuple = checker.checkClear();
                break;
            case "fa_asset_devalue":
                checkTuple = checker.checkDevalue();
                break;
            case "fa_mergebill":
                checkTuple = checker.checkMergeBill();
                break;
            case "fa_assetsplitbill":
                checkTuple = checker.checkSplitCard();
                break;
            case "fa_restartrealbill":
                checkTuple = checker.checkRestartBill();
                break;
            case "fa_workload":
                checkTuple = checker.checkWorkLoad();
                break;
            default:
                break;
        }

        return checkTuple;
    }

    /**
     * 客制化实现
     *
     * @param entityType
     * @param checkItem
     * @return
     */
    private QFilter getCustomFilter(MainEntityType entityType, DynamicObject checkItem) {
        // Returns null when condition_tag is blank or its parsed CRCondition has no filter
        // condition; otherwise the condition is built against entityType into a QFilter.
        QFilter qFilter = null;
        Object conditionJson = checkItem.get("condition_tag");
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson.toString(), CRCondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
                filterBuilder.buildFilter(false);
                qFilter = filterBuilder.getQFilter();
            }
        }
        return qFilter;
    }
}
