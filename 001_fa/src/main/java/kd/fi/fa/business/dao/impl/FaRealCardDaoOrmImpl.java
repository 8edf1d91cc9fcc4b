/*
 * Data access for real asset cards, built on the inherited bill dao. It saves backup copies of
 * cards before a bill changes them, and it applies a caller's handler and status when a bill is
 * reversed. It also updates business status by card id or master id, and keeps per-card lock rows
 * in the entity named by FaBizCtrUtils.ENTITY. restoreCards takes a map keyed by backup id,
 * whereas copyCards returns the reverse, card id to backup id. Locking is checked in two stages,
 * card status first and existing lock rows second, and no lock row is saved until every card
 * passes both.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaBizCtrUtils;

/**
 * ORM dao of the real cards. A card keeps its id as it changes; each change first saves the
 * version before it as a backup (isbak, same masterid), which unaudit restores from.
 */
public class FaRealCardDaoOrmImpl extends FaBillDaoOrmImpl implements IFaRealCardDao {

    public FaRealCardDaoOrmImpl() {
        this("fa_card_real");
    }

    protected FaRealCardDaoOrmImpl(String entityName) {
        super(entityName);
    }

    @Override
    public Map<Object, Object> copyCards(Object[] cardIds, IBizSetCardDataHandler dataHandler) {
        return copyCards(cardIds, dataHandler, null, null, null);
    }

    @Override
    public Map<Object, Object> copyCards(Object[] finCardIds, IBizSetCardDataHandler dataHandler, Long orgId,
            DynamicObjectCollection deprUseRelEntrys, Map<String, Long[]> depreUseTempMainFinLabelKeysMap, Object periodId) {
        // Delegates with no book and no version context, so the backups it makes get no source
        // bill fields.
        return copyCards(finCardIds, dataHandler, orgId, null, null);
    }

    /** Saves a backup of each card, then applies the handler to the card; gives card id → backup id. */
    @Override
    public Map<Object, Object> copyCards(Object[] cardIds, IBizSetCardDataHandler dataHandler, Long orgId, Object bookId,
            FaCardVersionParameter context) {
        Map<Object, Object> cardId2BakId = new HashMap<>();
        if (cardIds == null || cardIds.length == 0) {
            return cardId2BakId;
        }
        // Ids that match no card are left out of the returned map, and so are cards of another org
        // when an org is given.
        QFilter filter = new QFilter("id", "in", cardIds);
        // A null or zero org adds no org filter.
        if (orgId != null && orgId != 0L) {
            filter.and(new QFilter("org", "=", orgId));
        }
        DynamicObject[] cards = dao.query(filter.toArray());
        if (cards.length == 0) {
            return cardId2BakId;
        }
        // One new id is drawn for table t_fa_card_real per loaded card, in card order, so ids[i]
        // belongs to cards[i].
        long[] ids = DB.genLongIds("t_fa_card_real", cards.length);
        DynamicObject[] baks = new DynamicObject[cards.length];
        for (int i = 0; i < cards.length; i++) {
            // The deep clone is taken before the handler runs, so the backup holds the values the
            // card had before this change; doing the two steps the other way round would back up
            // the changed card.
            DynamicObject bak = (DynamicObject) new CloneUtils(true, true).clone(cards[i]);
            // The clone gets its own id, so saving it adds a row instead of overwriting the card.
            bak.set("id", ids[i]);
            bak.set("isbak", Boolean.TRUE);
            if (context != null) {
                // the bill that ended this version
                bak.set("srcbillid", context.getSrcbillid());
                bak.set("srcbillentityname", context.getSrcbillentityname());
            }
            baks[i] = bak;
            if (dataHandler != null) {
                dataHandler.handle(cards[i]);
            }
            cardId2BakId.put(cards[i].getPkValue(), ids[i]);
        }
        // Both saves happen after the loop, and the handler's changes reach storage only through
        // the second save.
        SaveServiceHelper.save(baks);
        SaveServiceHelper.save(cards);
        return cardId2BakId;
    }

