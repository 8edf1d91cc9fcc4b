/*
 * Stops an initial lease setup record from being deleted while its accounting organization has any
 * lease contract. onPreparePropertys loads the org field so that the validator added in
 * onAddValidators can read each record's org id. The validator then asks fa_lease_contract whether
 * a contract with that org exists, and each record with a match gets an error and is kept from
 * deletion.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 初始化租赁合同删除服务端插件。
 * ###### 其它说明:
 * 删除校验:存在租赁合同则不允许删除。
 *
 */
public class FaLeaseInitDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The org field has to be among the loaded fields, or the validator's org id read below
        // would have no value.
        List<String> fieldKeys = e.getFieldKeys();
        // 组织
        fieldKeys.add("org");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Every record runs its own exists query, so a batch of n records sends n queries,
                // and records that share an org get the same answer.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 数据包
                    DynamicObject  leaseInit = dataEntity.getDataEntity();
                    long orgId = leaseInit.getLong(Fa.id("org"));
                    boolean existsLeaseContract = QueryServiceHelper.exists("fa_lease_contract", new QFilter[] {
                            // 核算组织
                            new QFilter("org", "=", orgId)
                    });
                    if (existsLeaseContract) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("存在租赁合同/初始化租赁合同不可删除。", "FaLeaseInitDeleteOp_0",
                                "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
