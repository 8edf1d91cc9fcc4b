/*
 * Ends the initialization of fixed-asset books. For each book passed in, it first reconciles with
 * the general ledger through a dispatched service, which sorts books into those allowed to
 * continue and those with an error message. The allowed books are reloaded from the DAO and
 * enabled one at a time through FunctionMutexHelper.lockWithBook. Each book runs in its own new
 * transaction that validates it, creates first dynamic depreciation cards, sets status C and the
 * enabled flag, and creates system status records. Reconciliation errors are added to the batch
 * result, and any failure marks the operation result as failed with one fatal error.
 */
package kd.fi.fa.mservice.operation;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.checker.AssetBookBusyChecker;
import kd.fi.fa.business.dao.IBdSystemStatusDao;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.BdSystemStatusDaoFactory;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.model.ReconciliationParam;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.batch.BatchOneByOne;
import kd.fi.fa.common.batch.BatchResult;
import kd.fi.fa.common.exception.FaException;
import kd.fi.fa.common.util.Fa;

/**
 *
 * 结束初始化操作执行
 */
public class FaCloseInitOpService  extends EntityOperateService {
    /**
     * Shared by every static step: reloading books, finding an organization's main book, and
     * updating status and the enabled flag.
     */
    private static IFaAssetBookDao assetBookDao = FaAssetBookDaoFactory.getInstance();

