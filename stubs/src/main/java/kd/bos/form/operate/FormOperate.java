/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(IFormView view, String operateKey, OperateOption option) {
        super(view, operateKey, option);
    }
}
