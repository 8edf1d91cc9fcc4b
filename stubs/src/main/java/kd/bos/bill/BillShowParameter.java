/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: by primary key (edit/view) or new. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
