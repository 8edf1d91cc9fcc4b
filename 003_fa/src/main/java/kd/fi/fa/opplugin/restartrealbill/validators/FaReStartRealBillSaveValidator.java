/*
 * Checks restart bills when they are saved. For each bill it requires at least one entry row and
 * an asset book for the org, caching books per org id, and throws if none is found. It checks the
 * restart date against the current period of every book of the org. When the operation key is
 * submit and the date check passed, it also rejects books whose mxcloseperiod id is not below
 * their curperiod id. Last, it checks that partly cleared cards in the entries are restarted from
 * the latest clearing date backward.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * desc: 重启单-保存校验器
 */
public class FaReStartRealBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<Long,DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        //校验每笔单据的基本信息
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //重启单分录不能为空
            int entrySize = dataEntity.getDataEntity().getDynamicObjectCollection("restartentity").size();
            // An empty entry list only adds an error, and validation goes on. The part-clear check
            // later returns early because its map is empty.
            if(entrySize==0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("重启单分录不能为空。", "FaReStartRealBillSaveValidator_4",
                        "fi-fa-opplugin"));
            }
            DynamicObject reStartRealBill = dataEntity.getDataEntity();
            DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org");
            Long orgId = orgDynObj.getLong("id");
            String orgName = orgDynObj.getString("name");

            DynamicObject mainBook =  orgId2MainBookMap.get(orgId);
            if (Objects.isNull(mainBook)){
                // Unlike the audit check, this lookup passes no field list. The book is only
                // tested for null here.
                mainBook = FaBizUtils.getAsstBookByOrg(orgId);
                if (Objects.nonNull(mainBook)){
                    orgId2MainBookMap.put(orgId, mainBook);
                }
            }
            if(Objects.isNull(mainBook)){
                throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。","FaReStartRealBillAuditValidator_0",
                        "fi-fa-opplugin"),orgName));
            }

            DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
            // Every book of the org is queried once and reused below. It feeds both the date check
            // and the closed-period loop.
            String bookNames =  FaOpUtils.checkAssetBookDate(assetBookObjs, dataEntity.getDataEntity(), "restartdate");
            if (!bookNames.isEmpty()){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("记账日期不在账簿“%s”当前期间。", "FaReStartRealBillAuditValidator_3",
                        "fi-fa-opplugin"), bookNames));
            }else if ("submit".equals(this.getOperateKey())){
                for (DynamicObject book : assetBookObjs){
                    long curPeriodId = book.getLong(Fa.id("curperiod"));
                    long mxClosePeriodId = book.getLong(Fa.id("mxcloseperiod"));
                    // An error is added for each book that meets this test. A bill can therefore
                    // get the same message more than once.
                    if (mxClosePeriodId >= curPeriodId){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。", "FaOpCommomTis_1", "fi-fa-opplugin"));
                    }

                }
            }

            //部分清理的资产，只能按清理单记账日期倒序依次重启
            checkCanRestartPartClearRealCard(reStartRealBill,dataEntity);
        }

    }

    /**
     * 校验部分清理的资产是否按清理单记账日期倒序依次重启
     * @param reStartRealBill 重启单
     * @param dataEntity 校验数据
     */
    private void checkCanRestartPartClearRealCard(DynamicObject reStartRealBill,ExtendedDataEntity dataEntity) {
        // The helper fills this map as a second output, mapping card id to asset number. It is
        // used only to name cards in the error.
        Map<Long,String> partClearRealCardId2NumberMap = new HashMap<>(16);
        DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
        //重启单主单分录数据
        Map<Long, Set<Date>> entityPartClearRealCardId2ClearBillBizDateSetMap = getEntityPartClearRealCardId2ClearBillBizDateSetMap(partClearRealCardId2NumberMap, reStartEntity);
        // An empty map means the bill has no entry rows. The database query below is then skipped.
        if (entityPartClearRealCardId2ClearBillBizDateSetMap.isEmpty()) {
            return ;
        }
        //取出资产id 查询待清理的清理明细记账日期
        Set<Long> partClearRealCardIdSet = entityPartClearRealCardId2ClearBillBizDateSetMap.keySet();
        Map<Long, Set<Date>> allPartClearRealCardId2ClearBillBizDateSetMap = getAllPartClearRealCardId2ClearBillBizDateSetMap(partClearRealCardIdSet);
        Set<String> numberSet = new HashSet<>(16);
        for (Map.Entry<Long, Set<Date>> map : allPartClearRealCardId2ClearBillBizDateSetMap.entrySet()) {
            Long partClearRealCardId = map.getKey();
            Set<Date> clearBillBizDateSet = entityPartClearRealCardId2ClearBillBizDateSetMap.get(partClearRealCardId);
            if(Objects.isNull(clearBillBizDateSet) || clearBillBizDateSet.isEmpty()){
                continue;
            }
            // The set is a TreeSet ordered by Date, so its first element is the earliest clearing
            // date being restarted in this bill.
            Date entityMinClearBillBizDate = clearBillBizDateSet.iterator().next();
            //资产总的被清理
            Set<Date> dateSet = map.getValue();
            // This collects every ready clearing date at or after that earliest date. Removing the
            // bill's own dates leaves those skipped. For example, with ready dates d1<d2<d3 and
            // only d2 in the bill, {d2,d3} minus {d2} leaves {d3}, so the card is reported. With
            // only d3 in the bill, nothing is left and the card passes.
            Set<Date> shouldAllReStartClearBillSet = new TreeSet<>(Date::compareTo);
            for (Date date : dateSet) {
                //如果所有清理单时间大于 单据里面最早的，那么一定要在单据内都进行
                if (date.compareTo(entityMinClearBillBizDate) >= 0) {
                    shouldAllReStartClearBillSet.add(date);
                }
            }
            shouldAllReStartClearBillSet.removeAll(clearBillBizDateSet);
            if (shouldAllReStartClearBillSet.isEmpty()) {
                continue;
            }
            String number = partClearRealCardId2NumberMap.get(partClearRealCardId);
            // numberSet is a HashSet, so each card is named once. The order of numbers in the
            // message is not fixed.
            numberSet.add(number);

        }

        if (numberSet.size()>0){
            String allNumber = String.join("，", numberSet);
            String msgCaption = ResManager.loadKDString("资产编码“%1$s”，只能按清理单记账日期倒序依次重启。",
                    "FaReStartRealBillSaveValidator_3", "fi-fa-opplugin", new Object[0]);
            // All failing cards of one bill go into a single error, joined with a full-width
            // comma.
            this.addErrorMessage(dataEntity,String.format(msgCaption, allNumber));
        }
    }

    private Map<Long, Set<Date>> getAllPartClearRealCardId2ClearBillBizDateSetMap(Set<Long> partClearRealCardIdSet) {
        List<QFilter> qFilterList = new ArrayList<>();
        // Only clear details whose card master id is among the bill's cards and whose bizstatus is
        // READY are read.
        qFilterList.add(new QFilter("realcard.masterid","in",partClearRealCardIdSet));
        qFilterList.add(new QFilter("bizstatus","=", ClearBizStatus.READY));
        String selectFields = Fa.comma("realcard.masterid","bizdate");
        DynamicObjectCollection dynObjColl = QueryServiceHelper.query("fa_cleardetail_base",
                selectFields, qFilterList.toArray(new QFilter[0]));
        Map<Long, Set<Date>> map = new HashMap<>(16);
        for(DynamicObject dynObj : dynObjColl){
            long realCardId = dynObj.getLong("realcard.masterid");
            Date bizDate = dynObj.getDate("bizdate");
            // The dates are grouped per card master id. The TreeSet drops equal dates and keeps
            // them in ascending order for the caller.
            Set<Date> dateSet = map.get(realCardId);
            if (Objects.isNull(dateSet)) {
                dateSet = new TreeSet<>(Date::compareTo);
            }
            dateSet.add(bizDate);
            map.put(realCardId,dateSet);
        }
        return map;
    }


    /**
     * 获取已被清理的资产（部分清理）
     */
    private  Map<Long, Set<Date>>  getEntityPartClearRealCardId2ClearBillBizDateSetMap(Map<Long,String> partClearRealCardId2NumberMap,DynamicObjectCollection reStartEntity) {
        Map<Long, Set<Date>> map = new HashMap<>(reStartEntity.size());
        for (DynamicObject entityDynObj : reStartEntity) {
            DynamicObject realCardDyn = entityDynObj.getDynamicObject("realcard");
            // The card's primary key becomes the map key. It is later matched against the master
            // ids returned by the clear-detail query.
            Long realCardId = Long.parseLong(realCardDyn.getPkValue().toString());
            String realCardAssetNumber = realCardDyn.getString("number");
            partClearRealCardId2NumberMap.put(realCardId,realCardAssetNumber);
            // The date comes from the clear detail referenced by the row. Several rows for one
            // card add several dates to that card's set.
            Date clearBillBizDate = entityDynObj.getDynamicObject("clearbilldetailid").getDate("bizdate");
            Set<Date> clearBillBizDateSet = map.get(realCardId);
            if(Objects.isNull(clearBillBizDateSet)){
                clearBillBizDateSet = new TreeSet<>(Date::compareTo);
            }
            clearBillBizDateSet.add(clearBillBizDate);
            map.put(realCardId,clearBillBizDateSet);
        }
        return map;
    }
}
