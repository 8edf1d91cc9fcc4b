/*
 * Keeps card sharing records in step with each card's accounting org and asset unit. saveFaShare
 * first deletes all existing records of the given cards and entity name, then inserts one record
 * per card whose asset unit is set and differs from its org. Calling it again therefore replaces
 * records rather than duplicating them.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 卡片共享记录（fa_card_share）：核算组织的卡片共享给管理它的资产组织（assetunit 与 org 不同时），
 * 每张卡片（fa_card_real / fa_card_fin）一条，按卡片 id 与实体名维护
 */
public class FaShareOpUtils {

    private static final String SHARE_ENTITY = "fa_card_share";

    /**
     * 按卡片当前的核算组织、资产组织重建其共享记录
     */
    public static void saveFaShare(List<DynamicObject> cards, String entityName) {
        deleteFaShare(cards, entityName);
        List<DynamicObject> shares = new ArrayList<>(cards.size());
        for (DynamicObject card : cards) {
            long orgId = card.getLong(Fa.id("org"));
            long assetUnitId = card.getLong(Fa.id("assetunit"));
            // A zero asset unit id or one equal to the org needs no record. For example, org 100
            // with unit 100 is skipped, while unit 200 shares to 200.
            if (assetUnitId == 0L || assetUnitId == orgId) {
                continue;
            }
            DynamicObject share = BusinessDataServiceHelper.newDynamicObject(SHARE_ENTITY);
            share.set("entityname", entityName);
            share.set("cardid", card.getPkValue());
            share.set("org", orgId);
            share.set("shareorg", assetUnitId);
            shares.add(share);
        }
        if (!shares.isEmpty()) {
            SaveServiceHelper.save(shares.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除卡片的共享记录
     */
    public static void deleteFaShare(List<DynamicObject> cards, String entityName) {
        // Null cards are dropped, and an empty id set skips the delete call.
        Set<Object> cardIds = cards.stream().filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        if (!cardIds.isEmpty()) {
            DeleteServiceHelper.delete(SHARE_ENTITY, new QFilter[]{new QFilter("entityname", "=", entityName),
                    new QFilter("cardid", "in", cardIds)});
        }
    }
}
