package kd.fi.fa.business.service.api;

/**
 * Fills the real-card master id columns of a bill type that are still 0.
 */
public interface FaBillUpdateCardMasterIdUpgradeService {
    void executeUpgradeService();
}
