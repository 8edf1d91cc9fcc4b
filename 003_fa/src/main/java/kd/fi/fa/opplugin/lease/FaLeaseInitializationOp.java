/*
 * Ends the initial lease setup phase for the selected records. The validator gathers, in one
 * dataset query, the orgs that still have initial lease contracts of source type B with a status
 * other than C. It rejects a record whose own status is already C or whose org is in that set.
 * beginOperationTransaction then sets status C on the records it receives and saves them.
 */
package kd.fi.fa.opplugin.lease;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 初始化租赁结束初始化操作服务端插件。
 * ###### 其它说明:
 * <ul>
 *     <li>结束初始化校验：已结束初始化的不可再次结束初始化；</li>
 *     <li>结束初始化时存在初始化租赁合同未审核无法结束初始化;</li>
 * </ul>
 * 
 *
 */
public class FaLeaseInitializationOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Status is read by the validator's already-finished check and then overwritten in
        // beginOperationTransaction.
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // 核算组织
                Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org")))
                    .collect(Collectors.toSet());
                // 核算组织下未审核的初始化租赁合同
                QFilter[] filter = {new QFilter("org", "in", orgIds),
                    new QFilter("sourcetype", "=", "B"), new QFilter("status", "!=", "C")};
                // The dataset returns one row per matching contract, so several open contracts of
                // one org reduce to a single entry in the set.
                DataSet leaseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "", "fa_lease_contract_init", "org",
                    filter, null);
                // 初始化租赁合同存在核算组织
                Set<Long> existsOrgIds = new HashSet<>(dataEntities.length);
                try {
                    for (Row row : leaseDataSet) {
                        existsOrgIds.add(row.getLong("org"));
                    }
                } finally {
                    // The finally block closes the dataset even when reading a row throws.
                    leaseDataSet.close();
                }
                // 核算组织存在未审核的初始化租赁合同时不能结束初始化
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject leaseInit = dataEntity.getDataEntity();
                    // 初始化租赁状态为已初始化时不能再结束初始化
                    if ("C".equals(leaseInit.getString("status"))) {
                        addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("核算组织[%s]已结束初始化，无需再次结束初始化。", "FaLeaseInitializationOp_0",
                                "fi-fa-opplugin", new Object[0]),
                            leaseInit.getString(Fa.dot("org", "name"))));
                    }
                    long orgId = leaseInit.getLong(Fa.id("org"));
                    // The org set covers the whole batch, so a record is rejected whenever any
                    // open initial contract exists for its org.
                    if (existsOrgIds.contains(orgId)) {
                        addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("核算组织[%s]存在初始化租赁合同未审核，不可以结束初始化。", "FaLeaseInitializationOp_1",
                                "fi-fa-opplugin", new Object[0]),
                            leaseInit.getString(Fa.dot("org", "name"))));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Status C is the value the validator's first check rejects, so a second run on the
            // same record fails.
            dataEntity.set("status", "C");
        }
        SaveServiceHelper.save(dataEntities);
    }
}
