/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The source fields and filters of a conversion, before the source data is read. */
public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addSrcField(String field) {
        if (!srcFields.contains(field)) {
            srcFields.add(field);
        }
    }

    public List<String> getSrcFields() { return srcFields; }
    public List<QFilter> getQFilters() { return qFilters; }
}
