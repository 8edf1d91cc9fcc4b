/*
 * Runs month-end closing for each period-close bill inside the operation transaction, then writes
 * one operation-log entry afterwards. beginOperationTransaction passes every data entity to
 * monthClose. monthClose loads the asset book by the bill's primary key and hands it to
 * PeriodAutoCloseSingleHandler, turning any failure into an error on operationResult instead of
 * throwing it. afterExecuteOperationTransaction then reads the shared assetBook field and the
 * operationResult message to choose between a success log record and a failed one.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.periodclose.PeriodAutoCloseSingleHandler;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 固定资产结账操作插件
 */
public class ClosePeriodOpPlugin extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ClosePeriodOpPlugin.class);

    private  Date beginDate;

    /**
     * 账簿
     */
    private DynamicObject assetBook;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] periodCloseBills = e.getDataEntities();
        for (DynamicObject periodCloseBill : periodCloseBills) {
            // Bills are closed one after another, and each call overwrites assetBook, so after the
            // loop it refers to the book from the last query that completed.
            monthClose(periodCloseBill);
        }
    }

    private void monthClose(DynamicObject periodCloseBill) {
        beginDate = new Date();
        String orgName = periodCloseBill.getString("org.name");
        Object pkValue = periodCloseBill.getPkValue();
        try {
            logger.info(orgName + ": 开始执行月结");

            // The bill's primary key is used directly as the key for the asset book lookup.
            assetBook = FaAssetBookDaoFactory.getInstance().queryOne(pkValue);

            new PeriodAutoCloseSingleHandler(this).forIntelligence(assetBook);

            logger.info(orgName + ": 执行月结成功");
        } catch (Exception e) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            errorInfo.setPkValue(pkValue);
            errorInfo.setMessage(e.toString());
            // Business exceptions keep only their message text, while other exceptions keep
            // toString, which also includes the exception class name.
            if (e instanceof KDBizException) {
                errorInfo.setMessage(e.getMessage());
            }
            operationResult.addErrorInfo(errorInfo);
            // The operation message holds the latest failure and is the flag
            // afterExecuteOperationTransaction uses to mark the log entry as failed.
            operationResult.setMessage(errorInfo.getMessage());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DepreStatusEnum2 status = DepreStatusEnum2.SUC;
        String message = ResManager.loadKDString("成功", "ClosePeriodOpPlugin_0", "fi-fa-opplugin");;
        // A non-null message means at least one bill failed; it is copied into the log text and
        // then cleared from the result.
        if (operationResult.getMessage() != null) {
            message = operationResult.getMessage();
            operationResult.setMessage(null);
            status = DepreStatusEnum2.FAI;
        }
        // No log is written when assetBook was never assigned, for example when the operation
        // carried no bills.
        if (assetBook == null) {
            return;
        }
        // 操作描述参数
        String prams = "ClosePeriodOpPlugin -> "
                + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "ClosePeriodOpPlugin_1", "fi-fa-opplugin")
                        , assetBook.getString(Fa.dot("org", "id"))
                        , assetBook.getString(Fa.dot("depreuse", "id")),
                        assetBook.getString(Fa.dot("curperiod", "id")));

        FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(assetBook.getString(Fa.dot("org", "name")),
                assetBook.getString(Fa.dot("depreuse", "name")),
                assetBook.getString("name"),
                assetBook.getString(Fa.dot("curperiod", "name")),
                0,
                "fa_periodclosebill",
                prams,
                FaOperationOpTypeEnum.PERIODCLOSE);

        // Comparison goes through getValue: SUC writes a SUCCESS entry with no message, and FAI
        // writes a FAILED entry carrying the captured error text.
        if (status.getValue().equals(DepreStatusEnum2.SUC.getValue())) {
            // 操作成功
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.SUCCESS, null);
        } else {
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, message);
        }
    }

}
