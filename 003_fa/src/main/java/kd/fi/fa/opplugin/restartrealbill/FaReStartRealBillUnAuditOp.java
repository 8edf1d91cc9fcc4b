/*
 * Un-audit operation for restart bills. For each bill it moves the real cards from RESTARTING back
 * to READY and updates the data asset status. It then restores partly restarted real cards from
 * their backups, and for every asset book of the org restores financial cards at the book's
 * current period. Full-restart entries with a clear-all period also get their cards restored at
 * that period and split sums deducted. Partial entries lose their backup card link before each
 * bill is saved on its own.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.dataasset.DataAssetBizStatusEnum;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.restartrealbill.handlers.FaReStartRealBillAuditCopyFinCardHandler;
import kd.fi.fa.opplugin.restartrealbill.handlers.FaReStartRealUnAuditClearAllFinCardHandler;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillUnAuditValidator;

public class FaReStartRealBillUnAuditOp extends FaReStartRealBillCommAuditOp {

    /**
     * Financial card fields passed to both restoreCard calls here: the current-period restore and
     * the clear-all-period restore.
     */
    private static final String[] SELECT_CARD_SELECTOR = {
            "clearperiod",
            "originalval",
            "monthorigvalchg",
            "yearorigvalchg",
            "monthdeprechg"
    };

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Runs after the parent's validators, adding the migrate-date check and the un-audit
        // check.
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new FaReStartRealBillUnAuditValidator());
    }


    /**
     * 重启单据逆审核：恢复业务状态，还原实物卡片、财务卡片及清理后的折旧数据
     */
    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {

        List<DynamicObject> needToSaveRptMediateDynObjList = new ArrayList<>(16);

        // Main book per org, read with the depreuse field that resetRealCard4Restart compares
        // entries against.
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);

        for (DynamicObject reStartRealBill : dataEntities) {

            // The reverse of the save step: cards this bill holds in RESTARTING go back to READY
            // before any card data is restored.
            FaModiRealStatsUtils.update_oneBill_bizStatus(reStartRealBill, "restartentity", "realcard", BizStatusEnum.RESTARTING, BizStatusEnum.READY);
            FaModiRealStatsUtils.batchUpdateDataAssetBizStatus(reStartRealBill,BizStatusEnum.READY,DataAssetBizStatusEnum.DELETE);

            Long orgId = reStartRealBill.getLong("org.id");

            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            if (mainAssetBookDynObj == null) {
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("id", "depreuse", "periodtype","basecurrency"));
                orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
            }
            // Handles only partial entries on the main book's depreciation use. All entries still
            // take part in the per-book financial restore below.
            resetRealCard4Restart(reStartRealBill, "unaudit", mainAssetBookDynObj);
            //按组织下每个账簿的当前期间恢复财务卡片
            DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
            for (DynamicObject assetBook : assetBooks) {
                long periodId = assetBook.getLong("curperiod");
                Long depureId = assetBook.getLong("depreuse");

                DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
                // Groups entries by real card master id. A card with several entries, for example
                // one per depreciation use, is restored once, and all its entries go to the
                // handler.
                Map<Long, List<DynamicObject>> realMasterId2ReStartEntityMap = new HashMap<>(reStartEntity.size());
                for(DynamicObject reStartEntityDynObj : reStartEntity) {
                    Long longRealCardMasterId = reStartEntityDynObj.getLong(Fa.id("realcard"));
                    List<DynamicObject> dynObjList = realMasterId2ReStartEntityMap.get(longRealCardMasterId);
                    if(Objects.isNull(dynObjList)){
                        dynObjList = new ArrayList<>(16);
                        realMasterId2ReStartEntityMap.put(longRealCardMasterId, dynObjList);
                    }
                    dynObjList.add(reStartEntityDynObj);
                }
                Set<Long> realCardMasterIdSet = realMasterId2ReStartEntityMap.keySet();
                IBizSetCardDataHandler handler = new FaReStartRealBillAuditCopyFinCardHandler(realMasterId2ReStartEntityMap, "unaudit");//调整折旧反算
                // Restores every grouped card in this book's current period and depreciation use,
                // whatever use each entry names. The handler gets unaudit as its mode.
                FaFinCardDaoFactory.getInstance().restoreCard(periodId, depureId, realCardMasterIdSet.toArray(), handler, SELECT_CARD_SELECTOR);
            }
            //反算调整折旧，反算清理后的折旧数据
            DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
            // The key joins the depreciation use id and the clear-all period id with an
            // underscore, for example 12_345. Cards that share both are restored in one call, and
            // the key is split and parsed back below.
            Map<String, Set<Long>> depureId2clealPeriodId2RealIdSet = new HashMap<String, Set<Long>>(8);
            for (final DynamicObject reStartEntityObj : reStartEntity) {
                String restarttype = reStartEntityObj.getString("restarttype");
                Long clearallperiod = reStartEntityObj.getLong("clearallperiod.id");
                // Only full restarts (type 1) whose clear-all period id is non-zero are collected.
                if (restarttype.equals("1") && clearallperiod != 0) {
                    String depureId = reStartEntityObj.getString("entitydepreuse.id");
                    String clealPeriodId = reStartEntityObj.getString("clearallperiod.id");
                    String depreId2clealPeriodId = depureId + "_" + clealPeriodId;
                    Set<Long> realIdSet = depureId2clealPeriodId2RealIdSet.get(depreId2clealPeriodId);
                    if (realIdSet == null) {
                        realIdSet = new HashSet<Long>(100);
                        depureId2clealPeriodId2RealIdSet.put(depreId2clealPeriodId, realIdSet);
                    }
                    realIdSet.add(reStartEntityObj.getLong("realcard.id"));
                }
            }
            if (depureId2clealPeriodId2RealIdSet.size() > 0) {
                for (final Map.Entry<String, Set<Long>> depureId2clealPeriodId2RealIdSetObj : depureId2clealPeriodId2RealIdSet.entrySet()) {
                    String depureId2periodId = depureId2clealPeriodId2RealIdSetObj.getKey();
                    Set<Long> realIdSet = depureId2clealPeriodId2RealIdSetObj.getValue();
                    String[] depureId2clealPeriodIdArr = depureId2periodId.split("_");
                    String depureIdStr = depureId2clealPeriodIdArr[0];
                    String clealPeriodIdStr = depureId2clealPeriodIdArr[1];
                    Long depureId = Long.parseLong(depureIdStr);
                    Long clealPeriodId = Long.parseLong(clealPeriodIdStr);
                    String fields = Fa.join(FaFinCardDaoOrmImpl.ID_REALCARD_BIZPERIOD, ",");
                    QFilter filter = new QFilter("realcardmasterid", "in", realIdSet);
                    // Financial cards of these real cards whose endperiod is after the clear-all
                    // period are loaded before the restore, and those rows are what deduct
                    // receives. A depreuse id of zero or less drops the depreuse filter.
                    filter.and(new QFilter("endperiod", ">", clealPeriodId));
                    if(depureId > 0){
                        filter.and(new QFilter("depreuse", "=", depureId));
                    }
                    DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", fields, filter.toArray());
                    IBizSetCardDataHandler handler = new FaReStartRealUnAuditClearAllFinCardHandler(clealPeriodId);
                    // Restores at the clear-all period rather than the current period, with a
                    // handler built on that same period.
                    FaFinCardDaoFactory.getInstance().restoreCard(clealPeriodId, depureId, realIdSet.toArray(), handler, SELECT_CARD_SELECTOR);
                    new DepreSplitSum().deduct(finCards, true, false);
                }
            }
            //部分重启的分录清空备份卡片
            for (final DynamicObject reStartEntityDynObj : reStartEntity) {
                String restartType=reStartEntityDynObj.getString("restarttype");
                if ("2".equals(restartType)){
                    reStartEntityDynObj.set("backrealcard",0L);
                }
            }
            // Each bill is saved inside the loop, so its cleared backrealcard values are stored
            // before the next bill starts.
            SaveServiceHelper.save(new DynamicObject[]{reStartRealBill});

        }

        SaveServiceHelper.save(needToSaveRptMediateDynObjList.toArray(new DynamicObject[0]));



    }

    /**
     * Restores real cards for partial entries (type 2) on the main book's use. It sums
     * restclearqty per real card master: entries of 3 and 2 for one card give 5. It also maps each
     * backup card id to its source card, or the source card to itself when there is no backup.
     * With no such entry it returns before building the version parameter. Otherwise a single
     * restoreCards call on the inherited rCardDao handles all counted cards, tagged with this
     * bill's id and entity name.
     */
    protected void resetRealCard4Restart(DynamicObject reStartRealBill, String operType, DynamicObject mainAssetBookDynObj) {
        Long mainDepreUseId = mainAssetBookDynObj.getLong("depreuse");

        DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
        Map<Long, BigDecimal> realCapkClearCount = new HashMap<>(reStartEntity.size());
        // Keys are backup card ids, or source ids when there is no backup. If two entries produce
        // the same key, the later mapping wins.
        Map<Object, Object> bakIdAndNewIdMap = new HashMap<>(200);

        for(DynamicObject reStartEntityDynObj : reStartEntity) {

            String restartType = reStartEntityDynObj.getString("restarttype");
            Long realCardMasterId = reStartEntityDynObj.getLong(Fa.id("realcard"));
            Long entryDepreUseId = reStartEntityDynObj.getLong(Fa.id("entitydepreuse"));


            // Entries of any other type or depreciation use add neither a quantity nor a mapping.
            if("2".equals(restartType) && mainDepreUseId.longValue() == entryDepreUseId.longValue()){
                //部分重启还原卡片的一部分（清理数量）和当前失效卡片的数量
                BigDecimal restClearQty = realCapkClearCount.get(realCardMasterId);
                if(Objects.isNull(restClearQty)){
                    restClearQty = BigDecimal.ZERO;
                }
                restClearQty = restClearQty.add(reStartEntityDynObj.getBigDecimal("restclearqty"));
                realCapkClearCount.put(realCardMasterId,restClearQty);
                //记录需要用于还原的卡片Id对应关系
                Long bakRealCardId = reStartEntityDynObj.getLong("backrealcard_id");
                if(bakRealCardId == null || bakRealCardId.longValue() == 0L){
                    //无备份卡片时, 对应关系为源卡片--》源卡片
                    bakIdAndNewIdMap.put(reStartEntityDynObj.getLong("realcard_id"),reStartEntityDynObj.getLong("realcard_id"));
                }else{
                    //有备份卡片时, 对应关系为备份卡片--》源卡片
                    bakIdAndNewIdMap.put(reStartEntityDynObj.getLong("backrealcard_id"),reStartEntityDynObj.getLong("realcard_id"));
                }
            }
        }

        if(realCapkClearCount.size() == 0){
            return;
        }

        Long billId = reStartRealBill.getLong("id");
        FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
        cardVersionParameter.setSrcbillid(billId);
        cardVersionParameter.setSrcbillentityname("fa_restartrealbill");

        // The handler comes from the parent. It receives the summed quantities and the operation
        // type, which is unaudit on the path shown here.
        IBizSetCardDataHandler handler = getClearPartNumCardHandler(realCapkClearCount,operType);

        rCardDao.restoreCards(realCapkClearCount.keySet().toArray(),bakIdAndNewIdMap,null,handler,null,cardVersionParameter);


    }

}
