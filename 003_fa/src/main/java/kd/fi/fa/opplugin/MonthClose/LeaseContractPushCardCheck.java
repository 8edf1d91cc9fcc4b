/*
 * Month-end check that finds the organization's lease contracts that have not yet produced an
 * audited financial card. It tries three early exits first: a lease-init record starting after the
 * checked period passes the check, a missing book fails it, and a book whose depreuse differs from
 * the sub-business app id passes it. Otherwise, matching contracts are either flagged at once or
 * set aside until their cards are looked up in fa_card_real. The flagged ids become a serialized
 * id filter, so the result can open fa_lease_contract on exactly those rows.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产租赁-月结核对: 合同未下推财务卡片。
 */
public class LeaseContractPushCardCheck implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        // Success is the default; every later branch either returns early or overwrites it.
        CheckResult checkResult = new CheckResult();
        checkResult.setMessages(Collections.singletonList(buildSuccessMsg()));
        checkResult.setIsSuccess(Boolean.TRUE);
        Long orgId = context.getOrgId();
        Long assetBookPeriodId = context.getPeriodId();
        // Any fa_lease_init row of the org whose startperiod is greater than the period id ends
        // the check as a pass before the book is even read.
        boolean noInitContract = QueryServiceHelper.exists("fa_lease_init", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("startperiod", ">", assetBookPeriodId)
        });
        if (noInitContract) {
            return checkResult;
        }
        String subBizAppId = context.getSubBizAppId();
        DynamicObject mainBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse"));
        if (Objects.isNull(mainBookDynObj)) {
            checkResult.setIsSuccess(false);
            checkResult.setMessages(Collections.singletonList(buildFailMsg2()));
            return checkResult;
        } else if (!mainBookDynObj.getString("depreuse").equals(subBizAppId)) {
            checkResult.setIsSuccess(true);
            checkResult.setMessages(Collections.singletonList(buildSuccess2Msg()));
            return checkResult;
        }
        // Only contracts that are not exempt, have isbak false, are in biz status A and source
        // type A, and have an account date on or before the period end date are examined.
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("isexempt", "=", Boolean.FALSE),
                new QFilter("bizstatus", "=", LeaseContractBizStatus.A.name()),
                new QFilter("isbak", "=", Boolean.FALSE),
                new QFilter("sourcetype", "=", "A"),
                new QFilter("accountdate", "<=", context.getPeriodEndDate())
        };
        String field = Fa.comma("id", "status", "assetqtycreate");
        DynamicObjectCollection data = QueryServiceHelper.query("fa_lease_contract", field, filters);
        Set<Long> ids = new HashSet<>(data.size());
        Set<Long> trackIds = new HashSet<>(data.size());
        for (DynamicObject lease : data) {

            long id = lease.getLong("id");
            String status = lease.getString("status");
            // Contracts not in bill status C are flagged without looking for cards.
            if (!BillStatus.C.name().equals(status)) {
                ids.add(id);
                continue;
            }

            int createQty = lease.getInt("assetqtycreate");
            // A status-C contract whose assetqtycreate equals 1 is also flagged directly; any
            // other value sends it to the card lookup instead.
            if (createQty == 1) {
                ids.add(id);
                continue;
            }

            trackIds.add(id);
        }

        if (!trackIds.isEmpty()) {
            // A card counts only when it is not merged and is in bill status C. Tracked contracts
            // that appear as the srcbillid of such a card are dropped, and the rest are flagged.
            // For example, contracts 1 (not C), 2 (C, quantity 1) and 3 (C, quantity 0), with a
            // card for 3, leave ids {1, 2} and a message count of 2.
            DynamicObjectCollection query = QueryServiceHelper.query("fa_card_real", "srcbillid", new QFilter[]{
                    new QFilter("srcbillid", "in", trackIds),
                    new QFilter("mergedcard", "=", false),
                    new QFilter("billstatus", "=", BillStatus.C)
            });
            Set<Long> leaseIds = query.stream().map(v -> v.getLong("srcbillid")).collect(Collectors.toSet());
            trackIds.removeAll(leaseIds);
            ids.addAll(trackIds);
        }

        // The count in the message is the number of distinct flagged contracts, and the same ids
        // feed the online query filter.
        if (!ids.isEmpty()) {
            checkResult.setOnlineViewId("fa_lease_contract");
            QFilter idFilter = new QFilter("id", "in", ids);
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());
            checkResult.setMessages(Collections.singletonList(buildFailMsg(ids.size())));
            checkResult.setIsSuccess(Boolean.FALSE);
        }
        return checkResult;
    }

    private static String buildSuccess2Msg() {
        return ResManager.loadKDString("非主账簿结账，无需校验。", "LeaseContractRentSettleCheck_3", "fi-fa-opplugin");
    }

    private static String buildFailMsg2() {
        return ResManager.loadKDString("查询不到主账簿。", "LeaseContractRentSettleCheck_2", "fi-fa-opplugin");
    }

    private static String buildSuccessMsg() {
        return ResManager.loadKDString("合同全部下推完成。", "LeaseContractPushCardCheck_0", "bos-ext-fi");
    }

    private static String buildFailMsg(int count) {
        return ResManager.loadKDString("存在%s张合同还未生成审核财务卡片。", "LeaseContractPushCardCheck_1", "bos-ext-fi", count);
    }
}
