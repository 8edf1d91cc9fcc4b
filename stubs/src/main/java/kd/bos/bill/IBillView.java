/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus billStatus);
}
