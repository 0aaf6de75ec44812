/* Stand-in of the neighbouring module's kd.bd.mpdm.common.calendar.CalendarHelper: an org's production calendar from stored days (mpdm_workcalendar). */
package kd.bd.mpdm.common.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarHelper {
    /** {"issuccessful", "msg", "data": [{"workdateentry": {"yyyy-MM-dd": "1" for a workday, else the stored property}}]}. */
    public static JSONObject getProductCalendarDataByOrgId(long orgId, Date from, Date to) {
        JSONObject result = new JSONObject(true);
        QFilter org = new QFilter("org", "=", orgId);
        if (!QueryServiceHelper.exists("mpdm_workcalendar", org.toArray())) {
            return result.fluentPut("issuccessful", false).fluentPut("msg", "No production calendar for org " + orgId + ".");
        }
        QFilter range = new QFilter("workdate", ">=", from).and(new QFilter("workdate", "<=", to));
        JSONObject days = new JSONObject(true);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject d : QueryServiceHelper.query("mpdm_workcalendar", "workdate,dateproperty",
                new QFilter[] {org, range}, "workdate")) {
            days.put(f.format(d.getDate("workdate")), d.getString("dateproperty"));
        }
        JSONArray data = new JSONArray();
        data.add(new JSONObject().fluentPut("workdateentry", days));
        return result.fluentPut("issuccessful", true).fluentPut("msg", "").fluentPut("data", data);
    }
}
