package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class BillFieldChangeTest {
    static List<DynamicObject> records(String entity, long set) {
        return QueryServiceHelper.query(entity, "id,materiel,qty", new QFilter("setid", "=", set).toArray());
    }

    @Test
    void productModelPassReadsOnlyEnabledForecasts() {
        SetoffFixture f = new SetoffFixture();
        long m = material();
        long set = f.supply(m, 4, day(3)).setting("B", 0, 0);
        save("mds_data", "billno", f.tag, "enablestatus", "B", "detailentity", rows(obj("mds_data.detailentity", "materialid", m, "fcqty", BigDecimal.TEN, "datenode", day(3))));
        BillFieldChange.genSetoffSourceRecordsByPro(f.supplyConf, 0L, set, 0L, 1, List.of(m));
        List<DynamicObject> recs = records("mds_providerrecord", set);
        assertEquals(1, recs.size());
        assertEquals(4, recs.get(0).getBigDecimal("qty").intValue());
    }

    @Test
    void newModeSalesOrderRecordsGetTheirOwnIds() {
        SetoffFixture f = new SetoffFixture();
        long m = material();
        f.salesOrder(m, 2, day(5));
        f.salesOrder(m, 3, day(6));
        long conf = f.conf("sm_salorder", "mds_requestrecord", "materiel", "billentry.materialmasterid", "recorddate", "billentry.deliverydate", "qty", "billentry.qty", "billno", "billno");
        long set = change(f.setting("B", 0, 0), "isnewcalc", true);
        BillFieldChange.genSetoffSourceRecords(conf, 0L, set, 0L, 1, List.of(m));
        List<DynamicObject> recs = records("mds_requestrecord", set);
        assertEquals(2, recs.size());
        assertTrue(recs.stream().allMatch(r -> r.getLong("id") > 0 && r.getLong("materiel") == m));
        assertEquals(5, recs.stream().mapToInt(r -> r.getBigDecimal("qty").intValue()).sum());
    }
}
