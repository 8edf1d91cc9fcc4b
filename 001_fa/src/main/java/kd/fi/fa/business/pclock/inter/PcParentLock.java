package kd.fi.fa.business.pclock.inter;

/**
 * A total lock: one holder at a time for each locked base data.
 */
public interface PcParentLock {

    /** Hands the locks from the current holder to the new one; throws when the data is held otherwise. */
    void lock();

    /** Releases the locks the current holder has. */
    void unlock();
}
