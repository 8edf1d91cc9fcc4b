/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.operate;

/** An operation that changes the bill status (submit, audit, unaudit). */
public class StatusConvert {
    private final String operateKey;

    public StatusConvert(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
