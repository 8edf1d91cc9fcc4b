/*
 * Deleting change bills does nothing when tax-side depreciation applies. Otherwise it updates the
 * business status of the real cards on each bill. For bills created from a change application, it
 * also sets that application's bizstatus back to A. The prepared field keys cover the real-card,
 * org and source fields these steps read.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * 变动单删除
 */
public class FaChangeDeleteOp extends AbstractBusyRecordServicePlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("realentry.realcard");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("realentry.realcard.masterid");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("sourceid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (isTaxDepre){
            return;
        }
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Updates each bill's realentry.realcard cards using the READY and CHG statuses passed
            // to FaModiRealStatsUtils.
            FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "realentry", "realcard",
                    BizStatusEnum.READY, BizStatusEnum.CHG);
        }

        //如果是变动申请来源,则将申请单业务状态重置为A
        List<Long>changeApplyIds=new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject obj:e.getDataEntities()) {
            // The getString result is compared with equals, so sourcetype must be loaded; it is
            // among the prepared fields. Bills with source type 6 contribute their sourceid.
            if(obj.getString("sourcetype").equals("6")){
                changeApplyIds.add(obj.getLong("sourceid"));
            }
        }

        // Applications are loaded in one batch, set to A and saved together. This is skipped when
        // no bill came from an application.
        if (!changeApplyIds.isEmpty()){
            DynamicObjectType changeApplyType = EntityMetadataCache.getDataEntityType("fa_change_apply");
            DynamicObject[] result = BusinessDataServiceHelper.load(changeApplyIds.toArray(), changeApplyType);
            for (DynamicObject obj:result){
                obj.set("bizstatus","A");
            }
            SaveServiceHelper.save(result);

        }

    }
}
