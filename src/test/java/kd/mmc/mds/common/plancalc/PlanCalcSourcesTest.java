/*
 * Tests plan calculation from five kinds of source: integration rules (mds_corl), split rules
 * (mds_splitcorl), set-off results, delivery query schemes and data configs. Each test stores
 * source data, runs a scheme into a target version and compares that version's detail lines. The
 * expected lines are texts that begin with material, day and quantity, and some carry further
 * columns.
 */
package kd.mmc.mds.common.plancalc;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.plancalc.PlanDataCalcRunnerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryMangerTest;

class PlanCalcSourcesTest {

    /**
     * Builds the expected lines for n consecutive days. For example, days(7, "2024-05-06", 2, "1")
     * gives "7 2024-05-06 1" and "7 2024-05-07 1".
     */
    static List<String> days(long m, String from, int n, String qty) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(m + " " + Date.valueOf(from).toLocalDate().plusDays(i) + " " + qty);
        return out;
    }

    @Test
    void integrationRuleNetsNegativesByMaterialThenProductLine() {
        long line = ID.genLongId(), a = save("bd_material", "productline", line), b = save("bd_material", "productline", line);
        long v1 = version("2"), v2 = version("2"), tgt = version("2");
        plan(v1, a, "2024-05-06", 10, a, "2024-05-20", 5, b, "2024-05-10", 20);
        plan(v2, a, "2024-05-15", -8, b, "2024-05-12", -30, a, "2024-06-03", -1);
        long corl = save("mds_corl", "entryentity", rows(obj("mds_corl.entryentity", "srcvrnnum", v1), obj("mds_corl.entryentity", "srcvrnnum", v2)));
        runOk(scheme("mds_corl", corl, tgt));
        assertEquals(List.of(a + " 2024-05-06 0", a + " 2024-05-15 0", a + " 2024-05-20 0", a + " 2024-06-03 -1",
                b + " 2024-05-10 0", b + " 2024-05-12 -3"), detail(tgt));
    }

    @Test
    void splitRulesShareTheirVersionByDay() {
        long a = save("bd_material"), b = save("bd_material");
        long src = version("1"), t1 = version("2"), t2 = version("2");
        plan(src, a, "2024-05-06", 10, b, "2024-05-06", 20);
        plan(t1);
        plan(t2);
        String onlyA = "{\"filterCondition\":{\"rows\":[{\"field\":\"detailentity.materialid\",\"compare\":\"=\",\"value\":" + a + "}]}}";
        long split = save("mds_splitcorl", "tgtvrnnum", src, "entryentity", rows(
                obj("mds_splitcorl.entryentity", "srcvrnnum", t1, "propt", new BigDecimal(60), "datafs_tag", onlyA),
                obj("mds_splitcorl.entryentity", "srcvrnnum", t2, "propt", new BigDecimal(50))));
        new CalculateDataSetHandler().calculate(scheme("mds_splitcorl", split, t1, "splitday", true), "mds_rplancal", "0", false);
        assertEquals(days(a, "2024-05-06", 5, "1.2"), detail(t1));
        List<String> expected = days(a, "2024-05-06", 5, "1");
        expected.addAll(days(b, "2024-05-06", 5, "2"));
        assertEquals(expected, detail(t2));
    }

    @Test
    void setoffResultGivesNetDemand() {
        long a = save("bd_material"), set = save("mds_setoffsetting"), tgt = version("1");
        Object[][] report = { {set, "A", "okdate", "2024-05-07", "setoffqty", 3}, {set, "C", "okdate", "2024-05-08", "remainqty", 2},
                {set, "D", "fordate", "2024-05-14", "remainqty", 5}, {set, "D", "fordate", "2024-05-15", "remainqty", 0},
                {set + 1, "C", "okdate", "2024-05-08", "remainqty", 50} };
        for (Object[] r : report) {
            save("mds_fnreport", "setid", r[0], "setofftype", r[1], "materialid", a, "unitid", UNIT, "reqorg", ORG, "proorg", ORG,
                    (String) r[2], Date.valueOf((String) r[3]), (String) r[4], new BigDecimal(r[5].toString()));
        }
        runOk(scheme("mds_setoffsetting", set, tgt));
        assertEquals(List.of(a + " 2024-05-06 5", a + " 2024-05-13 5"), detail(tgt));
    }

    @Test
    void deliveryQueryInThreeProcessModes() {
        long a = save("bd_material", "baseunit", UNIT), tgt = version("2");
        String no = "DQ" + ID.genLongId();
        outBill("im_saloutbill", Date.valueOf("2024-03-05"), a, 4, "billno", no);
        outBill("im_saloutbill", Date.valueOf("2024-03-20"), a, 6, "billno", no);
        outBill("im_saloutbill", Date.valueOf("2023-12-01"), a, 10, "billno", no);
        long conf = config(no, DeliveryQueryMangerTest.transfer("im_saloutbill", "0", "billentry.qty"));
        long dqs = save("mds_deliveryqueryset", "resourceentry", rows(obj("mds_deliveryqueryset.resourceentry", "use", true,
                "resource", conf, "propt", new BigDecimal(100))));
        int y = Year.now().getValue();
        runOk(scheme("mds_deliveryqueryset", dqs, tgt, "processmode", "0"));
        assertEquals(List.of(a + " " + y + "-03-05 4 0", a + " " + y + "-03-20 6 0", a + " " + y + "-12-01 10 0"), detail(tgt));
        runOk(scheme("mds_deliveryqueryset", dqs, tgt, "processmode", "1", "cycle", "1", "periods", 2, "fcstartdate", Date.valueOf("2024-07-10")));
        assertEquals(List.of(a + " 2024-07-01 10 0", a + " 2024-08-01 10 0"), detail(tgt));
        long his = save("mds_event", "startdate", Date.valueOf("2024-03-01"));
        long fc = save("mds_event", "startdate", Date.valueOf("2024-09-02"), "enddate", Date.valueOf("2024-09-06"));
        runOk(scheme("mds_deliveryqueryset", dqs, tgt, "processmode", "3", "hisevent", his, "fcevent", fc));
        assertEquals(days(a, "2024-09-02", 5, "2 0"), detail(tgt));
    }

    @Test
    void limitedCapacityDataConfig() {
        long a = save("bd_material", "baseunit", UNIT), tgt = version("1");
        String no = "DC" + ID.genLongId();
        outBill("im_otheroutbill", Date.valueOf("2024-05-06"), a, 3, "billno", no);
        outBill("im_otheroutbill", Date.valueOf("2024-05-07"), a, 4, "billno", no);
        String[][] map = { {"detailentity.materialid", "billentry.material"}, {"detailentity.baseunit", "billentry.material.baseunit"},
                {"detailentity.datenode", "auditdate"}, {"detailentity.fcqty", "billentry.qty"} };
        List<Object> rows = new ArrayList<>();
        for (String[] m : map) rows.add(obj("mrp_billfieldtransfer.entryentity", "destfieldflag", m[0], "sourcefieldflag", m[1], "converttype", "0"));
        long transfer = save("mrp_billfieldtransfer", "srcbill", "im_otheroutbill", "entryentity", rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        runOk(scheme("mrp_resource_dataconf_rgt", config(no, transfer), tgt));
        assertEquals(List.of(a + " 2024-05-06 7 0"), detail(tgt));
        long o2 = save("bos_org"), o3 = save("bos_org"), quota = version("1");
        save("mds_materialquota", "material", a, "entryentity", rows(obj("mds_materialquota.entryentity", "prodorg", o2, "ratio", BigDecimal.ONE),
                obj("mds_materialquota.entryentity", "prodorg", o3, "ratio", new BigDecimal(2))));
        runOk(scheme("mrp_resource_dataconf_rgt", config(no, transfer), quota, "isquota", true));
        assertEquals(List.of(a + " 2024-05-06 2.33 " + o2, a + " 2024-05-06 4.67 " + o3), detail(quota));
    }
}
