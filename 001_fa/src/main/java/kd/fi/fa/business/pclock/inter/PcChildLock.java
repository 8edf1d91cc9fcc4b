package kd.fi.fa.business.pclock.inter;

/**
 * A sub lock: several bills may hold one base data together while no total lock is taken on it.
 */
public interface PcChildLock {

    void lock();

    void unlock();
}
