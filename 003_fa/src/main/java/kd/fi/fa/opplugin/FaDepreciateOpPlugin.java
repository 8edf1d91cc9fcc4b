/*
 * Runs asset-book depreciation inside the operation transaction, one book at a time. The presence
 * of the "fromFaDepreEditPlugin" option variable picks the manual daily-depreciation call;
 * otherwise the synchronous call runs, and both receive the book's primary key and "org.id". A
 * failure on one book is logged and added to the operation result as an error for that key, and
 * the loop moves on to the next book.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.depretask.FaDailyDepreTask;

/**
 * 执行资产账簿折旧
 */
public class FaDepreciateOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FaDepreciateOpPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] assetBooks = e.getDataEntities();
        for (DynamicObject assetBook : assetBooks) {
            depreciate(assetBook);
        }
    }

    private void depreciate(DynamicObject assetBook) {
        String assetBookName = assetBook.getString("name");
        Object pkValue = assetBook.getPkValue();
        try {
            logger.info(assetBookName + ": 开始执行折旧");
            OperateOption option = getOption();
            // Only the presence of the variable is tested, not its value.
            boolean userInvoke = option.containsVariable("fromFaDepreEditPlugin");
            if (userInvoke) {
                // 手动执行
                new FaDailyDepreTask().doExecute(true, pkValue, true, assetBook.get("org.id"));
            } else {
                // 系统自动执行，同步执行
                FaDailyDepreTask.synExecuteDailyDepre(Boolean.TRUE, pkValue, assetBook.get("org.id"));
            }
            logger.info(assetBookName + ": 执行折旧成功");
        } catch (Exception e) {
            logger.info("折旧异常：", e);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            errorInfo.setPkValue(pkValue);
            errorInfo.setMessage(e.toString());
            // A business exception supplies its plain message; other exceptions keep the toString
            // form, which includes the class name.
            if (e instanceof KDBizException) {
                errorInfo.setMessage(e.getMessage());
            }
            operationResult.addErrorInfo(errorInfo);
        }
    }
}
