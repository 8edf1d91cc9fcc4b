/*
 * Keeps BOTP link records between financial asset cards and physical cards in step, across the fa
 * database's t_fa_card_fin_lk / _tc tables and the tracker table t_botp_billtracker. repairBotp
 * adds a missing link entry through a normal save operation. The other methods write with batched
 * SQL: they delete, retarget, insert or copy rows keyed by card ids and by table ids looked up
 * from entity metadata. Finance-side writes and tracker-side writes run in separate transaction
 * blocks, and tracker blocks use TX.requiresNew, so each side commits on its own. The class holds
 * no state other than its logger.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 各个botp关系表工具类
 */
public class FaCardBotpUtil {
    private static final Log log = LogFactory.getLog(FaCardBotpUtil.class);

    /**
     * 修复botp关系
     * @param finCardIdArr 期初财务卡片ID[]
     */
    public static void repairBotp(Object[] finCardIdArr){
        // A null or empty id array does nothing, so callers need not pre-check.
        if(finCardIdArr == null || finCardIdArr.length == 0) {
            return;
        }
        final DynamicObject[] finCardArr = BusinessDataServiceHelper.load(finCardIdArr,
                MetadataServiceHelper.getDataEntityType("fa_card_fin"));
        final List<DynamicObject> saveFinCards = new ArrayList<>(finCardArr.length);
        for (DynamicObject finCard : finCardArr) {
            DynamicObjectCollection billHeads = finCard.getDynamicObjectCollection("billhead_lk");
            if(billHeads.isEmpty()){
                // 判空 防止重复添加
                long realCardId = finCard.getLong("realcard_id");
                // The new entry points the finance card at its physical card: seq 1, source table
                // fa_card_real, and both source bill id and source entry id set to the physical
                // card id.
                final DynamicObject billHead = billHeads.addNew();
                final Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
                billHead.set("seq", 1);
                billHead.set("billhead_lk_stableid", realCardTableId);
                billHead.set("billhead_lk_sbillid", realCardId);
                billHead.set("billhead_lk_sid", realCardId);
                // Only cards that received a new entry are saved; cards that already had links are
                // left untouched.
                saveFinCards.add(finCard);
            }
        }

        if(!saveFinCards.isEmpty()){
            // 缺失的Botp关系进行修复
            final OperateOption operateOption = OperateOption.create();
            // The option variable is handed to the save operation together with the cards, so code
            // run by that operation can read it.
            operateOption.setVariableValue("ignore_validate_initial_fincard", "true");
            final OperationResult result = OperationServiceHelper.executeOperate(
                    "save", "fa_card_fin", saveFinCards.toArray(new DynamicObject[0]), operateOption);
            // The operation result is passed to FaCommonUtils.handleOperationResult rather than
            // inspected here.
            FaCommonUtils.handleOperationResult(result);
        }
    }

    /**
     * 清空期初财务卡片的botp关系
     * @param finCardIdArr 期初财务卡片ID[]
     */
    public static void deleteBotp4InitFinCard(Object[] finCardIdArr){
        if(finCardIdArr == null || finCardIdArr.length == 0) {
            return;
        }
        // Rows are matched on this table id as well as on the card id, so only links whose target
        // table is fa_initcard_fin are deleted.
        final Long initFinCardTableId = EntityMetadataCache.loadTableDefine("fa_initcard_fin", "fa_initcard_fin").getTableId();
        // Each parameter pair (card id, table id) serves both delete statements below.
        List<Object[]> params = new ArrayList<>(finCardIdArr.length);
        for (Object id : finCardIdArr) {
            params.add(new Object[]{id, initFinCardTableId});
        }

        // 1.删除t_fa_card_fin_tc
        try(TXHandle ignored = TX.requiresNew()) {
            final DBRoute routeFa = DBRoute.of("fa");
            final String deleteFinTc = "delete from t_fa_card_fin_tc where ftid = ? and fttableid = ?;";
            try {
                DB.executeBatch(routeFa, deleteFinTc, params);
            } catch (Exception e) {
                //事务回滚
                ignored.markRollback();
                throw e;
            }
        }

        // 2.删除t_botp_billtracker
        try(TXHandle ignored = TX.requiresNew()) {
            final DBRoute routeSys = DBRoute.of("sys");
            // The tracker table is matched on ftbillid, whereas the _tc table above is matched on
            // ftid.
            final String deleteSysBotp = "delete from t_botp_billtracker where ftbillid = ? and fttableid = ?;";
            try {
                DB.executeBatch(routeSys, deleteSysBotp, params);
            } catch (Exception e) {
                //事务回滚
                ignored.markRollback();
                throw e;
            }
        }
    }

