/*
 * Exercises StockUpRecorder against the stored mds_stockuprecord and mds_adjustrecord rows. Each
 * test uses a freshly generated plan and project id pair, so its rows never mix with other tests.
 * The first test checks the record lifecycle: updateRecord finds nothing before initUpdateRecord,
 * a repeated init still leaves one record, and only a changed value stamps the modification
 * fields. The second test checks that adjust records keep the manual row beside a single system
 * row per key.
 */
package kd.mmc.mds.common.stockup.util;

import static kd.mmc.mds.common.TestData.save;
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

    /**
     * Both conditions are joined with and, so only the rows of one plan and project pair match.
     */
    private static QFilter[] of(long plan, long project) {
        return new QFilter("planid", "=", plan).and("projectid", "=", project).toArray();
    }

    @Test
    void recordsAreCreatedOnceThenUpdated() {
        long plan = ID.genLongId(), project = ID.genLongId();
        // No record exists yet for the new ids, so the update is expected to return false rather
        // than create one.
        assertFalse(StockUpRecorder.updateRecord(plan, project, "plancode", "P1"));
        RowMeta meta = new RowMeta(new Field[] { new Field("planid", DataType.LongType), new Field("projectid", DataType.LongType),
                new Field("plancode", DataType.StringType) });
        // Two runs over identical input; the length check below proves the second run adds no
        // duplicate.
        for (int run = 0; run < 2; run++) {
            // A new DataSet is built in each pass because initUpdateRecord reads through the one
            // it is given.
            DataSet ds = Algo.create("t").createDataSetBuilder(meta).append(new Object[] { plan, project, "P1" }).build();
            StockUpRecorder.initUpdateRecord(ds);
        }
        DynamicObject[] recs = BusinessDataServiceHelper.load("mds_stockuprecord", "queryindex,billstatus,modifytime", of(plan, project));
        assertEquals(1, recs.length);
        // The query index joins the two ids with '#', so plan 10 and project 20 give "10#20".
        assertEquals(plan + "#" + project, recs[0].getString("queryindex"));
        assertTrue(StockUpRecorder.updateRecord(plan, project, "plancode", "P1"));
        // updateRecord returned true for the unchanged value P1, yet modifytime stays unset.
        assertNull(QueryServiceHelper.queryOne("mds_stockuprecord", "modifytime", of(plan, project)).getDate("modifytime"));
        assertTrue(StockUpRecorder.updateRecord(plan, project, "plancode", "P2"));
        DynamicObject rec = QueryServiceHelper.queryOne("mds_stockuprecord", "plancode,modifier,modifytime", of(plan, project));
        assertEquals("P2", rec.getString("plancode"));
        // Only a changed value stamps a modifier, expected as 1 here, and a modifytime.
        assertEquals(1L, rec.getLong("modifier"));
        assertNotNull(rec.getDate("modifytime"));
    }

    @Test
    void adjustRecordsKeepOneSystemRowPerKey() {
        long plan = ID.genLongId(), project = ID.genLongId();
        long s1 = save("mds_stockupstatus", "number", "S1"), s2 = save("mds_stockupstatus", "number", "S2");
        // The loaded S1 status is stored as the before status of one manual row with reason
        // "manual".
        StockUpRecorder.addAdjustRecord("qty", BusinessDataServiceHelper.loadSingle(s1, "mds_stockupstatus"), null, "manual", plan, project);
        // Two system updates for the same plan#project key; the second must replace the first's
        // status rather than add a row, leaving two rows in total.
        StockUpRecorder.updateAdjustRecord("qty", Map.of(plan + "#" + project, s1));
        StockUpRecorder.updateAdjustRecord("qty", Map.of(plan + "#" + project, s2));
        // Sorting by issystem puts the manual row (false) first and the system row second.
        var rows = QueryServiceHelper.query("mds_adjustrecord", "issystem,beforeadjstus,afteradjstus,adjustreason", of(plan, project), "issystem");
        assertEquals(2, rows.size());
        assertEquals(s1, rows.get(0).getLong("beforeadjstus"));
        assertEquals("manual", rows.get(0).getString("adjustreason"));
        assertTrue(rows.get(1).getBoolean("issystem"));
        assertEquals(s2, rows.get(1).getLong("afteradjstus"));
        // Loading the full object follows afteradjstus as a reference, so the status number can be
        // read.
        assertEquals("S2", BusinessDataServiceHelper.load("mds_adjustrecord", "afteradjstus", of(plan, project)[0].and("issystem", "=", true).toArray())[0]
                .getDynamicObject("afteradjstus").getString("number"));
        // The system row carries its own fixed reason text, not the manual one.
        assertEquals("系统计算生成", rows.get(1).getString("adjustreason"));
    }
}
