/*
 * Turns audited clear-apply bills into clear bills inside the operation transaction. For each
 * bill, it first links the bill's entry real cards to the apply bill for business control, then
 * generates the clear bill from the apply bill's key, then marks the apply bill as having produced
 * one. All marks are saved together in one update after the loop, so they commit or roll back with
 * the generated bills.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.utils.FaBizCtrServiceUtils;
import kd.fi.fa.business.utils.FaBizCtrSource;

/**
 * @Description 清理申请单生成清理单
 *
 */
public class FaApplyClr2ClearBillOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The entry, its real card and the card's masterid are loaded so the business-control
        // update can reach each entry's card.
        e.getFieldKeys().add("clrapplybill_entry");
        e.getFieldKeys().add("clrapplybill_entry.realcard");
        e.getFieldKeys().add("clrapplybill_entry.realcard.masterid");
        e.getFieldKeys().add("isgenclearbill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject data: e.getDataEntities()) {
            // 源单生成下游单据建立关联关系
            List<FaBizCtrSource> fromSourceList = new ArrayList<>(1);
            fromSourceList.add(new FaBizCtrSource(data.getLong("id"), "fa_clearapplybill"));
            // The apply bill id and entity are given as the single source, and the realcard field
            // of each clrapplybill_entry row is linked to it.
            FaBizCtrServiceUtils.updateOneBillBizCtrForBill(data, "clrapplybill_entry", "realcard", fromSourceList, 0L, "NOENTITYNAME");
            ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
            // 生成清理单
            facade.generateClearBillByApply(data.getPkValue());
            // 是否已生成清理单
            data.set("isgenclearbill", true);
        }
        // A single batch update writes the isgenclearbill flag for every bill handled in the loop.
        SaveServiceHelper.update(e.getDataEntities());
    }
}
