/*
 * Adjusts each destination card built by the base batch sync task for opening-balance sync. The
 * inherited field copy runs first, and then the period and business period links are cleared and
 * endperiod is set to an open-ended value. The card is also marked with sourcetype SYNC, its
 * movement and depreciation amounts are zeroed, net worth and net amount are recomputed from the
 * wrapped card, and its source-bill links are emptied. Saving passes straight to the base class.
 */
package kd.fi.fa.business.booksync.init;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.booksync.AbstractBatchCardSyncTask;
import kd.fi.fa.business.booksync.BookSyncContext;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.common.util.Fa;

/**
 * <h3> 期初卡片同步任务类 </h3>
 *
 */
public class InitBatchCardSyncTask extends AbstractBatchCardSyncTask {
    public InitBatchCardSyncTask(BookSyncContext taskContext, long entryId, String entityKey, CountDownLatch cdl) {
        super(taskContext, entryId, entityKey, cdl);
    }

    @Override
    protected void customFieldSetVal(DynamicObject assetBook, DynamicObject srcEntity, DynamicObject destEntity, IObjWrapper objWrapper) {
        // The parent copy must run first, so every value set below overrides what it copied from
        // the source card.
        super.customFieldSetVal(assetBook, srcEntity, destEntity, objWrapper);
        // Both the reference and its id field are reset, so neither the object nor the raw id
        // keeps the source card's period.
        destEntity.set("period", null);
        destEntity.set(Fa.id("period"), 0L);
        destEntity.set("bizperiod", null);
        destEntity.set(Fa.id("bizperiod"), 0L);
        // The existing-card check in InitBookCardSyncService filters fa_card_fin on this same
        // endperiod value.
        destEntity.set(Fa.id("endperiod"), 99999999999L);
        destEntity.set("billstatus", "C");
        destEntity.set("monthdepre", BigDecimal.ZERO);
        destEntity.set("addidepreamount", BigDecimal.ZERO);
        // InitBookCardSyncService reads sourcetype SYNC to tell synced cards from added ones.
        destEntity.set("sourcetype", "SYNC");
        destEntity.set("isdynamic", "0");
        destEntity.set("hasvoucher", false);
        destEntity.set("isneeddepre", true);
        // 年初原值调整额为0 所以本月原值发生调整 也为0
        destEntity.set("yearorigvalchg", BigDecimal.ZERO);
        destEntity.set("monthorigvalchg", BigDecimal.ZERO);
        destEntity.set("monthdepre", BigDecimal.ZERO);
        destEntity.set("addidepreamount", BigDecimal.ZERO);
        destEntity.set("monthdeprerate", BigDecimal.ZERO);
        destEntity.set("depredamount", BigDecimal.ZERO);
        destEntity.set("monthaccumdeprechg", BigDecimal.ZERO);
        destEntity.set("addidepreamount", BigDecimal.ZERO);
        destEntity.set("restartaddeddepre", BigDecimal.ZERO);
        destEntity.set("restartdepreamount", BigDecimal.ZERO);
        destEntity.set("accumdepre", BigDecimal.ZERO);
        destEntity.set("addupyeardepre", BigDecimal.ZERO);
        destEntity.set("decval", BigDecimal.ZERO);
        // 计算期间净值 期间净额 使用暂存的卡片对象计算
        destEntity.set("networth", FinCardCalc.setNetWorth(objWrapper));
        destEntity.set("netamount", FinCardCalc.setNetAmount(objWrapper));
        // 清空来源单据信息
        DynamicObjectCollection lkEntry = destEntity.getDynamicObjectCollection("billhead_lk");
        lkEntry.clear();
    }

    @Override
    protected Map<Long, String> saveDestCard(Map<Long, Long> dest2srcMap, List<DynamicObject> destEntities) {
        return super.saveDestCard(dest2srcMap, destEntities);
    }
}
