// Stand-in of the platform: the stored runs (sch_task) of jobs.
package kd.bos.schedule.api;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TaskDao {
    public void deleteTaskByScheduleId(String planId) {
        DB.execute(DBRoute.of("sch"), "delete from t_sch_task where fschedule = ?", new Object[] {planId});
    }
}
