/*
 * Validates the unaudit of data asset cards. It locks every card in the batch under the same
 * "dataasset_mdf"/"detailmodify" mutex that the push-down to asset cards uses, and flags each card
 * it could not lock. It then flags cards that an fa_asset_card already points back to through
 * srcbillid, and finally releases the locks it took. The lock is held only while validation runs,
 * so it catches a modification in progress but does not block one afterwards.
 */
package kd.fi.fa.opplugin.dataasset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;

public class DataAssetUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> dataObjIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The primary key is parsed from its string form; a key that is not numeric would
            // throw NumberFormatException.
            dataObjIds.add(Long.parseLong(dataEntity.getBillPkId().toString()));
        }
        // 加锁定
        Set<Long> locks = FaMutexRequireUtil.requireMutexBatch("fa_dataasset_card", dataObjIds, "dataasset_mdf", "detailmodify");
        // 校验是否加锁成功
        Map<Long, String> dataAssetMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = Long.parseLong(dataEntity.getBillPkId().toString());
            String billNo = dataEntity.getBillNo();
            dataAssetMap.put(id,billNo);
            // A card that could not be locked gets this error but is still included in the
            // downstream check below.
            if(!locks.contains(id)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前数据资产正在修改或失效，请稍后再试。",
                        "DataAssetUnAuditValidator_0", "fi-fa-opplugin", new Object[0]));
            }
        }
        // 是否存在下游单据
        DynamicObjectCollection assetCards = QueryServiceHelper.query("fa_asset_card", "srcbillid",
                new QFilter[]{new QFilter("srcbillid","in",dataAssetMap.keySet())});
        Set<Long> srcBillIds = new HashSet<>(assetCards.size());
        for (DynamicObject assetCard : assetCards) {
            srcBillIds.add(assetCard.getLong("srcbillid"));
        }
        if(srcBillIds.size() > 0){
            for (ExtendedDataEntity dataEntity : dataEntities) {
                long id = Long.parseLong(dataEntity.getBillPkId().toString());
                if(srcBillIds.contains(id)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在下游单据。",
                            "DataAssetUnAuditValidator_1", "fi-fa-opplugin", new Object[0]));
                }
            }
        }
        // 解锁
        FaMutexRequireUtil.batchRelease("fa_dataasset_card", locks, "dataasset_mdf", "detailmodify");
    }
}
