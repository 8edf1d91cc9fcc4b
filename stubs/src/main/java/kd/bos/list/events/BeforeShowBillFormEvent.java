/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.CancelEventArgs;

/** Before a list opens the bill of a row: the parameter it opens it with. */
public class BeforeShowBillFormEvent extends CancelEventArgs {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
