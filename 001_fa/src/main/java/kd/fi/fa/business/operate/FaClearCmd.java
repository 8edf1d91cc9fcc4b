/*
 * Runs the card changes of an asset clear bill on top of AbstractFaOpCmd, using the inherited bill
 * and pk. Entries are split by their isclearall flag. Full-clear cards only have their clear
 * period set or reset and their real card status moved. Partial-clear cards get new real and
 * financial card versions with the cleared quantity and amounts taken off. updateCard copies real
 * cards before financial cards because the real-to-backup id map it gets back goes into every
 * financial copy and onto the entries. restoreCard undoes financial cards first, then rebuilds
 * that map from the entries to restore the real cards.
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.common.util.Fa;

/**
 * 说明：清理单命令。
 * 审核：全部清理的财务卡片记清理期间，实物卡片作废（DELETE）；部分清理的实物卡片减去清理数量，
 * 财务卡片减去清理的原值、累计折旧、减值准备、预计净残值（在清理期间生成新版本），实物卡片恢复就绪。
 * 反审核按相反顺序还原。
 */
public class FaClearCmd extends AbstractFaOpCmd {

    /**
     * Entry collection of the bill; each row carries a real card, its master id, a depreciation
     * use, the isclearall flag, and the clear quantity and amounts.
     */
    private static final String ENTRY = "detail_entry";

    /** 部分清理：财务卡片字段 → 清理单分录的清理金额字段 */
    private static final String[][] PART_FIELDS = {{"originalval", "assetvalue"}, {"accumdepre", "addupdepre"},
            {"decval", "decval"}, {"preresidualval", "preresidualval"}, {"monthorigvalchg", "assetvalue"},
            {"yearorigvalchg", "assetvalue"}, {"monthdeprechg", "decval"}, {"monthaccumdeprechg", "addupdepre"}};

    /** 反审核时与备份比较的字段：清理期间及部分清理改动的字段 */
    private static final String[] SELECTOR = {"clearperiod", "originalval", "accumdepre", "decval", "preresidualval",
            "monthorigvalchg", "yearorigvalchg", "monthdeprechg", "monthaccumdeprechg", "networth", "netamount"};

    /** 部分清理的卡片：审核后就绪，审核前部分清理中 */
    private static final BizStatusEnumCombo PART_COMBO = new BizStatusEnumCombo(BizStatusEnum.READY, BizStatusEnum.CLEAR_PART);

    private final IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();
    private final IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();

    public FaClearCmd(Object pk) {
        super(pk);
    }

    @Override
    protected String getEntityName() {
        return "fa_clearbill";
    }

    /** 全部清理的卡片：审核后作废，审核前全部清理中 */
    @Override
    protected BizStatusEnumCombo getBizStatusEnumCombo() {
        return new BizStatusEnumCombo(BizStatusEnum.DELETE, BizStatusEnum.CLEAR_ALL);
    }

    @Override
    protected BillStatusCombo getBillStatusCombo() {
        return new BillStatusCombo(BillStatus.C, BillStatus.A);
    }

    /**
     * Full-clear and partial-clear entries are updated as two separate batches. Each call gets the
     * combo's before status as the target and its after status as the status the cards must
     * currently have.
     */
    @Override
    protected void auditUpdateRealBizStatus() {
        updateBizStatus(true, getBizStatusEnumCombo().getBefore(), getBizStatusEnumCombo().getAfter());
        updateBizStatus(false, PART_COMBO.getBefore(), PART_COMBO.getAfter());
    }

    /**
     * Same two batches as on audit with target and required status swapped, so cards moved on
     * audit move back.
     */
    @Override
    protected void unAuditUpdateRealBizStatus() {
        updateBizStatus(true, getBizStatusEnumCombo().getAfter(), getBizStatusEnumCombo().getBefore());
        updateBizStatus(false, PART_COMBO.getAfter(), PART_COMBO.getBefore());
    }

