/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

/** Runs a job's task in place, as the scheduler would run it later. */
public class JobClient {
    public static String dispatch(JobInfo job) {
        return run(job).getId();
    }

    static TaskInfo run(JobInfo job) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task class " + job.getTaskClassname(), e);
        }
        TaskInfo info = task.getTaskInfo();
        info.setId(job.getId());
        info.setJobId(job.getId());
        task.setTaskInfo(info);
        try {
            // the scheduler hands the job's parameters over as JSON
            task.execute(kd.bos.context.RequestContext.get(),
                    job.getParams() == null ? null : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(job.getParams())));
        } finally {
            info.setTaskEnd(true);
        }
        return info;
    }

    public static TaskInfo runTask(JobInfo job) {
        return run(job);
    }
}
