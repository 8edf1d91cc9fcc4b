/*
 * After the operation's transaction ends, opens a separate new transaction and, for each bill in
 * the operation, abandons any workflow still running under the bill's id as business key. Any
 * error marks that new transaction for rollback and is rethrown, and the handle is closed on every
 * path.
 */
package kd.fi.fa.opplugin.myasset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 删除申请单
 */
public class FaAssetApplyDeleteOp extends AbstractOperationServicePlugIn {


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        TXHandle h = null;
        try {
            h = TX.requiresNew();
            DynamicObject[] applies = e.getDataEntities();
            for(DynamicObject apply:applies){
                String businessKey = apply.getString("id");
                // Only bills with a running process are abandoned; the others are skipped.
                if(WorkflowServiceHelper.inProcess(businessKey)){
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                }
            }
        } catch (Throwable ex) {
            if (h != null) {
                h.markRollback();
            }
            throw ex;
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

}
