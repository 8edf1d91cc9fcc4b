/*
 * Checks that every post-split card row on each split bill has expected usage and accumulated
 * workload that fit its depreciation method and workload unit. Unless the tax-depreciation switch
 * applies to the batch, it first loads the depreciation methods of the financial cards behind all
 * source-card rows in one query. It then walks each before-split entry and its post-split rows.
 * Source-card rows take their values from the financial card, and new-card rows take them from the
 * row's own aft_ fields. Each row that fails the shared checker adds one error to its bill, naming
 * the depreciation use and the row number.
 */
package kd.fi.fa.opplugin.split;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.common.util.Fa;

public class FaSplitCardBillWorkLoadValidator extends AbstractValidator {
    @Override
    public void validate() {
        // When the switch reports true for these bills, the method returns at once, so no workload
        // check runs and no error is added.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(dataEntities);
        if (isTaxDepre) {
            return;
        }
        // 取拆分后源卡片对应财务卡片的折旧方法
        Map<Long, DynamicObject> finCardId2DepreMethodTypeMap = getFinCardId2DepreMethodTypeMap();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection assetSplitBefEntry = splitBill.getDynamicObjectCollection("assetsplitentry");

            for (DynamicObject assetSplitBefDynObj : assetSplitBefEntry) {
                String depreuseName = assetSplitBefDynObj.getString(Fa.dot("bef_depreuse", "name"));
                //拆分后折旧用途明细分录
                DynamicObjectCollection aftSplitEntryDynObjColl = assetSplitBefDynObj.getDynamicObjectCollection("subassetsplitentry");
                // Restarts at 1 for each before-split entry and counts every post-split row,
                // source or new, so the third row under any entry reports 3.
                int i = 1;// 拆分后新卡片分录的行号
                for (DynamicObject aftSplitDynObj : aftSplitEntryDynObjColl) {
                    boolean isSourceCard = aftSplitDynObj.getBoolean("issourcecard");
                    Object depreMethodObj;
                    Object workLoadUnitObj;
                    Object preUsingAmountObj;
                    Object depredAmountObj;
                    // Stays null for new-card rows, so only source-card rows pass a card number to
                    // the checker and reach the number-stripping step below.
                    Object numberObj = null;
                    if (isSourceCard) {
                        DynamicObject finCard = aftSplitDynObj.getDynamicObject("aft_fincard");
                        // The map is keyed by Long, so the card's primary key must be a Long for
                        // this lookup to hit; a card missing from the map gives a null method
                        // here.
                        depreMethodObj = finCardId2DepreMethodTypeMap.get((Long) finCard.getPkValue());
                        workLoadUnitObj = finCard.get("workloadunit");
                        preUsingAmountObj = finCard.get("preusingamount");
                        depredAmountObj = finCard.get("depredamount");
                        numberObj = finCard.get("number"); // 卡片编号，用于提示错误信息
                    } else {
                        depreMethodObj = aftSplitDynObj.get("aft_depremethod");
                        workLoadUnitObj = aftSplitDynObj.get("aft_workloadunit");
                        preUsingAmountObj = aftSplitDynObj.get("aft_preusingamount");
                        depredAmountObj = aftSplitDynObj.get("aft_depredamount");
                    }
                    //检核预计使用量和累计工作量
                    Set<String> errorMsgSet = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(depreMethodObj, workLoadUnitObj, preUsingAmountObj, depredAmountObj, numberObj);
                    if (errorMsgSet.size() > 0) {
                        // All messages for one row are joined with semicolons, so each failing row
                        // adds exactly one error to the bill.
                        String errorMsg = String.join(";", errorMsgSet);
                        // 如果既是分拆卡片又是新卡片，每个错误提示前面都会有卡片编号，因此在拼接后需要删除卡片编号
                        if (numberObj != null && StringUtils.isNotEmpty(numberObj.toString())) {
                            errorMsg = errorMsg.replace(numberObj.toString(), "");
                        }
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途：%1$s，拆分后卡片第%2$s行：%3$s。", "FaSplitCardBillWorkLoadValidator_0",
                                        "fi-fa-opplugin", new Object[0]), depreuseName, i, errorMsg));
                    }
                    // Advances whether or not the row failed, which keeps the number tied to the
                    // row's position.
                    i++;
                }
            }
        }
    }

    /**
     * Gathers the primary keys of the financial cards on source-card rows across all bills, then
     * loads only id and depremethod from fa_card_fin in a single query. It returns a map from card
     * id to its depreciation method object, which validate reads for source-card rows.
     */
    private Map<Long, DynamicObject> getFinCardId2DepreMethodTypeMap() {
        List<Object> finCardIdList = new ArrayList<Object>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection assetSplitBefEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject assetSplitBefDynObj : assetSplitBefEntry) {
                //拆分后折旧用途明细分录
                DynamicObjectCollection aftSplitEntryDynObjColl = assetSplitBefDynObj.getDynamicObjectCollection("subassetsplitentry");
                for (DynamicObject aftSplitDynObj : aftSplitEntryDynObjColl) {
                    boolean isSourceCard = aftSplitDynObj.getBoolean("issourcecard");
                    if (isSourceCard) {
                        DynamicObject finCard = aftSplitDynObj.getDynamicObject("aft_fincard");
                        Object pkValue = finCard.getPkValue();
                        finCardIdList.add(pkValue);
                    }
                }
            }
        }
        Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>(16);
        // With no source-card rows it skips the query and returns the empty map.
        if (finCardIdList.size() == 0) {
            return map;
        }
        String selectFields = Fa.comma("id", "depremethod");
        QFilter qFilter = new QFilter("id", "in", finCardIdList);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fa_card_fin", selectFields, qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            long k = dynamicObject.getLong("id");
            map.put(k, dynamicObject.getDynamicObject("depremethod"));
        }
        return map;
    }

}
