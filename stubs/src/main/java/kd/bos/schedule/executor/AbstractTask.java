/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/** A background task; the stand-in runs it in place and keeps its progress in its TaskInfo. */
public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();
    private Map<String, Object> customData;
    private boolean stop;
    /** Id of the running task; set with its TaskInfo. */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException;

    public TaskInfo getTaskInfo() { return taskInfo; }
    public void setTaskInfo(TaskInfo taskInfo) { this.taskInfo = taskInfo; this.taskId = taskInfo == null ? null : taskInfo.getId(); }
    public String getTaskId() { return taskId != null ? taskId : taskInfo.getId(); }
    public Map<String, Object> getCustomData() { return customData; }

    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    /** The custom data goes to the task's info as JSON, where the progress page and the click read it. */
    protected void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
        taskInfo.setData(com.alibaba.fastjson.JSON.toJSONString(customData));
    }

    public boolean isStop() { return stop; }

    public void stop() { stop = true; }
}
