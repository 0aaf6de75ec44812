/*
 * Tests KDCloudMdsNewLogRecorder against a stored mds_dpsplanexec. One run log and two step logs
 * become three treelogeentry rows, linked by parententryid and numbered by entrytreeseq. The final
 * result update fills the header's enddate and summin.
 */
package kd.mmc.mds.common.impl;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KDCloudMdsNewLogRecorderTest {

    @Test
    void writesTheTreeLogAndTheHeaderTotals() {
        long exec = save("mds_dpsplanexec");
        // The start time is 2000 ms in the past, which is why summin is expected to be at least 2.
        KDCloudMdsNewLogRecorder recorder = new KDCloudMdsNewLogRecorder(exec, System.currentTimeMillis() - 2000);
        recorder.initMDSRunLog("run");
        recorder.createStepLog(true, "load", "ok", null);
        recorder.createStepLog(false, "calc", null, "boom");
        recorder.updateResultLog("done", null);

        DynamicObject back = BusinessDataServiceHelper.loadSingle(exec, "mds_dpsplanexec");
        assertNotNull(back.getDate("enddate"));
        assertTrue(back.getBigDecimal("summin").doubleValue() >= 2);
        DynamicObjectCollection rows = back.getDynamicObjectCollection("treelogeentry");
        assertEquals(3, rows.size());
        DynamicObject top = rows.stream().filter(r -> r.getLong("parententryid") == 0).findFirst().get();
        assertEquals("run", top.getString("entrytreename"));
        assertEquals("done", top.getString("entrytreeresult"));
        // Because updateResultLog was given a null detail message, the top row holds the fixed
        // fallback text.
        assertEquals("错误信息为空，请联系管理员。", top.getString("entrytreedetailmsg"));
        DynamicObject load = rows.stream().filter(r -> "load".equals(r.getString("entrytreename"))).findFirst().get();
        DynamicObject calc = rows.stream().filter(r -> "calc".equals(r.getString("entrytreename"))).findFirst().get();
        // Each step row points at the top row's primary key.
        assertEquals(top.getPkValue(), load.getLong("parententryid"));
        assertEquals("ok", load.getString("entrytreeresult"));
        // The second step created gets sequence 2.
        assertEquals(2, calc.getInt("entrytreeseq"));
        assertEquals("boom", calc.getString("entrytreedetailmsg"));
    }
}
