/*
 * Month-end check that fails when the organization has lease contracts with rent settle status A,
 * biz status other than B, source type other than C, and a lease term starting on or before the
 * period end date. Matching ids are packed into a serialized in-filter on fa_lease_contract so the
 * result can show those contracts. When nothing matches, the check passes with a success message.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;

/**
 * 资产租赁-月结核对：租金是否计息。
 */
public class LeaseContractRentSettleCheck implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        Long orgId = context.getOrgId();
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("rentsettlestatus", "=", LeaseContractRentSettleStatus.A.name()),
                new QFilter("bizstatus", "!=", LeaseContractBizStatus.B.name()),
                new QFilter("sourcetype", "!=", "C"),
                new QFilter("leasetermstartdate", "<=", context.getPeriodEndDate()),
        };
        // Only the id column is read, because the check needs nothing else from each contract.
        DynamicObjectCollection data = QueryServiceHelper.query("fa_lease_contract", "id", filters);
        CheckResult checkResult = new CheckResult();
        // The message count comes from data.size(), the number of returned rows, while the online
        // filter uses the set of distinct ids.
        if (!data.isEmpty()) {
            Set<Long> billIds = data.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            checkResult.setOnlineViewId("fa_lease_contract");
            QFilter idFilter = new QFilter("id", "in", billIds);
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());
            checkResult.setMessages(Collections.singletonList(buildFailMsg(data.size())));
            checkResult.setIsSuccess(Boolean.FALSE);
        } else {
            checkResult.setMessages(Collections.singletonList(buildSuccessMsg()));
            checkResult.setIsSuccess(Boolean.TRUE);
        }

        return checkResult;
    }

    private static String buildSuccessMsg() {
        return ResManager.loadKDString("不存在未计息的合同。", "LeaseContractRentSettleCheck_0", "fi-fa-opplugin");
    }

    private static String buildFailMsg(int count) {
        return ResManager.loadKDString("存在%s张未计息的合同。", "LeaseContractRentSettleCheck_1", "fi-fa-opplugin", count);
    }
}
