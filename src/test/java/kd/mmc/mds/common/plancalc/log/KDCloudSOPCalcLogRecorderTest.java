/*
 * Checks that a second KDCloudSOPCalcLogRecorder, opened on a saved mds_planexec log, replaces the
 * steps written by the first. The first recorder saves one step. The rerun calls initRunLog, then
 * adds its own step and run status. The reloaded log holds only the new step and still has its
 * startdate.
 */
package kd.mmc.mds.common.plancalc.log;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KDCloudSOPCalcLogRecorderTest {

    @Test
    void rerunReplacesTheStepsOfTheRunLog() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mds_planexec");
        log.set("startdate", new Date());
        KDCloudSOPCalcLogRecorder first = new KDCloudSOPCalcLogRecorder(ORM.create(), log);
        first.initRunLog();
        first.createStepLog(1, "init");
        // Sets the result on the step that createStepLog just added.
        first.updateStepLog("entryresult", "B");
        first.saveRunLog();

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "mds_planexec");
        assertEquals(1, stored.getDynamicObjectCollection("execlogeentry").size());
        KDCloudSOPCalcLogRecorder rerun = new KDCloudSOPCalcLogRecorder(ORM.create(), stored);
        rerun.initRunLog();
        rerun.createStepLog(2, "validate");
        rerun.updateStepLog("entryresult", "C");
        rerun.updateRunLog("calculatestatus", "C");
        rerun.saveRunLog();
        // The index and status reported are those of the rerun's step 2.
        assertEquals(2, rerun.getLogIdx());
        assertEquals("C", rerun.getLogEntryStatus());

        DynamicObject back = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "mds_planexec");
        assertEquals("C", back.getString("calculatestatus"));
        assertNotNull(back.getDate("startdate"));
        DynamicObjectCollection steps = back.getDynamicObjectCollection("execlogeentry");
        // The rerun's initRunLog dropped the stored "init" step.
        assertEquals(1, steps.size());
        assertEquals("validate", steps.get(0).getString("entrystepname"));
        // The sequence is stored as text, so 2 reads back as "2".
        assertEquals("2", steps.get(0).getString("entrystepseq"));
        assertEquals("C", steps.get(0).getString("entryresult"));
    }
}
