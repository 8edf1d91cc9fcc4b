/*
 * Declares one operation that takes no arguments and returns nothing, which implementers run to
 * perform an upgrade.
 */
package kd.fi.fa.business.service.api;

public interface FaChangeBillEntryFieldUpgradeService {
    void executeUpgradeService();
}
