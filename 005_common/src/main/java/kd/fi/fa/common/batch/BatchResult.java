package kd.fi.fa.common.batch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;

/**
 * Outcome of a one-by-one batch: the results of the items that succeeded and the error of each
 * item that failed, in the order they ran.
 */
public class BatchResult<T, R> {

    private final Map<T, R> successes = new LinkedHashMap<>();
    private final Map<T, Throwable> failures = new LinkedHashMap<>();

    public void addSuccessInfo(T item, R result) {
        successes.put(item, result);
    }

    public void addFailureInfo(T item, Throwable error) {
        failures.put(item, error);
    }

    public boolean hasSuccess() {
        return !successes.isEmpty();
    }

    public boolean hasFailure() {
        return !failures.isEmpty();
    }

    public List<T> getSuccessItems() {
        return new ArrayList<>(successes.keySet());
    }

    public Map<T, R> getSuccessResults() {
        return successes;
    }

    public Map<T, Throwable> getFailures() {
        return failures;
    }

    /** "<action>: n succeeded, m failed." */
    public String getMessage(String actionName) {
        int total = successes.size() + failures.size();
        if (failures.isEmpty()) {
            return String.format(ResManager.loadKDString("%1$s成功，共%2$s条。", "BatchResult_0", "fi-fa-common"),
                    actionName, total);
        }
        return String.format(ResManager.loadKDString("%1$s完成，共%2$s条，成功%3$s条，失败%4$s条。", "BatchResult_1", "fi-fa-common"),
                actionName, total, successes.size(), failures.size());
    }

    /** One line per failed item: its name and the error message. */
    public String getDetailMessage(Function<T, String> nameOf) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<T, Throwable> e : failures.entrySet()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            Throwable err = e.getValue();
            sb.append(nameOf.apply(e.getKey())).append("：")
                    .append(err.getMessage() == null ? err.toString() : err.getMessage());
        }
        return sb.toString();
    }
}
