/*
 * Works in two passes over the finance entries. The first pass gathers the ids of financial cards
 * that are already saved and loads them all in one call. The second pass swaps each entry's card
 * for its loaded copy with the entry's values applied, or gives a new card an id. It then ties
 * every card to its asset card and that card's org.
 */
package kd.fi.fa.business.dao.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资产卡片（实物卡片 + 财务分录）操作前准备财务卡片：
 * 分录引用的财务卡片若已存在，换成从库中加载的对象并套上分录带来的修改；新的财务卡片分配id；
 * 财务卡片的实物卡片、核算组织取资产卡片的。前端已传入财务信息（assetCardFinInfo）时不处理。
 */
public class AssetCardToFinCardHandler {

    /**
     * Fields never copied from the entry's card onto the loaded card: the loaded card keeps its
     * own id, and realcard and org are set afterwards anyway.
     */
    private static final Set<String> KEEP_FIELDS = new HashSet<>(Arrays.asList("id", "realcard", "org"));

    private final OperateOption option;

    public AssetCardToFinCardHandler(OperateOption option) {
        this.option = option;
    }

    public void handle(DynamicObject[] assetCards) {
        if (option != null && option.containsVariable("assetCardFinInfo")) {
            return;
        }
        Set<Object> finIds = new HashSet<>();
        for (DynamicObject assetCard : assetCards) {
            for (DynamicObject row : assetCard.getDynamicObjectCollection("finentry")) {
                DynamicObject fin = row.getDynamicObject("fincard");
                if (fin != null && fin.getLong("id") != 0L) {
                    finIds.add(fin.getLong("id"));
                }
            }
        }
        // An empty id set skips the load; every card then takes the new-card branch below.
        Map<Long, DynamicObject> dbFinCards = finIds.isEmpty() ? new HashMap<>()
                : Arrays.stream(BusinessDataServiceHelper.load(finIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin")))
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        for (DynamicObject assetCard : assetCards) {
            for (DynamicObject row : assetCard.getDynamicObjectCollection("finentry")) {
                DynamicObject fin = row.getDynamicObject("fincard");
                if (fin == null) {
                    continue;
                }
                DynamicObject dbFin = dbFinCards.get(fin.getLong("id"));
                // When the entry already holds the loaded object itself, nothing needs copying.
                if (dbFin != null && dbFin != fin) {
                    for (Map.Entry<String, Object> value : fin.getValues().entrySet()) {
                        // Every other value of the entry's card, nulls included, overwrites the
                        // loaded card's value.
                        if (!KEEP_FIELDS.contains(value.getKey())) {
                            dbFin.set(value.getKey(), value.getValue());
                        }
                    }
                    fin = dbFin;
                } else if (fin.getLong("id") == 0L) {
                    // A card with no saved match and id 0 gets a fresh id from the t_fa_card_fin
                    // sequence. A nonzero id with no match keeps its id.
                    fin.set("id", DB.genLongId("t_fa_card_fin"));
                }
                fin.set("realcard", assetCard);
                fin.set("org", assetCard.get("org"));
                // The entry is pointed at the loaded or new card, so the following operation works
                // on it.
                row.set("fincard", fin);
            }
        }
    }
}
