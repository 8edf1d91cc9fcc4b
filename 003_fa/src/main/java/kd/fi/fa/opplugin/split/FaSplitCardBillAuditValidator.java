/*
 * Checks split bills before audit, and skips every check for the batch when the tax-depreciation
 * switch is on. For each bill it first checks that the before-split card rows can be operated on,
 * then that the split date falls in each asset book's current period. It then adds a message when
 * a depreciation summary of the bill's org, in or after the split period, already has a voucher.
 * The org parameter that moves that period bound is read once per org and cached in a map shared
 * across the loop. An exception on one bill becomes an error on that bill, and the loop goes on to
 * the next.
 */
package kd.fi.fa.opplugin.split;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 拆分单审核校验器
 */
public class FaSplitCardBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // When the switch reports tax depreciation for these entities, the whole batch passes
        // without any check.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if(isTaxDepre){
            return;
        }
        // Maps each org id to its sum-multi-voucher parameter, filled lazily below so bills of the
        // same org read the parameter only once.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            try {
                FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "assetsplitentry",
                        "realcard.masterid", "assetsplitentry");
                // A non-empty result names the books whose current period does not hold the split
                // date; the bill then gets an error and skips the voucher check.
                String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org",
                        "splitdate");
                if (!bookNames.isEmpty()) {
                    String msgCaption = ResManager.loadKDString("拆分日期不在账簿当前期间",
                            "FaSplitCardBillAuditValidator_0", "fi-fa-opplugin");
                    addErrorMessage(dataEntity, String.format("%s:%s。", msgCaption, bookNames));
                    continue;
                }
                boolean enableSumMutilVoucher = false;
                Long orgId = dataEntity.getDataEntity().getLong("org.id");
                // A null lookup means this org has not been read yet, so the parameter is fetched
                // with default false and stored.
                if(orgId2SumMutilVou.get(orgId) != null){
                	enableSumMutilVoucher = orgId2SumMutilVou.get(orgId).booleanValue();
                }else{
                	enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                	orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                }
                
                QFilter q1 = new QFilter("org.id", "=",
                        dataEntity.getDataEntity().getDynamicObject("org").getLong("id"));
                QFilter q2 = null;
                
                // With the parameter off, the split period itself counts (>=); with it on, only
                // later periods count (>). With split period id 100, a summary in period 100 is
                // checked only when the parameter is off.
                if(!enableSumMutilVoucher){
                	 q2 = new QFilter("period.id", ">=",
                             dataEntity.getDataEntity().getDynamicObject("splitperiod").getLong("id"));
                }else{
                	 q2 = new QFilter("period.id", ">",
                             dataEntity.getDataEntity().getDynamicObject("splitperiod").getLong("id"));
                }
                
                DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[] {  q1, q2});
                List<Object> depreSumIdSet = new ArrayList<>();
                for (DynamicObject depreSum : depreSumList) {
                    depreSumIdSet.add(depreSum.get("id"));
                }
                // The bill passes when no summary matched or none of the matched summaries has a
                // voucher; the message is added only when both conditions hold.
                if (!(depreSumIdSet.size() > 0 && FaDepreUtil.hashVouncherV2(depreSumIdSet, "fa_depre_sum"))) {
                    continue;
                }
                addMessage(dataEntity, ResManager.loadKDString("折旧汇总已生成凭证", "FaSplitCardBillAuditValidator_1",
                        "fi-fa-opplugin"));
            } catch (Exception e) {
                // A failure in any check for this bill is reported at error level instead of
                // aborting the rest of the batch.
                addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }

}
