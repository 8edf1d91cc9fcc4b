/*
 * Contract for running asset book operations that return a list of CheckResult objects.
 */
package kd.fi.fa.business.closebook;

import java.util.List;

public interface IAssetBookExecutor {

    public List<CheckResult> execute() throws Exception;

}
