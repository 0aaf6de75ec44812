// Stand-in of the platform: creates and deletes jobs (sch_job) and their plans (sch_schedule) as stored data.
package kd.bos.schedule.server;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobDispatcherProxy {
    /** Stores the job under its own id (a new one if it has none), not yet enabled; returns the id. */
    public String createJob(JobInfo job) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("sch_job");
        o.set("id", job.getId() == null ? String.valueOf(ID.genLongId()) : job.getId());
        o.set("number", job.getNumber());
        o.set("name", job.getName());
        o.set("appid", job.getAppId());
        o.set("taskdefine", job.getTaskDefineId());
        o.set("taskclassname", job.getTaskClassname());
        o.set("params", JSON.toJSONString(job.getParams()));
        o.set("runbyorg", job.getRunByOrgId());
        o.set("runbyuser", job.getRunByUserId());
        o.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return (String) o.getPkValue();
    }

    /** Stores the plan under a new id, not yet enabled; returns the id. */
    public String createPlan(PlanInfo plan) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        o.set("id", String.valueOf(ID.genLongId()));
        o.set("number", plan.getNumber());
        o.set("name", plan.getName());
        o.set("job", plan.getJobId());
        o.set("starttime", plan.getStartTime() == null ? null : plan.getStartTime().getTime());
        o.set("endtime", plan.getEndTime() == null ? null : plan.getEndTime().getTime());
        o.set("repeatmode", plan.getRepeatMode() == null ? null : plan.getRepeatMode().name());
        o.set("weekdaysexp", plan.getWeekdaysExp());
        o.set("daysexp", plan.getDaysExp());
        o.set("cronexpression", plan.getCronExpression());
        o.set("period", plan.getPeriod());
        o.set("host", plan.getHost());
        o.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return (String) o.getPkValue();
    }

    public void deleteJob(String jobId) {
        DB.execute(DBRoute.of("sch"), "delete from t_sch_job where fid = ?", new Object[] {jobId});
    }

    public void deletePlan(String planId) {
        DB.execute(DBRoute.of("sch"), "delete from t_sch_schedule where fid = ?", new Object[] {planId});
    }
}
