// Stand-in of the platform: enables stored plans and jobs; nothing here waits for their start time.
package kd.bos.schedule.api;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ScheduleManager {
    public void enableSchedule(String planId) {
        DB.execute(DBRoute.of("sch"), "update t_sch_schedule set fenable = TRUE where fid = ?", new Object[] {planId});
    }

    public void enableJob(String jobId) {
        DB.execute(DBRoute.of("sch"), "update t_sch_job set fenable = TRUE where fid = ?", new Object[] {jobId});
    }
}
