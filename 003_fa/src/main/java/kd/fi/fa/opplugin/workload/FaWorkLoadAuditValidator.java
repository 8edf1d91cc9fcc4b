/*
 * Checks each workload record before audit and adds an error message to the record for each check
 * it fails. It checks that the record's period is the asset book's current period. It checks
 * whether the period's depreciation summary already has a voucher, but only when the
 * organization's "enable_sum_mutil_voucher" parameter is off. It then checks whether later periods
 * hold depreciation vouchers, and whether the card has future change bills that produced vouchers
 * or are still pending. Parameter lookups and voucher lookups are cached per organization and per
 * organization, use and period, so repeated records do not query twice.
 */
package kd.fi.fa.opplugin.workload;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

public class FaWorkLoadAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Caches FaDepreUtil.hasVoucher results by "org_use_period", which are filled during step
        // 4.
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Caches the "enable_sum_mutil_voucher" parameter per organization for the loop.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            DynamicObject org = dyn.getDynamicObject("org");
            long orgId = org.getLong("id");
            DynamicObject depreUse = dyn.getDynamicObject("depreuse");
            long depreUseId = depreUse.getLong("id");
            String cardNumber = dyn.getDynamicObject("realcard").getString("number");
            // 1.查询资产账簿
            DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId);
            // 2.判断是否是当前期间[若不是，则：只能审核当前会计期间的单据]
            boolean beforeCurPeriod = isCurPeriod(dyn, book);
            // The flag is true when the period matches the book's current period, so the error is
            // added when it is false.
            if (!beforeCurPeriod) {
                addErrorMessage(extendedDataEntity,
                        String.format(
                                ResManager.loadKDString("%s：审核失败，只能审核当前期间的数据。",
                                        "FaWorkLoadAuditValidator_0", "fi-fa-opplugin", new Object[0]),
                                cardNumber));
            }

            // 3.判断该期间折旧是否生成凭证，若是，提示不能操作
            boolean enableSumMutilVoucher = false;
            // A null entry means this organization has not been looked up yet; the parameter
            // defaults to false when not set.
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher",
                        orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // With the summary-voucher parameter on, the depreciation-summary voucher check is
            // skipped for this organization.
            if (!enableSumMutilVoucher) {
                boolean hasDepreSumGenVoucher = hasDepreSumGenVoucher(dyn);
                if (hasDepreSumGenVoucher) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("%s：审核失败，当期或后续期间折旧汇总已生成凭证。",
                                    "FaWorkLoadAuditValidator_1", "fi-fa-opplugin", new Object[0]), cardNumber));
                }
            }

            // 4.查询后续期间是否有凭证，有则提示不能提交。
            DynamicObject period = dyn.getDynamicObject("period");
            long periodId = period.getLong("id");
            StringBuilder sb = new StringBuilder();
            sb.append(orgId).append("_").append(depreUseId).append("_").append(periodId);
            boolean isHasvoucher = false;
            // For example, org 10, use 20 and period 30 give the key "10_20_30".
            if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
            } else {
                isHasvoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, Boolean.FALSE);
                orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
            }
            if (isHasvoucher) {
                addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("“%s”审核失败，后续期间折旧汇总已生成凭证。",
                                "FaWorkLoadAuditValidator_2", "fi-fa-opplugin", new Object[0]),
                        cardNumber));
            }
            // 5. 校验卡片是否在未来实物业务变更单存在或是否存在未来实物业务
            DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
            // The end date of the organization's main book's current period is the cut-off that
            // the two change-bill checks below receive.
            DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
            Date endDate = curPeriodDy.getDate("enddate");
            // A one-entry map holding this record's real-card id and number, in the form the
            // change-bill helpers take.
            Map<Long, String> realId2numberMap = new HashMap<>(1, 1);
            realId2numberMap.put(
                    dyn.getLong(Fa.id("realcard")),
                    dyn.getString("realcard.number"));

            Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId, endDate, realId2numberMap.keySet());
            // A null or empty set means no change bill was found, so no error is added.
            if (billNos != null && billNos.size() > 0) {
                addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。",
                                "FaWorkLoadAuditValidator_3", "fi-fa-opplugin", new Object[0]),
                        billNos.toString()));
            }
            Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId, endDate, realId2numberMap);
            if (billNumbers != null && billNumbers.size() > 0) {
                addErrorMessage(extendedDataEntity,
                        String.format(
                                ResManager.loadKDString("卡片编码“%s”存在未来实物业务，开启“未来实物业务”相应参数或删除未来实物业务。",
                                        "FaWorkLoadAuditValidator_4", "fi-fa-opplugin", new Object[0]),
                                billNumbers.toString()));
            }
        }
    }

    /**
     * Compares the record's period id with the book's curperiod id, so any other period, earlier
     * or later, fails.
     */
    protected boolean isCurPeriod(DynamicObject dyn, DynamicObject assetBook) {
        DynamicObject org = dyn.getDynamicObject("org");
        DynamicObject depreUse = dyn.getDynamicObject("depreuse");
        DynamicObject period = dyn.getDynamicObject("period");
        long periodId = period.getLong("id");
        if (assetBook == null) {
            String orgName = org.getString("name");
            String depreUseName = depreUse.getString("name");
            throw new KDBizException(String.format(
                    ResManager.loadKDString("根据核算组织“%1$s”、折旧用途“%2$s”未找到对应的资产账簿。",
                            "FaWorkLoadAuditValidator_5", "fi-fa-opplugin", new Object[0]),
                    orgName, depreUseName));
        }
        // Here curperiod is read as a plain id with getLong, while step 5 of validate reads the
        // main book's curperiod as an object.
        long curPeriodId = assetBook.getLong("curperiod");
        return periodId == curPeriodId;
    }

    /**
     * 根据 核算组织，折旧用途，工作量期期间，查询折旧汇总是否生成凭证
     */
    protected boolean hasDepreSumGenVoucher(DynamicObject dyn) {
        DynamicObject org = dyn.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject depreUse = dyn.getDynamicObject("depreuse");
        long depreUseId = depreUse.getLong("id");
        DynamicObject period = dyn.getDynamicObject("period");
        long periodId = period.getLong("id");
        // The summary is matched only by organization, use and this exact period, and queryOne
        // returns at most one row.
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId) };
        DynamicObject depreSumHead = QueryServiceHelper.queryOne("fa_depre_sum",
                "id", filters);
        if (depreSumHead != null) {
            List<Object> ids = new ArrayList<>();
            ids.add(depreSumHead.get("id"));
            // Only that one summary id is checked for vouchers; with no summary row the method
            // returns false.
            return FaDepreUtil.hashVouncherV2(ids, "fa_depre_sum");
        }
        return false;
    }
}
