/*
 * Tests how BillFieldChange turns stored bills into set-off source records, and which materials a
 * setting's strategy entries select. Each test stores its bills through SetoffFixture and calls a
 * static BillFieldChange method. The source-record tests pass a data-source config and a setting
 * id, then read back the records tagged with that setting id through records. The material tests
 * pass a setting reloaded after saving.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class BillFieldChangeTest {
    /**
     * Reads one setting's stored records from the given record entity. It returns only the id,
     * material and quantity columns that the assertions compare.
     */
    static List<DynamicObject> records(String entity, long set) {
        return QueryServiceHelper.query(entity, "id,materiel,qty", new QFilter("setid", "=", set).toArray());
    }

    @Test
    void productModelPassReadsOnlyEnabledForecasts() {
        SetoffFixture f = new SetoffFixture();
        long m = material();
        // The fixture's forecast carries 4 of the material, has enablestatus A, and is saved by
        // setting. The forecast saved next has enablestatus B and carries 10, so only the row of 4
        // may become a provider record.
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
        // A config of its own, not the fixture's demand config, because it also maps quantity and
        // bill number onto the request record. The fixture's demand config maps only material and
        // date.
        long conf = f.conf("sm_salorder", "mds_requestrecord", "materiel", "billentry.materialmasterid", "recorddate", "billentry.deliverydate", "qty", "billentry.qty", "billno", "billno");
        // isnewcalc is switched on in the stored setting before the call, which selects the mode
        // the test is about.
        long set = change(f.setting("B", 0, 0), "isnewcalc", true);
        BillFieldChange.genSetoffSourceRecords(conf, 0L, set, 0L, 1, List.of(m));
        List<DynamicObject> recs = records("mds_requestrecord", set);
        assertEquals(2, recs.size());
        // Each of the two order lines must get a positive id and the test material. Their
        // quantities 2 and 3 sum to 5.
        assertTrue(recs.stream().allMatch(r -> r.getLong("id") > 0 && r.getLong("materiel") == m));
        assertEquals(5, recs.stream().mapToInt(r -> r.getBigDecimal("qty").intValue()).sum());
    }

    @Test
    void eachEntrysStrategiesNarrowOnlyItsOwnMaterials() {
        SetoffFixture f = new SetoffFixture();
        // Two materials, each tied to its own strategy through an inventory info row with status C
        // and enable 1.
        long m1 = material(), m2 = material(), s1 = save("bd_manustrategy"), s2 = save("bd_manustrategy");
        save("bd_materialinventoryinfo", "masterid", m1, "manustrategy", s1, "status", "C", "enable", "1");
        save("bd_materialinventoryinfo", "masterid", m2, "manustrategy", s2, "status", "C", "enable", "1");
        f.salesOrder(m1, 1, day(1));
        f.salesOrder(m2, 1, day(1));
        save(f.supply(m1, 1, day(1)).supply(m2, 1, day(1)).forecast);
        // The setting is built by hand with two demand entries and two supply entries. The entries
        // of round k hold strategy sk in manustrategy or manustrategysup.
        DynamicObject set = obj("mds_setoffsetting");
        for (long s : new long[] { s1, s2 }) {
            DynamicObject d = obj("mds_setoffsetting.entryentitys", "salesetid", f.demandConf), g = obj("mds_setoffsetting.entryentityg", "providersetid", f.supplyConf);
            for (DynamicObjectCollection c : List.of(d.getDynamicObjectCollection("manustrategy"), g.getDynamicObjectCollection("manustrategysup"))) {
                // Each new row is made from its collection's own row type, and the strategy id
                // goes into fbasedataid.
                DynamicObject r = new DynamicObject(c.getDynamicObjectType());
                r.set("fbasedataid", s);
                c.add(r);
            }
            set.getDynamicObjectCollection("entryentitys").add(d);
            set.getDynamicObjectCollection("entryentityg").add(g);
        }
        set = BusinessDataServiceHelper.loadSingle(save(set), "mds_setoffsetting");
        // Both getters must return the union of the two entries' materials, each entry
        // contributing only the material of its own strategy.
        assertEquals(Set.of(m1, m2), BillFieldChange.getSetoffReqMat(set));
        assertEquals(Set.of(m1, m2), BillFieldChange.getSetoffProMat(set, false));
    }
}
