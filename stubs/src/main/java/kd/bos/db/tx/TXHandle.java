/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db.tx;

/** A transaction scope; the stand-in runs the work in place; when a transaction ends, a rolled-back one undoes the store and SQL writes, and listeners are told. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean requiresNew) {
        TX.enter(requiresNew);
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
