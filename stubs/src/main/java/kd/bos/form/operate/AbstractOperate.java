/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** An operation of a form, the source of its before/after events. */
public class AbstractOperate {
    private final IFormView view;
    private final String operateKey;
    private final OperateOption option;

    public AbstractOperate(IFormView view, String operateKey, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type: the standard operations are their own type, others "donothing". */
    public String getType() {
        switch (operateKey) {
            case "new": case "save": case "submit": case "audit": case "unaudit": case "delete": case "refresh":
            case "close": case "exportexcel": case "copy": case "modify": case "view":
                return operateKey;
            default:
                return "donothing";
        }
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityId() {
        return view.getEntityId();
    }
}
