/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.fcm;

import java.util.Collections;

/** Runs the checks of a period close: each plug-in class gets the same context. */
public class ClosePeriodCheckExecutor {
    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        CheckContext ctx = new CheckContext();
        ctx.setOrgId(param.getOrgId());
        ctx.setPeriodId(param.getPeriodId());
        ctx.setPeriodEndDate(param.getPeriodEndDate());
        ctx.setSubBizAppId(param.getSubBizAppId());
        CheckExecutionResult result = new CheckExecutionResult();
        for (String cls : param.getCheckItemClasses()) {
            CheckResult r;
            try {
                r = ((IClosePeriodCheckPlugin) Class.forName(cls).getDeclaredConstructor().newInstance()).execute(ctx);
            } catch (Throwable t) {
                r = new CheckResult();
                r.setIsSuccess(false);
                r.setMessages(Collections.singletonList(String.valueOf(t.getMessage())));
            }
            result.getResults().put(cls, r);
        }
        return result;
    }
}
