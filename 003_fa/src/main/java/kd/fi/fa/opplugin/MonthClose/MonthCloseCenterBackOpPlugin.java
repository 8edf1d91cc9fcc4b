/*
 * Reverses month-end closing of fixed-asset books for a batch of rows, each naming an org, a
 * depreciation use and a target period. Inside the transaction each row is checked against the
 * real book for its org. The target must lie between the book's enable and current periods, and
 * must come after the earliest enable period of the org's audited tax-depreciation books when the
 * use is not a tax one. It must also come after any migration cut-over period. A passing book is
 * uncloses through PeriodCloseFacade until its current period reaches the target; if its autoopen
 * flag is set, a reopen log is then saved and its largest closed period is reset. Failures are
 * collected in the shared operationResult, and only rows that got through are handed back as the
 * operation's data entities.
 */
package kd.fi.fa.opplugin.MonthClose;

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
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.fa.business.closebook.CloseBookHelper;
import kd.fi.fa.business.closebook.enums.FaOptStatusEnum;
import kd.fi.fa.business.periodclose.PeriodCloseFacade;
import kd.fi.fa.business.utils.MigrateServiceUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 月结中心反结账
 */
public class MonthCloseCenterBackOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Receives only the failure detail of the auto reopen steps, which are caught and never
     * reported to the user.
     */
    private static Log logger = LogFactory.getLog(MonthCloseCenterBackOpPlugin.class);

    /**
     * Adds the three fields read from each row in beginOperationTransaction so they are loaded
     * with the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("depreuse");
        fieldKeys.add("curperiod");
        fieldKeys.add("startperiod");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //反结账期间参数
        DynamicObject[] dataEntities = e.getDataEntities();
        // Overwritten on every pass, so the depreciation use of the last row is the one used for
        // all rows; with no rows it stays 0.
        long typeID = 0L;
        Set<Long> ordIds = new HashSet<>(dataEntities.length);
        for(DynamicObject fakeAssetBook : dataEntities){
            long orgID = (Long) fakeAssetBook.getDynamicObject("org").getPkValue();
            ordIds.add(orgID);
            // The depreuse value may arrive as a loaded object or as a bare id, so both shapes are
            // turned into a long.
            if(fakeAssetBook.get("depreuse") instanceof DynamicObject) {
                typeID = (Long) fakeAssetBook.getDynamicObject("depreuse").getPkValue();
            } else {
                typeID = Long.parseLong(fakeAssetBook.get("depreuse").toString());
            }
        }
        DynamicObject depreUseDyn = BusinessDataServiceHelper.loadSingleFromCache(typeID, "fa_depreuse");
        // 是否是税务折旧方案
        boolean isTaxBook = depreUseDyn.getBoolean("taxdepre");
        // Stays empty when the selected use is itself a tax one, which turns off the tax-period
        // check further down.
        Map<Long, Long> orgTaxBookMinEnablePeriodMap = new HashMap<>(ordIds.size(), 1);
        if (!isTaxBook) {
            // Only audited books (status C) whose use is a tax depreciation one count here.
            DynamicObjectCollection taxBooks = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "startperiod"),
                    new QFilter[]{new QFilter("org", QCP.in, ordIds), new QFilter("status", QCP.equals, "C"),
                            new QFilter("depreuse.taxdepre", QCP.equals, true)});
            Map<Long, List<DynamicObject>> orgTaxBookMap = taxBooks.stream().collect(Collectors.groupingBy(b -> b.getLong("org")));
            for (Map.Entry<Long, List<DynamicObject>> orgTaxBookEntry : orgTaxBookMap.entrySet()) {
                // Keeps the smallest enable-period id per org, e.g. tax books starting at 100 and
                // 104 give 100.
                Optional<Long> minPeriodOption = orgTaxBookEntry.getValue().stream().map(b -> b.getLong("startperiod")).min(Long::compareTo);
                minPeriodOption.ifPresent(id -> orgTaxBookMinEnablePeriodMap.put(orgTaxBookEntry.getKey(), id));
            }
        }

        QFilter org = new QFilter("org", QCP.in, ordIds);
        QFilter type = new QFilter("depreuse", QCP.equals, typeID);
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", "org,id",
                new QFilter[]{org, type});
        // Duplicate ids are removed before loading so each book is loaded once.
        Object[] ids = assetBooks.stream().map(b -> b.getLong("id")).distinct().toArray();
        DynamicObject[] assetBookArray = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(
                "fa_assetbook"));
        // toMap needs one book per org for this use; a second book for the same org would make it
        // throw IllegalStateException.
        Map<Long, DynamicObject> orgAssetBookMap = Arrays.stream(assetBookArray).collect(Collectors.toMap(b -> b.getLong("org.id"), b -> b));
        // Keyed by org id; an entry carries the migration "periodId" and its "enddate", read in
        // the check below.
        Map<Long, Map<String, Object>> migrateData = MigrateServiceUtils.getMigratePeriodDate(ordIds);
        List<DynamicObject> successBooks = new ArrayList<>(dataEntities.length);
        for (DynamicObject fakeAssetBook : dataEntities) {
            try{
                long orgID = (Long) fakeAssetBook.getDynamicObject("org").getPkValue();
                long selectP;
                // Like depreuse, curperiod may be a loaded object or a plain id.
                if(fakeAssetBook.get("curperiod") instanceof DynamicObject) {
                    selectP = fakeAssetBook.getLong("curperiod.id");
                } else {
                    selectP = fakeAssetBook.getLong("curperiod");
                }
                // An org with no book under this depreciation use gives null here; such a row is
                // reported and skipped.
                DynamicObject assetBook = orgAssetBookMap.get(orgID);
                if (assetBook == null) {
                    handleFail(ResManager.loadKDString("资产账簿不存在。",
                            "MonthCloseCenterBackOpPlugin_5", "fi-fa-opplugin", new Object[0]));
                    continue;
                }
                // Status D marks a discarded book, which cannot be reopened.
                if("D".equals(assetBook.get("status"))) {
                    handleFail(ResManager.loadKDString("资产账簿已废弃。",
                            "DailyDepreImpl_7", "fi-fa-business", new Object[0]));
                    continue;
                }
                long bookID = assetBook.getLong("id");
                // Starts as the enable-period id and is replaced only after a successful unclose,
                // so if none succeeds the enable period is what reaches the auto reopen step.
                long cp = assetBook.getLong(Fa.id("startperiod"));
                boolean isCanAntiClose = true;
                if (selectP < cp) {
                    operationResult.setSuccess(false);
                    OperateErrorInfo errorinfo = new OperateErrorInfo();
                    errorinfo.setMessage(
                            ResManager.loadKDString(
                                    "选择期间小于启用期间，请重新选择",
                                    "MonthCloseCenterBackOpPlugin_0", "fi-fa-opplugin", new Object[0]));
                    errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                    operationResult.addErrorInfo(errorinfo);
                    isCanAntiClose = false;
                } else if (selectP > assetBook.getLong(Fa.id("curperiod"))) {
                    operationResult.setSuccess(false);
                    OperateErrorInfo errorinfo = new OperateErrorInfo();
                    errorinfo.setMessage(
                            ResManager.loadKDString(
                                    "选择期间大于当前期间，请重新选择",
                                    "MonthCloseCenterBackOpPlugin_1", "fi-fa-opplugin", new Object[0]));
                    errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                    operationResult.addErrorInfo(errorinfo);
                    isCanAntiClose = false;
                } else if (orgTaxBookMinEnablePeriodMap.containsKey(orgID) && (selectP <= orgTaxBookMinEnablePeriodMap.get(orgID))) {
                    operationResult.setSuccess(false);
                    OperateErrorInfo errorinfo = new OperateErrorInfo();
                    errorinfo.setMessage(
                            ResManager.loadKDString(
                                    "选择期间不能小于税务账簿启用期间，请重新选择。",
                                    "MonthCloseCenterBackOpPlugin_4", "fi-fa-opplugin", new Object[0]));
                    errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                    operationResult.addErrorInfo(errorinfo);
                    isCanAntiClose = false;
                }
                // A failed check skips the rest of this row: the unpost loop, the auto reopen step
                // and the success list below.
                Map<String, Object> migrateOrgData = migrateData.get(orgID);
                if (migrateOrgData != null) {
                    Long migratePeriodid = (Long)migrateOrgData.get("periodId");
                    // Also inclusive: targeting the migration period itself is refused, and the
                    // message shows the migration end date in short form.
                    if (selectP <= migratePeriodid) {
                        Date migrateEndDate = (Date)migrateOrgData.get("enddate");
                        String migrateEndDateStr = DateUtil.getShortDate().format(migrateEndDate);
                        operationResult.setSuccess(false);
                        OperateErrorInfo errorinfo = new OperateErrorInfo();
                        String errorStr = String.format(ResManager.loadKDString("不能反结账到异构迁移日期%1$s对应期间以及之前的期间。",
                                "MonthCloseCenterBackOpPlugin_3", "fi-fa-opplugin", new Object[0]), migrateEndDateStr);
                        errorinfo.setMessage(errorStr);
                        errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                        operationResult.addErrorInfo(errorinfo);
                        isCanAntiClose = false;
                    }
                }
                if (!isCanAntiClose) {
                    continue;
                }
                // 当前期间「cp」还大于页面选择的反结账月份时循环执行单个期间的反结账
                while (isCanAntiClose) {
                    try {
                        // Compares the start and current period ids as held on the book loaded
                        // earlier; when they match nothing can be unclosed, and the loop ends.
                        if(assetBook.getLong("startperiod.id") == assetBook.getLong("curperiod.id")){
                            handleFail(ResManager.loadKDString("当前期间为启用期间", "MonthCloseCenterBackOpPlugin_2",
                                    "fi-fa-opplugin", new Object[0]));
                            isCanAntiClose = false;
                            continue;
                        }
                        PeriodCloseFacade closeFac = new PeriodCloseFacade();
                        // Each call undoes one period; the book's new current period is then read
                        // back from the database.
                        closeFac.periodUnClose(bookID);
                        operationResult.setSuccess(true);
                        DynamicObject period = QueryServiceHelper.queryOne("fa_assetbook", "curperiod",
                                new QFilter("id", QCP.equals, bookID).toArray());
                        cp = period.getLong("curperiod");
                        long curp = cp;
                        // 检查当前循环是否还要进来反结
                        isCanAntiClose = selectP < curp;
                    } catch (Exception ex) {
                        // An unclose failure is reported for this row and stops its loop, but the
                        // row still goes on to the auto reopen step and the success list.
                        handleFail(ex.getMessage());
                        isCanAntiClose = false;
                    }
                }
                // 资产账簿当前期间为启用期间时不做自动反关账
                try{
                    // Uses the same loaded values as the check in the loop, so a book that began
                    // at its enable period is not reopened.
                    if(assetBook.getLong("startperiod.id") != assetBook.getLong("curperiod.id")){
                        Boolean isAutoOpen = assetBook.getBoolean("autoopen");
                        if(isAutoOpen){
                            long enablePeriod = assetBook.getLong(Fa.id("startperiod"));
                            // 反结账后自动反关账
                            autoReOpenPeriod(bookID, cp, enablePeriod, orgID, typeID);
                        }
                    }
                }catch (Exception ex){
                    // A failed reopen is only logged, and the row still counts as a success.
                    logger.error("反结账时自动反关账失败--bookId: " + bookID + ", 详细信息：" + ex.getCause());
                }
                successBooks.add(fakeAssetBook);
            }
            catch (Exception ex){
                // Any other error on a row is recorded at Error level and rethrown as
                // KDBizException, which stops the remaining rows.
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(ex.getMessage());
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(errorInfo);
                throw new KDBizException(ex.toString());
            }
        }
        // Later stages of the operation only see rows that passed every check.
        e.setDataEntities(successBooks.toArray(new DynamicObject[0]));
    }


    /**
     * Returns the first row only and fails on an empty batch.
     */
    DynamicObject getFakeAssetBook(BeginOperationTransactionArgs e) {
        DynamicObject fakeAssetBook = e.getDataEntities()[0];
        return fakeAssetBook;
    }

    /**
     * Marks the whole operation unsuccessful and adds the message at FatalError level.
     */
    private void handleFail(String errMsg) {
        operationResult.setSuccess(false);
        OperateErrorInfo errorinfo = new OperateErrorInfo();
        errorinfo.setMessage(
                errMsg);
        errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
        operationResult.addErrorInfo(errorinfo);
    }

    /**
     * 反结账时，自动反关账
     */
    private void autoReOpenPeriod(Object assetBookId, Long curPeriodId, Long startPeriodId, Object orgId, Object depreUseId) {

        try {
            // The REOPEN log entry is saved first, so it stays saved even if updating the book
            // below fails.
            DynamicObject newLogObj = CloseBookHelper.buildLogInfo(assetBookId, curPeriodId, orgId, depreUseId, FaOptStatusEnum.REOPEN.getType());
            SaveServiceHelper.save(new DynamicObject[]{newLogObj});

            // Reloads the full book, so the change is made on its stored state and not on the copy
            // used during the unclose loop.
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");

            // 当前期间为启用期间时，最大关账期间置为0
            if (curPeriodId.compareTo(startPeriodId) == 0) {
                // Example: if the unclose stopped at the enable period, no period stays closed, so
                // 0 is stored.
                bookObj.set("mxcloseperiod", 0);
            } else {
                // 最大关账期间为当前期间的前一期间
                DynamicObject prePeriod = PeriodUtil.getPreviousPeriod(curPeriodId,false);
                bookObj.set("mxcloseperiod", prePeriod.get("id"));
            }

            SaveServiceHelper.save(new DynamicObject[]{bookObj});
        } catch (Exception ex) {
            // Errors are logged and swallowed, so the caller never sees a failed reopen.
            logger.error("反关账--更新最大期间失败：" + ex);
        }
    }

}
