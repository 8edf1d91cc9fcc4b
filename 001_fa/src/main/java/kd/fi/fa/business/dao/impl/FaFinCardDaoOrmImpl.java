/*
 * Keeps financial card versions per period for bills. copyFinCards and restoreCard both start from
 * currentCards, which finds the current, non-original cards by real card id or master id.
 * copyFinCards backs up a card before its first business in a later period and then applies the
 * handler. restoreCard applies the handler and drops a backup that the card matches again,
 * returning the business period to the backup's. checkExistInitCardUnAudited runs on its own and
 * lists initial real cards whose fin card in a book is missing or only saved in status A.
 */
package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;

/**
 * ORM dao of the financial cards. The current card of a real card and depreciation use has end
 * period 99999999999 and keeps its id; the state before a period's business is kept as a backup
 * card ending in that period (valid from its business period up to the end period).
 */
public class FaFinCardDaoOrmImpl extends FaBillDaoOrmImpl implements IFaFinCardDao {

    public static final String[] ID_REALCARD_BIZPERIOD = {"id", "realcard", "bizperiod"};

    /**
     * End period of a current card; a backup instead ends in the period whose business it comes
     * before.
     */
    private static final long END_PERIOD = 99999999999L;

    /** Amounts that depreciation writes; a backup differing in them is still needed. */
    private static final String[] DEPRE_FIELDS = {"accumdepre", "monthdepre", "addupyeardepre", "depredamount"};

    public FaFinCardDaoOrmImpl() {
        super("fa_card_fin");
    }

