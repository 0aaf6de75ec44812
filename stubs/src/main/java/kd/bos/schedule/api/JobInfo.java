// Stand-in of the platform: a scheduled job, i.e. the task class to run and its params.
package kd.bos.schedule.api;

import java.util.Map;
import kd.bos.lang.Lang;

public class JobInfo {
    private String id, appId, number, name, taskDefineId, taskClassname;
    private long runByOrgId, runByUserId;
    private Map<String, Object> params;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The job type, concurrency and language are kept by nothing: the stand-in runs every job alike, in the caller's thread. */
    public void setJobType(JobType jobType) { }
    public void setRunConcurrently(boolean runConcurrently) { }
    public void setRunByLang(Lang runByLang) { }
    public long getRunByOrgId() { return runByOrgId; }
    public void setRunByOrgId(long runByOrgId) { this.runByOrgId = runByOrgId; }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public String getTaskDefineId() { return taskDefineId; }
    public void setTaskDefineId(String taskDefineId) { this.taskDefineId = taskDefineId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
