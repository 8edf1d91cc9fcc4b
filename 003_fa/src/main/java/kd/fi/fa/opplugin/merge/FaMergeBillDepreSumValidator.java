/*
 * Stops a merge bill operation when depreciation summaries of the bill's org, in its merge period
 * or later, already have vouchers. On unaudit it also stops the operation when the merge bill
 * itself has a voucher. Bills are grouped by org into sets of merge period ids, and each org and
 * period pair is queried once against fa_depre_sum. Failures are stored under an "org_period" key,
 * and a final pass gives each bill the message for its own key. The unaudit check does not end the
 * method, so one bill can receive two errors.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 业务校验：存在折旧汇总
 */
public class FaMergeBillDepreSumValidator extends AbstractValidator {

    @Override
    public void validate() {
        // When FinSwitchUtils reports true for the batch, neither the unaudit check nor the
        // summary check runs.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }

        String operateKey = getOperateKey();
        if ("unaudit".equalsIgnoreCase(operateKey)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Object mergeBillId = dataEntity.getDataEntity().getPkValue();
                // The voucher lookup is made with a one-element list, so each merge bill's own
                // voucher state is checked separately.
                boolean hasVoucher = FaDepreUtil.hashVouncherV2(Collections.singletonList(mergeBillId), "fa_mergebill");
                if (hasVoucher) {
                    // 资产合并单已生成凭证，不允许反审核。
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("资产合并单已生成凭证，不允许反审核。",
                                    "FaMergeBillDepreSumValidator_0",
                                    "fi-fa-opplugin",
                                    new Object[]{}));
                }
            }
        }

        // Each org keeps the merge periods of its bills, so every bill is checked against the
        // summaries of its own period and the later ones.
        Map<Long, Set<Long>> org2PeriodMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            long orgId = mergeBill.getLong(Fa.id("org"));
            // Only the period id is stored, read through Fa.id. Bills that share an org and period
            // add one set entry and cost one query later; for example, five bills in two periods
            // of one org give two queries.
            org2PeriodMap.computeIfAbsent(orgId, k -> new HashSet<>(2)).add(
                    mergeBill.getLong(Fa.id("mergeperiod")
                    ));
        }
        // Keys are built as orgId + "_" + periodId, for example "100_7". The last loop rebuilds
        // the same string from each bill to find its message.
        Map<String, String> org2MsgMap = new HashMap<>(org2PeriodMap.size());
        for (Map.Entry<Long, Set<Long>> org2Periods : org2PeriodMap.entrySet()) {
            Long orgId = org2Periods.getKey();
            for (Long periodId : org2Periods.getValue()) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            // The parameter is read for each org and period pair, with false as the default. An
            // org without the parameter therefore uses the ">=" filter, which also includes the
            // merge period itself.
            boolean enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
            QFilter periodFilter;
            if (enableSumMutilVoucher) {
                // 允许多次汇总：查询后期
                periodFilter = new QFilter("period", ">", periodId);
            } else {
                // 不允许多次汇总：查询当前期和后期
                periodFilter = new QFilter("period", ">=", periodId);
            }
            // Only summary ids are read, and they are passed on as a list to the voucher check.
            DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{orgFilter, periodFilter});
            List<Object> depreSumIds = depreSumList.stream().map(v -> v.get("id")).collect(Collectors.toList());
            boolean hasVoucher = FaDepreUtil.hashVouncherV2(depreSumIds, "fa_depre_sum");
            if (hasVoucher) {
                // The message matches the filter that was used: with multiple summaries only later
                // periods counted, otherwise the merge period counted too.
                if (enableSumMutilVoucher) {
                    // 后续期间折旧汇总已生成凭证，操作失败。
                    org2MsgMap.put(orgId + "_" + periodId, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。",
                            "FaMergeBillDepreSumValidator_1",
                            "fi-fa-opplugin",
                            new Object[]{}));
                } else {
                    // 当期或后续期间折旧汇总已生成凭证，操作失败。
                    org2MsgMap.put(orgId + "_" + periodId, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。",
                            "FaMergeBillDepreSumValidator_2",
                            "fi-fa-opplugin",
                            new Object[]{}));
                }
            }
            }
        }

        // Every bill of an org and period gets the same message, e.g. three bills of one org and
        // period all fail when a later summary has a voucher.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            long orgId = mergeBill.getLong(Fa.id("org"));
            // A bill whose key has no entry in the map gets no error from this check.
            String msg = org2MsgMap.get(orgId + "_" + mergeBill.getLong(Fa.id("mergeperiod")));
            if (msg != null) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }

}
