package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class FNSetoffByMatidTest {
    static DynamicObject log(long tool) {
        return SetOffCommonUtil.CreateSetoffLog(List.of(tool));
    }

    static int progress(DynamicObject log) {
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
            save(o("mpdm_materialplan", "masterid", m, "materialplan", p, "status", "C", "enable", "1"), null);
        }
        long set = f.setting("B", 0, 0), tool = tool(set);
        List<Object> runs = new ArrayList<>();
        System.setProperty("setoffsize", "1");
        try {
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
        assertEquals(runs.get(0), runs.get(1));
        assertEquals(List.of("D:0/7"), report(set, p));
        assertEquals(4 + 4 + 4 * 6 + 4, ((List<?>) runs.get(1)).get(0));
    }
}
