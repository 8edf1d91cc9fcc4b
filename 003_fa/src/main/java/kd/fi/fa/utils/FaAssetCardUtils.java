/*
 * Keeps the table t_fa_asset_finentry, which links each real asset card (fid) to its financial
 * cards, in step with saves and deletes of those cards, and picks the financial cards an operation
 * should use. getFinCardsForOperate either decodes the cards from a Base64 operation variable or
 * returns the passed list after checking that none is a stale in-memory copy of a stored card. The
 * other three methods each build their rows in memory first. They then run their SQL on the "fa"
 * route inside TX.required, marking the transaction for rollback and rethrowing on any exception,
 * so a delete and the insert that follows it succeed or fail together.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaAssetCardUtils {

    /**
     * 获取操作用的财务卡片。
     *
     * 操作参数中带有序列化的财务卡片时直接使用；否则校验传入的财务卡片，
     * 若卡片不是从数据库加载但数据库中已存在，说明数据来自缓存，抛出业务异常。
     */
    public static DynamicObject[] getFinCardsForOperate(OperateOption optioin,
        Object[] paramDepreCards,List<DynamicObject> fincardDataList) {
        // When the variable "assetCardFinInfo" is present it takes priority, and paramDepreCards
        // and fincardDataList are not read at all.
        boolean isFrontParam = optioin.containsVariable("assetCardFinInfo");
        if (isFrontParam) {
            String depreUseFinCardStr = optioin.getVariableValue("assetCardFinInfo");
            // base64
            Map<Long, DynamicObject> depreUseFinCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(depreUseFinCardStr);
            return depreUseFinCardMap.values().toArray(new DynamicObject[0]);
        } else {
            List<Long> finCardIds = fincardDataList.stream().map(card -> {
                return card.getLong("id");
            }).collect(Collectors.toList());
            // A single query for all ids finds which of the passed cards already exist in
            // fa_card_fin.
            DynamicObjectCollection dbFinCards = QueryServiceHelper.query("fa_card_fin", "id", new QFilter[] {new QFilter("id","in", finCardIds)});
            Set<Long> dbFinCardIds = dbFinCards.stream().map(row -> {
                return row.getLong("id");
            }).collect(Collectors.toSet());

            for (DynamicObject finCard : fincardDataList) {
                boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
                long finCardId = finCard.getLong("id");
                // A card that exists in the database but was not loaded from it is treated as a
                // stale cached copy. The first such card aborts the call with its id and number,
                // while cards not yet stored pass the check.
                if (!fromDatabase && dbFinCardIds.contains(finCardId)) {
                    // 财务数据来自缓存，说明中间可能有数据更新，抛出业务异常。
                    String number = finCard.getString("number");
                    throw new KDBizException(String.format(ResManager.loadKDString("财务数据来自缓存，不是最新数据，请清除缓存后再试。id[%1$s]，资产编码[%2$s]", "FaAssetCardUtils_0", "fi-fa-opplugin", new Object[0]), finCardId, number));
                }
            }

            return fincardDataList.toArray(new DynamicObject[0]);
        }

    }

    /**
     * Appends one finentry row per financial card under its real card, numbering after the highest
     * seq already stored for that real card.
     */
    public static void insertAssetCardFinEntry(DynamicObject[] finCards) {

        Set<Long> realcardIdSet = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            realcardIdSet.add(realCardId);
        }

        // ---------------------------- 查询真卡表中已有数据的分录顺序号 ------------------------------------
        DataSet dataSet = QueryServiceHelper.queryDataSet("fi.fa.insertAssetCardFinEntry","fa_asset_card","id realcard, finentry.seq seq",new QFilter[] {new QFilter("id","in", realcardIdSet)},"");
        // 为了保证取到正确的最大顺序号，需要按照真卡号进行分组，取最大的顺序号。
        DataSet realEntrySeqDataSet = dataSet.groupBy(new String[] {"realcard"}).max("seq").finish();

        // The map is updated with every seq handed out below, so several financial cards of the
        // same real card in one call get consecutive numbers.
        Map<Long, Integer> realEntrySeqMap = new HashMap<>(realcardIdSet.size(), 1.0f);
        for (Row row : realEntrySeqDataSet) {
            Long realcard = row.getLong("realcard");
            Integer seq = row.getInteger("seq");
            realEntrySeqMap.put(realcard, seq);
        }
        realEntrySeqDataSet.close();
        dataSet.close();

        // 生成分录的id
        long[] entryIdArr = DBServiceHelper.genLongIds("t_fa_asset_finentry", finCards.length);

        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(finCards.length);
        Set<Long> deleteOldEntryFinCards = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            long finCardId = finCard.getLong("id");
            // Example: if real card 10 has a stored max seq of 3 and two of its financial cards
            // are passed, they get seq 4 and then 5. A real card with no value in the map starts
            // at 1.
            int seq = 1;
            if (realEntrySeqMap.get(realCardId) != null) {
                seq = 1 + realEntrySeqMap.get(realCardId);
            }
            realEntrySeqMap.put(realCardId, seq);
            deleteOldEntryFinCards.add(finCardId);
            // The financial card id fills both ffincardid and foriginalfincardid, and entry ids
            // are consumed in array order.
            insertParams.add(new Object[] {realCardId, entryIdArr[index++], seq, finCardId, finCardId});
        }

        // With an empty finCards array no SQL is run.
        if (insertParams.size() > 0) {

            String insertNewDataSql = "insert into t_fa_asset_finentry(fid, fentryid, fseq, ffincardid, foriginalfincardid) values (?, ?, ?, ?, ?);";

            SqlBuilder deleteHisDataSql = new SqlBuilder();
            deleteHisDataSql.append("delete from t_fa_asset_finentry where ");
            // Existing rows for these financial card ids are deleted before the insert, so a card
            // that is inserted again is not linked twice.
            deleteHisDataSql.appendIn("ffincardid", deleteOldEntryFinCards.toArray());

            DBRoute dbRoute;
            // 数据保存 t_fa_asset_finentry 表中。
            try (TXHandle h = TX.required()) {
                try {
                    dbRoute = DBRoute.of("fa");
                    // 删除旧分录
                    DB.execute(dbRoute, deleteHisDataSql);
                    DB.executeBatch(dbRoute, insertNewDataSql, insertParams);
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 财务卡片保存后重建真卡的财务分录
     */
    public static void updateAssetCardFinEntry4FinSave(DynamicObject[] finCards) {

        // Rebuilds all finentry rows of the real cards touched by the saved financial cards,
        // taking each real card's current financial cards from the database rather than from the
        // passed array.
        Set<Long> realCardIds = Arrays.stream(finCards).map(v -> v.getLong(Fa.id("realcard"))).collect(Collectors.toSet());

        // ---------------------------- 查询真卡对应的最新财务卡片 ------------------------------------
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("realcard", "in", realCardIds);
        // An endperiod of 99999999999 marks the current version of a financial card, so only
        // current versions are relinked.
        filters[1] = new QFilter("endperiod", "=", 99999999999L);

        String selectFields = Fa.comma("id", "realcard");
        // Sorting by real card makes the rows of each real card adjacent, so the loop can restart
        // seq on every change. Within one real card, the card of the main asset book sorts first
        // and gets seq 1.
        String orderBy = "realcard, assetbook.ismainbook desc";
        DynamicObjectCollection finCardList = QueryServiceHelper.query("fa_card_fin", selectFields, filters, orderBy);

        // 生成分录的id
        long[] entryIdArr = DBServiceHelper.genLongIds("t_fa_asset_finentry", finCardList.size());

        List<Object[]> insertParams = new ArrayList<>(finCardList.size());
        // Starting at 0 makes the first row restart seq at 1. Example: rows (A, main book), (A,
        // other book), (B, main book) get seq 1, 2, 1.
        long lastRealCardId = 0;
        int seq = 1;

        for (int i = 0; i < finCardList.size(); i++) {
            DynamicObject finCard = finCardList.get(i);
            long realCardId = finCard.getLong("realcard");
            long finCardId = finCard.getLong("id");
            // 按真卡分组，组内顺序号从 1 开始递增
            if (realCardId != lastRealCardId) {
                seq = 1;
            } else {
                seq++;
            }

            insertParams.add(new Object[] {realCardId, entryIdArr[i], seq, finCardId, finCardId});
            lastRealCardId = realCardId;
        }

        SqlBuilder deleteHisDataSql = new SqlBuilder();
        deleteHisDataSql.append("delete from t_fa_asset_finentry where ");
        // Every row of the affected real cards is deleted, not only rows of the saved cards, so
        // afterwards each real card links exactly the current cards found above. A real card with
        // no current card is left with no rows.
        deleteHisDataSql.appendIn(" fid ", realCardIds.toArray());
        String insertNewDataSql = "insert into t_fa_asset_finentry(fid, fentryid, fseq, ffincardid, foriginalfincardid) values (?, ?, ?, ?, ?);";

        DBRoute dbRoute;
        try (TXHandle h = TX.required()) {
            try {
                dbRoute = DBRoute.of("fa");
                // 删除旧分录
                DB.execute(dbRoute, deleteHisDataSql);
                DB.executeBatch(dbRoute, insertNewDataSql, insertParams);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Removes the finentry rows of deleted financial cards, mapping historical versions to the row
     * of their current version.
     */
    public static void deleteAssetCardFinEntry4FinDelete(DynamicObject[] finCards) {
        // Null or empty input returns before any query or SQL.
        if (finCards == null || finCards.length == 0) {
            return;
        }

        // 结束期间为 99999999999 的财务卡片为最新版本；结束期间不是它的为历史版本，
        // 需找到同一真卡、同一折旧用途下的最新财务卡片，按其删除分录。
        List<Long> bakRealCardIds = new ArrayList<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long endPeriodId = finCard.getLong(Fa.id("endperiod"));
            // Only historical versions need the current card looked up, so only their real cards
            // are collected.
            if (99999999999L != endPeriodId) {
                long realCardId = finCard.getLong(Fa.id("realcard"));
                bakRealCardIds.add(realCardId);
            }
        }

        QFilter[] finFilters = new QFilter[]{
                new QFilter("realcard", "in", bakRealCardIds),
                new QFilter("endperiod", "=", 99999999999L)
        };

        // 查询关联真卡的最新财务卡片
        String selectFields = Fa.comma("id", "depreuse", "realcard");
        DynamicObjectCollection newFinCards = QueryServiceHelper.query("fa_card_fin", selectFields, finFilters);

        Map<String, Long> newFinCardMap = new HashMap<>(finCards.length);
        for (DynamicObject finCard : newFinCards) {
            long finCardId = finCard.getLong("id");
            long depreUseId = finCard.getLong("depreuse");
            long realCardId = finCard.getLong("realcard");
            // The key joins real card and depreciation use, for example "5_2". If two current
            // cards share a key, the one read later overwrites the earlier one.
            newFinCardMap.put(realCardId + "_" + depreUseId, finCardId);
        }

        List<Object[]> deleteParams = new ArrayList<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            long finCardId = finCard.getLong("id");
            // 删除的是历史版本卡片时，改用同一折旧用途下的最新财务卡片id，否则直接使用当前id
            long endPeriodId = finCard.getLong(Fa.id("endperiod"));
            // Example: deleting a historical card of real card 5 with depreuse 2 removes the row
            // that points at the current card found under "5_2". If no current card is found, the
            // card's own id is used.
            if (99999999999L != endPeriodId) {
                long depreUseId = finCard.getLong(Fa.id("depreuse"));
                Long newFinCardId = newFinCardMap.get(realCardId + "_" + depreUseId);
                if (newFinCardId != null) {
                    finCardId = newFinCardId;
                }
            }

            deleteParams.add(new Object[]{realCardId, finCardId});
        }

        // Each parameter pair deletes only the rows matching both real card and financial card id.
        // The remaining rows keep their seq values, and no renumbering takes place.
        String deleteSql = "delete from t_fa_asset_finentry where fid = ? and ffincardid = ?;";

        // 从 t_fa_asset_finentry 表中删除分录。
        try (TXHandle h = TX.required()) {
            try {
                DB.executeBatch(DBRoute.of("fa"), deleteSql, deleteParams);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
