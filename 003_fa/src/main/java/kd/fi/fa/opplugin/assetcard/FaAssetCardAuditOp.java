/*
 * Audit plugin for asset cards. It supplies FinCardValidator's audit check to the shared asset
 * card logic. For each set of financial cards it sets their bill status, saves them, runs the
 * financial card audit, and passes their ids with the fa_card_fin entity name to
 * DepreSplitSumUtils.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitSumUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.opplugin.FaFinCardOperationPlugin;

/**
 * 审核操作插件
 */
public class FaAssetCardAuditOp extends AbstractAssetCardOp {
    
    /**
     * 获取校验方法
     */
    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        // Used as the function run over all asset card and financial card pairs.
        return FinCardValidator::validateFinCardForAudit;
    }
    
    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        //财务卡片审核
        Set<Long> finIds = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            // The status is set before the save so that the saved rows carry it. The ids go into a
            // set, so a card appearing twice is passed only once.
            finCard.set("billstatus", BillStatus.C.name());
            finIds.add(finCard.getLong("id"));
        }
        SaveServiceHelper.save(finCards);
        // Runs after the save, on the same array of cards.
        FaFinCardOperationPlugin.audit(Arrays.asList(finCards));
        DepreSplitSumUtils.saveIntelliWhitelist(finIds.toArray(new Long[0]),"fa_card_fin");
    }
    
}
