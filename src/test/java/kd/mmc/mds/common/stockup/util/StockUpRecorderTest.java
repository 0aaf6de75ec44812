package kd.mmc.mds.common.stockup.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class StockUpRecorderTest {

    private static QFilter[] of(long plan, long project) {
        return new QFilter("planid", "=", plan).and("projectid", "=", project).toArray();
    }

    @Test
    void recordsAreCreatedOnceThenUpdated() {
        long plan = ID.genLongId(), project = ID.genLongId();
        assertFalse(StockUpRecorder.updateRecord(plan, project, "plancode", "P1"));
        RowMeta meta = new RowMeta(new Field[] { new Field("planid", DataType.LongType), new Field("projectid", DataType.LongType),
                new Field("plancode", DataType.StringType) });
        for (int run = 0; run < 2; run++) {
            DataSet ds = Algo.create("t").createDataSetBuilder(meta).append(new Object[] { plan, project, "P1" }).build();
            StockUpRecorder.initUpdateRecord(ds);
        }
        DynamicObject[] recs = BusinessDataServiceHelper.load("mds_stockuprecord", "queryindex,billstatus,modifytime", of(plan, project));
        assertEquals(1, recs.length);
        assertEquals(plan + "#" + project, recs[0].getString("queryindex"));
        assertTrue(StockUpRecorder.updateRecord(plan, project, "plancode", "P1"));
        assertNull(QueryServiceHelper.queryOne("mds_stockuprecord", "modifytime", of(plan, project)).getDate("modifytime"));
        assertTrue(StockUpRecorder.updateRecord(plan, project, "plancode", "P2"));
        DynamicObject rec = QueryServiceHelper.queryOne("mds_stockuprecord", "plancode,modifier,modifytime", of(plan, project));
        assertEquals("P2", rec.getString("plancode"));
        assertEquals(1L, rec.getLong("modifier"));
        assertNotNull(rec.getDate("modifytime"));
    }

    @Test
    void adjustRecordsKeepOneSystemRowPerKey() {
        long plan = ID.genLongId(), project = ID.genLongId();
        DynamicObject before = BusinessDataServiceHelper.newDynamicObject("bos_org");
        before.set("id", 11L);
        StockUpRecorder.addAdjustRecord("qty", before, null, "manual", plan, project);
        StockUpRecorder.updateAdjustRecord("qty", Map.of(plan + "#" + project, 7L));
        StockUpRecorder.updateAdjustRecord("qty", Map.of(plan + "#" + project, 9L));
        var rows = QueryServiceHelper.query("mds_adjustrecord", "issystem,beforeadjstus,afteradjstus,adjustreason", of(plan, project), "issystem");
        assertEquals(2, rows.size());
        assertEquals(11L, rows.get(0).getLong("beforeadjstus"));
        assertEquals("manual", rows.get(0).getString("adjustreason"));
        assertTrue(rows.get(1).getBoolean("issystem"));
        assertEquals(9L, rows.get(1).getLong("afteradjstus"));
        assertEquals("系统计算生成", rows.get(1).getString("adjustreason"));
    }
}