    @Override
    public boolean restoreCards(Object[] realCardIds, Map<Object, Object> finSetCardMap, BizStatusEnum status,
            IBizSetCardDataHandler dataHandler) {
        return restoreCards(realCardIds, finSetCardMap, status, dataHandler, null, null);
    }

    @Override
    public boolean restoreCards(Object[] realCardIds, Map<Object, Object> finSetCardMap, BizStatusEnum status,
            IBizSetCardDataHandler dataHandler, Object accId) {
        return restoreCards(realCardIds, finSetCardMap, status, dataHandler, accId, null);
    }

    /**
     * finSetCardMap maps a backup id to its card id; an id passed in may be either of them. The
     * handler and status go to the card, then the backup is deleted.
     */
    @Override
    public boolean restoreCards(Object[] realCardIds, Map<Object, Object> finSetCardMap, BizStatusEnum status,
            IBizSetCardDataHandler dataHandler, Object accId, FaCardVersionParameter context) {
        // Nothing to restore counts as success, and a null map returns true as well.
        if (realCardIds == null || realCardIds.length == 0 || finSetCardMap == null) {
            return true;
        }
        // For example, with map {900→100} and ids [100]: 100 is not a key, so the reverse lookup
        // finds 900, card 100 is updated and saved, backup 900 is deleted, and true is returned.
        Map<Object, Object> bak2Card = new HashMap<>(realCardIds.length);
        boolean all = true;
        // Each id is first tried as a backup id, that is, as a key. Failing that, it is looked up
        // as a card id among the values, comparing as strings and taking the first matching entry.
        for (Object id : realCardIds) {
            Object cardId = finSetCardMap.get(id);
            if (cardId != null) {
                bak2Card.put(id, cardId);
                continue;
            }
            Object bakId = finSetCardMap.entrySet().stream().filter(v -> String.valueOf(id).equals(String.valueOf(v.getValue())))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            // An id found neither way makes the result false but does not stop the other ids.
            if (bakId == null) {
                all = false;
            } else {
                bak2Card.put(bakId, id);
            }
        }
        // If no id resolved, nothing is loaded, saved or deleted, and false is returned.
        if (bak2Card.isEmpty()) {
            return false;
        }
        DynamicObject[] cards = dao.query(new QFilter("id", "in", bak2Card.values()).toArray());
        // Loading fewer cards than there are distinct card ids also makes the result false, for
        // example two card ids of which only one still has a row.
        all &= cards.length == new java.util.HashSet<>(bak2Card.values()).size();
        for (DynamicObject card : cards) {
            if (dataHandler != null) {
                dataHandler.handle(card);
            }
            // Status is stored by enum name, and a null status leaves it unchanged.
            if (status != null) {
                card.set("bizstatus", status.name());
            }
        }
        // Cards are saved before any backup is deleted.
        SaveServiceHelper.save(cards);
        // Entries whose key and value match as strings are skipped, so a card mapped to itself is
        // not deleted; for example, {900→100, 100→100} deletes only 900.
        List<Object> bakIds = bak2Card.entrySet().stream().filter(v -> !String.valueOf(v.getKey()).equals(String.valueOf(v.getValue())))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        if (!bakIds.isEmpty()) {
            dao.delete(bakIds.toArray());
        }
        return all;
    }

    @Override
    public boolean updateBizStatus(Object realCardId, BizStatusEnum bizStatus) {
        return batchUpdateBizStatus(new Object[] {realCardId}, bizStatus);
    }

