/*
 * Turns asset cards arriving with the op_from_isc option into financial cards inside the operation
 * transaction. When need_relation is also set, it first rebuilds the link and tracker rows from
 * the card-to-voucher pairs held in masterid, then resets masterid to the card's own id. Next it
 * loads the main asset book for each card's org. It builds one financial card per card from the
 * first fin entry, copying every field whose name contains "fin_" and adding header fields from
 * the card and the book. The financial cards are saved first, then the cards, which now point at
 * them.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 处理来自集成（op_from_isc）的卡片数据，生成对应的财务卡片
 */
public class FaAssetCardIscOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        // Without this option variable the plugin does nothing, and normal saves pass through
        // untouched.
        boolean op4Isc = option.containsVariable("op_from_isc");
        if (!op4Isc) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // 补建关联关系
        boolean needRelation = option.containsVariable("need_relation");
        if (needRelation) {
            // masterid 中暂存了凭证id，补建完关联关系后需要还原为自身id
            Map<Long, Long> cardId2VoucherId = Arrays.stream(dataEntities).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("masterid")));
            createRelation(cardId2VoucherId);

            for (DynamicObject dataEntity : dataEntities) {
                // 主从版本相同
                dataEntity.set("masterid", dataEntity.getLong("id"));
            }
        }
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        // Only the map's values are used; they are rekeyed by org on the next line.
        Map<Object, DynamicObject> assetBook4Load =
            BusinessDataServiceHelper.loadFromCache("fa_assetbook", Fa.comma(new String[] {"id", "org", "depreuse", "basecurrency"}), new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", Boolean.TRUE)});
        // Every card's org needs a main book loaded here, or assetBook is null when it is read
        // later. No org may have two main books, because toMap rejects duplicate keys.
        Map<Long, DynamicObject> orgId2AssetBook = assetBook4Load.values().stream().collect(Collectors.toMap(k -> k.getLong(Fa.id("org")), v -> v));
        List<DynamicObject> finCards = new ArrayList<>(dataEntities.length);
        MainEntityType finCardType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        for (DynamicObject card : dataEntities) {
            DynamicObject finCard = genFinCardAndUpdateFinEntry(orgId2AssetBook, finCardType, card);
            finCards.add(finCard);
        }
        // 保存时不更新修改时间
        option.setVariableValue("orm_commitPkSnapshot", "true");
        option.setVariableValue("orm_removeDataCache", "true");
        option.setVariableValue("updateModifyDate", "false");
        // Financial cards are saved before the cards whose fin entries reference them.
        SaveServiceHelper.save(finCards.toArray(new DynamicObject[0]), option);
        SaveServiceHelper.save(dataEntities, option);
    }

    /**
     * Only the first fin entry is read, so every card must have at least one. The entry is also
     * changed to point at the new financial card.
     */
    private DynamicObject genFinCardAndUpdateFinEntry(Map<Long, DynamicObject> orgId2AssetBook, MainEntityType finCardType, DynamicObject card) {
        DynamicObjectCollection finEntity = card.getDynamicObjectCollection("finentry");
        DynamicObject finEntry = finEntity.get(0);
        DataEntityPropertyCollection assetEntryProps = finEntry.getDynamicObjectType().getProperties();

        DynamicObject finCard = (DynamicObject) finCardType.createInstance();
        for (IDataEntityProperty importProp : assetEntryProps) {
            String importPropName = importProp.getName();
            // The test uses contains, not startsWith, so "fin_" anywhere in the name qualifies.
            if (!importPropName.contains("fin_")) {
                continue;
            }
            // The target field is the text after the last "fin_". Example: "fin_abc" maps to
            // "abc", and "fin_fin_x" splits into ["", "", "x"] and maps to "x".
            String[] finFieldSplit = importPropName.split("fin_");
            String finField = finFieldSplit[finFieldSplit.length - 1];
            // The type check picks a typed getter. Property types not listed here fall through to
            // getString.
            if (importProp instanceof BasedataProp) {
                // 基础资料同时赋值id与对象
                finCard.set(finField + "_id", finEntry.getLong(importPropName + ".id"));
                finCard.set(finField, finEntry.getDynamicObject(importPropName));
            } else if (importProp instanceof DateProp) {
                finCard.set(finField, finEntry.getDate(importPropName));
            } else if (importProp instanceof IntegerProp) {
                finCard.set(finField, finEntry.getInt(importPropName));
            } else if (importProp instanceof DecimalProp) {
                finCard.set(finField, finEntry.getBigDecimal(importPropName));
            } else if (importProp instanceof BooleanProp) {
                finCard.set(finField, finEntry.getBoolean(importPropName));
            } else if (importProp instanceof LongProp) {
                finCard.set(finField, finEntry.getLong(importPropName));
            } else {
                finCard.set(finField, finEntry.getString(importPropName));
            }
        }

        DynamicObject org = card.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject assetBook = orgId2AssetBook.get(orgId);
        // The financial card reuses the card's primary key, so both share one id. createRelation
        // relies on this by writing cardId as both source and target.
        finCard.set("id", card.getPkValue());
        finCard.set("realcard", card);
        finCard.set(Fa.id("realcard"), card.getPkValue());
        // When need_relation was set, masterid has already been reset to the card id. Otherwise it
        // is copied as received.
        finCard.set("realcardmasterid", card.getLong("masterid"));
        finCard.set("org", card.getDynamicObject("org"));
        finCard.set("billno", card.get("billno"));
        finCard.set("number", card.get("number"));
        finCard.set("assetbook", assetBook);
        finCard.set("depreuse", assetBook.getDynamicObject("depreuse"));
        finCard.set("billstatus", BillStatus.C.name());
        finCard.set("creator", card.getDynamicObject("creator"));
        finCard.set("modifier", card.getDynamicObject("modifier"));
        finCard.set("auditor", card.getDynamicObject("auditor"));
        finCard.set("createtime", card.getDate("createtime"));
        finCard.set("modifytime", card.getDate("modifytime"));
        finCard.set("auditdate", card.getDate("auditdate"));
        finCard.set("depredept", card.getDynamicObject("headusedept"));
        finCard.set("assetcat", card.getDynamicObject("assetcat"));
        // Base currency comes from the main asset book, not the card, and both the object and its
        // id are set.
        finCard.set("basecurrency", assetBook.getDynamicObject("basecurrency"));
        finCard.set(Fa.id("basecurrency"), assetBook.getLong(Fa.id("basecurrency")));
        finCard.set("hasvoucher", true);
        if (card.getBoolean("initialcard")) {
            // 初始化卡片的归属期间为0
            finCard.set(Fa.id("period"), 0L);
        }
        // Setting both the object and its id links the entry to the new financial card, and the
        // later save of the cards stores this link.
        finEntry.set("fincard", finCard);
        finEntry.set(Fa.id("fincard"), finCard.getLong("id"));
        return finCard;
    }

    /**
     * 补建关联关系
     *
     * @param cardId2VoucherId 卡片id --> 凭证id
     */
    private void createRelation(Map<Long, Long> cardId2VoucherId) {
        // Rows for the financial-card link tables and the voucher tracker go through the "fa"
        // route. The bill-tracker table is written through DBRoute.basedata.
        DBRoute dbRouteFa = DBRoute.of("fa");
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        // 先删除已有的单据跟踪记录
        try (TXHandle h0 = TX.requiresNew()) {
            try {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_botp_billtracker where ");
                sqlBuilder.append("fstableid = ?", realCardTableId);
                sqlBuilder.append(" and fttableid = ?", finCardTableId);
                // Only tracker rows whose target is one of these cards, from real-card to
                // financial-card tables, are removed, so the inserts below do not duplicate them.
                sqlBuilder.appendIn(" and ftbillid ", cardId2VoucherId.keySet().toArray());
                DB.execute(DBRoute.basedata, sqlBuilder);
            } catch (Exception ex) {
                h0.markRollback();
                throw ex;
            }
        }

        // Four new ids are needed per card, one for each inserted row, and they are consumed in
        // order by idIndex. Example: 3 cards take ids[0..11], with card one using 0 to 3.
        long[] ids = DB.genGlobalLongIds(cardId2VoucherId.size() * 4);
        int idIndex = 0;
        List<Object[]> paramsOfLk = new ArrayList<>(cardId2VoucherId.size());
        List<Object[]> paramsOfTc = new ArrayList<>(cardId2VoucherId.size());
        List<Object[]> paramsOfBillTracker = new ArrayList<>(cardId2VoucherId.size());
        List<Object[]> paramsOfDapTracker = new ArrayList<>(cardId2VoucherId.size());
        for (Map.Entry<Long, Long> map : cardId2VoucherId.entrySet()) {
            Long cardId = map.getKey();
            Long voucherId = map.getValue();
            // The lk row is keyed by cardId (the financial card shares the id) and has seq 1. It
            // names the real-card table and cardId as both source bill and source row.
            paramsOfLk.add(new Object[] {cardId, ids[idIndex++], 1, realCardTableId, cardId, cardId});
            paramsOfTc.add(new Object[] {ids[idIndex++], cardId, finCardTableId, cardId, cardId, realCardTableId, cardId});
            // The bill tracker row records source real card cardId and target financial card
            // cardId.
            paramsOfBillTracker.add(new Object[] {ids[idIndex++], realCardTableId, cardId, finCardTableId, cardId});
            // The voucher tracker ties the voucher id held in masterid to the financial card of
            // this card.
            paramsOfDapTracker.add(new Object[] {ids[idIndex++], voucherId, "fa_card_fin", cardId});
        }
        // {licenseplate}_lk
        String insertLk =
            "INSERT INTO t_fa_card_fin_lk (fid, fpkid, fseq, fstableid, fsbillid, fsid) VALUES" + "(?, ?, ?, ?, ?, ?);";

        // {licenseplate}_tc
        String insertTc = "INSERT INTO t_fa_card_fin_tc" + " (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES"
            + "(?, ?, ?, ?, ?, ?, ?);";

        // botp_billtracker
        String insertBillTracker =
            "INSERT INTO t_botp_billtracker (fid, " + "fstableid, " + "fsbillid, " + "fttableid, " + "ftbillid) VALUES" + "(?, ?, ?, ?, ?);";

        // ai_daptracker
        String insertDapTracker = "INSERT INTO t_ai_daptracker (fid, fvoucherid, fbilltype, fsourcebillid) VALUES(?, ?, ?, ?);";

        // The three fa-route inserts share one transaction. Any failure marks it for rollback and
        // is rethrown.
        try (TXHandle h1 = TX.required()) {
            try {
                DB.executeBatch(dbRouteFa, insertLk, paramsOfLk);
                DB.executeBatch(dbRouteFa, insertTc, paramsOfTc);
                DB.executeBatch(dbRouteFa, insertDapTracker, paramsOfDapTracker);
                // The basedata insert has a new transaction of its own. If it fails, it is rolled
                // back, and the rethrown exception also rolls back the fa-route inserts.
                try (TXHandle h2 = TX.requiresNew()) {
                    try {
                        DB.executeBatch(DBRoute.basedata, insertBillTracker, paramsOfBillTracker);
                    } catch (Exception ex) {
                        h2.markRollback();
                        throw ex;
                    }
                }
            } catch (Exception ex) {
                h1.markRollback();
                throw ex;
            }
        }
    }
}
