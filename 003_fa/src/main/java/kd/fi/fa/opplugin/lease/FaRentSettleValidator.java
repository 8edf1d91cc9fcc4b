/*
 * Validates a batch of lease contracts before rent interest is generated. It first asks
 * FaMutexRequireUtil for a batch mutex on every contract id. It then checks each contract's audit
 * status, business status and rent-settle status, adding one error per failed check. Ids that fail
 * a status check are collected and handed to batchRelease. For a one-contract batch the three
 * statuses are reread from the database instead of taken from the loaded entity.
 */
package kd.fi.fa.opplugin.lease;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同-租金计息 验证器
 */
public class FaRentSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The set is sized to the batch, and a primary key that appears twice collapses to one id.
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            ids.add((Long) dataEntity.getBillPkId());
        }

        // 互斥性验证
        final Set<Long> mutexIds = FaMutexRequireUtil.requireMutexBatch("fa_lease_contract", ids, "leaseContractRentSettle", "generateRentSettle");
        // After this step ids holds only the ids that requireMutexBatch did not return, and the
        // loop below reports each of those as a contract that is already being settled.
        ids.removeAll(mutexIds);

        // 释放
        final Set<Long> releaseIds = new HashSet<>(dataEntities.length);
        DynamicObject leaseContract4Db = null;
        // Only a one-contract batch runs this fresh query, so the status checks see the stored
        // state rather than the state loaded with the page. If the row is gone, the error is added
        // but the loop still runs, and because leaseContract4Db stays null it falls back to the
        // entity's own values.
        if (dataEntities.length == 1) {
            DynamicObjectCollection leaseRentStatusData = QueryServiceHelper.query("fa_lease_contract", Fa.comma("rentsettlestatus", "status", "bizstatus"), new QFilter[]{
                    new QFilter("id", "=", dataEntities[0].getDataEntity().getPkValue())
            });
            if (leaseRentStatusData != null && !leaseRentStatusData.isEmpty()) {
                leaseContract4Db = leaseRentStatusData.get(0);
            } else {
                addErrorMessage(dataEntities[0], ResManager.loadKDString("数据已不存在，请刷新页面重试。", "FaRentSettleValidator_5", "fi-fa-opplugin", new Object[0]));
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject leaseContract = dataEntity.getDataEntity();
            final long id = leaseContract.getLong("id");
            if (ids.contains(id)) {
                //当前合同正在计息，请稍后再试。
                addErrorMessage(dataEntity, ResManager.loadKDString("当前合同正在计息，请稍后再试。", "FaRentSettleValidator_0", "fi-fa-opplugin", new Object[0]));
            }

            String status = leaseContract.getString("status");
            if (dataEntities.length == 1 && leaseContract4Db != null) {
                status = leaseContract4Db.getString("status");
            }
            // Any status other than audited status C fails, for example A or B, and the id is
            // queued for release.
            if (!status.equals(BillStatus.C.name())){
                //合同审核状态为未审核，操作失败。
                addErrorMessage(dataEntity, ResManager.loadKDString("合同审核状态为未审核，操作失败。", "FaRentSettleValidator_1", "fi-fa-opplugin", new Object[0]));
                releaseIds.add(id);
            }

            String bizStatus = leaseContract.getString("bizstatus");
            if (dataEntities.length == 1 && leaseContract4Db != null) {
                bizStatus = leaseContract4Db.getString("bizstatus");
            }
            // Business status B is the terminated state, as the message says, and it also queues
            // the id for release.
            if (LeaseContractBizStatus.B.name().equals(bizStatus)) {
                //已终止的合同不能计息。
                addErrorMessage(dataEntity, ResManager.loadKDString("已终止的合同不能计息。", "FaRentSettleValidator_2", "fi-fa-opplugin", new Object[0]));
                releaseIds.add(id);
            }


            String rentStatus = leaseContract.getString("rentsettlestatus");
            if (dataEntities.length == 1 && leaseContract4Db != null) {
                rentStatus = leaseContract4Db.getString("rentsettlestatus");
            }
            // Status B means no interest is needed and C means amortisation and interest data
            // already exist, so either one queues the id for release. Any other value passes.
            if (LeaseContractRentSettleStatus.B.name().equals(rentStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("合同无需计息。", "FaRentSettleValidator_3", "fi-fa-opplugin", new Object[0])); // 合同无需计息。
                releaseIds.add(id);
            } else if (LeaseContractRentSettleStatus.C.name().equals(rentStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("合同已生成摊销与计息数据，不能重复生成。", "FaRentSettleValidator_4", "fi-fa-opplugin", new Object[0])); // 合同已生成摊销与计息数据，不能重复生成
                releaseIds.add(id);
            }

            // releaseIds keeps growing across iterations, so each pass releases every id queued so
            // far, not only the current contract's.
            if (!releaseIds.isEmpty()) {
                FaMutexRequireUtil.batchRelease("fa_lease_contract", releaseIds, "leaseContractRentSettle", "generateRentSettle");
            }
        }
    }
}