    @Override
    public Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreUseId, Object[] realCardIds,
            IBizSetCardDataHandler handler, String[] selector, Map<Object, Object> realCardIdMap) {
        // When no card matches, the result is an empty map and nothing is saved.
        Map<Long, Map<Long, Long>> result = new HashMap<>();
        DynamicObject[] cards = currentCards(depreUseId, realCardIds);
        if (cards.length == 0) {
            return result;
        }
        // The caller's ids as strings, so keyOf can tell whether a card was asked for by its own
        // id or by its master id, whatever numeric type the caller used.
        Set<String> keys = Arrays.stream(realCardIds).map(String::valueOf).collect(Collectors.toSet());
        // One id per card is reserved up front, which is the most backups this loop can make; ids
        // left unused are simply not used.
        long[] ids = DB.genLongIds("t_fa_card_fin", cards.length);
        // Room for each card and its possible backup.
        List<DynamicObject> saves = new ArrayList<>(cards.length * 2);
        int i = 0;
        for (DynamicObject card : cards) {
            Object realId = idOf(card.get("realcard"));
            // 期间内首次业务：先备份期初状态
            if (periodId > 0 && idOf(card.get("bizperiod")) < periodId) {
                // The clone is saved as a separate row under a reserved id, so the current card
                // keeps its own id.
                DynamicObject bak = (DynamicObject) new CloneUtils(true, true).clone(card);
                bak.set("id", ids[i++]);
                bak.set("endperiod", periodId);
                // The backup may point at a backup real card. The map is searched by the string
                // form of its keys, so a key of another numeric type still matches the card's id.
                Object bakRealId = realCardIdMap == null ? null : realCardIdMap.entrySet().stream()
                        .filter(v -> String.valueOf(v.getKey()).equals(String.valueOf(realId))).map(Map.Entry::getValue)
                        .findFirst().orElse(null);
                if (bakRealId != null) {
                    setRef(bak, "realcard", bakRealId);
                }
                saves.add(bak);
                // This runs after cloning, so the backup keeps the old business period.
                setRef(card, "bizperiod", periodId);
            }
            if (handler != null) {
                // The handler writes the bill's values after the backup is taken, so the backup
                // holds the state from before the bill.
                handler.handle(card);
            }
            copyRealFields(card, selector);
            saves.add(card);
            // Maps the key chosen by keyOf to depreciation use id and then to the current card id,
            // which this method never changes.
            result.computeIfAbsent(keyOf(card, keys), k -> new HashMap<>()).put(idOf(card.get("depreuse")), (Long) card.getPkValue());
        }
        // Backups and current cards are saved in one call, each backup placed before its card.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        return result;
    }

    @Override
    public Map<Long, Map<Long, Long>> restoreCard(long periodId, long depreUseId, Object[] realCardIds,
            IBizSetCardDataHandler handler, String[] selector) {
        Map<Long, Map<Long, Long>> result = new HashMap<>();
        DynamicObject[] cards = currentCards(depreUseId, realCardIds);
        if (cards.length == 0) {
            return result;
        }
        // The same caller-id key set as in copyFinCards.
        Set<String> keys = Arrays.stream(realCardIds).map(String::valueOf).collect(Collectors.toSet());
        Map<String, DynamicObject> baks = new HashMap<>();
        // Backups are looked up only when there is a selector and a positive period; otherwise
        // cards are only updated and no backup is deleted.
        if (selector != null && periodId > 0) {
            Set<Object> masterIds = Arrays.stream(cards).map(v -> v.get("realcardmasterid")).collect(Collectors.toSet());
            // Backups of these masters that end in exactly this period, which are the ones
            // copyFinCards made for it.
            for (DynamicObject bak : dao.query(new QFilter[] {new QFilter("realcardmasterid", "in", masterIds),
                    new QFilter("endperiod", "=", periodId)})) {
                // Keyed by master id and use id to match the lookup below; a second backup with
                // the same key replaces the first.
                baks.put(bak.getLong("realcardmasterid") + "_" + idOf(bak.get("depreuse")), bak);
            }
        }
        List<Object> delIds = new ArrayList<>();
        for (DynamicObject card : cards) {
            if (handler != null) {
                // The handler runs before the comparison, so the card is compared in its reverted
                // state.
                handler.handle(card);
            }
            copyRealFields(card, selector);
            DynamicObject bak = baks.get(card.getLong("realcardmasterid") + "_" + idOf(card.get("depreuse")));
            // The backup is dropped only when the card equals it on both the selector fields and
            // the depreciation amounts. If depreciation ran in between, DEPRE_FIELDS differ, and
            // the backup stays as the period's opening state.
            if (bak != null && sameValues(card, bak, selector) && sameValues(card, bak, DEPRE_FIELDS)) {
                // 本期再无其他业务：去掉备份，恢复业务期间
                delIds.add(bak.getPkValue());
                // The business period returns to the backup's, so a later copyFinCards in this
                // period makes the backup again.
                setRef(card, "bizperiod", idOf(bak.get("bizperiod")));
            }
            result.computeIfAbsent(keyOf(card, keys), k -> new HashMap<>()).put(idOf(card.get("depreuse")), (Long) card.getPkValue());
        }
        // Every card is saved even when no backup is dropped, because the handler changed it.
        SaveServiceHelper.save(cards);
        if (!delIds.isEmpty()) {
            dao.delete(delIds.toArray());
        }
        return result;
    }

    @Override
    public Optional<String> checkExistInitCardUnAudited(Object orgId, Object bookId) {
        // Initial real cards of the org that are not backups.
        List<DynamicObject> realCards = new ArrayList<>(QueryServiceHelper.query("fa_card_real", "masterid,number", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("initialcard", "=", Boolean.TRUE), new QFilter("isbak", "=", Boolean.FALSE)}));
        if (realCards.isEmpty()) {
            return Optional.empty();
        }
        Set<Object> masterIds = realCards.stream().map(v -> v.get("masterid")).collect(Collectors.toSet());
        // Masters that already have a fin card in this book in any status other than A count as
        // done.
        Set<Long> done = QueryServiceHelper.query(entityName, "realcardmasterid", new QFilter[] {
                new QFilter("assetbook", "=", bookId), new QFilter("realcardmasterid", "in", masterIds),
                new QFilter("billstatus", "!=", "A")}).stream().map(v -> v.getLong("realcardmasterid")).collect(Collectors.toSet());
        String numbers = realCards.stream().filter(v -> !done.contains(v.getLong("masterid"))).map(v -> v.getString("number"))
                .collect(Collectors.joining(","));
        // The numbers of the cards not done, joined by commas; empty when every initial card is
        // done.
        return numbers.isEmpty() ? Optional.empty() : Optional.of(numbers);
    }

    /** Current cards (not original data) of the real cards or master ids, of one use or all (0). */
    private DynamicObject[] currentCards(long depreUseId, Object[] realCardIds) {
        // Null or empty input gives no cards, and both callers then return an empty result.
        if (realCardIds == null || realCardIds.length == 0) {
            return new DynamicObject[0];
        }
        // An id matches either a card's realcard or its master id, so callers may pass either
        // kind.
        QFilter filter = new QFilter("realcard", "in", realCardIds).or(new QFilter("realcardmasterid", "in", realCardIds));
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(filter);
        filters.add(new QFilter("endperiod", "=", END_PERIOD));
        filters.add(new QFilter("originaldata", "=", Boolean.FALSE));
        // A use id of 0 or less takes the cards of every depreciation use.
        if (depreUseId > 0) {
            filters.add(new QFilter("depreuse", "=", depreUseId));
        }
        return dao.query(filters.toArray(new QFilter[0]));
    }

    /** The real card's use department and category follow onto the card when the selector names them. */
    private void copyRealFields(DynamicObject card, String[] selector) {
        if (selector == null) {
            return;
        }
        Set<String> fields = new HashSet<>(Arrays.asList(selector));
        // Nothing is copied unless depredept or assetcat is selected, which spares one query per
        // card.
        if (!fields.contains("depredept") && !fields.contains("assetcat")) {
            return;
        }
        // One query per card; the real card's head use department becomes the card's depreciation
        // department.
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "headusedept,assetcat",
                new QFilter("id", "=", idOf(card.get("realcard"))).toArray());
        // If the real card is not found, both fields stay as they are.
        if (realCard == null) {
            return;
        }
        if (fields.contains("depredept")) {
            setRef(card, "depredept", realCard.get("headusedept"));
        }
        if (fields.contains("assetcat")) {
            setRef(card, "assetcat", realCard.get("assetcat"));
        }
    }

    /**
     * True only when every listed field gives the same string through norm; an empty field list
     * gives true.
     */
    private static boolean sameValues(DynamicObject a, DynamicObject b, String[] fields) {
        for (String f : fields) {
            if (!norm(a.get(f)).equals(norm(b.get(f)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a value into a string that can be compared. A reference gives its id, a decimal its
     * plain form without trailing zeros, and anything else String.valueOf. So null gives "null",
     * and 100.00 and 1E+2 both give "100".
     */
    private static String norm(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    /** Points a reference property at the object with this id (a bare reference when it is not stored). */
    private static void setRef(DynamicObject obj, String prop, Object id) {
        Object cur = obj.get(prop);
        // When the property holds no object, the bare id is stored.
        if (!(cur instanceof DynamicObject)) {
            obj.set(prop, id);
            return;
        }
        DynamicObjectType type = ((DynamicObject) cur).getDynamicObjectType();
        // The target is loaded with the type of the current value. If nothing is found, a shell of
        // that type holding only the id is set.
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(id, type.getName());
        if (ref == null) {
            ref = new DynamicObject(type);
            ref.set("id", id);
        }
        obj.set(prop, ref);
    }

    private static Long keyOf(DynamicObject card, Set<String> keys) {
        long realId = idOf(card.get("realcard"));
        // Returns the card's real card id when the caller passed that id, otherwise its master id,
        // so each key is one the caller gave. Example: asking for master 10 finds a card with
        // realcard 12, and the key is 10.
        return keys.contains(String.valueOf(realId)) ? realId : card.getLong("realcardmasterid");
    }

    /** Id of a reference value (or the value itself when it is an id); 0 when empty. */
    private static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        // A string key or null gives 0, as does any value that is not a number.
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
