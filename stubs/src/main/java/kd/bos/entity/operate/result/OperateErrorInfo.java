/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** One message of an operation: the data entity it is about, its text and level. */
public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private String message;
    private String title;
    private String errorCode;
    private String level = ErrorLevel.Error.name();
    private int rowIndex = -1;
    private int dataEntityIndex = -1;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.level = level == null ? null : level.name();
        this.pkValue = pkValue;
    }

    public Object getPkValue() { return pkValue; }
    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public void setLevel(ErrorLevel level) { this.level = level.name(); }
    public void setErrorLevel(String level) { this.level = level; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public void setDataEntityIndex(int dataEntityIndex) { this.dataEntityIndex = dataEntityIndex; }

    @Override
    public String toString() {
        return message;
    }
}
