/*
 * Deletes restart bills. Loads the restart entry fields, and, unless this is a tax-depreciation
 * run, uses the period-close lock parent's transaction step to reset the business status of the
 * cards on each bill. It also resets the clear/restart status of related records between the
 * delete and ready states, then clears the cached restart bills.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * 重启业务单据-删除
 */
public class FaReStartRealBillDeleteOp extends AbstractPcLockOperationServicePlugIn {
    public FaReStartRealBillDeleteOp() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("restartdate");
        fieldKeys.add("org");
        fieldKeys.add("reason");
        fieldKeys.add("restartentity");
        fieldKeys.add("entitydepreuse");
        fieldKeys.add("assetqty");
        fieldKeys.add("clearbillid");
        fieldKeys.add("realcard");
        fieldKeys.add("clearbilldetailid");
        fieldKeys.add("restclearqty");
        fieldKeys.add("restassetvalue");
        fieldKeys.add("restaddupdepre");
        fieldKeys.add("restdecval");
        fieldKeys.add("restpreresidualval");
        fieldKeys.add("addeddepre");
        fieldKeys.add("addeddepreamount");
        fieldKeys.add("restarttype");
        fieldKeys.add("addchangemode");
        fieldKeys.add("restartperiod");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Tax-depreciation runs skip the status rollback and the cache clearing completely.
        if (isTaxDepre) {
            return;
        } else {
            super.beginOperationTransaction(e);
            DynamicObject[] dynObjArray = e.getDataEntities();
            // Each bill to be deleted first has its listed physical cards set back between the
            // ready and restarting states.
            for (DynamicObject dynObj : dynObjArray) {
                //删除单据后，回退相关卡片的业务状态
                FaModiRealStatsUtils.update_oneBill_bizStatus(dynObj, "restartentity", "realcard", BizStatusEnum.READY, BizStatusEnum.RESTARTING);
                // Status changes linked to clearing and restarting are moved between the delete
                // and ready states for the same bill.
                FaModiRealStatsUtils.update_clearRestartBill_DeleteBizStatus(dynObj, BizStatusEnum.DELETE, BizStatusEnum.READY);
            }
            // Clears cached restart bills so that deleted bills are not served from the cache.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_restartrealbill");
            cacheManager.removeByDt();
        }
    }

    @Override
    protected void setPcLockCofig() {
        // Uses the same clear-detail lock configuration as the audit operations.
        super.pcLockCofigBillNoList.add("FA_CLEARDETAIL_BASE_CONFIG_01");
    }
}
