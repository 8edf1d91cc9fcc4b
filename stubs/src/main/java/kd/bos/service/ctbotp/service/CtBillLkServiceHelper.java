/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.service.ctbotp.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

/** Cross-tenant bill links, kept in memory: a run records them with link. */
public class CtBillLkServiceHelper {
    private static final Map<CtBFRowId, CtBFRowLinkUpNode> NODES = new ConcurrentHashMap<>();

    public static void link(CtBFRowId target, CtBFRowId source) {
        NODES.computeIfAbsent(target, CtBFRowLinkUpNode::new).getSNodes()
                .put(source, NODES.computeIfAbsent(source, CtBFRowLinkUpNode::new));
    }

    public static Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(String tenantCode, String accountId, String entityNumber,
            Long[] billIds, boolean onlyDirtSource) {
        Map<Long, CtBFRowLinkUpNode> result = new HashMap<>();
        for (Long billId : billIds) {
            CtBFRowLinkUpNode node = NODES.get(new CtBFRowId(tenantCode, accountId, entityNumber, billId));
            if (node != null) {
                result.put(billId, node);
            }
        }
        return result;
    }
}
