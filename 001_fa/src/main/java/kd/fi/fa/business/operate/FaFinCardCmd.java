/*
 * Audits and unaudits a batch of financial asset cards given by primary keys and keeps their real
 * cards' status in step. Audit saves each card as audited. A card flagged as original data is
 * first split into a cloned original-data copy under a new id and the loaded card without the
 * flag. A real card becomes ready only when none of its current non-original financial cards
 * remains unaudited. Unaudit deletes the other original-data cards of the same real card and
 * depreciation use, puts the flag back, and returns every real card of the batch from ready to
 * new.
 */
package kd.fi.fa.business.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

/**
 * 说明：财务卡片审核、反审核命令。
 * 审核：卡片置为已审核；以原始数据保存的卡片（期间切分）复制一份作为原始数据，当前卡片取消原始数据标记；
 * 实物卡片的当前财务卡片都已审核时，实物卡片由新增转为就绪。
 * 反审核：删除审核时复制的原始数据并恢复当前卡片的原始数据标记，卡片置为暂存，实物卡片由就绪转回新增。
 */
public class FaFinCardCmd implements IFaOpCmd {

    private static final String ENTITY = "fa_card_fin";
    /**
     * A financial card whose endperiod equals this value is treated as current by the audit query.
     */
    private static final long END_PERIOD = 99999999999L;

    private final Object[] pks;

    public FaFinCardCmd(Object[] pks) {
        this.pks = pks;
    }

    @Override
    public void doAudit() {
        DynamicObject[] cards = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(ENTITY));
        // Room for each card plus a possible original-data clone.
        List<DynamicObject> saves = new ArrayList<>(cards.length * 2);
        // One id is reserved per loaded card; only cards flagged as original data take one, in
        // order via i.
        long[] ids = DB.genLongIds("t_fa_card_fin", cards.length);
        int i = 0;
        for (DynamicObject card : cards) {
            card.set("billstatus", BillStatus.C.name());
            if (card.getBoolean("originaldata")) {
                // 原始数据另存一份，当前卡片参与后续业务和折旧
                DynamicObject oriCard = (DynamicObject) new CloneUtils(true, true).clone(card);
                // The clone gets a fresh id so it is saved as a separate row next to the card it
                // came from.
                oriCard.set("id", ids[i++]);
                saves.add(oriCard);
                card.set("originaldata", Boolean.FALSE);
            }
            saves.add(card);
        }
        // Clones and cards go out in one save.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        Set<Object> realIds = getRealCardIds(cards);
        // 仍有未审核的当前财务卡片的实物卡片保持新增
        for (DynamicObject unAudited : QueryServiceHelper.query(ENTITY, "realcard", new QFilter[]{
                new QFilter("realcard", "in", realIds), new QFilter("endperiod", "=", END_PERIOD),
                new QFilter("originaldata", "=", Boolean.FALSE), new QFilter("billstatus", "!=", BillStatus.C.name())})) {
            // Any current, non-original, not yet audited financial card keeps its real card out of
            // the set. E.g. a real card with two depreciation uses, one audited here and the other
            // still temporary, stays new.
            realIds.remove(unAudited.getLong("realcard"));
        }
        // Only real cards still in ADD are moved, since updateRealBizStatus loads by that status.
        updateRealBizStatus(realIds, BizStatusEnum.READY, BizStatusEnum.ADD);
    }

    @Override
    public void doUnaudit() {
        DynamicObject[] cards = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(ENTITY));
        List<Object> oriIds = new ArrayList<>();
        for (DynamicObject card : cards) {
            card.set("billstatus", BillStatus.A.name());
            // 审核时复制的原始数据：同一实物卡片、折旧用途的另一张原始数据卡片
            for (DynamicObject oriCard : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{
                    new QFilter("realcard", "=", card.getLong(Fa.id("realcard"))),
                    new QFilter("depreuse", "=", card.getLong(Fa.id("depreuse"))),
                    new QFilter("originaldata", "=", Boolean.TRUE), new QFilter("id", "!=", card.getPkValue())})) {
                // Every match is collected for deletion and the card is flagged as original data
                // again; with no match the flag stays as loaded.
                oriIds.add(oriCard.get("id"));
                card.set("originaldata", Boolean.TRUE);
            }
        }
        // Cards are saved before the copies are deleted; the delete is skipped when nothing was
        // found.
        SaveServiceHelper.save(cards);
        if (!oriIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY), oriIds.toArray());
        }
        // All real cards of the batch go back from READY to ADD, without checking their other
        // financial cards.
        updateRealBizStatus(getRealCardIds(cards), BizStatusEnum.ADD, BizStatusEnum.READY);
    }

    private static Set<Object> getRealCardIds(DynamicObject[] cards) {
        Set<Object> realIds = new HashSet<>(cards.length);
        for (DynamicObject card : cards) {
            realIds.add(card.getLong(Fa.id("realcard")));
        }
        return realIds;
    }

    private static void updateRealBizStatus(Set<Object> realIds, BizStatusEnum to, BizStatusEnum from) {
        // An empty set returns before any query.
        if (realIds.isEmpty()) {
            return;
        }
        // Only real cards currently in the from status are loaded and changed; others keep their
        // status.
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", "bizstatus", new QFilter[]{
                new QFilter("id", "in", realIds), new QFilter("bizstatus", "=", from.name())});
        for (DynamicObject realCard : realCards) {
            realCard.set("bizstatus", to.name());
        }
        SaveServiceHelper.save(realCards);
    }
}
