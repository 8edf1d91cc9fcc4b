/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** A job to run: the task class and its parameters. */
public class JobInfo {
    private String id;
    private String appId;
    private String name;
    private LocaleString lName;
    private JobType jobType;
    private String runByLang;
    private long runByUserId;
    private String taskClassname;
    private boolean canStop = true;
    private Map<String, Object> params = new HashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public LocaleString getlName() { return lName; }
    public void setlName(LocaleString lName) { this.lName = lName; }
    public JobType getJobType() { return jobType; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public String getRunByLang() { return runByLang; }
    public void setRunByLang(String runByLang) { this.runByLang = runByLang; }
    public void setRunByLang(kd.bos.lang.Lang runByLang) { this.runByLang = runByLang.name(); }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public boolean isCanStop() { return canStop; }
    public void setCanStop(boolean canStop) { this.canStop = canStop; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
