/*
 * Reopens one asset book. It saves a close-book log of type REOPEN for the book's current period,
 * then moves the book's mxcloseperiod back by one period, and reports the outcome as a CheckResult
 * keyed by the book's id. A failure in either step becomes a failed result whose message names the
 * organisation, depreciation use and period.
 */
package kd.fi.fa.business.closebook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.fa.business.closebook.enums.FaOptStatusEnum;

/**
 * 反关账任务：记录反关账日志并回退最大关账期间
 *
 */
public class OpenBookTask<T>  implements ICheckTask {

    private static final Log logger = LogFactory.getLog(OpenBookExecutor.class);

    private DynamicObject bookEntity;

    public OpenBookTask(DynamicObject obj) {
        this.bookEntity = obj;
    }

    @Override
    public T call() throws Exception {

        CheckResult cr = new CheckResult();

        Object id = bookEntity.getPkValue();
        // These reads run before the try, so a missing reference or an id that is not a Long
        // escapes call as an exception instead of becoming a failed result.
        Long periodId = (Long)bookEntity.getDynamicObject("curperiod").getPkValue();
        Long startPeriodId = (Long)bookEntity.getDynamicObject("startperiod").getPkValue();
        Object orgId = bookEntity.getDynamicObject("org").getPkValue();
        Object depreUseId = null;
        // depreuse may be loaded as a referenced object or as a raw id value; a raw value is
        // parsed from its string form into a Long.
        if (bookEntity.get("depreuse") instanceof DynamicObject) {
            depreUseId = bookEntity.getDynamicObject("depreuse").getPkValue();
        }else{
            depreUseId = Long.parseLong(bookEntity.get("depreuse").toString());
        }

        try {
            // 创建关账日志
            DynamicObject newLogObj = CloseBookHelper.buildLogInfo(id, periodId, orgId, depreUseId, FaOptStatusEnum.REOPEN.getType());
            // The log is saved before the period update, and it is not removed here if that update
            // then fails.
            SaveServiceHelper.save(new DynamicObject[]{newLogObj});
            //更新最大关账期间
            updateMXPeriod(id, periodId, startPeriodId);
            cr.setSuccess(true);
        }catch(Exception ex){
            String msgTemplate = ResManager.loadKDString("核算组织\"%1$s\"、折旧用途\"%2$s\"%3$s反关账失败, 请查看日志。", "FOpenBookTask_0", "fi-fa-business");
            String orgName = bookEntity.getString("org.name");
            String depreUseName = bookEntity.getString("depreuse.name");
            String curPeriodName = bookEntity.getString("curperiod.name");
            String mMsg = String.format(msgTemplate, orgName, depreUseName, curPeriodName);
            cr.setDescription(mMsg);
            cr.setSuccess(false);
            logger.error("反关账--更新最大期间失败：" + ex);
        }

        cr.setID(id);
        return (T)cr;
    }

    private void updateMXPeriod(Object assetBookId, Long curPeriodId, Long startPeriodId){
        try {
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            // At the start period there is no earlier closed period, so mxcloseperiod is reset to
            // 0; otherwise it becomes the id of the period before curPeriodId.
            if(curPeriodId.compareTo(startPeriodId) == 0){
                bookObj.set("mxcloseperiod", 0);
            }else {
                DynamicObject prePeriod = PeriodUtil.getPreviousPeriod(curPeriodId, false);
                bookObj.set("mxcloseperiod", prePeriod.get("id"));
            }
            SaveServiceHelper.save(new DynamicObject[]{bookObj});
        }catch(Exception ex){
            logger.error("关账--更新最大期间失败：", ex);
            // The exception is rethrown wrapped so that the catch in call records the failure and
            // builds the message.
            throw new RuntimeException(ex);
        }
    }
}
