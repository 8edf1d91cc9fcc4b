/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.form.sample;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/** A sample task: reports it ran. */
public class MyTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) {
        feedbackProgress(100, "done", null);
    }
}
