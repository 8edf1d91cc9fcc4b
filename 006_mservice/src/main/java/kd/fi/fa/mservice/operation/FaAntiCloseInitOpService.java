/*
 * Reverses the initialization of asset books. Each book is handled under a per-book function lock
 * and in its own new transaction: it is validated, the dynamic card rows written by the initial
 * automatic switch are deleted, the book goes back to status B with zero-amount depreciation
 * summaries removed and the enable flag cleared, and its system status rows are deleted. Results
 * are gathered per book by the batch helper, and any failure is reported as one fatal error on the
 * operation result.
 */
package kd.fi.fa.mservice.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.checker.AssetBookBusyChecker;
import kd.fi.fa.business.dao.IBdSystemStatusDao;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.BdSystemStatusDaoFactory;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.batch.BatchOneByOne;
import kd.fi.fa.common.batch.BatchResult;
import kd.fi.fa.common.util.Fa;

public class FaAntiCloseInitOpService extends EntityOperateService {
    @Override
    protected void executeOperate(DynamicObject[] objs) {
        antiCloseInitAssetBook(objs);
    }

    /**
     * Shared book DAO used by the static validation and status steps.
     */
    private static IFaAssetBookDao assetBookDao = FaAssetBookDaoFactory.getInstance();

    @Override
    protected void preparePropertys(final List<String> fieldKeys) {
        // Loads every field the validator and later steps read, including taxdepre reached through
        // depreuse.
        fieldKeys.add("startperiod");
        fieldKeys.add("curperiod");
        fieldKeys.add("mxcloseperiod");
        fieldKeys.add("status");
        fieldKeys.add("depreuse");
        fieldKeys.add("depreuse.taxdepre");
        fieldKeys.add("org");
        fieldKeys.add("ismainbook");
    }

    public BatchResult<DynamicObject, Void> antiCloseInitAssetBook(DynamicObject[] assetBookObjs) {
        BatchOneByOne<DynamicObject, Void> batch = new BatchOneByOne<>(assetBookObjs);
        // Each book runs inside the lock, and its name labels it in the batch result.
        BatchResult<DynamicObject, Void> result = batch.execute(v ->
                        withMutex(v, FaAntiCloseInitOpService::unableByAssetBookObj),
                v -> v.getString("name"));
        handleBatchResult(result);
        return result;
    }

