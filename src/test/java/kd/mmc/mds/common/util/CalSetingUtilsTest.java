/*
 * Tests CalSetingUtils, which saves a split setting for an mds_plandata request and drives it
 * through sch_schedule, sch_job and sch_task entries. The request helper stores a plan-data bill
 * and then reloads it. The settings helper gives a setting map whose defaults callers override
 * pair by pair. The tests cover several cases: a run-now setting splits at once, and a second save
 * replaces the schedule; repeating settings only enable a schedule and job; an expired request
 * creates nothing. They also check the order of the checkData messages and the form helpers on a
 * model and view built directly from the bill.
 */
package kd.mmc.mds.common.util;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.PlanDataSplitCalcTest;

class CalSetingUtilsTest {

    static DynamicObject request(Object version, Object target, String status) {
        // The bill is saved first and loaded back by its id, so later asserts read the stored
        // values and id.
        return BusinessDataServiceHelper.loadSingle(save("mds_plandata", "fcvrnnum", version, "splittarget", target, "billstatus", status), "mds_plandata");
    }

    static Map<String, Object> settings(String runningtype, String repeattype, Object... kv) {
        // The immutable Map.of is copied into a HashMap because the loop below writes into it.
        // repeat is true for any runningtype other than "0"; the tests use "0" to run at once and
        // "1" to repeat.
        Map<String, Object> m = new HashMap<>(Map.of("runningtype", runningtype, "predtime", 3600, "repeattype", repeattype,
                "repeat", !"0".equals(runningtype), "spilttype", "split", "daysofweek", List.of(), "daysofmon", List.of()));
        // The extra arguments are key, value pairs that add or override entries; for example
        // ("splittarget", v[1]) sets the target, and an odd count fails on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void runNowSplitsAndASecondRunReplacesTheSchedule() {
        // v[0] serves as the request's version and v[1] as its split target.
        long[] v = PlanDataSplitCalcTest.versions(ID.genLongId(), "2024-07-01", "2024-08-01");
        DynamicObject req = request(v[0], v[1], "C");
        CalSetingUtils.saveAndRun(req, settings("0", "0", "splittarget", v[1]));
        String plan1 = req.getString("planid");
        // A run-now save performs the split before returning, so the target already holds its
        // rows.
        assertEquals(8, PlanDataSplitCalcTest.rows(v[1]).size());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(req.getPkValue(), "mds_plandata");
        assertEquals(plan1, stored.getString("planid"));
        // The job id is "JOB-" plus the version number, so version V7 gives JOB-V7.
        assertEquals("JOB-" + req.getString("fcvrnnum.number"), stored.getString("jobid"));
        // The task is already completed when saveAndRun returns.
        assertTrue(QueryServiceHelper.exists("sch_task", new QFilter[] {new QFilter("schedule", "=", plan1), new QFilter("status", "=", "completed")}));

        // Saving again creates a new plan id and removes the old schedule and its tasks. The
        // target still holds eight rows, not sixteen.
        CalSetingUtils.saveAndRun(stored, settings("0", "0", "splittarget", v[1]));
        String plan2 = BusinessDataServiceHelper.loadSingle(req.getPkValue(), "mds_plandata").getString("planid");
        assertNotEquals(plan1, plan2);
        assertFalse(QueryServiceHelper.exists("sch_schedule", new QFilter[] {new QFilter("id", "=", plan1)}));
        assertFalse(QueryServiceHelper.exists("sch_task", new QFilter[] {new QFilter("schedule", "=", plan1)}));
        assertEquals(8, PlanDataSplitCalcTest.rows(v[1]).size());
    }

