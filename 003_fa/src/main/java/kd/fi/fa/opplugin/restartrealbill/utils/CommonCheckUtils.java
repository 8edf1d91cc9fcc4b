/*
 * Static checks that guard restarting real cards. existsFaReStartRealBill reports which of the
 * given real-card ids already appear on restart bills for one org and period. checkDepSum walks
 * the org's asset books, resolves the restart period for each book's period type from the restart
 * date, and returns a localized error when that period's depreciation summaries already have
 * vouchers and the multi-voucher parameter is off; isDepSumHasVoucher does the voucher lookup.
 * getDepStatusEnum is an instance method that maps the status of one matching log row to the enum.
 * The class keeps no state between calls.
 */
package kd.fi.fa.opplugin.restartrealbill.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

public class CommonCheckUtils {

    /**
     * 查询已关联实物重启单据的实物卡片ID集合
     *
     * @param periodId      期间ID，用于过滤实物重启单据
     * @param orgId         组织ID，用于过滤实物重启单据
     * @param realCardIdSet 实物卡片ID集合，用于过滤与实物卡片关联的实物重启单据
     * @return 返回已关联实物重启单据的实物卡片ID集合
     */
    public static Set<Long> existsFaReStartRealBill(Long periodId, Long orgId, Set<Long> realCardIdSet) {
        // Null ids or an empty card set return an empty set without running a query.
        if (Objects.isNull(periodId)
                || Objects.isNull(orgId)
                || Objects.isNull(realCardIdSet)
                || realCardIdSet.isEmpty()) {
            return new HashSet<>(0);
        }

        //实物卡片ID字段
        String realCardIdField = Fa.dot("restartentity", "realcard", "id");
        //组织
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //期间
        QFilter periodIdFilter = new QFilter("restartperiod", "=", periodId);
        //实物卡片ID包含集合ID
        QFilter realCardIdFilter = new QFilter(realCardIdField, "in", realCardIdSet);
        //查询fa_restartrealbill中符合期间、组织等过滤条件的数据，并且查询的字段只有实物卡片ID字段。
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
                .query("fa_restartrealbill", realCardIdField,
                        new QFilter[]{orgFilter, periodIdFilter, realCardIdFilter});
        //存放已关联重启单的实物卡片ID
        Set<Long> result = new HashSet<>(16);
        // A card that appears on several bills or entries is stored once, because the result is a
        // set.
        for (DynamicObject dynObj : dynamicObjectCollection) {
            long realCardId = dynObj.getLong(realCardIdField);
            result.add(realCardId);
        }
        return result;
    }

    /**
     * 校验重启期间的折旧汇总凭证与系统参数
     *
     * @return java.lang.String 错误信息
     */
    public static String checkDepSum(Long orgId, String reStartRealBillNo, Date reStartDate) {
        //查询组织下的账簿
        DynamicObjectCollection assetBookDynObjCollection = FaBizUtils.getAsstBookFieldsByOrg(orgId,
                Fa.comma("id", "periodtype"));

        //循环账簿
        for (DynamicObject assetBookDynObj : assetBookDynObjCollection) {
            // Books can use different period types, so the restart period is resolved from the
            // date separately for each book.
            long periodTypeId = assetBookDynObj.getLong("periodtype");
            DynamicObject reStartPeriod = PeriodUtil.getPeriodFullObjByDate(reStartDate, periodTypeId);
            Long reStartPeriodId = reStartPeriod.getLong("id");
            // The voucher check is keyed only by org and period, so books that share a period type
            // repeat the same lookup.
            boolean depSumHasVoucher = isDepSumHasVoucher(orgId, reStartPeriodId);
            //如果重启期间的折旧汇总已生成凭证
            if (depSumHasVoucher) {
                // The parameter is read only once a voucher exists, with false passed as the
                // fallback value.
                boolean enableSumMutVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId,
                        Boolean.FALSE);
                //未开启允许同期生成多个折旧汇总参数则不允许重启
                if (!enableSumMutVoucher) {
                    //“重启单单据：%1$s，重启失败，未开启系统参数：允许同期生成多个折旧汇总。”
                    return String.format(
                            ResManager.loadKDString(
                                    "重启单单据：%1$s，重启失败，未开启系统参数：允许同期生成多个折旧汇总。",
                                    "FaReStartRealBillAuditValidator_1", "fi-fa-opplugin", new Object[0]),
                            reStartRealBillNo);
                }
            }
        }
        // Null means every book passed, which includes the case where the org has no books.
        return null;
    }

    /**
     * 检查指定组织和期间的折旧汇总是否有凭证
     * 该方法通过查询折旧汇总表获取指定组织和期间的折旧汇总记录，并进一步检查这些记录是否有相关的凭证
     *
     * @param orgId            组织ID，用于指定需要检查的组织
     * @param reStartPeriodId  期间ID，用于指定需要检查的期间
     * @return 返回一个布尔值，如果指定组织和期间的折旧汇总存在凭证，则返回true，否则返回false
     */
    private static boolean isDepSumHasVoucher(Long orgId, Long reStartPeriodId) {
        //组织过滤
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //期间过滤
        QFilter periodFilter = new QFilter("period", "=", reStartPeriodId);
        //查询折旧汇总表（fa_depre_sum）中的数据
        DynamicObjectCollection depSumList = QueryServiceHelper.query("fa_depre_sum", "id",
                new QFilter[]{orgFilter, periodFilter});

        //查询到折旧汇总表中ID，并存放在一个集合中
        List<Object> depSumIds = depSumList.stream().map(v -> v.get("id")).collect(Collectors.toList());
        //存在凭证则返回true，否则返回false
        return FaDepreUtil.hashVouncherV2(depSumIds, "fa_depre_sum");
    }

    /**
     * 根据主账簿ID和重启期间ID获取折旧状态枚举
     *
     * @param mainAssetBookId  主账簿ID，用于特定账簿的折旧状态查询
     * @param reStartPeriodId  重启期间ID，用于指定特定的期间
     * @return 返回与给定的主账簿ID和重启期间ID对应的折旧状态枚举
     *         如果查询结果为空，则返回默认的DepreStatusEnum2.INIT
     */
    private DepreStatusEnum2 getDepStatusEnum(long mainAssetBookId, Long reStartPeriodId) {
        // 单据体条件
        List<QFilter> faDisDepLogQFilterList = new ArrayList<>(5);
        // 账簿
        faDisDepLogQFilterList.add(new QFilter("assetbook", "=", mainAssetBookId));
        // 期间
        faDisDepLogQFilterList.add(new QFilter("period", "=", reStartPeriodId));
        // 来源单据：折旧任务创建
        faDisDepLogQFilterList.add(new QFilter("fromentityname", "=", "fa_new_depre"));
        // 是新生成的
        faDisDepLogQFilterList.add(new QFilter("isnew", "=", Boolean.TRUE));
        // 是手工生成的
        faDisDepLogQFilterList.add(new QFilter("ismanual", "=", Boolean.TRUE));

        // 查询字段：单据状态
        String selectFields = "status";
        // Only the status column is fetched, and a row must match the book, the period, the
        // new-depreciation source and both flags set to true.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fa_disdepre_log",
                selectFields,
                faDisDepLogQFilterList.toArray(new QFilter[0]));
        if (Objects.isNull(dynamicObject)) {
            // 未查到日志时返回初始状态
            return DepreStatusEnum2.INIT;
        }
        String status = dynamicObject.getString("status");
        return DepreStatusEnum2.fromString(status);
    }

}
