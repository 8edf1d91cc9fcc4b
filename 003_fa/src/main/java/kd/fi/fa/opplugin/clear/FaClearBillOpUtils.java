/*
 * Static helpers for clearing bills. clearPeriodValuation sets each bill's clearperiod to the
 * current period of its organization's main book. checkDepreSumVouncher tells whether depreciation
 * summaries from that period onward already have vouchers. Both the per-organization parameter and
 * the message are cached in maps the caller passes in and reuses across bills.
 */
package kd.fi.fa.opplugin.clear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

public class FaClearBillOpUtils {

    /**
     * 根据组织主账簿的当前期间设置清理期间
     */
    public static void clearPeriodValuation(BeforeOperationArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        // Distinct org ids are collected so all main books load in one call.
        Set<Long> orgIds = new HashSet<>(4);
        for(DynamicObject dataEntity  :dataEntities){
            orgIds.add(dataEntity.getLong("org_id"));
        }
        Collection<DynamicObject> books =   FaUtils.getMainBookDyByOrgIds(orgIds);
        Map<Long,DynamicObject> orgIdToCurPeriodId = new HashMap<>(4);
        for(DynamicObject book : books){
            // If two books share an organization, the later one overwrites the earlier.
            orgIdToCurPeriodId.put(book.getLong(Fa.id("org")), book.getDynamicObject("curperiod"));
        }
        for(DynamicObject dataEntity  :dataEntities){
            // A bill whose organization has no main book gets a null clear period.
            dataEntity.set("clearperiod",orgIdToCurPeriodId.get(dataEntity.getLong("org_id")));
        }
    }

    /**
     * 校验当期或后续期间折旧汇总是否已生成凭证
     * @return 错误信息，未生成凭证时返回null
     */
    public static String checkDepreSumVouncher(Map<Long, Boolean> orgId2SumMutilVou, DynamicObject clearBill, Map<String, String> orgIdAndPeriodId2SumHasVouMsg){
        boolean enableSumMutilVoucher;
        String curAndNextPeriodMsg = ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FaClearBillAuditOp_1", "fi-fa-opplugin");
        String nextPeriodMsg = ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaClearBillAuditOp_2", "fi-fa-opplugin");
        Long orgId = clearBill.getDynamicObject("org").getLong("id");
        // orgId2SumMutilVou caches the enable_sum_mutil_voucher parameter, so it is read once per
        // organization and defaults to false.
        if (orgId2SumMutilVou.get(orgId) != null) {
            enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
        } else {
            enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
            orgId2SumMutilVou.put(orgId,enableSumMutilVoucher);
        }
        DynamicObject clearPeriod = clearBill.getDynamicObject("clearperiod");
        String key = orgId + "_" + clearPeriod ;
        // Only failure messages are cached, so a key that passed before is queried again.
        if (orgIdAndPeriodId2SumHasVouMsg.containsKey(key)){
            return orgIdAndPeriodId2SumHasVouMsg.get(key);
        }
        //校验期间后续折旧汇总是否生成凭证
        QFilter q1 = new QFilter("org.id", "=", orgId);
        // With multiple vouchers enabled, only later periods count. With the parameter off, the
        // clear period itself is included. For example, with clear period id 100, enabled filters
        // id > 100 and disabled filters id >= 100.
        QFilter q2 = new QFilter("period.id", ">", clearBill.getDynamicObject("clearperiod").getLong("id"));
        if(!enableSumMutilVoucher){
            q2 = new QFilter("period.id", ">=", clearBill.getDynamicObject("clearperiod").getLong("id"));
        }
        DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{q1,q2});
        List<Object> depreSumIdSet = new ArrayList<>(16);
        for(DynamicObject depreSum : depreSumList){
            depreSumIdSet.add(depreSum.get("id"));
        }
        // The message depends on the switch: the current-and-later message when it is off, and the
        // later-only message when it is on.
        if(FaDepreUtil.hashVouncherV2(depreSumIdSet,"fa_depre_sum")){
            if(!enableSumMutilVoucher){
                orgIdAndPeriodId2SumHasVouMsg.put(key,curAndNextPeriodMsg);
                return curAndNextPeriodMsg;
            }
            orgIdAndPeriodId2SumHasVouMsg.put(key,nextPeriodMsg);
            return nextPeriodMsg;
        }
        // A null result means no summary in range has a voucher.
        return null;
    }
}