    /**
     * 清除之前的修复botp关系 补充新关系
     * @param oriFinId2FinIdMap     key：变更前财务卡片id  value：变更后财务卡片id
     * @param oriRealId2OriFinIdMap key：实物卡片id  value：变更前财务卡片id
     * @param finIdRealIdMap        key：变更后财务卡片id  value：实物卡片id
     */
    public static void oriFinCardBotpHandler4Audit(Map<Long, Long> oriFinId2FinIdMap, Map<Long, Long> oriRealId2OriFinIdMap, Map<Long, Long> finIdRealIdMap) {
        // Only the first map is checked; the other two are used without null checks, so a null one
        // throws NullPointerException.
        if (oriFinId2FinIdMap == null || oriFinId2FinIdMap.isEmpty()) {
            return;
        }
        final Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        final Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        final DBRoute routeFa = DBRoute.of("fa");
        final DBRoute routeSys = DBRoute.of("sys");

        //region 处理财务库
        //首先修复财务卡片tc
        List<Object[]> updateTcParams = new ArrayList<>(oriFinId2FinIdMap.size());
        for (Map.Entry<Long, Long> entry : oriFinId2FinIdMap.entrySet()) {
            //初始财务卡片变更前id  fid
            updateTcParams.add(new Object[]{entry.getValue(), entry.getValue(), finIdRealIdMap.get(entry.getValue()), finIdRealIdMap.get(entry.getValue()), entry.getKey(), finCardTableId});
        }
        List<Object[]> insertTcParams = new ArrayList<>(oriRealId2OriFinIdMap.size());
        // One id is generated per physical card. The array is used for the _tc inserts here and is
        // read again, from index 0, for the tracker inserts.
        long[] ids = DB.genGlobalLongIds(oriRealId2OriFinIdMap.size());
        int i = 0;
        for (Map.Entry<Long, Long> entry : oriRealId2OriFinIdMap.entrySet()) {
            //初始财务卡片变更前id  fid
            insertTcParams.add(new Object[]{ids[i], entry.getValue(), finCardTableId, entry.getValue(), entry.getKey(), realCardTableId, entry.getKey()});
            i++;
        }
        final String updateTcSql = "update t_fa_card_fin_tc set ftid = ?,ftbillid = ?,fsbillid = ?,fsid = ? where ftid = ? and fttableid = ?;";
        final String insertTcSql = "INSERT INTO t_fa_card_fin_tc (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
        // TX.required joins a transaction the caller already has, if any; the tracker block below
        // opens a separate one.
        try (TXHandle ignored = TX.required()) {
            try {
                // The update must run before the insert. The inserted rows also have ftid equal to
                // the old card id, so reversing the order would retarget them to the new card as
                // well.
                DB.executeBatch(routeFa, updateTcSql, updateTcParams);
                DB.executeBatch(routeFa, insertTcSql, insertTcParams);
            } catch (Exception e) {
                ignored.markRollback();
                throw e;
            }
        }
        //endregion

        //region 处理系统库
        List<Object[]> updateTrackerParams = new ArrayList<>(oriFinId2FinIdMap.size());
        for (Map.Entry<Long, Long> entry : oriFinId2FinIdMap.entrySet()) {
            //初始财务卡片变更后id  ftbillid
            updateTrackerParams.add(new Object[]{entry.getValue(), entry.getKey(), finCardTableId});
        }

        List<Object[]> insertTrackerParams = new ArrayList<>(oriRealId2OriFinIdMap.size());
        Date createTime = new Date();
        int j = 0;
        for (Map.Entry<Long, Long> entry : oriRealId2OriFinIdMap.entrySet()) {
            //初始财务卡片变更前id  ftbillid
            insertTrackerParams.add(new Object[]{ids[j], entry.getValue(), finCardTableId, entry.getKey(), realCardTableId, createTime});
            j++;
        }
        final String updateTrackerSql = "update t_botp_billtracker set ftbillid = ? where ftbillid = ? and fttableid = ?;";
        final String insertTrackerSql = "INSERT INTO t_botp_billtracker (fid, ftbillid, fttableid, fsbillid, fstableid, fcreatetime) VALUES(?, ?, ?, ?, ?, ?);";
        try (TXHandle ignored = TX.requiresNew()) {
            try {
                // The update runs before the insert here for the same reason as on the finance
                // side.
                DB.executeBatch(routeSys, updateTrackerSql, updateTrackerParams);
                DB.executeBatch(routeSys, insertTrackerSql, insertTrackerParams);
            } catch (Exception e) {
                ignored.markRollback();
                throw e;
            }
        }
        //endregion
    }

