/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);
    private static final ThreadLocal<List<CommitListener>> LISTENERS = ThreadLocal.withInitial(ArrayList::new);

    public static TXHandle required() { return new TXHandle(); }
    public static TXHandle required(String name) { return new TXHandle(); }
    public static TXHandle requiresNew() { return new TXHandle(); }
    public static TXHandle requiresNew(String name) { return new TXHandle(); }
    public static TXHandle notSupported() { return new TXHandle(); }

    public static boolean inTX() {
        return DEPTH.get()[0] > 0;
    }

    /** Tells the listener when the outermost scope ends (at once when there is none). */
    public static void addCommitListener(CommitListener l) {
        if (inTX()) {
            LISTENERS.get().add(l);
        } else {
            end(l, false);
        }
    }

    static void enter() {
        if (DEPTH.get()[0]++ == 0) {
            ROLLBACK.get()[0] = false;
            kd.bos.db.DB.beginTX();
        }
    }

    static void markRollback() {
        ROLLBACK.get()[0] = true;
    }

    static void exit() {
        if (--DEPTH.get()[0] == 0) {
            kd.bos.orm.ORM.endTX(ROLLBACK.get()[0]);
            kd.bos.db.DB.endTX(ROLLBACK.get()[0]);
            List<CommitListener> ls = new ArrayList<>(LISTENERS.get());
            LISTENERS.get().clear();
            for (CommitListener l : ls) {
                end(l, ROLLBACK.get()[0]);
            }
        }
    }

    private static void end(CommitListener l, boolean rollbacked) {
        if (rollbacked) {
            l.onRollbacked();
        } else {
            l.onCommitted();
        }
        l.onEnded(rollbacked);
    }
}
