/*
 * Callback type holding the permission work that PermUpgradeHandler.upgrade runs.
 */
package kd.fi.fa.upgradeservice.permitem;

@FunctionalInterface
public interface PermUpgradeFunction {
    void upgrade();
}
