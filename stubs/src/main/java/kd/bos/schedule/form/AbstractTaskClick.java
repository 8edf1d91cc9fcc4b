/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/** Handles a click on a running task's entry: the views and the task are given by the caller. */
public abstract class AbstractTaskClick {
    private IFormView mainView;
    private IFormView parentView;
    private JobFormInfo jobFormInfo;
    private TaskInfo taskInfo;
    private String progressPageId;

    public void click(ClickEventArgs evt) {
    }

    public void init(IFormView mainView, IFormView parentView, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        this.mainView = mainView;
        this.parentView = parentView;
        this.jobFormInfo = jobFormInfo;
        this.taskInfo = taskInfo;
    }

    public TaskInfo queryTask() { return taskInfo; }
    public String getTaskId() { return taskInfo == null ? null : taskInfo.getId(); }
    public IFormView getMainView() { return mainView; }
    public IFormView getParentView() { return parentView; }
    public JobFormInfo getJobFormInfo() { return jobFormInfo; }
    public String getProgressPageId() { return progressPageId; }
    public void setProgressPageId(String progressPageId) { this.progressPageId = progressPageId; }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }
}
