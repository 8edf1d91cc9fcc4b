/*
 * Audits restart bills. For each bill it updates the business status of the listed physical cards
 * between ready and restarting, and updates the linked data asset status. For entries of restart
 * type "2" that sit on the organization's main book, it copies the physical cards with the summed
 * cleared quantity added to assetamount. It then copies the financial cards in every book of the
 * organization. doFaOp runs these steps in order, because the physical-copy map it gets back is
 * passed into each financial copy and then written back into the entries as backrealcard before
 * the bill is saved.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.dataasset.DataAssetBizStatusEnum;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.handlers.FaReStartRealBillAuditCopyFinCardHandler;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillAuditValidator;

/**
 * 重启业务单据 -- 审核。将实物卡片版本入库，复制实物卡片为退出、复制财务卡片。
 */
public class FaReStartRealBillAuditOp extends FaReStartRealBillCommAuditOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaReStartRealBillAuditValidator());
    }


    /**
     * Called through the mutex helper that the parent starts in beginOperationTransaction, so it
     * runs inside the operation transaction for each bill in turn.
     */
    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // 维护一个orgId2MainBookMap 避免高频去跨服务获取主账簿
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        // Bills are processed and saved one at a time. A failure part-way leaves it to the
        // surrounding transaction to undo the bills already handled.
        for (DynamicObject reStartRealBill : dataEntities) {
            //更新实物卡片的业务状态
            FaModiRealStatsUtils.update_oneBill_bizStatus(reStartRealBill, "restartentity", "realcard", BizStatusEnum.READY, BizStatusEnum.RESTARTING);

            // Data asset status is moved in step with the physical card status just above it.
            FaModiRealStatsUtils.batchUpdateDataAssetBizStatus(reStartRealBill, BizStatusEnum.RESTARTING, DataAssetBizStatusEnum.READY);

            Long orgId = reStartRealBill.getLong("org.id");
            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            // Only the first bill of an organization fetches its main book. Later bills of the
            // same organization reuse the cached object, which carries depreuse and curperiod for
            // the copies.
            if(mainAssetBookDynObj == null){
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId,Fa.comma("id", "depreuse", "periodtype", "basecurrency", "curperiod"));
                orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
            }

            //实物卡片复制一版 复制为退出版本
            Map<Object, Object> realId2BakIdMap = copyRealCard4Restart(reStartRealBill, "audit", mainAssetBookDynObj);

            //按该组织下的每个账簿复制财务卡片
            DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
            // Each book of the organization gets its own financial card copy, using that book's
            // current period and depreciation use, not the main book's.
            for (DynamicObject assetBook : assetBooks) {
                this.copyFinCard4Restart(assetBook, reStartRealBill, realId2BakIdMap);
            }

            //重启分录回写退出实物卡片，然后保存单据
            DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
            for (DynamicObject reStartEntityDynObj : reStartEntity) {
                String restartType = reStartEntityDynObj.getString("restarttype");
                // The map is null when the bill has no exit-type entries on the main book. In that
                // case backrealcard is left untouched.
                if ("2".equals(restartType) && realId2BakIdMap != null) {//退库
                    Object bakRealId = realId2BakIdMap.get(reStartEntityDynObj.get("realcard.id"));
                    reStartEntityDynObj.set("backrealcard", bakRealId);
                }
            }
            // The save is what persists the backrealcard values set in the loop above.
            SaveServiceHelper.save(new DynamicObject[]{reStartRealBill});
        }
    }


    /**
     * 复制财务卡片
     *
     * @param bookDynObj
     * @param reStartRealBill
     * @param realCardMasterId2NewBackRealCardIdMap 实物卡片主ID:退出实物卡片ID
     */
    protected void copyFinCard4Restart(DynamicObject bookDynObj,
                                       DynamicObject reStartRealBill,
                                       Map<Object, Object> realCardMasterId2NewBackRealCardIdMap) {
        // A bill without restart entries copies no financial cards for this book.
        DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
        if (reStartEntity == null || reStartEntity.size() == 0) {
            return;
        }
        //key-实物卡片主Id value-重启分录中该卡片的分录数据
        Map<Long, List<DynamicObject>> realCardMasterId2ReStartEntityDynObjListMap = new HashMap<>(reStartEntity.size());
        // 按实物卡片主Id汇总重启分录
        for (DynamicObject reStartEntityDynObj : reStartEntity) {
            // Groups the entries by physical card master id, so a card named in several entries is
            // copied once. The handler still sees all of that card's entries.
            Long longRealCardMasterId = reStartEntityDynObj.getLong(Fa.id("realcard"));
            List<DynamicObject> dynObjList = realCardMasterId2ReStartEntityDynObjListMap.get(longRealCardMasterId);
            if (Objects.isNull(dynObjList)) {
                dynObjList = new ArrayList<>(16);
                realCardMasterId2ReStartEntityDynObjListMap.put(longRealCardMasterId, dynObjList);
            }
            dynObjList.add(reStartEntityDynObj);
        }

        // The book's current period becomes the period of the copied financial cards.
        Long reStartPeriodId = bookDynObj.getLong("curperiod");
        Long depUseId = bookDynObj.getLong("depreuse");
        Set<Long> realCardMasterIdSet = realCardMasterId2ReStartEntityDynObjListMap.keySet();//要复制的卡片

        FaReStartRealBillAuditCopyFinCardHandler faReStartRealBillAuditCopyFinCardHandler = new FaReStartRealBillAuditCopyFinCardHandler(realCardMasterId2ReStartEntityDynObjListMap, "audit");
        // Passes the array of card master ids together with the physical-copy map, so the
        // financial copies can be tied to the new exit physical cards. The map may be null.
        FaFinCardDaoFactory.getInstance().copyFinCards(reStartPeriodId, depUseId, realCardMasterIdSet.toArray(), faReStartRealBillAuditCopyFinCardHandler, null, realCardMasterId2NewBackRealCardIdMap);
    }


    /**
     * 复制退出类型的实物卡片，返回实物卡片主ID:退出实物卡片ID
     *
     * @param reStartRealBill
     * @return
     */
    protected Map<Object, Object> copyRealCard4Restart(DynamicObject reStartRealBill, String operType,
                                                       DynamicObject mainAssetBookDynObj) {
        DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
        // Callers treat the null return as "no exit cards were copied".
        if (reStartEntity == null || reStartEntity.size() == 0) {
            return null;
        }

        //0.组装好数据
        DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org");
        Long orgId = orgDynObj.getLong("id");
        // Only entries whose depreciation use equals this main-book value are counted. Entries on
        // other books are skipped, so a card's cleared quantity is not counted twice.
        Long mainDepreUseId = mainAssetBookDynObj.getLong("depreuse");

        //1.汇总各实物卡片的重启清理数量
        Map<Long, BigDecimal> realCapkClearCount = new HashMap<>(reStartEntity.size());

        // 实物卡片主Id - 重启清理数量之和
        for (DynamicObject reStartEntityDynObj : reStartEntity) {
            String restartType = reStartEntityDynObj.getString("restarttype");
            Long realCardMasterId = reStartEntityDynObj.getLong(Fa.id("realcard"));
            Long entryDepreUseId = reStartEntityDynObj.getLong(Fa.id("entitydepreuse"));

            //只汇总退出类型且为主账簿的分录
            if ("2".equals(restartType) && mainDepreUseId.longValue() == entryDepreUseId.longValue()) {
                // Keyed by physical card master id. A card seen for the first time starts from
                // zero.
                BigDecimal restClearQty = realCapkClearCount.get(realCardMasterId);
                if (Objects.isNull(restClearQty)) {
                    restClearQty = BigDecimal.ZERO;
                }
                // Adds this entry's restclearqty to the card's running total. For example, two
                // exit entries for one card with 3 and 2 give 5.
                restClearQty = restClearQty.add(reStartEntityDynObj.getBigDecimal("restclearqty"));
                realCapkClearCount.put(realCardMasterId, restClearQty);
            }
        }
        //没有退出分录的话，不做操作直接返回。
        if (realCapkClearCount.size() == 0) {
            // Every entry was either not type "2" or not on the main book, so no physical card is
            // copied.
            return null;
        }
        Date restartDate = reStartRealBill.getDate("restartdate");
        Long billId = reStartRealBill.getLong("id");
        // The new card version is dated on the restart date and records this bill and its entity
        // name as its source.
        FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
        cardVersionParameter.setAccountdate(restartDate);
        cardVersionParameter.setSrcbillid(billId);
        cardVersionParameter.setSrcbillentityname("fa_restartrealbill");
        //复制卡片时按被清理的数量之和调整assetamount
        IBizSetCardDataHandler handler = this.getClearPartNumCardHandler(realCapkClearCount, operType);

        // Copies only the cards that have a summed quantity. The handler adds that sum to each
        // copy's assetamount, and the result maps each card to its copy's id.
        Map<Object, Object> realId2BakIdMap = rCardDao.copyCards(realCapkClearCount.keySet().toArray(), handler, orgId, null, cardVersionParameter);

        return realId2BakIdMap;
    }
}
