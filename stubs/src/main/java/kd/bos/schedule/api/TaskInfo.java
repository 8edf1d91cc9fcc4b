/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.api;

/** The state of a task a job started. */
public class TaskInfo {
    private String id;
    private String jobId;
    private boolean taskEnd;
    private int progress;
    private String desc;
    private String data;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