    @Override
    protected void updateCard() {
        // Keyed by real card id, the same key the quantity lambda reads from each copied card's
        // id. Full-clear entries are left out, so those real cards are not copied.
        Map<Long, DynamicObject> partEntries = getPartEntries();
        // 实物卡片减去清理数量，清理前的版本留作备份
        Map<Object, Object> realId2BakId = rCardDao.copyCards(partEntries.keySet().toArray(),
                card -> card.set("assetamount", card.getBigDecimal("assetamount")
                        .subtract(partEntries.get(card.getLong("id")).getBigDecimal("clearqty"))),
                bill.getLong(Fa.id("org")), null, getVersionParameter());
        // Financial cards are copied per depreciation use into the clear period, each copy going
        // through applyClear. realId2BakId from the real card copy above is passed in, so this
        // step must come after that copy.
        long periodId = bill.getLong(Fa.id("clearperiod"));
        for (Map.Entry<Long, Map<Long, DynamicObject>> use : getEntriesByDepreUse().entrySet()) {
            Map<Long, DynamicObject> entries = use.getValue();
            fCardDao.copyFinCards(periodId, use.getKey(), entries.keySet().toArray(),
                    card -> applyClear(card, entries.get(card.getLong("realcardmasterid")), periodId, false), null, realId2BakId);
        }
        // Every entry whose real card got a backup stores the backup id, including rows of the
        // same card under other depreciation uses; restoreCard reads it back.
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            Object bakId = realId2BakId.get(entry.getLong(Fa.id("realcard")));
            if (bakId != null) {
                entry.set("backrealcard_id", bakId);
            }
        }
        // Saving the bill persists the backrealcard_id values just set.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Override
    protected void restoreCard() {
        long periodId = bill.getLong(Fa.id("clearperiod"));
        // Financial cards are restored before real cards, the reverse of updateCard. applyClear
        // runs in undo mode, so partial amounts are added back and a full-clear period is reset to
        // 0.
        for (Map.Entry<Long, Map<Long, DynamicObject>> use : getEntriesByDepreUse().entrySet()) {
            Map<Long, DynamicObject> entries = use.getValue();
            fCardDao.restoreCard(periodId, use.getKey(), entries.keySet().toArray(),
                    card -> applyClear(card, entries.get(card.getLong("realcardmasterid")), periodId, true), SELECTOR);
        }
        Map<Long, DynamicObject> partEntries = getPartEntries();
        // 备份卡片 → 实物卡片（没有备份时为自身）
        Map<Object, Object> bak2RealId = new HashMap<>(partEntries.size());
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            long realId = entry.getLong(Fa.id("realcard"));
            if (partEntries.containsKey(realId)) {
                long bakId = entry.getLong("backrealcard_id");
                bak2RealId.put(bakId == 0L ? realId : bakId, realId);
            }
            // Reset on every entry, full-clear ones included, so a later audit starts without a
            // stale backup id; the bill is saved at the end.
            entry.set("backrealcard_id", 0L);
        }
        // Partial-clear real cards get their clear quantity added back, e.g. assetamount 7 with
        // clearqty 3 returns to 10.
        rCardDao.restoreCards(partEntries.keySet().toArray(), bak2RealId, null,
                card -> card.set("assetamount", card.getBigDecimal("assetamount")
                        .add(partEntries.get(card.getLong("id")).getBigDecimal("clearqty"))),
                null, getVersionParameter());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * 全部清理记（或清除）清理期间；部分清理按分录金额减少（反审核时加回），再算净值、净额
     */
    private static void applyClear(DynamicObject card, DynamicObject entry, long periodId, boolean undo) {
        // A card whose master id has no entry in this depreciation use comes back unchanged.
        if (entry == null) {
            return;
        }
        if (isClearAll(entry)) {
            card.set("clearperiod", undo ? 0L : periodId);
            return;
        }
        // Each card field moves by its mapped entry amount, subtracted on audit and added back on
        // undo. E.g. originalval 1000 with assetvalue 300 becomes 700, and monthorigvalchg and
        // yearorigvalchg drop by the same 300.
        for (String[] field : PART_FIELDS) {
            BigDecimal value = entry.getBigDecimal(field[1]);
            card.set(field[0], card.getBigDecimal(field[0]).add(undo ? value : value.negate()));
        }
        // Net values are recomputed from the updated fields: originalval 700 minus accumdepre 200
        // gives networth 500, and decval 50 then leaves netamount 450.
        BigDecimal netWorth = card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre"));
        card.set("networth", netWorth);
        card.set("netamount", netWorth.subtract(card.getBigDecimal("decval")));
    }

    private static boolean isClearAll(DynamicObject entry) {
        // Only the exact string "1" means full clear; any other value, null included, is treated
        // as partial.
        return "1".equals(entry.getString("isclearall"));
    }

    /** 折旧用途 → (实物卡片 masterid → 分录) */
    private Map<Long, Map<Long, DynamicObject>> getEntriesByDepreUse() {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(4);
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            // Rows are grouped by depreciation use and keyed by real card master id; if two rows
            // in one use share a master id, the later one wins.
            result.computeIfAbsent(entry.getLong(Fa.id("depreuse")), k -> new HashMap<>())
                    .put(entry.getLong("realcardmasterid"), entry);
        }
        return result;
    }

    /** 部分清理的实物卡片 id → 分录（各账簿的清理数量相同，取第一行） */
    private Map<Long, DynamicObject> getPartEntries() {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            if (!isClearAll(entry)) {
                // Unlike getEntriesByDepreUse, this keys by real card id, matching the id read
                // from copied real cards.
                result.putIfAbsent(entry.getLong(Fa.id("realcard")), entry);
            }
        }
        return result;
    }

    private void updateBizStatus(boolean clearAll, BizStatusEnum to, BizStatusEnum from) {
        Set<Object> realIds = new HashSet<>();
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            // Only rows whose clear flag matches the requested kind contribute their real card id
            // and master id. Nothing is sent when none match, and the bill pk and entity name go
            // along with the update.
            if (isClearAll(entry) == clearAll) {
                realIds.add(entry.getLong(Fa.id("realcard")));
                masterIds.add(entry.getLong("realcardmasterid"));
            }
        }
        if (!masterIds.isEmpty()) {
            rCardDao.batchUpdateBizStatus(realIds.toArray(), to, Collections.singletonList(from), masterIds, pk, getEntityName());
        }
    }

    /**
     * Stamps new card versions with this bill's id, entity name and clear date.
     */
    private FaCardVersionParameter getVersionParameter() {
        FaCardVersionParameter parameter = new FaCardVersionParameter();
        parameter.setSrcbillid(bill.getLong("id"));
        parameter.setSrcbillentityname(getEntityName());
        parameter.setAccountdate(bill.getDate("cleardate"));
        return parameter;
    }
}
