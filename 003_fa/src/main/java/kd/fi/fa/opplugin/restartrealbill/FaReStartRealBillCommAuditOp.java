/*
 * Forms the base for restart bill audit-type operations, built on a period-close lock plug-in.
 * beginOperationTransaction does nothing for tax-depreciation runs. Otherwise it runs the parent's
 * work, then sends control to doFaOp through the organization mutex helper with this object as
 * handler, then clears the cached restart bill entities. Subclasses override doFaOp, which is
 * empty here, and use getClearPartNumCardHandler to build the card-copy callback. That callback
 * adds the cleared quantity on audit and subtracts it on unaudit.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;

/**
 * 重启按钮的基础类. 主要实现-实物卡片入库，财务卡片复制的业务，但卡片保存被清理数量的地方会有不同，在其扩展类进行处理。
 */
public class FaReStartRealBillCommAuditOp  extends AbstractPcLockOperationServicePlugIn implements IFaOpHandler  {
    /**
     * Shared physical card data access, which subclasses use to copy cards.
     */
    protected IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();

    public FaReStartRealBillCommAuditOp() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("restartdate");
        fieldKeys.add("org");
        fieldKeys.add("reason");
        fieldKeys.add("restartentity");
        fieldKeys.add("entitydepreuse");
        fieldKeys.add("assetqty");
        fieldKeys.add("clearbillid");
        fieldKeys.add("realcard");
        fieldKeys.add("clearbilldetailid");
        fieldKeys.add("restclearqty");
        fieldKeys.add("restassetvalue");
        fieldKeys.add("restaddupdepre");
        fieldKeys.add("restdecval");
        fieldKeys.add("restpreresidualval");
        fieldKeys.add("addeddepre");
        fieldKeys.add("restarttype");
        fieldKeys.add("addchangemode");
        fieldKeys.add("backrealcard");
        fieldKeys.add("clearallperiod");
        fieldKeys.add("addeddepreamount");
        fieldKeys.add("basecurrency");
        fieldKeys.add("restartperiod");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // For tax depreciation the whole step is skipped: no parent work, no doFaOp and no cache
        // clearing.
        if (isTaxDepre) {
            return;
        } else {
            super.beginOperationTransaction(e);
            String operationKey = e.getOperationKey();
            // Passing this object as the IFaOpHandler is how a subclass's doFaOp gets called under
            // the organization lock.
            FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_restartrealbill", e.getDataEntities(), (Runnable)null, this);
            // The restart bill cache is cleared after the change so that later reads do not return
            // stale bills.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_restartrealbill");
            cacheManager.removeByDt();
        }
    }

    /**
     * Does nothing by default. Subclasses supply the audit or unaudit work.
     */
    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
    }
    @Override
    protected void setPcLockCofig() {
        // Registers the clear-detail base lock configuration that the period-close lock checks for
        // this operation.
        super.pcLockCofigBillNoList.add("FA_CLEARDETAIL_BASE_CONFIG_01");
    }


    /**
     * 返回按操作类型调整卡片资产数量的处理器。
     *
     * @param realCapkClearNums  实物卡片主ID:被清理数量之和
     * @param operType
     * @return
     */
    protected IBizSetCardDataHandler getClearPartNumCardHandler(Map<Long, BigDecimal> realCapkClearNums, String operType) {
        // Captures the quantity map and operation type, so each card the copy touches is adjusted
        // by updateCardHandler.
        return card -> {
            this.updateCardHandler(card, realCapkClearNums, operType);
        };
    }

    /**
     * 审核时加上、反审核时减去卡片的被清理数量
     *
     * @param fCard
     * @param realCapkClearNums
     * @param operType
     */
    protected void updateCardHandler(DynamicObject fCard, Map<Long, BigDecimal> realCapkClearNums, String operType) {
        // Looks up the card's quantity by its primary key. For example, an assetamount of 10 with
        // a sum of 5 becomes 15 on "audit" and 5 on "unaudit". Any other operType leaves the card
        // unchanged.
        if ("audit".equals(operType)) {
            fCard.set("assetamount", fCard.getBigDecimal("assetamount").add(realCapkClearNums.get(fCard.getPkValue())));
        } else if ("unaudit".equals(operType)) {
            fCard.set("assetamount", fCard.getBigDecimal("assetamount").subtract(realCapkClearNums.get(fCard.getPkValue())));
        }
    }

}
