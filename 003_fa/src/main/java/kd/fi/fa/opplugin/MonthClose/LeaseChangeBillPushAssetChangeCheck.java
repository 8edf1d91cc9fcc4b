/*
 * Month-end check that blocks closing while the organization still has lease change bills in push
 * status A up to the period being closed. The org's asset book is read first. If no book is
 * returned, the check fails. If the book's depreuse differs from the context's sub-business app
 * id, the check passes without querying any bills.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产租赁-月结核对：租赁变更单下推资产变动单一致性
 */
public class LeaseChangeBillPushAssetChangeCheck implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        Long orgId = context.getOrgId();
        String subBizAppId = context.getSubBizAppId();
        DynamicObject mainBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse"));
        if (Objects.isNull(mainBookDynObj)) {
            CheckResult checkResult = new CheckResult();
            checkResult.setIsSuccess(false);
            checkResult.setMessages(Collections.singletonList(buildFailMsg2()));
            return checkResult;
        } else if (!mainBookDynObj.getString("depreuse").equals(subBizAppId)) {
            CheckResult checkResult = new CheckResult();
            checkResult.setIsSuccess(true);
            checkResult.setMessages(Collections.singletonList(buildSuccess2Msg()));
            return checkResult;
        }

        // The result starts as a success and is switched to a failure only when a matching bill
        // exists.
        CheckResult checkResult = new CheckResult();
        checkResult.setMessages(Collections.singletonList(buildSuccessMsg()));
        checkResult.setIsSuccess(Boolean.TRUE);

        Long periodId = context.getPeriodId();
        List<QFilter> qFilterList = new ArrayList(3);
        qFilterList.add(new QFilter("org", "=", orgId));
        // Bills match when their amortization period id is less than or equal to the checked
        // period id, so unpushed bills from earlier periods also block closing.
        qFilterList.add(new QFilter("amortizationperiod", "<=", periodId));
        qFilterList.add(new QFilter("pushstatus", "=", "A"));

        // exists only tests whether any match is present, so the failure message carries no count
        // and no online view or query filter is set.
        boolean exists = QueryServiceHelper.exists("fa_lease_change_bill", qFilterList.toArray(new QFilter[0]));
        if (exists) {
            checkResult.setMessages(Collections.singletonList(buildFailMsg()));
            checkResult.setIsSuccess(Boolean.FALSE);
        }
        return checkResult;
    }

    private static String buildSuccess2Msg() {
        return ResManager.loadKDString("非主账簿结账，无需校验。", "LeaseChangeBillPushAssetChangeCheck_3", "fi-fa-opplugin");
    }

    private static String buildFailMsg2() {
        return ResManager.loadKDString("查询不到主账簿。", "LeaseChangeBillPushAssetChangeCheck_2", "fi-fa-opplugin");
    }

    private static String buildSuccessMsg() {
        return ResManager.loadKDString("租赁变更单全部下推完成。", "LeaseChangeBillPushAssetChangeCheck_0", "fi-fa-opplugin");
    }

    private static String buildFailMsg() {
        return ResManager.loadKDString("存在未下推资产变成单的租赁变更单。", "LeaseChangeBillPushAssetChangeCheck_1", "fi-fa-opplugin");
    }
}
