/*
 * Submits lease contracts. Amounts are calculated through the submit-specific LeaseUtil routine,
 * and each contract's accountdate is set before the transaction. Before stamping the dates, one
 * SQL query fetches the begin date of the lease-init current period for every org in the batch.
 * The stamped date is the later of the contract's initconfirmdate and that begin date.
 */
package kd.fi.fa.opplugin.lease;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fa.business.lease.utils.LeaseUtil;

/**
 *
 * 租赁合同提交
 *
 */
public class FaLeaseContractSubmitOp extends FaAbstractLeaseContractSubmitOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds only the validators of the parent class.
        super.onAddValidators(e);
    }

    @Override
    protected void calLeaseContractAmount(DynamicObject leaseContract) {
        LeaseUtil.calLeaseContractAmount4Submit(leaseContract);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The period dates are loaded once, after the parent step, for all contracts in the
        // operation.
        Map<Long, Date> leaseInitCurPeriodDateMap = getLeaseInitCurPeriodDate(e.getDataEntities());

        for (DynamicObject leaseContract : e.getDataEntities()) {
            Date initConFirmDate = leaseContract.getDate("initconfirmdate");
            DynamicObject org = leaseContract.getDynamicObject("org");
            long orgId = org.getLong("id");
            Date curPeriodBeginDate = leaseInitCurPeriodDateMap.get(orgId);
            Date accountDate;
            // Example: with initconfirmdate Jan 10 and a current period beginning Mar 1,
            // accountdate is Mar 1; with initconfirmdate Apr 5 it stays Apr 5. An org without a
            // lease-init row has no date in the map and keeps initconfirmdate.
            if (curPeriodBeginDate != null && curPeriodBeginDate.after(initConFirmDate)) {
                accountDate = curPeriodBeginDate;
            } else {
                accountDate = initConFirmDate;
            }
            leaseContract.set("accountdate", accountDate);
        }
    }

    /**
     * 获取租赁初始化当前期间开始日期
     *
     * @param dataEntities 租赁合同对象
     * @return 核算组织id-租赁初始化当前期间开始时间 映射
     */
    private Map<Long, Date> getLeaseInitCurPeriodDate(DynamicObject[] dataEntities) {
        // Org ids are deduplicated, so the IN list holds each org once.
        Set<Long> orgIds = new HashSet<>(dataEntities.length);

        for (DynamicObject leaseContract : dataEntities) {
            DynamicObject org = leaseContract.getDynamicObject("org");
            long orgId = org.getLong("id");
            orgIds.add(orgId);
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // The join matches both the current period id and the period type, so only the period of
        // the lease-init's own period type is returned.
        sqlBuilder.append(
            "select A.forgid as orgid,B.fbegindate as curbegindate from t_fa_lease_init A inner join t_bd_period B on A.fcurrentperiodid = B.fid and A.fperiodtypeid = B.ftypeid where ");
        sqlBuilder.appendIn(" A.forgid ", orgIds.toArray());
        DataSet finCardDs = DB.queryDataSet("FaLeaseContractSubmitOp.getLeaseInitCurPeriodDate", DBRoute.of("fa"),
            sqlBuilder);
        // A null result gives an empty map, and every contract then falls back to its
        // initconfirmdate.
        if (finCardDs == null) {
            return new HashMap<>(0);
        }
        Map<Long, Date> map = new HashMap<>(2000);
        try {
            // If an org had more than one row, the last row read would overwrite the earlier ones.
            for (Row row : finCardDs) {
                map.put(row.getLong("orgid"), row.getDate("curbegindate"));
            }
        } finally {
            // The DataSet is closed in finally, so it is released even if reading a row throws.
            finCardDs.close();
        }
        return map;
    }
}
