/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** An operation that changes the bill or data status (submit, audit, unaudit, enable, disable). */
public class StatusConvert extends FormOperate {
    public StatusConvert(String operateKey) {
        this(null, operateKey, null);
    }

    public StatusConvert(IFormView view, String operateKey, OperateOption option) {
        super(view, operateKey, option);
    }
}
