// Stand-in of the platform: runs a job now, in this thread, and records the run (sch_task).
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);

    /**
     * Runs the job's task class (its class name, else its task definition's) with the job's params, as the
     * scheduler would: a failing task ends its run as "failed" with the message and is not thrown. Returns the run's id.
     */
    public static String dispatch(JobInfo job) {
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("sch_task");
        run.set("id", String.valueOf(ID.genLongId()));
        run.set("job", job.getId());
        DynamicObject plan = QueryServiceHelper.queryOne("sch_schedule", "id", new QFilter[] {new QFilter("job", "=", job.getId())});
        run.set("schedule", plan == null ? "" : plan.getString("id"));
        run.set("starttime", new Date());
        try {
            String cls = job.getTaskClassname();
            if (cls == null || cls.isEmpty()) {
                cls = BusinessDataServiceHelper.loadSingle(job.getTaskDefineId(), "sch_taskdefine").getString("classname");
            }
            TaskLauncher.run(cls, job.getParams() == null ? new HashMap<>() : job.getParams());
            run.set("status", "completed");
        } catch (Exception e) {
            LOG.error(e);
            run.set("status", "failed");
            run.set("message", String.valueOf(e.getMessage()));
        }
        run.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {run});
        return (String) run.getPkValue();
    }

    /** The stored run of that id, or null. */
    public static TaskInfo queryTask(String taskId) {
        return QueryServiceHelper.exists("sch_task", new QFilter[] {new QFilter("id", "=", taskId)}) ? new TaskInfo() : null;
    }
}
