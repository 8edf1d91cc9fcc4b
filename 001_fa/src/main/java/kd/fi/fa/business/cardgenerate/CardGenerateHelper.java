/*
 * Picks a financial card generation strategy and either saves its output or returns it grouped for
 * an asset card. Both paths call generateFinCards on an AbstractFinCardGenerate subclass;
 * generateFinCard chooses the subclass from the source flag and saves, while
 * generateFinCardForAssetCard takes a given strategy and builds a lookup without saving.
 */
package kd.fi.fa.business.cardgenerate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.cardgenerate.impl.AbstractFinCardGenerate;
import kd.fi.fa.business.cardgenerate.impl.AssetCardToFinCardGenerate;
import kd.fi.fa.business.cardgenerate.impl.InitLeaseContractToFinCardGenerate;
import kd.fi.fa.business.cardgenerate.impl.LeaseContractToFinCardGenerate;

/**
 * 财务卡片生成入口：按实物卡片的来源选生成策略
 */
public class CardGenerateHelper {

    /**
     * 实物卡片（同一核算组织）审核时生成并保存其各账簿的财务卡片：租赁合同、初始化租赁合同生成的卡片取合同金额，
     * 其余按资产卡片的默认值
     */
    public static void generateFinCard(List<DynamicObject> realCards) {
        if (realCards.isEmpty()) {
            return;
        }
        // Only the first card's source flag chooses the strategy, so the whole list is generated
        // with it.
        String sourceFlag = realCards.get(0).getString("sourceflag");
        AbstractFinCardGenerate generate = SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag) ? new LeaseContractToFinCardGenerate()
                : SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag) ? new InitLeaseContractToFinCardGenerate()
                : new AssetCardToFinCardGenerate();
        List<DynamicObject> finCards = generate.generateFinCards(realCards);
        if (!finCards.isEmpty()) {
            SaveServiceHelper.save(finCards.toArray(new DynamicObject[0]));
        }
    }

    public static Map<Long, Map<Long, DynamicObject>> generateFinCardForAssetCard(List<DynamicObject> realCards, String entityName) {
        return generateFinCardForAssetCard(realCards, entityName, new AssetCardToFinCardGenerate());
    }

    /**
     * 资产卡片的财务卡片（不保存）：期初资产卡片（fa_asset_initcard）的卡片按期初卡片生成
     *
     * @return 实物卡片id → 折旧用途id → 财务卡片
     */
    public static Map<Long, Map<Long, DynamicObject>> generateFinCardForAssetCard(List<DynamicObject> realCards, String entityName,
                                                                                AbstractFinCardGenerate generate) {
        if ("fa_asset_initcard".equals(entityName)) {
            // Marking the cards as initial makes the base generator leave the period empty in
            // books whose status is not C.
            realCards.forEach(v -> v.set("initialcard", Boolean.TRUE));
        }
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(realCards.size());
        for (DynamicObject finCard : generate.generateFinCards(realCards)) {
            // Grouped by real card id then depreciation use id; a second financial card for the
            // same pair would replace the first.
            result.computeIfAbsent(finCard.getDynamicObject("realcard").getLong("id"), k -> new HashMap<>(2))
                    .put(finCard.getDynamicObject("depreuse").getLong("id"), finCard);
        }
        return result;
    }
}
