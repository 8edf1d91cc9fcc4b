/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The messages of one validator. */
public class ValidateResult {
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        return allErrorInfo.stream().noneMatch(i -> !ErrorLevel.Warning.name().equals(i.getLevel()));
    }
}
