/*
 * Abandon operation for asset requisition, transfer, drawback and repair-application bills. A
 * validator reports every bill not in status A; executeOperate marks each bill D, releases the
 * asset cards held by the bill according to its entity name, and then saves all bills in one call.
 * preparePropertys loads the status and each entry's card reference so these steps can read them.
 */
package kd.fi.fa.mservice.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaBizCtrSource;
import kd.fi.fa.business.utils.FaBizCtrUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;

public class FaAbandonAssetOpService extends EntityOperateService {

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // Each entry list is loaded together with its card field, because the matching
        // executeOperate branch reads that field.
        fieldKeys.add("billstatus");
        fieldKeys.add("entryentity");
        fieldKeys.add(Fa.dot(new String[]{"entryentity", "real_card"}));

        fieldKeys.add("assettransferentry");
        fieldKeys.add(Fa.dot(new String[]{"assettransferentry", "realcard"}));

        fieldKeys.add("assetdrawbackentry");
        fieldKeys.add(Fa.dot(new String[]{"assetdrawbackentry", "realcard"}));

        fieldKeys.add("entryentity");
        fieldKeys.add(Fa.dot(new String[]{"entryentity", "realcard"}));

    }

    /**
     * Adds one error per bill whose billstatus is not A, using the localized abandon message.
     */
    protected void addDefaultValidator(final List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);
        validators.add(new AbstractValidator() {
            public void validate() {
                for(ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String billStatus = bill.getString("billstatus");
                    if (!billStatus.equals(BillStatus.A.toString())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的单据才允许废弃。", "FaAbandonAssetOpService_0", "fi-fa-mservice", new Object[0]));
                    }
                }
            }
        });
    }

    protected void executeOperate(DynamicObject[] dataEntities) {
        for(DynamicObject bill : dataEntities){
            // The entity name, not a field, selects which entry and card field to process; other
            // entity names only get the status change.
            String billFromId = bill.getDataEntityType().getName();
            //状态->D-废弃
            bill.set("billstatus", BillStatus.D.toString());

            //恢复资产卡片业务状态
            switch (billFromId){
                case "fa_asset_requisition":
                    // Requisition, transfer and drawback bills restore their cards' business
                    // status, passing READY and the in-progress status that matches the bill type.
                    FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "entryentity", "real_card", BizStatusEnum.READY, BizStatusEnum.COLLECTING);
                    break;
                case "fa_asset_transfer_admin":
                    FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "assettransferentry", "realcard", BizStatusEnum.READY, BizStatusEnum.TRANSFERING);
                    break;
                case "fa_asset_drawback_admin":
                    FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "assetdrawbackentry", "realcard", BizStatusEnum.READY, BizStatusEnum.DRAWBACKING);
                    break;
                case "fa_apply_repair_admin":
                    // Repair applications end business control on their cards instead of changing
                    // a card status.
                    updateBizCtr(bill, "entryentity", "realcard", "fa_apply_repair");
                    break;
            }
        }
        // One save persists the new status of every bill after all card updates are done.
        SaveServiceHelper.save(dataEntities);

    }

    /**
     * 更新业务管控,更新单据类
     * @param bill 单据
     * @param realEntity 执行实体
     * @param realField 实体内执行字段
     * @param curBillentityname 当前单据实体名
     */
    private void updateBizCtr(DynamicObject bill, String realEntity, String realField, String curBillentityname) {
        //筛选卡片主键
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(realEntity);
        // A set, so a card appearing in several rows is passed once; rows without a card are
        // skipped. The card's masterid identifies it for business control.
        Set<Long> rMasterIdSet = new HashSet<>();
        for(final DynamicObject entry:entries){
            DynamicObject realDo = entry.getDynamicObject(realField);
            if(realDo != null){
                rMasterIdSet.add(realDo.getLong("masterid"));
            }
        }
        /* *************************1、结束业务管控************************* */
        //移除业务管控卡片日志
        //筛选当前单据主键
        Long curSourceId = (Long)bill.getPkValue();
        List<FaBizCtrSource> fromSourceList = new ArrayList<>(1);
        // The current bill is the only source whose control is ended.
        fromSourceList.add(new FaBizCtrSource(curSourceId,  curBillentityname));

        // A target id of 0 and the NOENTITYNAME entity name stand in place of a following bill, so
        // no bill takes over the control.
        Long toSourceId = 0L;
        //结束业务管控
        String toSourceEntityName = "NOENTITYNAME";
        FaBizCtrUtils.batchUpdateBizCtrForBill(rMasterIdSet, fromSourceList, toSourceId, toSourceEntityName);
    }

}
