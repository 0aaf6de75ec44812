/*
 * Tests FNSetoffByMatid.setOffByOneSet2 run on a log created for a tool, and the checks that
 * reject settings before a run. The first test runs a chunked setting under both values of
 * setofflocalmodel and requires the same progress and report from each. The second test stores
 * three settings that are each rejected, then stops a log before a run. It checks that this run
 * returns false and that a report row inserted beforehand is the only row left.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class FNSetoffByMatidTest {
    static DynamicObject log(long tool) {
        // Creates and stores a new log for a single tool.
        return SetOffCommonUtil.CreateSetoffLog(List.of(tool));
    }

    static int progress(DynamicObject log) {
        // Reads calculatepro from the stored log, so the test sees progress written during the
        // run.
        return QueryServiceHelper.queryOne("mds_setofflog", "calculatepro", new QFilter("id", "=", log.getPkValue()).toArray()).getInt("calculatepro");
    }

    @Test
    void chunksRunAsBatchEventsWithTheLocalResults() {
        SetoffFixture f = new SetoffFixture();
        long p = material();
        f.supply(p, 7, day(10));
        for (int i = 0; i < 4; i++) {
            long m = material();
            f.supply(m, 1, day(10));
            // p carries 7 of supply. Four more materials each carry 1 of supply and a material
            // plan whose materialplan is p.
            save("mpdm_materialplan", "masterid", m, "materialplan", p, "status", "C", "enable", "1");
        }
        long set = f.setting("B", 0, 0), tool = tool(set);
        List<Object> runs = new ArrayList<>();
        // Both properties are read by the run and are cleared in finally, so later tests are
        // unaffected.
        System.setProperty("setoffsize", "1");
        try {
            // Runs the same setting with setofflocalmodel true and then false, recording each
            // run's progress and report text.
            for (String local : new String[] { "true", "false" }) {
                System.setProperty("setofflocalmodel", local);
                DynamicObject log = log(tool);
                assertTrue(new FNSetoffByMatid().setOffByOneSet2(set, log, BusinessDataServiceHelper.loadSingle(tool, "mds_setofftool"), 4, 0L));
                runs.add(List.of(progress(log), QueryServiceHelper.query("mds_fnreport", "setofftype,materialid,hwremainqty",
                        new QFilter("setid", "=", set).toArray(), "setofftype,materialid").toString()));
            }
        } finally {
            System.clearProperty("setoffsize");
            System.clearProperty("setofflocalmodel");
        }
        // Both modes must give the same progress and the same rows.
        assertEquals(runs.get(0), runs.get(1));
        assertEquals(List.of("D:0/7"), report(set, p));
        assertEquals(4 + 4 + 4 * 6 + 4, ((List<?>) runs.get(1)).get(0));
    }

    @Test
    void guardsLeaveFailureEntriesAndAStoppedRunEnds() {
        SetoffFixture f = new SetoffFixture();
        // A setting whose planid holds another log's id must be rejected as already running.
        long busy = change(f.setting("B", 0, 0), "planid", String.valueOf(log(tool()).getPkValue()));
        // The three settings have status A, a busy planid and setofforderid 0. The log must end
        // with status D and carry one message for each.
        DynamicObject log = run(change(f.setting("B", 0, 0), "status", "A"), busy, change(f.setting("B", 0, 0), "setofforderid", 0L));
        assertEquals("D", log.getString("execstat"));
        String msgs = msgs(log);
        for (String m : new String[] { "冲减设置未审核或已禁用", "冲减设置正在运行中", "读取冲减顺序失败" }) assertTrue(msgs.contains(m), m);
        long set = f.setting("B", 0, 0), tool = tool(set);
        // A report row with only id and setid, which the stopped run must leave in place.
        DB.execute(DBRoute.of("scm"), "insert into t_mds_fnreport (fid, fsetid) values (?, ?)", new Object[] { ID.genLongId(), set });
        log = log(tool);
        // Stopping the log before the run makes setOffByOneSet2 return false. The inserted row,
        // with material 0 and an empty type, is then the only row.
        SetOffCommonUtil.stoptask(log.getLong("id"));
        assertFalse(new FNSetoffByMatid().setOffByOneSet2(set, log, BusinessDataServiceHelper.loadSingle(tool, "mds_setofftool"), 4, 0L));
        assertEquals(List.of(":0/0"), report(set, 0L));
    }
}
