/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db.tx;

/** A transaction scope; the stand-in runs the work in place and tells listeners when the outermost ends. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        TX.enter();
    }

    public void markRollback() {
        rollback = true;
        TX.markRollback();
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    public void close() {
        if (!closed) {
            closed = true;
            TX.exit();
        }
    }
}