    private static void unableByAssetBookObj(final DynamicObject assetBookObj) {
        // requiresNew gives each book its own transaction, so rolling back one book leaves books
        // already finished committed.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Validation runs first, so a rejected book is left unchanged.
                doUnableValidator(assetBookObj);
                delAutoSwitchDynDepre(assetBookObj);
                setEnable(assetBookObj, BillStatus.B);
                IBdSystemStatusDao systemDao = BdSystemStatusDaoFactory.getInstance();
                systemDao.deleteByAssetBook(assetBookObj);
            } catch (Throwable ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    private static void withMutex(final DynamicObject assetBookObj, Consumer<DynamicObject> action) {
        FunctionMutexHelper.lockWithBook("fa_assetbook", assetBookObj, () ->{
            action.accept(assetBookObj);
        });
    }

    private static void doUnableValidator(final DynamicObject assetBook) {
        final List<String> errMsgLst = new ArrayList<>();
        final Object status = assetBook.get("status");
        // Status B means not yet initialized and D means abandoned; only other statuses reach the
        // period checks.
        if ("B".equals(status)) {
            errMsgLst.add(ResManager.loadKDString("核算组织未启用。", "FaAntiCloseInitOpService_0", "fi-fa-mservice", new Object[0]));
        }else if ("D".equals(status)){
            errMsgLst.add(ResManager.loadKDString("资产账簿已废弃。", "FaAntiCloseInitOpService_3", "fi-fa-mservice", new Object[0]));
        } else {
            final DynamicObject enablePeriod = (DynamicObject)assetBook.get("startperiod");
            final DynamicObject currentperiod = (DynamicObject)assetBook.get("curperiod");
            final DynamicObject mxClosePeriod = (DynamicObject)assetBook.get("mxcloseperiod");
            // A book can only be reversed while its current period is still its start period.
            if (!enablePeriod.getPkValue().equals(currentperiod.getPkValue())) {
                errMsgLst.add(ResManager.loadKDString("核算组织的当前期间不等于启用期间。", "FaAntiCloseInitOpService_1", "fi-fa-mservice", new Object[0]));
            } else if (mxClosePeriod != null && mxClosePeriod.getLong("id") >= currentperiod.getLong("id")) {
                errMsgLst.add(ResManager.loadKDString("账簿当前期间已关账，请先反关账后再反初始化。", "FaAntiCloseInitOpService_4", "fi-fa-mservice", new Object[0]));
            } else {
                boolean isMain = assetBook.getBoolean("ismainbook");
                boolean taxBook = assetBook.getBoolean("depreuse.taxdepre");
                // Only auxiliary books that are not tax books need the main-book check.
                if (!isMain && !taxBook){
                    DynamicObject mainBook = assetBookDao.queryMainBookByOrg(assetBook.getLong(Fa.id("org")));
                    if(mainBook != null) {
                        DynamicObject bookEnablePeriod = assetBook.getDynamicObject("startperiod");
                        long mainBookEnablePeriod = mainBook.getLong(Fa.id("startperiod"));
                        // When the auxiliary book started in a different period than the main
                        // book, any main-book business found from the auxiliary start period
                        // blocks the reversal; the checker's messages are joined with semicolons.
                        if(bookEnablePeriod.getLong("id") != mainBookEnablePeriod) {
                            List<String> errorMsgs = AssetBookBusyChecker.bookExistsFinBusy(mainBook, bookEnablePeriod.getLong("id"), bookEnablePeriod.getDate("begindate"));
                            if(!CollectionUtils.isEmpty(errorMsgs)){
                                errMsgLst.add(String.format(ResManager.loadKDString("辅助账簿启用期间对应主账簿期间及后续期间，主账簿存在业务，无法反初始化。业务清单：%s", "FaAntiCloseInitOpService_2", "fi-fa-mservice", new Object[0]), String.join(";", errorMsgs)));
                            }
                        }
                    }
                }
            }
        }

        // Collected messages form one exception, one per line; the else-if chain above adds at
        // most one.
        if (errMsgLst.size() > 0) {
            throw new KDBizException(errMsgLst.stream().collect(Collectors.joining(System.lineSeparator())));
        }
    }

    private static void delAutoSwitchDynDepre(final DynamicObject assetbook) {
        Object bookId = assetbook.get("id");
        // Only dynamic card rows whose change bill id is this book and whose entity name is
        // fa_initAutoSwitch are deleted.
        final QFilter[] filters = { new QFilter("changebillid", "=", bookId), new QFilter("entityname", "=", "fa_initAutoSwitch") };
        DeleteServiceHelper.delete("fa_card_dynamic", filters);
    }

    private static void setEnable(final DynamicObject assetBook, BillStatus status) {
        final Object bookId = assetBook.getPkValue();
        assetBookDao.updateStatus(bookId, status);
        // Status C re-enables the book; any other status, B here, deletes this book's depreciation
        // summaries with a zero total and clears the enable flag.
        if (status.compareTo(BillStatus.C) == 0) {
            assetBookDao.updateEnable(bookId, "1");
        } else {
            QFilter[] filters = {new QFilter("assetbook.id", "=", bookId),
                    new QFilter("totaldepreamount", "=", 0)
            };
            DeleteServiceHelper.delete("fa_depre_sum", filters);
            assetBookDao.updateEnable(bookId, "0");
        }
    }

    /**
     * Marks the whole operation failed with one fatal error whose message lists the failed books
     * by name; with no failure the result is left as it is.
     */
    private void handleBatchResult(BatchResult<DynamicObject, Void> result) {
        if (result.hasFailure()) {
            OperationResult opResult = this.getOperationResult();
            opResult.setSuccess(Boolean.FALSE);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(result.getDetailMessage(v -> v.getString("name")));
            errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            List<OperateErrorInfo> errorInfoes = new ArrayList<>(1);
            errorInfoes.add(errorInfo);
            opResult.setAllErrorInfo(errorInfoes);
        }
    }
}
