/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp.runtime;

/** How one source bill fared in a push. */
public class SourceBillReport {
    private final Object billId;
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(Object billId, boolean success, String failMessage) {
        this.billId = billId;
        this.success = success;
        this.failMessage = failMessage;
    }

    public Object getBillId() { return billId; }
    public boolean isSuccess() { return success; }
    public String getFailMessage() { return failMessage; }
}
