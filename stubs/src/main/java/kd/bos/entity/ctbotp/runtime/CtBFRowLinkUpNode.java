/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.ctbotp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bill row and the source rows (in any tenant) it was made from. */
public class CtBFRowLinkUpNode {
    private final CtBFRowId rowId;
    private final Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public CtBFRowLinkUpNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() { return rowId; }
    public Map<CtBFRowId, CtBFRowLinkUpNode> getSNodes() { return sNodes; }
}
