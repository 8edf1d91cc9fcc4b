/*
 * Blocks unaudit of change applications that already have a derived change bill. It collects the
 * ids of all selected bills and queries fa_change_dept once for records whose sourceid is one of
 * those ids and whose sourcetype is "6". Each selected bill found among the returned sourceid
 * values gets an error that names its bill number.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 变动申请-取消审核
 *
 */
public class FaChangeApplyUnaudit extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The ids are gathered up front so that a single query covers the whole batch
                // instead of one query per bill.
                List<Long> ids = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity entity : dataEntities) {
                    ids.add(entity.getDataEntity().getLong("id"));
                }
                QFilter qFilter = new QFilter("sourceid", "in", ids).and("sourcetype", "=", "6");
                DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", "sourceid", qFilter.toArray());
                List<Long> createdIds = new ArrayList<>(changeBills.size());
                for (DynamicObject obj : changeBills) {
                    // Several derived records may share one sourceid, so this list can hold
                    // duplicates; that is harmless because it is only used for membership tests.
                    createdIds.add(obj.getLong("sourceid"));
                }
                for (ExtendedDataEntity entity : dataEntities) {
                    // The list lookup is linear, so each bill is matched against every returned
                    // sourceid.
                    if (createdIds.contains(entity.getDataEntity().getLong("id"))) {
                        String errMsg = String.format(ResManager.loadKDString("单据：%1$s 已生成变更单。", "FaChangeApplyUnaudit_1", "fi-fa-opplugin", new Object[0]), entity.getDataEntity().getString("billno"));
                        this.addErrorMessage(entity, errMsg);
                    }
                }
            }
        });
    }
}