    /**
     * Passed as the algo key to DB.queryDataSet in switchDynDepre.
     */
    private static final String ALGO = "kd.fi.fa.opplugin.FaCloseInitOp";

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // These fields must be loaded on the operation's objects because closeInitAssetBook reads
        // org.id and startperiod.id from them to build the reconciliation request.
        fieldKeys.add("org");
        fieldKeys.add("startperiod");
        fieldKeys.add("ismainbook");
    }

    protected void executeOperate(DynamicObject[] objs) {
        // The static routine does the work, and this step only turns its failures into the
        // operation result.
        BatchResult<DynamicObject, Void> result = closeInitAssetBook(objs);
        this.handleBatchResult(result);
    }

    /**
     * 资产账薄结束初始化
     *
     * @param assetBooks 资产账簿
     */
    public static BatchResult<DynamicObject, Void> closeInitAssetBook(DynamicObject[] assetBooks) {
        // bookMap keeps the objects passed in, so reconciliation errors can be attached to them
        // later. A duplicate id overwrites the map entry and collapses in the set.
        Map<Long, DynamicObject> bookMap = new HashMap<>();
        Set<Long> recSuccessBookIds = new HashSet<>();
        Map<Long, String> bookErrMsg = new HashMap<>();
        if (assetBooks.length > 0) {
            for (DynamicObject assetBook : assetBooks) {
                long assetbookid = assetBook.getLong("id");
                bookMap.put(assetBook.getLong("id"), assetBook);
                String status = assetBook.getString("status");
                // A book with status D gets an error, is never reconciled and never reaches the
                // enabling batch.
                if ("D".equals(status)) {
                    bookErrMsg.put(assetbookid, ResManager.loadKDString("资产账簿已废弃。", "FaAntiCloseInitOpService_3", "fi-fa-mservice", new Object[0]));  //“资产账簿已废弃。”
                } else {
                    //与总账对账,不平则不允许结束初始化
                    ReconciliationParam parm = new ReconciliationParam();
                    // The request marks an initialization reconciliation for app fa with the
                    // book's organization, id and start period, and is sent as a fastjson string.
                    parm.setInit(true);
                    parm.setAppNumber("fa");
                    parm.setOrgId(assetBook.getLong("org.id"));
                    parm.setBizBookId(assetbookid);
                    parm.setPeriodId(assetBook.getLong("startperiod.id"));
                    String parmJson = JSONObject.toJSONString(parm);
                    try {
                        //对账
                        DoReconciliation(parmJson);
                        recSuccessBookIds.add(assetbookid);
                    } catch (Exception e) {
                        // Maps the business error code. Code 3 counts as success, code 2 means
                        // unbalanced, code 7 uses the exception's first argument as the message,
                        // and any other code uses the error code message. For example, code 2
                        // keeps the book out of the batch and reports the unbalanced message.
                        if (e instanceof KDBizException){
                            KDBizException kdex = (KDBizException)e;
                            //错误码为3时，置为成功
                            if ("3".equals(kdex.getErrorCode().getCode())){
                                recSuccessBookIds.add(assetbookid);
                                //和总账初始化对账不平，不允许结束初始化。“与总账初始化对账不平，不允许结束初始化。”
                            }else if ("2".equals(kdex.getErrorCode().getCode())){
                                bookErrMsg.put(assetbookid, ResManager.loadKDString("与总账初始化对账不平，不允许结束初始化。", "FaCloseInitOpService_0", "fi-fa-mservice", new Object[0]));
                             // 使用异常参数中的提示信息
                            }else if  ("7".equals(kdex.getErrorCode().getCode())){
                                bookErrMsg.put(assetbookid, kdex.getArgs()[0].toString());
                            }else{
                                bookErrMsg.put(assetbookid,kdex.getErrorCode().getMessage());
                            }
                        }else{   //遇其他异常，置为成功
                            // Any exception other than KDBizException lets the book continue, as
                            // the original comment says.
                            recSuccessBookIds.add(assetbookid);
                        }
                    }
                }
            }
        }
        //初始化对账成功的资产账簿
        DynamicObject[] assetBookObjs = assetBookDao.query(new QFilter("id", "in", recSuccessBookIds));
        // 执行启用，单条失败不影响其他
        BatchOneByOne<DynamicObject, Void> batch = new BatchOneByOne<>(assetBookObjs);
        // Each book is enabled separately and labelled by its name. An exception thrown for one
        // book, such as a validation KDBizException, is recorded as that book's failure.
        BatchResult<DynamicObject, Void> result
                = batch.execute(bookObj -> withMutex(bookObj, FaCloseInitOpService::enableByAssetBookObj), bookObj -> bookObj.getString("name"));

        // 追加对账失败的账簿
        for (Map.Entry<Long, String> entry : bookErrMsg.entrySet()) {
            // Reconciliation errors are wrapped in FaException and attached to the objects passed
            // in, so they appear beside the enabling failures in one result.
            FaException ex = new FaException(entry.getValue());
            result.addFailureInfo(bookMap.get(entry.getKey()), ex);
        }
        return result;
    }

    /**
     * 带互斥锁执行
     *
     * @param assetBookObj 启用账簿对象
     * @param action       action
     */
    private static void withMutex(DynamicObject assetBookObj, Consumer<DynamicObject> action) {
        // The enabling action runs inside lockWithBook for the fa_assetbook entity, with the book
        // object as the lock target.
        FunctionMutexHelper.lockWithBook("fa_assetbook", assetBookObj, () -> action.accept(assetBookObj));
    }

    private static void enableByAssetBookObj(DynamicObject assetBookObj) {
        // 事务执行
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                doValidator(assetBookObj);
                switchDynDepre(assetBookObj);
                setEnable(assetBookObj, BillStatus.C);
                IBdSystemStatusDao systemDao = BdSystemStatusDaoFactory.getInstance();
                systemDao.createByAssetBook(assetBookObj);
            } catch (Throwable t) {
                // Marks the rollback and then rethrows, so the book's partial writes are undone
                // and the batch still records the failure.
                txHandle.markRollback();
                throw t;
            }
        }
    }

    /**
     * 资产账簿结束初始化校验
     *
     * @param assetBookObj 模型
     */
    private static void doValidator(DynamicObject assetBookObj) {
        // Errors are collected instead of thrown one at a time, so a single KDBizException reports
        // all of them joined by line separators.
        List<String> errMsgLst = new ArrayList<>();
        // A tax book skips the main-book comparison and the unfinished-card check.
        boolean taxBook = assetBookObj.getBoolean("depreuse.taxdepre");
        // Without both periods, the auxiliary-book checks are skipped, and only the checks from
        // the status test onward still run.
        if (assetBookObj.get("startperiod") == null || assetBookObj.get("curperiod") == null) {
            errMsgLst.add(ResManager.loadKDString("启用期间未设置。", "FaCloseInitOpService_1", "fi-fa-mservice", new Object[0]));

        }else {
            boolean isMain = assetBookObj.getBoolean("ismainbook");
            // Only non-main, non-tax books are compared with their organization's main book. If
            // the organization has no main book, the comparison is skipped.
            if (!isMain && !taxBook) {
                //辅助账簿启用期间须等于主账簿当前期间
                DynamicObject mainBook = assetBookDao.queryMainBookByOrg(assetBookObj.getLong(Fa.id("org")));
                if (mainBook != null) {
                    DynamicObject bookEnablePeriod = assetBookObj.getDynamicObject("startperiod");
                    long mainCurPeriod = mainBook.getLong(Fa.id("curperiod"));
                    if (bookEnablePeriod.getLong("id") != mainCurPeriod) {
                        errMsgLst.add(ResManager.loadKDString("辅助账簿启用期间等于主账簿当前期间才允许结束初始化。", "FaCloseInitOpService_7", "fi-fa-mservice", new Object[0]));
                    }
                    long mainBookEnablePeriod = mainBook.getLong(Fa.id("startperiod"));
                    // Example: the main book started in P1 and is now in P3, and the auxiliary
                    // book starts in P3. P3 equals the main book's current period, but it differs
                    // from P1, so card counts must match and the main book must have no financial
                    // business from P3 on.
                    if (bookEnablePeriod.getLong("id") != mainBookEnablePeriod) {
                        // 校验辅助账簿与主账簿的财务卡片数量是否相等，不相等则不允许结束初始化
                        boolean cardCountEqual = AssetBookBusyChecker.cardInitSyncFinishedCheck(mainBook, assetBookObj);
                        if (!cardCountEqual){
                            errMsgLst.add(ResManager.loadKDString("辅助账簿财务卡片数量不等于主账簿，无法结束初始化。", "FaCloseInitOpService_8", "fi-fa-mservice", new Object[0]));
                        }else{
                            // 启用期间在主账簿存在业务
                            List<String> errorMsgs = AssetBookBusyChecker.bookExistsFinBusy(mainBook, bookEnablePeriod.getLong("id"),
                                    bookEnablePeriod.getDate("begindate"));
                            if (!CollectionUtils.isEmpty(errorMsgs)) {
                                // The business names returned by the checker are joined with
                                // semicolons into the message placeholder.
                                errMsgLst.add(String.format(ResManager.loadKDString("辅助账簿启用期间对应主账簿期间及后续期间，主账簿存在业务，无法结束初始化。业务清单：%s",
                                        "FaCloseInitOpService_6", "fi-fa-mservice", new Object[0]),String.join(";", errorMsgs)));
                            }
                        }
                    }
                }
            }
        }

        Object status = assetBookObj.get("status");
        // Status C means initialization has already ended, which is the same status setEnable
        // writes.
        if ("C".equals(status)) {
            errMsgLst.add(ResManager.loadKDString("已结束初始化。", "FaCloseInitOpService_2", "fi-fa-mservice", new Object[0]));
        }
        // 即使是辅助账簿也要检查
        Optional<String> finCardNames =
                FaFinCardDaoFactory.getInstance().checkExistInitCardUnAudited(assetBookObj.get("org.id"), assetBookObj.getPkValue());
        // 税务账簿不检查
        if (!taxBook && finCardNames.isPresent()) {
            errMsgLst.add(String.format(ResManager.loadKDString("以下初始化实物卡片未生成初始化财务卡片或者初始化财务卡片为暂存状态：%s。", "FaCloseInitOpService_3", "fi-fa-mservice", new Object[0]), finCardNames.get()));
        }

        // Lease contract problems go into the same list, so they are reported together with the
        // other errors.
        checkInitLeaseContractPushCard(assetBookObj, errMsgLst);
        if (errMsgLst.size() > 0) {
            throw new KDBizException(errMsgLst.stream().collect(Collectors.joining(System.lineSeparator())));
        }
    }

    /**
     * 校验——初始化合同未下推初始化卡片，不允许结束初始化
     * <p>
     * 仅主账簿生效
     */
    private static void checkInitLeaseContractPushCard(DynamicObject assetBook, List<String> errMsgLst) {
        // Only main books are checked, as the method comment states.
        if (!assetBook.getBoolean("ismainbook")) {
            return;
        }
        long orgId = assetBook.getLong(Fa.id("org"));
        long enablePeriodId = assetBook.getLong(Fa.id("startperiod"));
        // The check applies only when a lease initialization record exists for the organization
        // and its start period equals the book's start period.
        DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "startperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // 启用期间是租赁初始化期间才做校验
        if (leaseInit != null && enablePeriodId == leaseInit.getLong("startperiod")) {
            // Any initialization contract of source type B that is not exempt and has
            // assetqtycreate set to 1 blocks ending initialization.
            QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("sourcetype", "=", "B"),
                    new QFilter("isexempt", "=", false), new QFilter("assetqtycreate", "=", 1)};
            if (QueryServiceHelper.exists("fa_lease_contract_init", filters)) {
                errMsgLst.add(ResManager.loadKDString("初始化合同未下推初始化卡片，不允许结束初始化。","FaCloseInitOpService_4", "fi-fa-mservice", new Object[0]));

            }
        }
    }

    /**
     * 为初始化财务卡片生成首张动态卡片（已存在动态折旧卡片的实物卡片除外）
     *
     * @param assetBookObj 资产账簿模型
     */
    private static void switchDynDepre(DynamicObject assetBookObj) {
        // The raw foreign-key values org_id and depreuse_id are read directly as query parameters.
        Object bookId = assetBookObj.get("id");
        Object orgId = assetBookObj.get("org_id");
        Object depreuseId = assetBookObj.get("depreuse_id");
        Date beginDate = assetBookObj.getDate("startperiod.beginDate");
        // Selects physical cards whose financial card matches this book's organization and
        // depreciation use, has period id 0 and fdecval above zero, and has no fa_dyndepre dynamic
        // card for this book yet. The placeholders take org, depreuse and book, in that order.
        String sql =
                "select t1.fid realcardId from t_fa_card_real t1 inner join t_fa_card_fin t2 on t1.fid=t2.frealcardid where t2.forg=? and t2.fdepreuseid=? and t2.fperiodid = 0 and t2.fdecval > 0 and t1.fid not in "
                        + "(select frealcardid from t_fa_card_dynamic where fassetbookid=? and fentityname='fa_dyndepre')";
        List<DynamicObject> dynamicCards = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");

        try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.of("fa"), sql, new Object[]{orgId, depreuseId, bookId})) {
            for (Row row : ds) {
                // Each card is dated at the start period's begin date, tagged with the entity name
                // fa_initAutoSwitch, and uses the book id as its change bill id.
                DynamicObject dynamicCard = new DynamicObject(type);
                dynamicCard.set("realcard", row.get("realcardId"));
                dynamicCard.set("assetbook", bookId);
                dynamicCard.set("depreuse", depreuseId);
                dynamicCard.set("date", beginDate);
                dynamicCard.set("entityname", "fa_initAutoSwitch");
                dynamicCard.set("changebillid", bookId);
                dynamicCards.add(dynamicCard);
            }
        }
        // Nothing is saved when no cards qualify.
        if (dynamicCards.size() > 0) {
            SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Status C sets the enabled flag to 1. Any other status deletes the book's fa_depre_sum rows
     * whose total depreciation is zero and sets the flag to 0. In this class it is only called
     * with C.
     */
    private static void setEnable(DynamicObject assetBook, BillStatus status) {
        Object bookId = assetBook.getPkValue();
        assetBookDao.updateStatus(bookId, status);
        // 启用停用后更新可用状态
        if (status.compareTo(BillStatus.C) == 0) {
            assetBookDao.updateEnable(bookId, "1");
        } else {
            QFilter[] filters = {new QFilter("assetbook.id", "=", bookId),
                    new QFilter("totaldepreamount", "=", 0)};
            DeleteServiceHelper.delete("fa_depre_sum", filters);
            assetBookDao.updateEnable(bookId, "0");
        }
    }

    /**
     * 处理批量执行结果
     *
     * @param result 结果
     */
    private void handleBatchResult(BatchResult<DynamicObject, Void> result) {
        // When no book failed, the operation result is left unchanged.
        if (result.hasFailure()) {
            OperationResult opResult = this.getOperationResult();
            opResult.setSuccess(Boolean.FALSE);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            // All failures, labelled by book name, go into one FatalError entry, which replaces
            // the result's existing error list.
            errorInfo.setMessage(result.getDetailMessage(bookObj -> bookObj.getString("name")));
            errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            List<OperateErrorInfo> errorInfoes = new ArrayList<>(1);
            errorInfoes.add(errorInfo);
            opResult.setAllErrorInfo(errorInfoes);
        }
    }

    private static void DoReconciliation(String parmJson) {
        // Calls execute on the ReconciliationService of app frm in cloud fi, passing the JSON
        // string and ignoring any return value. Failures arrive as exceptions that
        // closeInitAssetBook interprets.
        DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{parmJson});
    }
}
