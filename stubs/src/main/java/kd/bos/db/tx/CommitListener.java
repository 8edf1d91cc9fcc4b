/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