    @Test
    void repeatingPlansAreEnabledNotRun() {
        // The checkData test calls vrds("3") month and vrds("1") week; here the shorter cycle is
        // the target, which passes that check.
        DynamicObject req = request(vrds("3").getPkValue(), vrds("1").getPkValue(), "C");
        // Each case holds the settings and the expected repeatmode, weekdaysexp and daysexp.
        // Repeattype "0" gives ByWeeks with the weekdays joined by commas ("1","3" give "1,3"),
        // "1" gives ByMonths with the month days, and "2" gives "def" with the cron expression
        // taken from plan.
        Object[][] cases = {{settings("1", "0", "daysofweek", List.of("1", "3")), "ByWeeks", "1,3", null},
                {settings("1", "1", "daysofmon", List.of("5")), "ByMonths", null, "5"},
                {settings("1", "2", "plan", "0 0 1 * * ?"), "def", null, null}};
        // req is never reloaded, so saveAndRun is expected to write planid and jobid into the
        // object it is given.
        for (Object[] c : cases) {
            CalSetingUtils.saveAndRun(req, (Map<String, Object>) c[0]);
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(req.getString("planid"), "sch_schedule");
            assertEquals(c[1], plan.getString("repeatmode"));
            // A field that a repeat mode does not use is expected as an empty string, not null.
            assertEquals(c[2] == null ? "" : c[2], plan.getString("weekdaysexp"));
            assertEquals(c[3] == null ? "" : c[3], plan.getString("daysexp"));
            assertTrue(plan.getBoolean("enable"));
            assertTrue(BusinessDataServiceHelper.loadSingle(req.getString("jobid"), "sch_job").getBoolean("enable"));
        }
        // After the loop the schedule holds the cron expression of the last case.
        assertEquals("0 0 1 * * ?", BusinessDataServiceHelper.loadSingle(req.getString("planid"), "sch_schedule").getString("cronexpression"));
        // Repeating plans are only enabled, so no task exists yet for the job.
        assertFalse(QueryServiceHelper.exists("sch_task", new QFilter[] {new QFilter("job", "=", req.getString("jobid"))}));
    }

    @Test
    void expiredRequestCreatesNothing() {
        DynamicObject req = request(vrds("3").getPkValue(), null, "C");
        // losedate is set two days back (2 × 86400000 ms), which makes the request expired.
        req.set("losedate", new Date(System.currentTimeMillis() - 2 * 86400000L));
        // runSgl returns the failure message instead of throwing, and leaves the bill without a
        // job id and the database without an sch_job row.
        assertEquals("计算请求任务执行失败，任务已失效。", CalSetingUtils.runSgl(req, settings("0", "0")));
        assertEquals("", req.getString("jobid"));
        assertFalse(QueryServiceHelper.exists("sch_job", new QFilter[] {new QFilter("id", "=", "JOB-" + req.getString("fcvrnnum.number"))}));
    }

    @Test
    void checkDataNamesWhatBlocksTheSplit() {
        DynamicObject week = vrds("1"), month = vrds("3");
        // Status A is reported even though the target is also missing, so the status check comes
        // before the target check.
        assertEquals("'需求计划'的确认状态为'暂存'，请确认。", CalSetingUtils.checkData(request(week.getPkValue(), null, "A")));
        // This request also lacks a target, yet the cycle message wins, so the cycle check
        // precedes the target check too.
        assertEquals("当前周期不能分解。", CalSetingUtils.checkData(request(vrds("0").getPkValue(), null, "C")));
        assertEquals("请选择分解目标版本。", CalSetingUtils.checkData(request(week.getPkValue(), null, "C")));
        // The target's cycle must be shorter than the request's; a month target for a week version
        // is refused.
        assertEquals("需求版本'" + month.getString("number") + "'的周期类型不小于当前需求版本'" + week.getString("number") + "'，请检查。",
                CalSetingUtils.checkData(request(week.getPkValue(), month.getPkValue(), "C")));
    }

    @Test
    void formHelpersWorkOnAHeadlessView() {
        DynamicObject version = vrds("3");
        DynamicObject req = request(version.getPkValue(), null, "B");
        // The model wraps the bill itself, so getShowParamater and load work without an open form.
        IDataModel model = new IDataModel(req);
        // The parameter opens mds_calsetting modally and passes the entity number, bill id, status
        // and version as custom parameters.
        FormShowParameter p = CalSetingUtils.getShowParamater(model);
        assertEquals("mds_calsetting", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("mds_plandata", p.getCustomParam("number"));
        assertEquals(req.getPkValue(), p.getCustomParam("id"));
        assertEquals("B", p.getCustomParam("bstatus"));
        assertEquals(version.getPkValue(), ((DynamicObject) p.getCustomParam("fcvrnnum")).getPkValue());
        assertEquals("B", CalSetingUtils.load(model, "billstatus"));
        IFormView view = new IFormView();
        // refresh is expected to click refresh on the tbmain toolbar, which this view's Toolbar
        // records.
        CalSetingUtils.refresh(view);
        assertEquals(List.of("refresh"), ((Toolbar) view.getControl("tbmain")).getClicked());
    }
}
