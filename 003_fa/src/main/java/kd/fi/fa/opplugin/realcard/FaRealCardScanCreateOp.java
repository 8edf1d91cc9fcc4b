/*
 * Registers ScanCreateValidator so the scan-create operation checks the user's new-card permission
 * in each card's asset unit.
 */
package kd.fi.fa.opplugin.realcard;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class FaRealCardScanCreateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ScanCreateValidator());
    }
}
