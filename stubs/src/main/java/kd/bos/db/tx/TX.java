/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TX {
    /** The open transactions of this thread, innermost first: "required" joins the innermost, "requiresNew" opens another. */
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private static final class Scope {
        int depth;
        boolean rollback;
        final List<CommitListener> listeners = new ArrayList<>();
    }

    public static TXHandle required() { return new TXHandle(false); }
    public static TXHandle required(String name) { return new TXHandle(false); }
    public static TXHandle requiresNew() { return new TXHandle(true); }
    public static TXHandle requiresNew(String name) { return new TXHandle(true); }
    public static TXHandle notSupported() { return new TXHandle(false); }

    public static boolean inTX() {
        return !SCOPES.get().isEmpty();
    }

    /** Tells the listener when its transaction ends (at once when there is none). */
    public static void addCommitListener(CommitListener l) {
        if (inTX()) {
            SCOPES.get().peek().listeners.add(l);
        } else {
            end(l, false);
        }
    }

    static void enter(boolean requiresNew) {
        Deque<Scope> scopes = SCOPES.get();
        if (scopes.isEmpty() || requiresNew) {
            if (!scopes.isEmpty()) {
                // the store and SQL keep one open transaction: the outer one's writes so far end here
                // (undone now when it is marked for rollback, as the new one would not see them)
                kd.bos.orm.ORM.endTX(scopes.peek().rollback);
                kd.bos.db.DB.endTX(scopes.peek().rollback);
            }
            scopes.push(new Scope());
            kd.bos.db.DB.beginTX();
        }
        scopes.peek().depth++;
    }

    static void markRollback() {
        SCOPES.get().peek().rollback = true;
    }

    static void exit() {
        Deque<Scope> scopes = SCOPES.get();
        Scope s = scopes.peek();
        if (--s.depth == 0) {
            scopes.pop();
            kd.bos.orm.ORM.endTX(s.rollback);
            kd.bos.db.DB.endTX(s.rollback);
            if (!scopes.isEmpty()) {
                kd.bos.db.DB.beginTX();
            }
            for (CommitListener l : s.listeners) {
                end(l, s.rollback);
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
