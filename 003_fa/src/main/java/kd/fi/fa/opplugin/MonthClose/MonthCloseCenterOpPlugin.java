/*
 * Closes the current period of each selected asset book and then records the outcome and runs
 * follow-up work. beginOperationTransaction loads the full fa_assetbook records into assetBookMap
 * and runs PeriodAutoCloseSingleHandler.forCenter on each book. It records each failure in
 * operationResult and narrows the operation's entities to the books that closed.
 * afterExecuteOperationTransaction reads the same assetBookMap to write failed and success
 * operation logs, and to advance mxcloseperiod for error-free auto-close books. After commit, or
 * at once outside a transaction, it generates clear bills from approved clear apply bills and
 * moves lease-init periods forward for main books; beginOperationTransaction must run first so
 * that assetBookMap is filled.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.closebook.CloseBookHelper;
import kd.fi.fa.business.closebook.enums.FaOptStatusEnum;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.periodclose.PeriodAutoCloseSingleHandler;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaBizCtrServiceUtils;
import kd.fi.fa.business.utils.FaBizCtrSource;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class MonthCloseCenterOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MonthCloseCenterOpPlugin.class);

    /**
     * Full asset book records keyed by primary key. They are filled in beginOperationTransaction
     * and read by the after-transaction step, because the operation's own entities carry only the
     * loaded fields.
     */
    private Map<Object, DynamicObject> assetBookMap;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("depreuse");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        int length = e.getDataEntities().length;
        List<DynamicObject> succBooks = new ArrayList<>(length);
        try {
            // Book ids come from the keys of the result's bill-number map, not from the entities.
            // An entity whose pk is not among the loaded books is skipped in the loop below.
            Set<Object> bookIds = operationResult.getBillNos().keySet();

            MainEntityType assetBookType = EntityMetadataCache.getDataEntityType("fa_assetbook");
            assetBookMap = Arrays.stream(BusinessDataServiceHelper.load(bookIds.toArray(), assetBookType)).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));

            for (DynamicObject fakeAssetBook : e.getDataEntities()) {
                if (!assetBookMap.containsKey(fakeAssetBook.getPkValue())) {
                    continue;
                }

                DynamicObject assetBook = assetBookMap.get(fakeAssetBook.getPkValue());
                long bookID = assetBook.getLong("id");
                // Null when the operate option lacks the variable; it is passed unchanged to the
                // handler.
                String closeCacheKey = getCloseCacheKey();
                PeriodAutoCloseSingleHandler periodAutoCloseHandler = new PeriodAutoCloseSingleHandler(this);
                // The result is keyed by type. An Exception entry means the close threw; otherwise
                // the Boolean entry tells whether the book closed.
                Map<Class<?>, Object> result = periodAutoCloseHandler.forCenter(assetBook, closeCacheKey);

                if (result.containsKey(Exception.class)) {
                    // 没关闭成功
                    Exception ex = getValue(Exception.class, result);
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    // The error is keyed by the book id, so afterExecuteOperationTransaction can
                    // group the messages by book.
                    errorInfo.setPkValue(bookID);
                    errorInfo.setMessage(ex.getMessage());
                    errorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(errorInfo);
                    continue;
                }

                Boolean success = getValue(Boolean.class, result);
                if (!success) {
                    // 没关闭成功
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setPkValue(bookID);
                    // The handler gives no reason here, so the message is empty. The keyed error
                    // still marks the book as failed for the log and the auto-close step.
                    errorInfo.setMessage("");
                    errorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(errorInfo);
                    continue;
                }
                // The original entity is kept, not the loaded record, so the operation continues
                // with its own objects.
                succBooks.add(fakeAssetBook);
            }
        } catch (Exception ex) {
            // An unexpected error is recorded without a pk, logged and rethrown as KDBizException,
            // which aborts the operation.
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(ex.getMessage());
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(errorInfo);
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // Runs on the throwing path too. The entities always become only the books that
            // closed, and on that path those are the books finished before the failure.
            e.setDataEntities(succBooks.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Raises mxcloseperiod to the book's current period when it lags and returns a closed-status
     * log object from CloseBookHelper. Example: mxcloseperiod_id 100 and curperiod 101 gives
     * mxcloseperiod 101 plus a log. It returns null when the book is already at or past its
     * current period, or on any exception, which is logged and not rethrown. The change is made in
     * memory only, and the caller saves it.
     */
    private DynamicObject autoCloseBook(DynamicObject assetBook) {
        DynamicObject newLogObj = null;
        try {
            // A missing curperiod throws here, and the catch below turns that into a null result.
            Long periodId = (Long) assetBook.getDynamicObject("curperiod").getPkValue();
            long mxClosePeriod = assetBook.getLong("mxcloseperiod_id");
            if (mxClosePeriod < periodId) {
                Object assetBookId = assetBook.getPkValue();
                long orgId = assetBook.getLong(Fa.id("org"));
                long depreUseId = assetBook.getLong(Fa.id("depreuse"));
                newLogObj = CloseBookHelper.buildLogInfo(assetBookId, periodId, orgId, depreUseId, FaOptStatusEnum.CLOSED.getType());
                assetBook.set("mxcloseperiod", periodId);
            }
        } catch (Exception ex) {
            logger.error("关账--更新最大期间失败：", ex);
        }
        return newLogObj;
    }

    /**
     * Returns the closeCacheKey operate variable, or null when the option does not hold it.
     */
    private String getCloseCacheKey() {
        String closeCacheKey = null;
        if (operateOption.containsVariable("closeCacheKey")) {
            closeCacheKey = operateOption.getVariableValue("closeCacheKey");
        }
        return closeCacheKey;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 结果按 assetbook 分组
        List<IOperateInfo> errorOrValidateInfo = this.operationResult.getAllErrorOrValidateInfo();
        Map<Object, List<String>> errMap = new HashMap<>(errorOrValidateInfo.size());
        for (IOperateInfo iOperateInfo : errorOrValidateInfo) {
            errMap.computeIfAbsent(iOperateInfo.getPkValue(), v -> new ArrayList<>()).add(iOperateInfo.getMessage());
        }
        for (Map.Entry<Object, List<String>> entry : errMap.entrySet()) {
            // Messages without a pk, such as those from the catch path, or with a pk not among the
            // loaded books, get no log.
            if (!this.assetBookMap.containsKey(entry.getKey())) {
                continue;
            }
            DynamicObject assetBook = this.assetBookMap.get(entry.getKey());
            // The parameter text holds the org, depreciation-use and period ids, and the log
            // object holds their names.
            String prams = "MonthCloseCenterOpPlugin -> " + String.format(
                    ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "MonthCloseCenterOpPlugin_1", "fi-fa-opplugin", new Object[0]),
                    assetBook.getString(Fa.dot("org", "id")),
                    assetBook.getString(Fa.dot("depreuse", "id")),
                    assetBook.getString(Fa.dot("curperiod", "id")));
            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(
                    assetBook.getString(Fa.dot("org", "name")),
                    assetBook.getString(Fa.dot("depreuse", "name")),
                    assetBook.getString("name"),
                    assetBook.getString(Fa.dot("curperiod", "name")),
                    0,
                    "fa_periodclosebill",
                    prams, FaOperationOpTypeEnum.PERIODCLOSE);

            StringBuilder sb = new StringBuilder();
            for (String s : entry.getValue()) {
                sb.append(s).append("；");
            }
            // Drops the trailing full-width separator. Messages "a" and "b" give "a；b；", which
            // becomes "a；b"; an empty list gives "".
            String result = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
            FaOperationLogUtils.insertOperationLog(insertPo,
                    FaOperationStatusEnum.FAILED, result);
        }

        List<DynamicObject> autoCloseBooks = new ArrayList<>(e.getDataEntities().length);
        List<DynamicObject> logObjs = new ArrayList<>(e.getDataEntities().length);
        List<Long> mainBookIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject fakeAssetBook : e.getDataEntities()) {
            if (!this.assetBookMap.containsKey(fakeAssetBook.getPkValue())) {
                continue;
            }

            DynamicObject assetBook = this.assetBookMap.get(fakeAssetBook.getPkValue());
            String prams = "MonthCloseCenterOpPlugin -> " + String.format(
                    ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "MonthCloseCenterOpPlugin_1", "fi-fa-opplugin", new Object[0]),
                    assetBook.getString(Fa.dot("org", "id")),
                    assetBook.getString(Fa.dot("depreuse", "id")),
                    assetBook.getString(Fa.dot("curperiod", "id")));
            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(
                    assetBook.getString(Fa.dot("org", "name")),
                    assetBook.getString(Fa.dot("depreuse", "name")),
                    assetBook.getString("name"),
                    assetBook.getString(Fa.dot("curperiod", "name")),
                    0,
                    "fa_periodclosebill",
                    prams, FaOperationOpTypeEnum.PERIODCLOSE);
            // A success log is written for each remaining entity, which after
            // beginOperationTransaction are the books whose close succeeded.
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.SUCCESS, null);

            // Main books are collected whatever their errors. Their ids later pick the books whose
            // lease init is updated.
            if (assetBook.getBoolean("ismainbook")) {
                mainBookIds.add(assetBook.getLong("id"));
            }

            // Auto-close runs only for books with no error or validation message at all.
            if (!errMap.containsKey(fakeAssetBook.getPkValue())) {
                boolean autoClose = assetBook.getBoolean("autoclose");
                if (autoClose) {
                    DynamicObject logObj = autoCloseBook(assetBook);
                    if (logObj != null) {
                        logObjs.add(logObj);
                        autoCloseBooks.add(assetBook);
                    }
                }
            }
        }
        // Both lists grow together, so they are saved only when at least one book actually
        // advanced mxcloseperiod.
        if (!logObjs.isEmpty()) {
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(autoCloseBooks.toArray(new DynamicObject[0]));
        }

        // Org ids may repeat when several books share an org. The list is empty when no book
        // closed, and then no follow-up work runs.
        List<Long> orgIds = Arrays.stream(e.getDataEntities()).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toList());
        if (orgIds.isEmpty()) {
            return;
        }

        if (TX.inTX()) {
            // Inside a transaction the follow-up is deferred until it ends and is skipped on
            // rollback, so clear bills and lease init see only committed closes.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    if (rollbacked) {
                         return;
                    }

                    // Books are reloaded by org, so the list covers every enabled book of those
                    // orgs, not just the books in this operation.
                    List<DynamicObject> books = FaBizUtils.getEnableAssetBooksByOrgs(orgIds);
                    genClearBill(books);

                    List<DynamicObject> mainBooks = books.stream()
                            .filter(v -> mainBookIds.contains(v.getLong("id")))
                            .collect(Collectors.toList());
                    assetBookCloseUpdateLeaseInit(mainBooks);
                }
            });
        } else {
            List<DynamicObject> books = FaBizUtils.getEnableAssetBooksByOrgs(orgIds);
            genClearBill(books);

            List<DynamicObject> mainBooks = books.stream()
                    .filter(v -> mainBookIds.contains(v.getLong("id")))
                    .collect(Collectors.toList());
            assetBookCloseUpdateLeaseInit(mainBooks);
        }
    }

    /**
     * Sets a cutoff date for each org and turns eligible clear apply bills into clear bills. An
     * org gets a cutoff only when all its enabled books share one current period and
     * checkOrgBookCloseStatus returns false; the cutoff is then the first book's enddate. Approved
     * (status C) apply bills of those orgs that are not yet generated, with a clear date not after
     * the cutoff, each get a clear bill in their own new transaction.
     */
    private void genClearBill(List<DynamicObject> books) {
        if (books.isEmpty()) {
            return;
        }
        Map<Object, List<DynamicObject>> trueBookMap = new HashMap<>(books.size());
        books.forEach(v -> trueBookMap.computeIfAbsent(v.getLong("org"), h -> new ArrayList<>()).add(v));

        Map<Object, Date> dateMap = new HashMap<>(trueBookMap.size());
        for (Map.Entry<Object, List<DynamicObject>> bookEntry : trueBookMap.entrySet()) {
            List<DynamicObject> trueBooks = bookEntry.getValue();
            if (trueBooks.isEmpty()) {
                continue;
            }
            // Example: an org whose books sit at periods 5 and 6 gets no cutoff, so none of its
            // apply bills are processed in this run.
            if (trueBooks.size() > 1) {
                Set<Long> periods = trueBooks.stream()
                        .map(book -> book.getLong("curperiod"))
                        .collect(Collectors.toSet());
                if (periods.size() > 1) {
                    continue;
                }
            }

            boolean close = FaBizUtils.checkOrgBookCloseStatus(trueBooks);
            if (close) {
                continue;
            }

            // All books of the org share one period here, so the first book's end date stands for
            // the whole org.
            DynamicObject book = trueBooks.get(0);
            Date enddate = book.getDate("enddate");
            dateMap.put(bookEntry.getKey(), enddate);
        }

        String selectFields = Fa.comma(
                "id", "billno", "cleardate",
                Fa.dot("clrapplybill_entry", "realcard"),
                Fa.dot("clrapplybill_entry", "realcard", "masterid"),
                "isgenclearbill", "org"
        );
        QFilter qFilter = new QFilter("billstatus", "=", BillStatus.C);
        // The query covers every grouped org, including those skipped above; the cutoff check
        // below filters those out.
        qFilter.and("isgenclearbill", "=", Boolean.FALSE)
                .and("org", "in", trueBookMap.keySet());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("fa_clearapplybill", selectFields, qFilter.toArray());

        List<DynamicObject> clrApplyBills = new ArrayList<>(map.size());
        for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
            DynamicObject clearApplyBill = entry.getValue();
            if (clearApplyBill == null) {
                continue;
            }
            Date cleardate = DateUtil.stripTime(clearApplyBill.getDate("cleardate"));
            Object orgId = clearApplyBill.getLong(Fa.id("org"));

            // Skipped when its org has no cutoff, or when compareShortDate gives a positive result
            // for the time-stripped clear date against the cutoff.
            if (!dateMap.containsKey(orgId) || DateUtil.compareShortDate(cleardate, dateMap.get(orgId)) > 0) {
                continue;
            }
            List<FaBizCtrSource> fromSourceList = new ArrayList<>(1);
            fromSourceList.add(new FaBizCtrSource(clearApplyBill.getLong("id"), "fa_clearapplybill"));
            ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
            // Each apply bill runs in its own new transaction. A failure is logged and rolls back
            // only that bill, which stays unflagged so a later run picks it up again.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    FaBizCtrServiceUtils.updateOneBillBizCtrForBill(clearApplyBill,
                            "clrapplybill_entry", "realcard", fromSourceList, 0L, "NOENTITYNAME");
                    facade.generateClearBillByApply(clearApplyBill.get("id"));

                    // The flag is set in memory here and saved in one update after the loop,
                    // outside the per-bill transactions.
                    clearApplyBill.set("isgenclearbill", Boolean.TRUE);
                    clrApplyBills.add(clearApplyBill);
                } catch (Exception e1) {
                    logger.error(String.format("清理单号为：%s的清理申请单生成清理单失败：", clearApplyBill.getString("billno")) + ThrowableHelper.toString(e1));
                    h.markRollback();
                }
            }
        }
        if (!clrApplyBills.isEmpty()) {
            SaveServiceHelper.update(clrApplyBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Moves each lease init's current period forward to its org's main-book period, and never
     * moves it back. Example: main book at period 12 and lease init at 11 gives 12, while a lease
     * init at 13 stays at 13.
     */
    private void assetBookCloseUpdateLeaseInit(List<DynamicObject> mainBooks) {
        if (mainBooks.isEmpty()) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two main books share an org, so at most
        // one main book per org is expected.
        Map<Long, DynamicObject> map = mainBooks.stream()
                .collect(Collectors.toMap(v -> v.getLong("org"), v -> v));

        DynamicObject[] leaseInits = BusinessDataServiceHelper.load("fa_lease_init", Fa.comma("id", "curperiod", "org"),
                new QFilter[]{new QFilter("org", "in", map.keySet())});

        for (DynamicObject leaseInit : leaseInits) {
            DynamicObject assetBook = map.get(leaseInit.getLong(Fa.id("org")));
            long assetBookCurPeriod = assetBook.getLong("curperiod");
            if (assetBook != null
                    && assetBookCurPeriod > leaseInit.getLong(Fa.id("curperiod"))) {
                leaseInit.set(Fa.id("curperiod"), assetBookCurPeriod);
            }
        }

        // Every loaded lease init is saved, whether it changed or not.
        if (leaseInits.length != 0) {
            SaveServiceHelper.save(leaseInits);
        }
    }

    /**
     * Returns the result entry stored under that type, cast to it, or null when the handler put no
     * such entry.
     */
    private <T> T getValue(Class<T> clazz, Map<Class<?>, Object> result) {
        return clazz.cast(result.get(clazz));
    }
}
