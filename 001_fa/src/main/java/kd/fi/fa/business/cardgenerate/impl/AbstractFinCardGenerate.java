/*
 * Generates, without saving, one financial card per real card and asset book of its org.
 * generateFinCards prepares shared inputs once, namely books grouped by org, the financial card
 * type, the item type of its billhead_lk link entry and the real card table id, and passes them to
 * the subclass's generate. Subclasses can build the base cards with getFinCardDynamicObject and
 * then fill amounts, recording each new card's link to its real card in the map passed in.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.FinCardCalc;

/**
 * 财务卡片生成策略的基类：实物卡片在所属核算组织的每本账簿（废弃的除外）各生成一张财务卡片，
 * 子类在 generate 中填写各自来源的金额。
 */
public abstract class AbstractFinCardGenerate {

    protected static final String FIN_CARD = "fa_card_fin";

    /**
     * Every generated card gets this as its endperiod.
     */
    protected static final long MAX_PERIOD = 99999999999L;

    /**
     * 为实物卡片生成财务卡片（不保存）
     *
     * @param realCards 实物卡片（同一实体）
     * @return 生成的财务卡片
     */
    public List<DynamicObject> generateFinCards(List<DynamicObject> realCards) {
        // An empty list returns a new empty list without touching the database.
        if (realCards.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Long> orgIds = realCards.stream().map(v -> v.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        QFilter bookFilter = new QFilter("org", "in", orgIds);
        // The filter excludes books with status D, so no card is made for them.
        bookFilter.and("status", "!=", "D");
        Map<Object, List<DynamicObject>> bookMap = new HashMap<>(orgIds.size());
        for (DynamicObject book : BusinessDataServiceHelper.load("fa_assetbook",
                "org,depreuse,depresystem,basecurrency,curperiod,status,ismainbook", bookFilter.toArray())) {
            // Books are grouped by org id, so an org with no usable book has no entry and its real
            // cards are later skipped.
            bookMap.computeIfAbsent(book.getDynamicObject("org").getLong("id"), k -> new ArrayList<>(2)).add(book);
        }
        Map<Object, DynamicObject[]> orgAssetbooksMap = new HashMap<>(bookMap.size());
        bookMap.forEach((k, v) -> orgAssetbooksMap.put(k, v.toArray(new DynamicObject[0])));
        MainEntityType finCardType = EntityMetadataCache.getDataEntityType(FIN_CARD);
        IDataEntityProperty billHeadProp = finCardType.getProperty("billhead_lk");
        // When billhead_lk is not an EntryProp the item type is null and rows are created with
        // addNew instead.
        DynamicObjectType billHeadType = billHeadProp instanceof EntryProp
                ? ((EntryProp) billHeadProp).getDynamicCollectionItemPropertyType() : null;
        // The table id comes from the first card's entity, so the list is expected to hold cards
        // of one entity.
        String realEntity = realCards.get(0).getDataEntityType().getName();
        Long realCardTableId = EntityMetadataCache.loadTableDefine(realEntity, realEntity).getTableId();
        return generate(realCards, orgAssetbooksMap, finCardType, billHeadType, realCardTableId, new HashMap<>(realCards.size()));
    }

    /**
     * @param dynamicInventory 实物卡片
     * @param orgAssetbooksMap 核算组织id → 账簿
     * @param finCardAndrealCard 填入 财务卡片id → 实物卡片id
     */
    protected abstract List<DynamicObject> generate(List<DynamicObject> dynamicInventory,
                                                    Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType,
                                                    DynamicObjectType billHeadType, Long realCardTableId,
                                                    Map<Object, Object> finCardAndrealCard);

    /**
     * 每张实物卡片、其组织的每本账簿一张财务卡片：取实物卡片的编码、类别，账簿的折旧用途、本位币，
     * 资产政策的折旧方法；期初卡片在未启用（状态非C）的账簿中期间为0，否则为账簿当前期间；带一行上游关联（实物卡片）
     */
    protected List<DynamicObject> getFinCardDynamicObject(List<DynamicObject> dynamicInventory,
                                                          Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType,
                                                          DynamicObjectType billHeadType, Long realCardTableId,
                                                          Map<Object, Object> finCardAndrealCard) {
        List<DynamicObject> finCards = new ArrayList<>(dynamicInventory.size());
        Set<String> done = new HashSet<>(dynamicInventory.size());
        for (DynamicObject realCard : dynamicInventory) {
            DynamicObject[] books = orgAssetbooksMap.get(realCard.getDynamicObject("org").getLong("id"));
            if (books == null) {
                continue;
            }
            long realCardId = realCard.getLong("id");
            // A real card without a masterid counts as its own master.
            long masterId = realCard.getLong("masterid") == 0L ? realCardId : realCard.getLong("masterid");
            for (DynamicObject book : books) {
                // The card-book key, such as 1001_2002 for card 1001 and book 2002, stops a card
                // listed twice from getting two financial cards in one book.
                if (!done.add(realCardId + "_" + book.getLong("id"))) {
                    continue;
                }
                DynamicObject finCard = new DynamicObject(finCardType);
                // Each new card gets a fresh id from the t_fa_card_fin sequence and is its own
                // master.
                long finCardId = DB.genLongId("t_fa_card_fin");
                finCard.set("id", finCardId);
                finCard.set("masterid", finCardId);
                finCard.set("number", realCard.getString("number"));
                finCard.set("realcard", realCard);
                finCard.set("realcardmasterid", masterId);
                finCard.set("org", realCard.get("org"));
                finCard.set("assetcat", realCard.get("assetcat"));
                finCard.set("assetbook", book);
                finCard.set("depreuse", book.get("depreuse"));
                finCard.set("basecurrency", book.get("basecurrency"));
                finCard.set("currency", book.get("basecurrency"));
                // An initial card in a book that is not yet enabled (status not C) gets a null
                // period and business period; otherwise both take the book's current period.
                boolean noPeriod = realCard.getBoolean("initialcard") && !"C".equals(book.getString("status"));
                Object period = noPeriod ? null : book.get("curperiod");
                finCard.set("period", period);
                finCard.set("bizperiod", period);
                finCard.set("endperiod", MAX_PERIOD);
                finCard.set("billstatus", "A");
                DynamicObject assetCat = realCard.getDynamicObject("assetcat");
                DynamicObject depreSystem = book.getDynamicObject("depresystem");
                // Depreciation method and residual rate are filled only when both the category and
                // the depreciation system exist and a matching policy row is found.
                if (assetCat != null && depreSystem != null) {
                    DynamicObject policy = getAssetPolicyEntryByBook(depreSystem.getLong("id"), assetCat);
                    if (policy != null) {
                        finCard.set("depremethod", policy.get("depremethod"));
                        finCard.set("netresidualvalrate", policy.get("netresidualvalrate"));
                    }
                }
                DynamicObjectCollection billHeads = finCard.getDynamicObjectCollection("billhead_lk");
                // With a known item type the row is built detached and added after its fields are
                // set; otherwise addNew has already placed it in the collection.
                DynamicObject billHead = billHeadType == null ? billHeads.addNew() : new DynamicObject(billHeadType);
                billHead.set("billhead_lk_stableid", realCardTableId);
                billHead.set("billhead_lk_sbillid", realCardId);
                billHead.set("billhead_lk_sid", realCardId);
                // The link points at the real card as both source bill and source row, in one row
                // with seq 1.
                billHead.set("seq", 1);
                if (billHeadType != null) {
                    billHeads.add(billHead);
                }
                // Also recorded in the caller's map so the subclass can find each financial card's
                // real card.
                finCardAndrealCard.put(finCardId, realCardId);
                finCards.add(finCard);
            }
        }
        return finCards;
    }

    protected void setValToCard(DynamicObject finCard, String field, Object value) {
        finCard.set(field, value);
    }

    /**
     * 折旧制度中与资产类别最接近（长编码前缀最长）的资产政策行；没有时为null
     */
    protected DynamicObject getAssetPolicyEntryByBook(long depreSystemId, DynamicObject assetCat) {
        return FinCardCalc.getAssetPolicyEntryByBook(depreSystemId, assetCat);
    }
}
