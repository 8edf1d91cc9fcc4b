/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/** Starts a job from a form: the stand-in runs its task in place and keeps the dispatched jobs. */
public class JobForm {
    private static final List<JobFormInfo> DISPATCHED = new ArrayList<>();

    public static TaskInfo dispatch(JobFormInfo jobFormInfo, IFormView formView) {
        DISPATCHED.add(jobFormInfo);
        return kd.bos.schedule.executor.JobClient.runTask(jobFormInfo.getJobInfo());
    }

    public static List<JobFormInfo> getDispatched() {
        return DISPATCHED;
    }
}
