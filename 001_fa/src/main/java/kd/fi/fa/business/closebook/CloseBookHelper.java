/*
 * Builds an unsaved fa_closeopenbookrecord object that records a book, period, org, depreciation
 * use and operation status, together with a new global ID, the current user and the current time.
 */
package kd.fi.fa.business.closebook;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>封帐单操作帮助工具类</p>
 *
 */
public class CloseBookHelper {

    public static DynamicObject buildLogInfo(Object assetId, Object curPeriodId, Object orgId, Object depreUseId,
                                             Object optStatus) {
        DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("fa_closeopenbookrecord");
        Long id = DB.genGlobalLongId();
        logInfo.set("id", id);
        logInfo.set("assetbook_id", assetId);
        logInfo.set("closedperiod_id", curPeriodId);
        logInfo.set("org_id", orgId);
        logInfo.set("depreuse_id", depreUseId);
        logInfo.set("optstatus", optStatus);
        // Only the String "1" marks success. An Integer 1, null or any other value records F.
        if ("1".equals(optStatus)) {
            logInfo.set("closingstatus", "S");// 成功
        } else {
            logInfo.set("closingstatus", "F");// 失败
        }
        logInfo.set("creator_id", RequestContext.get().getCurrUserId());
        logInfo.set("createtime", new Date());
        return logInfo;
    }
}
