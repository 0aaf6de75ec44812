/*
 * Moves a version's plan bill (mds_plandata) on after its detail rows were rewritten. With sync
 * the bill first takes the detail rows over (PlanDataToFcDataTranUtil, under a new sync log as the
 * calculation handlers do). Then the date columns dated before the current period (the week for
 * cytype 1, the month for 3, else the day) leave the date axis; their quantities are kept in the
 * history fields of each entry row, the latest such date in hisqty1 down to the ninth in hisqty9.
 */
package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

public class MDSHistoryDataHelper {
    private static final int HIS_FIELDS = 9;

    public static void movePlanData2HisData(Long versionId, Boolean sync) {
        DynamicObject version = BusinessDataServiceHelper.loadSingle(versionId, "mds_vrds");
        if (Boolean.TRUE.equals(sync)) {
            DynamicObject log = ORM.create().newDynamicObject("mds_syncplanlog");
            log.set("version", version);
            log.set("direction", "B");
            log.set("status", "C");
            log.set("enable", 1);
            log.set("creator", RequestContext.get().getCurrUserId());
            log.set("createtime", Calendar.getInstance().getTime());
            SaveServiceHelper.save(new DynamicObject[] { log });
            PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), log.getPkValue());
        }
        DynamicObject head = QueryServiceHelper.queryOne("mds_plandata", "id", new QFilter("fcvrnnum", "=", versionId).toArray());
        if (head == null) {
            return;
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(head.get("id"), "mds_plandata");
        String cytype = version.getString("cytype");
        LocalDate today = LocalDate.now();
        LocalDate start = "1".equals(cytype) ? today.with(DayOfWeek.MONDAY) : "3".equals(cytype) ? today.withDayOfMonth(1) : today;
        Date current = Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObjectCollection dates = plan.getDynamicObjectCollection("dateentity");
        List<DynamicObject> past = new ArrayList<>();
        for (DynamicObject date : dates) {
            if (date.getDate("targetdate") != null && date.getDate("targetdate").before(current)) {
                past.add(date);
            }
        }
        if (past.isEmpty()) {
            return;
        }
        past.sort(Comparator.comparing((DynamicObject d) -> d.getDate("targetdate")).reversed());
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            for (int i = 0; i < HIS_FIELDS; i++) {
                row.set("hisqty" + (i + 1), i < past.size() ? row.getBigDecimal(past.get(i).getString("fieldkey")) : BigDecimal.ZERO);
            }
            for (DynamicObject date : past) {
                row.set(date.getString("fieldkey"), BigDecimal.ZERO);
            }
        }
        dates.removeAll(past);
        SaveServiceHelper.save(new DynamicObject[] { plan });
    }
}
