/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getTitle();

    String getErrorCode();

    String getLevel();

    int getRowIndex();

    int getDataEntityIndex();

    default ErrorLevel getErrorLevel() {
        String level = getLevel();
        return level == null ? ErrorLevel.Error : ErrorLevel.valueOf(level);
    }
}
