/*
 * Tests DeliveryQueryManger. A scheme lists delivery sources, and each source names a data config
 * whose field transfer maps an out bill's fields to materiel, deliverydate and qty. The test
 * checks that the rows of all enabled sources come back as one data set, scaled by each source's
 * proportion, and that malformed schemes fail with their specific messages. The helpers store
 * every record they build, and transfer is public because the plan calculation tests reuse it.
 */
package kd.mmc.mds.common.deliveryquery;

import static kd.mmc.mds.common.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeliveryQueryMangerTest {
    static final Timestamp DAY = Timestamp.valueOf("2024-03-05 00:00:00");

    /**
     * The bill is first stored as a bos_entityobject, then a transfer with three mapping rows is
     * saved. The qty row uses the given converttype and puts the same text into both
     * sourcefieldflag and calculateexc, which allows an expression such as "billentry.qty * 2".
     */
    public static long transfer(String bill, String qtyType, String qty) {
        SaveServiceHelper.save(new DynamicObject[] { obj("bos_entityobject", "id", bill, "number", bill) });
        return save("mrp_billfieldtransfer", "srcbill", bill, "entryentity", rows(
                obj("mrp_billfieldtransfer.entryentity", "destfieldflag", "materiel", "sourcefieldflag", "billentry.material", "converttype", "0"),
                obj("mrp_billfieldtransfer.entryentity", "destfieldflag", "deliverydate", "sourcefieldflag", "auditdate", "converttype", "0"),
                obj("mrp_billfieldtransfer.entryentity", "destfieldflag", "qty", "converttype", qtyType,
                        "sourcefieldflag", qty, "calculateexc", qty)));
    }

    /**
     * propt is a percentage of the mapped quantity, and datafs_tag is an extra entry filter for
     * the source. An empty string adds no filter.
     */
    static DynamicObject source(boolean use, long resource, String type, int propt, String entryFilter) {
        return obj("mds_deliveryqueryset.resourceentry", "use", use, "resource", resource,
                "deliverytype", type, "propt", new BigDecimal(propt), "datafs_tag", entryFilter);
    }

    static long scheme(DynamicObject... sources) {
        return save("mds_deliveryqueryset", "resourceentry", sources);
    }

    @Test
    void twoSourcesGiveOneMergedResult() {
        long unit = save("bd_measureunits", "number", "pcs");
        long m1 = save("bd_material", "baseunit", unit), m2 = save("bd_material", "baseunit", unit);
        long sal = save("mrp_resource_dataconf_rgt", "billfieldtransfer", transfer("im_saloutbill", "0", "billentry.qty"),
                "filter_tag", "{\"rows\":[{\"field\":\"billstatus\",\"compare\":\"=\",\"value\":\"C\"}]}");
        long other = save("mrp_resource_dataconf_rgt", "billfieldtransfer", transfer("im_otheroutbill", "1", "billentry.qty * 2"));
        // Worked values for m1. Source A keeps only billstatus C bills (10 and 1), and its entry
        // filter qty > 1 leaves only 10, which is 5 at 50 %. Source B has no status filter, so the
        // status-A other out bill counts: 3 × 2 = 6 at 100 %. Source C is disabled and gives
        // nothing. For m2, source A gives 50 % of 4, which is 2.
        long id = scheme(source(true, sal, "A", 50, "{\"filterCondition\":{\"rows\":[{\"field\":\"billentry.qty\",\"compare\":\">\",\"value\":1}]}}"),
                source(true, other, "B", 100, ""), source(false, sal, "C", 100, ""));
        outBill("im_saloutbill", DAY, m1, 10, "billstatus", "C");
        outBill("im_saloutbill", DAY, m1, 1, "billstatus", "C");
        outBill("im_saloutbill", DAY, m1, 8, "billstatus", "A");
        outBill("im_saloutbill", DAY, m2, 4, "billstatus", "C");
        outBill("im_otheroutbill", DAY, m1, 3, "billstatus", "A");

        DeliveryQueryManger manger = DeliveryQueryManger.create(id);
        // The set argument restricts the query to m1. The call without a set returns m2 as well.
        // Two rows with the same key would appear as "a+b", so a single plain value shows that
        // there is one row per source and material.
        assertEquals(Map.of("A" + m1, "5.00", "B" + m1, "6.00"), merged(manger.queryDeliverySet(Set.of(m1)), id, unit, Set.of(m1)));
        assertEquals(Map.of("A" + m1, "5.00", "B" + m1, "6.00", "A" + m2, "2.00"), merged(manger.queryDeliverySet(), id, unit, Set.of(m1, m2)));
    }

    private static Map<String, String> merged(DataSet ds, long id, long unit, Set<Long> materials) {
        Map<String, String> got = new TreeMap<>();
        for (Row r : ds) {
            // Rows for other materials are ignored, so only the materials created here are
            // compared.
            if (!materials.contains(r.getLong("materiel"))) continue;
            assertEquals(id, r.getLong("deliveryqueryset"));
            assertEquals(unit, r.getLong("unit"));
            assertEquals(DAY.getTime(), r.getDate("deliverydate").getTime());
            // Each row carries the bill entity of its source: A reads im_saloutbill and B reads
            // im_otheroutbill.
            assertEquals("A".equals(r.getString("deliverytype")) ? "im_saloutbill" : "im_otheroutbill", r.getString("billtype"));
            got.merge(r.getString("deliverytype") + r.getLong("materiel"), r.getBigDecimal("qty").setScale(2).toPlainString(), (a, b) -> a + "+" + b);
        }
        return got;
    }

    @Test
    void badSchemesAreRejected() {
        // This covers a null scheme id, and an id (-1) that matches no scheme.
        assertEquals("发货查询方案版本为空。", assertThrows(KDBizException.class, () -> DeliveryQueryManger.create(null)).getMessage());
        assertEquals("发货查询方案为空。", assertThrows(KDBizException.class, () -> DeliveryQueryManger.create(-1L)).getMessage());
        // An enabled source whose resource is 0 has no data source.
        long noSource = scheme(source(true, 0L, "A", 100, ""));
        assertEquals("“发货查询方案”无发货数据源，请检查配置。", assertThrows(KDBizException.class, () -> DeliveryQueryManger.create(noSource)).getMessage());
        long res = save("mrp_resource_dataconf_rgt", "name", "R", "billfieldtransfer", transfer("im_saloutbill", "0", ""));
        long unused = scheme(source(false, res, "A", 100, ""));
        assertEquals("“发货查询方案”发货数据源未启用，请检查配置。", assertThrows(KDBizException.class, () -> DeliveryQueryManger.create(unused)).getMessage());
        // One enabled source with an empty qty mapping and a propt of 0 reports both problems in a
        // single joined message.
        long bad = scheme(source(true, res, "A", 0, ""));
        assertEquals("发货数据源“R”未映射字段：qty。发货数据源“R”未设置比例。",
                assertThrows(KDBizException.class, () -> DeliveryQueryManger.create(bad)).getMessage());
    }
}
