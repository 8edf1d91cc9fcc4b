/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.BizProcessStatus;

/** No workflow process runs in the stand-in. */
public class WorkflowServiceHelper {
    public static boolean inProcess(String businessKey) {
        return false;
    }

    public static void abandonByBusienssKey(String businessKey) {
    }

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        return new HashMap<>();
    }

    /** Approval records of a bill; without a running process there are none. */
    public static List<Map<String, Object>> getAllApprovalRecord(String businessKey) {
        return new java.util.ArrayList<>();
    }
}