    /**
     * 更新期初财务卡片botp关系
     * @param oriFinId2RealIdMap key：变更前财务卡片id  value：对应的实物卡片id
     */
    public static void assetOriFinCardBotpHandler4UnAudit(Map<Long, Long> oriFinId2RealIdMap) {
        if (oriFinId2RealIdMap == null || oriFinId2RealIdMap.isEmpty()) {
            return;
        }
        final Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        final Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        final DBRoute routeFa = DBRoute.of("fa");
        final DBRoute routeSys = DBRoute.of("sys");

        //region 处理财务库
        //首先修复财务卡片tc
        List<Object[]> updateTcParams = new ArrayList<>(oriFinId2RealIdMap.size());
        for (Map.Entry<Long, Long> entry : oriFinId2RealIdMap.entrySet()) {
            //初始财务卡片变更前id
            updateTcParams.add(new Object[]{entry.getValue(), entry.getValue(), entry.getKey(), finCardTableId});
        }
        final String updateTcSql = "update t_fa_card_fin_tc set fsbillid = ?,fsid = ? where ftid = ? and fttableid = ?;";
        try (TXHandle ignored = TX.required()) {
            try {
                DB.executeBatch(routeFa, updateTcSql, updateTcParams);
            } catch (Exception e) {
                ignored.markRollback();
                throw e;
            }
        }
        //endregion

        //region 处理系统库
        List<Object[]> updateTrackerParams = new ArrayList<>(oriFinId2RealIdMap.size());
        for (Map.Entry<Long, Long> entry : oriFinId2RealIdMap.entrySet()) {
            //参数1.更新为初始财务卡片变更前id
            //参数2.实物卡片id
            //参数3.实物卡片的tableid
            //参数4.初始财务卡片的tableid
            updateTrackerParams.add(new Object[]{entry.getKey(), entry.getValue(), realCardTableId, finCardTableId});
        }
        final String updateTrackerSql = "update t_botp_billtracker set ftbillid = ? where fsbillid = ? and fstableid = ? and fttableid = ?;";
        try (TXHandle ignored = TX.requiresNew()) {
            try {
                DB.executeBatch(routeSys, updateTrackerSql, updateTrackerParams);
            } catch (Exception e) {
                ignored.markRollback();
                throw e;
            }
        }
        //endregion
    }