    @Override
    public boolean batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum bizStatus) {
        // Empty input returns false without any update.
        if (realCardIds == null || realCardIds.length == 0) {
            return false;
        }
        // The status is written as the enum name on every card with one of these ids.
        return update(new QFilter("id", "in", realCardIds), "bizstatus", bizStatus.name());
    }

    @Override
    public void batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum source, BizStatusEnum target, Set<Long> taskIds,
            Object commitPeriodId, String bookId) {
        // target becomes the only status a card may currently have, so only cards now in target
        // are moved to source.
        List<BizStatusEnum> fromList = new ArrayList<>(1);
        fromList.add(target);
        batchUpdateBizStatus(realCardIds, source, fromList, taskIds, commitPeriodId, bookId);
    }

    /**
     * Sets status source on the cards (current version of each master id, or the given ids) that are
     * in one of the statuses of bizStatuslist; the others keep theirs.
     */
    @Override
    public void batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum source, List<BizStatusEnum> bizStatuslist,
            Set<Long> taskIds, Object commitPeriodId, String bookId) {
        // Non-empty taskIds switch the match to master ids and exclude backups. Otherwise
        // realCardIds are matched as card ids, with null treated as no ids.
        QFilter filter = taskIds != null && !taskIds.isEmpty()
                ? new QFilter("masterid", "in", taskIds).and(new QFilter("isbak", "=", Boolean.FALSE))
                : new QFilter("id", "in", realCardIds == null ? new Object[0] : realCardIds);
        // Only cards whose current status is in the list change. For example, a list [A] with
        // source B moves cards in A to B and leaves every other card as it is.
        filter.and(new QFilter("bizstatus", "in", bizStatuslist.stream().map(Enum::name).collect(Collectors.toList())));
        update(filter, "bizstatus", source.name());
    }

    @Override
    public void batchLockCard2Book(BizStatusEnum source, List<BizStatusEnum> noBizStatuslist,
            Map<Long, FaCardBusCtrDetailPo> faCardBusCtrDetailPos) {
        // Passes an empty period map, so no org filter is added.
        batchLockCard2Book(source, noBizStatuslist, faCardBusCtrDetailPos, new HashMap<>());
    }

    /**
     * Locks the cards (by master id) for the book of their detail in fa_card_bizctr. Fails when a
     * card of the org is in a status other than source or those listed, or is held by another
     * business.
     */
    @Override
    public void batchLockCard2Book(BizStatusEnum source, List<BizStatusEnum> noBizStatuslist,
            Map<Long, FaCardBusCtrDetailPo> faCardBusCtrDetailPos, Map<String, Object> curPeriodMap) {
        if (faCardBusCtrDetailPos == null || faCardBusCtrDetailPos.isEmpty()) {
            return;
        }
        // Only current versions count, because backups sharing the master id are excluded.
        QFilter filter = new QFilter("masterid", "in", faCardBusCtrDetailPos.keySet()).and(new QFilter("isbak", "=", Boolean.FALSE));
        if (curPeriodMap != null && curPeriodMap.get("orgId") != null) {
            filter.and(new QFilter("org", "=", curPeriodMap.get("orgId")));
        }
        // source itself is allowed alongside the listed statuses. Every card outside them is
        // named, comma-joined, in a single exception.
        Set<String> allowed = noBizStatuslist.stream().map(Enum::name).collect(Collectors.toSet());
        allowed.add(source.name());
        String badCards = QueryServiceHelper.query(entityName, "number,bizstatus", filter.toArray()).stream()
                .filter(v -> !allowed.contains(v.getString("bizstatus"))).map(v -> v.getString("number"))
                .collect(Collectors.joining(","));
        if (!badCards.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("资产卡片“%s”正在进行其他业务，不允许操作。",
                    "FaRealCardDaoOrmImpl_0", "fi-fa-business"), badCards));
        }
        // Existing lock rows keyed by master id; if a master id has several rows, the last one
        // loaded is kept.
        Map<Long, DynamicObject> held = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(FaBizCtrUtils.ENTITY, "realcardmasterid,sourceid,sourceentityname",
                new QFilter("realcardmasterid", "in", faCardBusCtrDetailPos.keySet()).toArray())) {
            held.put(row.getLong("realcardmasterid"), row);
        }
        List<DynamicObject> rows = new ArrayList<>(faCardBusCtrDetailPos.size());
        for (Map.Entry<Long, FaCardBusCtrDetailPo> e : faCardBusCtrDetailPos.entrySet()) {
            DynamicObject row = held.get(e.getKey());
            FaCardBusCtrDetailPo po = e.getValue();
            // A row owned by the same book and source entity type is reused. Any other owner
            // aborts with the card's master id and that entity name before anything is saved.
            if (row != null && !(row.getLong("sourceid") == po.getAssetBookId() && po.getSourceEntityType().equals(row.getString("sourceentityname")))) {
                throw new KDBizException(String.format(ResManager.loadKDString("资产卡片“%1$s”正被单据“%2$s”业务管控，不允许操作。",
                        "FaRealCardDaoOrmImpl_1", "fi-fa-business"), e.getKey(), row.getString("sourceentityname")));
            }
            // When no row exists yet, a new lock row is created for this master id.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(FaBizCtrUtils.ENTITY);
                row.set("realcardmasterid", e.getKey());
            }
            row.set("sourceid", po.getAssetBookId());
            row.set("sourceentityname", po.getSourceEntityType());
            rows.add(row);
        }
        // All rows are saved together, only after every entry has passed, so one conflict leaves
        // no lock written.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Releases the locks batchLockCard2Book took for these cards and books. */
    @Override
    public void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> faCardBusCtrDetailPos) {
        // Null or empty input returns without a query.
        if (faCardBusCtrDetailPos == null || faCardBusCtrDetailPos.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(FaBizCtrUtils.ENTITY, "realcardmasterid,sourceid,sourceentityname",
                new QFilter("realcardmasterid", "in", faCardBusCtrDetailPos.keySet()).toArray())) {
            FaCardBusCtrDetailPo po = faCardBusCtrDetailPos.get(row.getLong("realcardmasterid"));
            // Only rows owned by the same book and source entity type are removed, so a lock held
            // by another business stays.
            if (row.getLong("sourceid") == po.getAssetBookId() && po.getSourceEntityType().equals(row.getString("sourceentityname"))) {
                ids.add(row.getPkValue());
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(FaBizCtrUtils.ENTITY, new QFilter("id", "in", ids).toArray());
        }
    }

    @Override
    public DynamicObject[] queryCardBySrcNumber(Long companyId, Object bookId, Set<String> finOrignalIds) {
        return query(srcNumberFilter(companyId, finOrignalIds));
    }

    @Override
    public int deleteCardBySrcNumber(Long companyId, Object bookId, Set<String> finOrignalIds) {
        return delete(srcNumberFilter(companyId, finOrignalIds));
    }

    private QFilter srcNumberFilter(Long companyId, Set<String> numbers) {
        // Matches non-backup cards of the org whose number is in the set.
        return new QFilter("org", "=", companyId).and(new QFilter("number", "in", numbers))
                .and(new QFilter("isbak", "=", Boolean.FALSE));
    }

    @Override
    public BizStatusEnum queryBizStatusByPk(Object realCardId) {
        DynamicObject card = QueryServiceHelper.queryOne(entityName, "bizstatus", new QFilter("id", "=", realCardId).toArray());
        String status = card == null ? null : card.getString("bizstatus");
        // Returns null for a missing card or a blank status. A stored name that is not a
        // BizStatusEnum constant makes valueOf throw IllegalArgumentException.
        return status == null || status.isEmpty() ? null : BizStatusEnum.valueOf(status);
    }

    /** Numbers of the initial real cards of the book's org that are not audited yet. */
    @Override
    public Optional<String> checkExistInitRealCardUnAudited(Object finbookid) {
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "org", new QFilter("id", "=", finbookid).toArray());
        // An unknown book gives an empty result.
        if (book == null) {
            return Optional.empty();
        }
        // Selects initial, non-backup cards of the book's org whose bill status is anything other
        // than C. Their numbers are comma-joined, and no match gives an empty Optional.
        String numbers = QueryServiceHelper.query(entityName, "number", new QFilter[] {new QFilter("org", "=", book.get("org")),
                new QFilter("initialcard", "=", Boolean.TRUE), new QFilter("isbak", "=", Boolean.FALSE),
                new QFilter("billstatus", "!=", "C")}).stream().map(v -> v.getString("number")).collect(Collectors.joining(","));
        return numbers.isEmpty() ? Optional.empty() : Optional.of(numbers);
    }
}
