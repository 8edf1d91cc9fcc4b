/*
 * Checks depreciation split setup bills before audit and adds error messages to the bills that may
 * not pass. It first loads the asset books of the bills' orgs, maps each org and depreciation use
 * pair to its current period, and flags each bill whose begin period is not that period. Bills are
 * then grouped by a DepreConfig key, and the inherited validateFutureSetup is called with its
 * message. For each group, the depreciation summaries from the begin period on are tested for
 * vouchers, and the result is reported to every bill in the group.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.opplugin.depresetup.AbstractDepreSplitSetupValidator;

/**
 * 折旧分摊设置审核校验器
 */
public class DepreSplitSetUpAuditValidator extends AbstractDepreSplitSetupValidator {

    @Override
    public void validate() {
        Set<Long> orgids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vo = dataEntity.getDataEntity();
            orgids.add(vo.getLong("org.id"));
        }
        // 查询对应组织账簿的当前期间
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", "id,org.id,depreuse.id,curperiod.id", new QFilter[]{new QFilter("org", "in", orgids)});
        // Keys are org id and depreciation use id joined by a separator. This matches the key built for
        // each bill below.
        Map<String, Long> bookPeriodMap = new HashMap<>(books.length);
        for (DynamicObject book : books) {
            bookPeriodMap.put("" + book.getLong("org.id") + "_" + book.getLong("depreuse.id"), book.getLong("curperiod.id"));
        }
        // 收集规则、设置开始和结束期间
        Map<String, DepreConfig> configs = new HashMap<>(dataEntities.length);
        Map<String, List<ExtendedDataEntity>> configBills = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vo = dataEntity.getDataEntity();
            String key = "" + vo.getLong("org.id") + "_" + vo.getLong("depreuse.id");
            // A bill whose begin period is not the book's current period is still grouped below,
            // so it can also receive the voucher error.
            long curPeriodId = bookPeriodMap.get(key);
            // 只能审核当期分摊设置
            if(vo.getLong("beginperiod.id") != curPeriodId)
                this.addMessage(dataEntity, ResManager.loadKDString("\u53ea\u80fd\u5ba1\u6838\u5f53\u671f\u5206\u644a\u8bbe\u7f6e", "DepreSplitSetUpAuditValidator_0", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
            DepreConfig config = new DepreConfig();
            config.setOrgid(vo.getLong("org.id"));
            config.setDepreuseid(vo.getLong("depreuse.id"));
            config.setBeginperiodid(vo.getLong("beginperiod.id"));
            // A zero end period is replaced by the same constant that the save operation writes
            // into endperiod_id, and this happens before the key is built.
            config.setEndperiodid(vo.getLong("endperiod.id") == 0L ? 99999999999L : vo.getLong("endperiod.id"));
            // Bills whose configs give the same string share one entry in both maps, so the
            // summary query below runs once per distinct key; the config stored last for a key is
            // the one used.
            String configKey = config.toString();
            configs.put(configKey, config);
            List<ExtendedDataEntity> bills = configBills.get(configKey);
            if (bills == null) {
                bills = new ArrayList();
                configBills.put(configKey, bills);
            }
            bills.add(dataEntity);
        }
        // 后续无分摊设置
        validateFutureSetup(ResManager.loadKDString("\u5b58\u5728\u540e\u7eed\u671f\u95f4\u7684\u6298\u65e7\u5206\u644a\u8bbe\u7f6e\uff0c\u4e0d\u53ef\u4ee5\u5ba1\u6838\u3002", "DepreSplitSetUpAuditValidator_1", "fi-fa-opplugin", new Object[0]));

        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        // 后续无分摊凭证
        for (Map.Entry<String, DepreConfig> e : configs.entrySet()) {
            DepreConfig config = e.getValue();
            boolean enableSumMutilVoucher = false;
            Long orgId = config.getOrgid();
            // The parameter is cached per org, so several configs of one org read it only once.
            if(orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            }else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId , false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            QFilter q1 = new QFilter("org.id", "=", config.getOrgid());
            QFilter q2 = new QFilter("depreuse.id", "=", config.getDepreuseid());
            QFilter q3 = new QFilter("period.id", ">", config.getBeginperiodid());
            // With the parameter off, the begin period itself is included: for begin period id
            // 100, a summary in period 100 matches with the parameter off, but only periods above
            // 100 match with it on.
            if(!enableSumMutilVoucher) {
                q3 = new QFilter("period.id", ">=", config.getBeginperiodid());
            }
            DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{q1, q2, q3});

            Set<Object> depreSumIdSet = new HashSet<>(16);
            for (DynamicObject depreSum : depreSumList) {
                depreSumIdSet.add(depreSum.get("id"));
            }
            // When no summaries are found there is no voucher test; otherwise every bill in this
            // key's group gets the error only when FaDepreUtil.hashVouncher returns true for the
            // collected ids.
            if(depreSumIdSet.size() > 0) {
                if (FaDepreUtil.hashVouncher(depreSumIdSet)) {
                    List<ExtendedDataEntity> bills = configBills.get(e.getKey());
                    for (ExtendedDataEntity dataEntity : bills) {
                        this.addMessage(dataEntity, ResManager.loadKDString("\u53d7\u5f71\u54cd\u7684\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u4e0d\u5141\u8bb8\u5ba1\u6838\u3002", "DepreSplitSetUpAuditValidator_2", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                }
            }
        }
    }

}
