package kd.mmc.mds.common.plancalc;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanDataCalcRunnerTest {
    static final long ORG = save("bos_org"), UNIT = save("bd_measureunits", "precision", 2);

    static long version(String cytype) {
        return save("mds_vrds", "number", "V" + ID.genLongId(), "name", "V", "cytype", cytype, "dayofweek", "MON",
                "enable", "1", "createorg", ORG);
    }

    /** A plan of the version with rows "material date qty" (material: an id). */
    static long plan(long version, Object... rows) {
        List<DynamicObject> r = new ArrayList<>();
        for (int i = 0; i < rows.length; i += 3) {
            r.add(obj("mds_data.detailentity", "materialid", rows[i], "baseunit", UNIT, "prodorg", ORG,
                    "datenode", Date.valueOf((String) rows[i + 1]), "fcqty", new BigDecimal(rows[i + 2].toString())));
        }
        return save("mds_data", "fcvrnnum", version, "billstatus", "C", "detailentity", r.toArray(new DynamicObject[0]));
    }

    static long scheme(String sourcetype, long source, long target, Object... kv) {
        Object[] all = { "number", "S" + ID.genLongId(), "sourcetype", sourcetype, "sourcename", source, "predversion", target };
        List<Object> list = new ArrayList<>(List.of(all));
        list.addAll(List.of(kv));
        return save("mds_rplancal", list.toArray());
    }

    static DynamicObject run(long scheme) {
        long log = save("mds_planexec", "rplancal", scheme);
        new PlanDataCalcRunner(log, "mds_planexec").start();
        return BusinessDataServiceHelper.loadSingle(log, "mds_planexec");
    }

    /** "material date qty org" of the version's detail rows, sorted. */
    static List<String> rows(long version) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("mds_data", "detailentity.materialid m,detailentity.datenode d,"
                + "detailentity.fcqty q,detailentity.prodorg o", new QFilter("fcvrnnum", "=", version).and("detailentity.datenode", "is not null", null).toArray(), null)) {
            out.add(r.getLong("m") + " " + new Date(r.getDate("d").getTime()) + " " + r.getBigDecimal("q").stripTrailingZeros().toPlainString()
                    + (r.getLong("o") == ORG ? "" : " " + r.getLong("o")));
        }
        out.sort(null);
        return out;
    }

    @Test
    void rollingSchemeFromAVersionBucketsSumsAndSyncs() {
        long m1 = save("bd_material"), m2 = save("bd_material");
        long src = version("2"), tgt = version("1");
        plan(src, m1, "2024-05-06", 1, m1, "2024-05-08", 2, m1, "2024-05-13", 4, m2, "2024-05-09", 8, m1, "2099-01-05", 100);
        long scheme = scheme("mds_vrds", src, tgt);
        List<String> expected = List.of(m1 + " 2024-05-06 3", m1 + " 2024-05-13 4", m2 + " 2024-05-06 8");
        for (int i = 0; i < 2; i++) {
            DynamicObject log = run(scheme);
            assertEquals("C", log.getString("calculatestatus"), log.toString());
            assertEquals(8, log.getDynamicObjectCollection("execlogeentry").size());
            assertEquals(expected, rows(tgt));
        }
        assertTrue(QueryServiceHelper.exists("mds_plandata", new QFilter("fcvrnnum", "=", tgt).toArray()));
        // change way "1" without a context: the target's rows are kept and the new ones summed in
        new CalculateDataSetHandler().calculate(scheme, "mds_rplancal", "1", false);
        assertEquals(List.of(m1 + " 2024-05-06 6", m1 + " 2024-05-13 8", m2 + " 2024-05-06 16"), rows(tgt));
    }
}
