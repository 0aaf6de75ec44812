// Stand-in of the platform: reads and changes stored plans (sch_schedule).
package kd.bos.schedule.api;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScheduleDao {
    public boolean existed(String planId) {
        return QueryServiceHelper.exists("sch_schedule", new QFilter[] {new QFilter("id", "=", planId)});
    }

    public void disableSchedule(String planId) {
        DB.execute(DBRoute.of("sch"), "update t_sch_schedule set fenable = FALSE where fid = ?", new Object[] {planId});
    }
}
