/*
 * Traces one bill upstream through the cross-tenant bill link service and reports the tenant and
 * account of one of its source rows. Null comes back whenever the link data, the bill's node or
 * its source nodes are absent.
 */
package kd.fi.fa.common.util;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;

public class FaCtBillLkServiceHelper {

    /**
     * 通过上溯，获取单据的源头的租户id和账套id
     * @param tTenantCode 当前租户id
     * @param tAccountId 当前账套id
     * @param entityNumber 当前单据的实体标识
     * @param srcBillId 当前单据的id
     * @return Tuple{A(源头租户id),B(源头账套id)}
     */
    public static Tuple<String, String> getBillLinkUpTenantAndAccount(String tTenantCode, String tAccountId, String entityNumber, Long srcBillId) {
        Map<Long, CtBFRowLinkUpNode> billLinkUpNodes = CtBillLkServiceHelper.loadBillLinkUpNodes(tTenantCode, tAccountId, entityNumber, new Long[]{srcBillId}, true);
        if (billLinkUpNodes == null) {
            return null;
        }
        if (!billLinkUpNodes.containsKey(srcBillId)) {
            return null;
        }
        CtBFRowLinkUpNode upNode = billLinkUpNodes.get(srcBillId);
        if (upNode == null) {
            return null;
        }
        Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = upNode.getSNodes();
        if (sNodes.isEmpty()) {
            return null;
        }
        // Each source node overwrites tuple. The loop stops at the first node with both ids
        // non-empty; otherwise the last node visited is returned even if its ids are empty. With
        // sources (t1, empty) then (t2, a2), the result is (t2, a2).
        Tuple<String, String> tuple = null;
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> linkUpNodeEntry : sNodes.entrySet()) {
            CtBFRowLinkUpNode link = linkUpNodeEntry.getValue();
            CtBFRowId rowId = link.getRowId();
            String tenantId = rowId.getTenantId();
            String accountId = rowId.getAccountId();
            tuple = new Tuple<>(tenantId, accountId);
            if (StringUtils.isNotEmpty(tenantId) && StringUtils.isNotEmpty(accountId)) {
                break;
            }
        }
        return tuple;
    }
}
