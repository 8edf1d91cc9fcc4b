/*
 * Shared submit step for lease contracts. onPreparePropertys adds the org, initial confirm date,
 * exempt flag and both pay entries to the loaded fields, so subclasses can read them.
 * beforeExecuteOperationTransaction then calls calLeaseContractAmount on each contract in turn,
 * before the operation's transaction runs.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 租赁合同提交的公共部分：加载计算金额所需字段，提交前由子类计算合同金额
 */
public abstract class FaAbstractLeaseContractSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("initconfirmdate");
        fieldKeys.add("isexempt");
        fieldKeys.add("payruleentryentity");
        fieldKeys.add("payplanentryentity");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject leaseContract : e.getDataEntities()) {
            calLeaseContractAmount(leaseContract);
        }
    }

    /**
     * 计算合同金额（租赁负债、使用权资产等）
     */
    protected abstract void calLeaseContractAmount(DynamicObject leaseContract);
}
