package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;

/**
 * 资产操作日志 (fa_operation_log): one record per run of a depreciation, split or period close,
 * with its status and the error detail of a failure.
 */
public class FaOperationLogUtils {

    public static final String ENTITY_NAME = "fa_operation_log";

    /** Records a started operation (status RUNNING) and returns the record id. */
    public static Long insertOperationLog(FaOperationLogInsertPo po) {
        return insertOperationLog(po, FaOperationStatusEnum.RUNNING, null);
    }

    /** Records an operation with its final status and detail, and returns the record id. */
    public static Long insertOperationLog(FaOperationLogInsertPo po, FaOperationStatusEnum status, String detail) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        Long id = DB.genGlobalLongId();
        log.set("id", id);
        log.set("org", po.getOrg());
        log.set("depreuse", po.getDepreUse());
        log.set("assetbook", po.getAssetBook());
        log.set("period", po.getPeriod());
        log.set("cardcount", po.getCardCount());
        log.set("source", po.getSource());
        log.set("params", po.getParams());
        log.set("optype", po.getOpType().name());
        log.set("status", status.name());
        log.set("detail", detail);
        log.set("creator_id", RequestContext.get().getCurrUserId());
        Date now = new Date();
        log.set("createtime", now);
        if (status != FaOperationStatusEnum.RUNNING) {
            log.set("endtime", now);
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return id;
    }

    /** Sets the final status and detail of a recorded operation. */
    public static void updateOperationLog(Long logId, FaOperationStatusEnum status, String detail) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY_NAME);
        log.set("status", status.name());
        log.set("detail", detail);
        log.set("endtime", new Date());
        SaveServiceHelper.update(new DynamicObject[] {log});
    }
}
