/*
 * Delete operation plug-in for merge bills that updates the business status of each bill's cards
 * inside the operation transaction. onPreparePropertys loads the org, card, type and both entry
 * collections with their card fields, so they are present on the entities that
 * beginOperationTransaction receives.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * 业务插件：删除
 */
public class FaMergeBillDeleteOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("realcard");
        fieldKeys.add("type");
        fieldKeys.add("inentryentity");
        // Fa.dot joins the entry key and the field key, so the card reference inside each in-entry
        // and out-entry row is loaded as well.
        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        fieldKeys.add("outentryentity");
        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // isTaxDepre is inherited from the parent plug-in. When it is true, neither the parent's
        // transaction step nor the status update runs.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // The update runs per bill, passing READY and then MERGING to FaModiRealStatsUtils for
            // the bill's cards.
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(bill, BizStatusEnum.READY, BizStatusEnum.MERGING);
        }
    }

}
