/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.fcm;

import java.util.LinkedHashMap;
import java.util.Map;

/** The result of each check, by its plug-in class name. */
public class CheckExecutionResult {
    private Map<String, CheckResult> results = new LinkedHashMap<>();

    public Map<String, CheckResult> getResults() { return results; }
    public void setResults(Map<String, CheckResult> results) { this.results = results; }

    public boolean isSuccess() {
        return results.values().stream().allMatch(r -> Boolean.TRUE.equals(r.getIsSuccess()));
    }
}
