/*
 * Checks each workload maintenance record before reverse-audit and adds an error message for every
 * rule it breaks. One query before the loop collects the org/depreciation-use pairs whose asset
 * book has status "D", so records on those books can be rejected without further work. A hit on
 * future card business also stops that record's checks. The remaining checks each add their own
 * message and all run: current period, closed book, summarized depreciation vouchers, and change
 * bills with vouchers or future physical business. Two maps remember per-org parameter values and
 * per org/use/period voucher results, so repeated keys in one batch are looked up only once.
 */
package kd.fi.fa.opplugin.workload;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Reuses the parent's isCurPeriod and hasDepreSumGenVoucher checks and replaces its validate with
 * the reverse-audit rules.
 */
public class FaWorkLoadUnAuditValidator extends FaWorkLoadAuditValidator {

    @Override
    public void validate() {
        // Keyed "org_depreuse_period" and holding the result of FaDepreUtil.hasVoucher; it is
        // filled lazily in the loop.
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Maps each org id to its "enable_sum_mutil_voucher" value; it has at most one entry per
        // record, hence the batch-sized capacity.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);

        // 提前查询需要判断废弃账簿的组织
        Set<Long> orgIds = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        // Status "D" marks an abandoned book; only the orgs present in this batch are queried.
        QFilter qFilter = new QFilter("org", "in", orgIds).and("status", "=", "D");
        // Keys are org + "_" + depreuse, e.g. org 100 with use 7 gives "100_7", the same format as
        // the key built per record below.
        Set<String> abandonBookSet = QueryServiceHelper.query("fa_assetbook", Fa.comma(new String[]{"org", "depreuse"}), new QFilter[]{qFilter}).stream().map(v -> v.getLong("org") + "_" + v.getLong("depreuse")).collect(Collectors.toSet());
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject dyn = entity.getDataEntity();
            DynamicObject org = dyn.getDynamicObject("org");
            long orgId = org.getLong("id");
            DynamicObject depreUse = dyn.getDynamicObject("depreuse");
            long depreUseId = depreUse.getLong("id");
            //验证废弃账簿
            String key = orgId + "_" + depreUseId;
            // A record on an abandoned book gets only this message, because continue skips every
            // later check.
            if (abandonBookSet.contains(key)) {
                this.addMessage(entity, ResManager.loadKDString("账簿已经废弃，不允许操作。", "FaReStartRealBillUnAuditValidator_3", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }


            String cardNumber = dyn.getDynamicObject("realcard").getString("number");

            //验证未来实物业务
            Optional<String> checkResult = this.checkFutureBiz(dyn);
            // When the checker reports later business on the card, its text is appended after the
            // card number and the record's remaining checks are skipped.
            if (checkResult.isPresent()) {
                //存在后续业务，反审核失败，卡片存在后续业务：xxx
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("%s：反审核失败，卡片存在后续业务：", "FaWorkLoadUnAuditValidator_0", "fi-fa-opplugin", new Object[0]), cardNumber)
                        + checkResult.get());
                continue;
            }

            // This book for the record's org and use feeds both the parent's period check and the
            // close-status check.
            DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId);

            //反审核时，需要期间=资产账簿的当前期间
            boolean beforeCurPeriod = super.isCurPeriod(dyn, book);
            // A false result from the parent's isCurPeriod adds an error but does not stop the
            // loop, so one record can collect several messages.
            if (!beforeCurPeriod) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“%s”反审核失败，只能反审核当前期间的数据。", "FaWorkLoadUnAuditValidator_1", "fi-fa-opplugin", new Object[0]), cardNumber));
            }
            // 账簿是否关账
            boolean close = FaBizUtils.checkOrgBookCloseStatus(new DynamicObject[]{book});
            if (close) {
                this.addErrorMessage(entity, ResManager.loadKDString("账簿当前期间已关账，不允许反审核。", "FaOpCommomTis_2", "fi-fa-opplugin", new Object[0]));
            }

            boolean enableSumMutilVoucher = false;
            // A null from the map means this org has not been looked up yet, since stored values
            // are never null.
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                // 是否允许汇总生成不同凭证的折旧
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            //若不允许汇总生成不同凭证的折旧，则当前或后续期间的折旧不能已生成凭证
            if (!enableSumMutilVoucher) {
                boolean hasDepreSumGenVoucher = super.hasDepreSumGenVoucher(dyn);
                if (hasDepreSumGenVoucher) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("%s：反审核失败，当期或后续期间折旧汇总已生成凭证。", "FaWorkLoadUnAuditValidator_2", "fi-fa-opplugin", new Object[0]), cardNumber));
                }
            }

            DynamicObject period = dyn.getDynamicObject("period");
            long periodId = period.getLong("id");
            StringBuilder sb = new StringBuilder();
            sb.append(orgId).append("_").append(depreUseId)
                    .append("_").append(periodId);
            boolean isHasvoucher = false;
            // Uses the same lazy cache pattern as the parameter lookup, keyed by org, use and
            // period.
            if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
            } else {
                isHasvoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, Boolean.FALSE);
                orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
            }
            //后续期间折旧汇总已生成凭证时操作失败：%s，后续期间折旧汇总已生成凭证。
            if (isHasvoucher) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("%s：审核失败，后续期间折旧汇总已生成凭证。", "FaWorkLoadUnAuditValidator_3", "fi-fa-opplugin", new Object[0]), cardNumber));

            }

            /********************这里验证变更单是否已经生成凭证************** */
            DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
            // The end date of the current period of the org's main book, which need not be the
            // record's own depreuse book, bounds both change-bill searches.
            DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
            Date endDate = curPeriodDy.getDate("enddate");
            // A single entry maps the card id to its number. The key set feeds the voucher search
            // and the whole map feeds the future-business search.
            Map<Long, String> realId2numberMap = new HashMap(1, 1.0f);
            realId2numberMap.put(dyn.getLong(Fa.id("realcard")), dyn.getString("realcard.number"));
            Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId, endDate, realId2numberMap.keySet());
            //验证未来实物业务的数据
            if (null != billNos && billNos.size() > 0) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。", "FaWorkLoadUnAuditValidator_4", "fi-fa-opplugin", new Object[0]),
                        billNos.toString()));
            }
            //存在未来实物业务时报错
            Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId, endDate, realId2numberMap);
            if (null != billNumbers && billNumbers.size() > 0) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("卡片编码%s存在未来实物业务，开启\"未来实物业务\"相应参数或删除未来实物业务。", "FaWorkLoadUnAuditValidator_5", "fi-fa-opplugin", new Object[0]),
                        billNumbers.toString()));
            }
        }
    }

    /**
     * Builds a one-element card id set and asks FutureBizChecker about FIN_CHG business relative
     * to the record's date. An empty Optional means none was found; a present one carries the text
     * used in the error message.
     */
    private Optional<String> checkFutureBiz(DynamicObject dyn) {
        long orgId = dyn.getDynamicObject("org").getLong("id");
        Set<Object> realCardIdSet = new HashSet<>(4);
        long realCardId = dyn.getDynamicObject("realcard").getLong("id");
        realCardIdSet.add(realCardId);
        Date date = dyn.getDate("date");
        Optional<String> checkResult = new FutureBizChecker(null, orgId, realCardIdSet, date, BusyTypeDetailEnum.FIN_CHG).check();
        return checkResult;
    }
}
