/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The messages of every validator of an operation. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(ValidateResult::isSuccess);
    }

    /** Indexes of the data entities that have an error (not only warnings). */
    public Set<Integer> getErrorDataIndexs() {
        Set<Integer> indexes = new HashSet<>();
        for (ValidationErrorInfo info : getAllErrorInfo()) {
            if (!ErrorLevel.Warning.name().equals(info.getLevel())) {
                indexes.add(info.getDataEntityIndex());
            }
        }
        return indexes;
    }
}
