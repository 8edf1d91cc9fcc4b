/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class New extends FormOperate {
    public New(IFormView view, OperateOption option) {
        super(view, "new", option);
    }
}
