/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp.runtime;

/** A row of a bill in the tracker: table, bill and entry row. */
public class BFRowId {
    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() { return mainTableId; }
    public Long getBillId() { return billId; }
    public Long getEntryId() { return entryId; }
}
