/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** A message a validator raised about one data entity. */
public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String title, String message, ErrorLevel level) {
        super(errorCode, message, level, pkValue);
        setDataEntityIndex(dataEntityIndex);
        setRowIndex(rowIndex);
        setTitle(title);
    }
}