    /**
     * 资产卡片创建botp关系
     */
    public static void createBotpRelation(DynamicObject[] finCards){
        // 先查看是否已经创建过botp
        DBRoute dbRouteFa = DBRoute.of("fa");
        // Ids are read from the passed objects; no null or empty check is made on finCards.
        List<Long> finCardPks = Arrays.stream(finCards).map(v -> v.getLong("id")).collect(Collectors.toList());
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Existing _lk rows are detected by fid, which holds the finance card id.
        sqlBuilder.append("select distinct fid from t_fa_card_fin_lk where ");
        sqlBuilder.appendIn(" fid ", finCardPks.toArray());
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        Set<Long> existLk = new HashSet<>(32);
        try (DataSet existLkCard = DB.queryDataSet("fi/fa/assetCard/createBotp", dbRouteFa,sqlBuilder)) {
            for (Row row : existLkCard) {
                Long finCardId = row.getLong("fid");
                existLk.add(finCardId);
            }
        }
        log.info("已经存在lk_botp关系的卡片不再重复生成：{}", existLk);

        SqlBuilder botpQuery = new SqlBuilder();
        // This method queries and inserts tracker rows through DBRoute.basedata, while the audit
        // handlers use DBRoute.of("sys").
        botpQuery.append("select ftbillid from t_botp_billtracker where fttableid = ? and fstableid = ? and ", finCardTableId, realCardTableId);
        botpQuery.appendIn("ftbillid", finCardPks.toArray());
        Set<Long> existBotp = new HashSet<>(32);
        try (DataSet existBotpCard = DB.queryDataSet("fi/fa/assetCard/createBotp", DBRoute.basedata, botpQuery)) {
            for (Row row: existBotpCard){
                Long finCardId = row.getLong("ftbillid");
                existBotp.add(finCardId);
            }
        }

        // The two checks are independent: a card may need _lk/_tc rows but not a tracker row, or
        // the reverse.
        List<Long> genLkCardIds = finCardPks.stream().filter(v -> !existLk.contains(v)).collect(Collectors.toList());
        List<Long> genbotpCardIds = finCardPks.stream().filter(v -> !existBotp.contains(v)).collect(Collectors.toList());
        if(genLkCardIds.isEmpty() && genbotpCardIds.isEmpty()){
            return;
        }

        // Every passed card is validated, including those already linked. A zero card id or a
        // missing physical card aborts the call before any row is written.
        Map<Long, Long> cardIdMap = new HashMap<>(32);
        for (DynamicObject card : finCards) {
            long finCardId = card.getLong("id");
            if (finCardId == 0) {
                throw new KDBizException(ResManager.loadKDString("发现异常数据，财务卡片id为0。", "AbstractAssetCardOp_1", "fi-fa-opplugin"));
            }
            long realCardId = card.getLong(Fa.id("realcard"));
            if (realCardId == 0) {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("未找到财务卡片“%s”对应的实物卡片。", "AbstractAssetCardOp_2", "fi-fa-opplugin"), finCardId));
            }
            cardIdMap.put(finCardId, realCardId);
        }
        List<Object[]> paramsOfLk = new ArrayList<>(finCards.length);
        List<Object[]> paramsOfTc = new ArrayList<>(finCards.length);
        if(!genLkCardIds.isEmpty()){
            // Two ids are generated per card: ids[2k] becomes the _lk row's fpkid and ids[2k+1]
            // the _tc row's fid. For example, 3 cards use 6 ids.
            long[] ids = DB.genGlobalLongIds(genLkCardIds.size()*2);
            int idIndex = 0;
            for (Long finCardId : genLkCardIds) {
                Long realCardId = cardIdMap.get(finCardId);
                // The _lk row uses the finance card id as fid, seq 1, and the physical card as
                // both source bill and source entry.
                paramsOfLk.add(new Object[]{finCardId, ids[idIndex++], 1, realCardTableId, realCardId, realCardId});
                // The _tc rows depend only on the _lk check, so they are added exactly when _lk
                // rows are.
                paramsOfTc.add(new Object[]{ids[idIndex++], finCardId, finCardTableId, finCardId, realCardId, realCardTableId, realCardId});
            }
        }
        List<Object[]> paramsOfBillTracker = new ArrayList<>(finCards.length);
        if(!genbotpCardIds.isEmpty()){
            long[] ids = DB.genGlobalLongIds(genbotpCardIds.size());
            int idIndex = 0;
            final Date createTime = new Date();
            for (Long finCardId : genbotpCardIds) {
                Long realCardId = cardIdMap.get(finCardId);
                // The column order follows insertBillTracker, where source columns come before
                // target columns, unlike the tracker inserts in the audit handler.
                paramsOfBillTracker.add(new Object[]{ids[idIndex++], realCardTableId, realCardId, finCardTableId, finCardId, createTime});
            }
        }

        final String insertLk = "INSERT INTO t_fa_card_fin_lk (fid, fpkid, fseq, fstableid, fsbillid, fsid) VALUES(?, ?, ?, ?, ?, ?);";
        final String insertTc = "INSERT INTO t_fa_card_fin_tc (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
        final String insertBillTracker = "INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime) VALUES(?, ?, ?, ?, ?, ?);";
        // The outer block covers the finance inserts. The nested requiresNew block commits the
        // tracker rows when it closes, before the outer block commits. If the nested block fails,
        // its exception reaches the outer catch, which also rolls back the finance inserts.
        try (TXHandle ignored1 = TX.required()) {
            try {
                if(!paramsOfLk.isEmpty()){
                    log.info("开始插入资产卡片botp关系：财务库");
                    DB.executeBatch(dbRouteFa, insertLk, paramsOfLk);
                    DB.executeBatch(dbRouteFa, insertTc, paramsOfTc);
                    log.info("插入资产卡片botp关系完成：财务库");
                }
                if(!paramsOfBillTracker.isEmpty()){
                    try (TXHandle ignored = TX.requiresNew()) {
                        try {
                            log.info("开始插入资产卡片botp关系：系统库");
                            DB.executeBatch(DBRoute.basedata, insertBillTracker, paramsOfBillTracker);
                            log.info("插入资产卡片botp关系完成：系统库");
                        } catch (Exception e) {
                            log.error("资产卡片创建botp关系出错（系统库）", e);
                            //事务回滚
                            ignored.markRollback();
                            throw e;
                        }
                    }
                }
            } catch (Exception e) {
                log.error("资产卡片创建botp关系出错（财务库）", e);
                //事务回滚
                ignored1.markRollback();
                throw e;
            }
        }
    }

    /**
     * For each source→target pair, copies the source card's link rows in the entity's _tc table to
     * the target card. A target that already has any _tc row is skipped entirely.
     */
    public static void copyRepairTC(Map<Long, Long> sourceTargetIdMap, String entityName) {
        if(sourceTargetIdMap == null || sourceTargetIdMap.isEmpty()) {
            return;
        }

        // The table name is the entity's table alias plus "_tc", so entityName must map to a table
        // that has such a companion table.
        String tcTableName = EntityMetadataCache.getDataEntityType(entityName).getAlias() + "_tc";

        Set<Long> existTcTargetIds = new HashSet<>();
        SqlBuilder querySql4Target = new SqlBuilder();
        querySql4Target.append("select ftbillid from " + tcTableName + " where ");
        // The lookup uses the map values, which are the target ids, to find targets that already
        // have links.
        querySql4Target.appendIn(" ftbillid ", sourceTargetIdMap.values().toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("FaCardBotpUtil.copyRepairTC_querySql4Target", DBRoute.of("fa"), querySql4Target)) {
            for (Row row : dataSet) {
                existTcTargetIds.add(row.getLong("ftbillid"));
            }
        }

        Set<Long> needCopySourceIds = new HashSet<>();
        for (Map.Entry<Long, Long> sourceTargetEntry : sourceTargetIdMap.entrySet()) {
            if (!existTcTargetIds.contains(sourceTargetEntry.getValue())) {
                needCopySourceIds.add(sourceTargetEntry.getKey());
            }
        }
        log.info("FaCardBotpUtil.copyRepairTC -> sourceTargetIdMap size is [{}], existTcTargetIds size is [{}], needCopySourceIds size is [{}]",
                sourceTargetIdMap.size(), existTcTargetIds.size(), needCopySourceIds.size());

        if(CollectionUtils.isEmpty(needCopySourceIds)) {
            return;
        }

        // 查找原对象
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid from " + tcTableName + " where ");
        // Source rows are selected by ftbillid equal to the source card id.
        querySql.appendIn(" ftbillid ", needCopySourceIds.toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("FaCardBotpUtil.copyRepairTC_querySql", DBRoute.of("fa"), querySql)) {
            // 完成新增
            DataSet dataSetCp = dataSet.copy();
            int countSize = dataSetCp.count("fid", true);
            dataSetCp.close();
            List<Object[]> paramsOfTc = new ArrayList<>(countSize);
            long[] ids = DB.genLongIds(tcTableName, countSize);
            int i = 0;
            for (Row row : dataSet) {
                Long cardId =  row.getLong("ftbillid");
                // The map is keyed by source id, so the row's ftbillid (a source id) finds its
                // target.
                Long targetCardId = sourceTargetIdMap.get(cardId);

                // 复制
                paramsOfTc.add(new Object[]{ids[i], targetCardId, row.getLong("fttableid"),
                        targetCardId, row.getLong("fsbillid"), row.getLong("fstableid"), row.getLong("fsid")});
                i++;
            }

            if(CollectionUtils.isNotEmpty(paramsOfTc)) {
                String insertTc = "INSERT INTO " + tcTableName + " (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
                log.info("开始插入_tc表[{}]关系数据", tcTableName);
                // This insert is not wrapped in a TX block here, so it runs in whatever
                // transaction context the caller provides.
                DB.executeBatch(DBRoute.of("fa"), insertTc, paramsOfTc);
                log.info("插入_tc表[{}]关系数据完成", tcTableName);
            }
        }
    }
}
