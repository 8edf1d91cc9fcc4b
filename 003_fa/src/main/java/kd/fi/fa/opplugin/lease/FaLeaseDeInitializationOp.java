/*
 * Reverses the lease initialization of an accounting org by setting its lease-init record back to
 * status B. The validator rejects records already in status B. It also rejects a record when the
 * org's main asset book has a current period id above the lease-init start period id. Records that
 * pass are set to B and saved inside the operation transaction.
 */
package kd.fi.fa.opplugin.lease;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁初始化-反初始化操作
 */
public class FaLeaseDeInitializationOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the fields the validator and the transaction read, so the loaded entities carry
        // status, org and startperiod.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("org");
        fieldKeys.add("startperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Org ids are collected in the same pass as the status check and used for one
                // batch query of main books.
                Set<Long> orgIds = new HashSet<>(FaUtils.getInitialCapacity43(dataEntities.length));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject leaseInit = dataEntity.getDataEntity();
                    orgIds.add(leaseInit.getLong(Fa.id("org")));
                    // Status B means initialization has not ended, so there is nothing to reverse.
                    if ("B".equals(leaseInit.getString("status"))) {
                        addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("核算组织[%s]未结束初始化，无需再次反初始化。",
                                "FaLeaseDeInitializationOp_0", "fi-fa-opplugin", new Object[0]),
                            leaseInit.getString(Fa.dot("org", "name"))));
                    }
                }

                // Only main books (ismainbook true) of the collected orgs are read, with just the
                // org and curperiod fields.
                DynamicObjectCollection assetBook = QueryServiceHelper.query("fa_assetbook",
                    Fa.comma("org", "curperiod"), new QFilter[] {new QFilter("org", "in", orgIds),
                        new QFilter("ismainbook", "=", true)});
                // toMap throws on a duplicate key, so an org with two main books would stop the
                // validator with an exception.
                Map<Long, Long> orgIdToCurPeriodId = assetBook.stream()
                    .collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getLong("curperiod")));

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject leaseInit = dataEntity.getDataEntity();
                    long orgId = leaseInit.getLong(Fa.id("org"));
                    Long assetBookCurPeriodId = orgIdToCurPeriodId.get(orgId);
                    // An org with no main book skips the period check.
                    if (assetBookCurPeriodId != null) {
                        long leaseStartCurPeriodId = leaseInit.getLong(Fa.id("startperiod"));
                        // Period primary keys are compared as numbers. A start-period id lower
                        // than the book's current-period id is read as the book having moved past
                        // the lease start period.
                        if (leaseStartCurPeriodId < assetBookCurPeriodId) {
                            addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("资产主账簿当前期间晚于租赁初始化启用期间，不能反初始化。",
                                    "FaLeaseDeInitializationOp_1", "fi-fa-opplugin", new Object[0]),
                                leaseInit.getString(Fa.dot("org", "name"))));
                        }
                    }
                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Each record that reached the transaction is reset to B, the not-initialized status
            // that the validator checks for.
            dataEntity.set("status", "B");
        }
        // The save happens inside the operation transaction, so it commits or rolls back together
        // with the operation.
        SaveServiceHelper.save(dataEntities);
    }
}
