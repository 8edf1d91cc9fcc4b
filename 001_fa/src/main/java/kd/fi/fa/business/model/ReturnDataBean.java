/*
 * Holds one action code, set once at construction and read through the getter, for a returning
 * page to hand back.
 */
package kd.fi.fa.business.model;

/**
 * 子页面返回给父页面的动作：关闭、关闭并刷新、刷新
 */
public class ReturnDataBean {
    public enum ActionCode {
        Close, CloseAndUpdate, Update
    }

    private final ActionCode actionCode;

    public ReturnDataBean(ActionCode actionCode) {
        this.actionCode = actionCode;
    }

    public ActionCode getActionCode() {
        return actionCode;
    }
}
