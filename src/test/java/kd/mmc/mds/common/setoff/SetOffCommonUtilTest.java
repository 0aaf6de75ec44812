/*
 * Tests SetOffCommonUtil's mapping of strategy entries to materials and its errors for unknown
 * cycle types. It also tests how GetValueByConditions rewrites condition formulas into query text.
 * The data tests store records through TestData and SetoffFixture, while the formula tests use
 * entity metadata only.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.TestData.*;
import static kd.mmc.mds.common.setoff.SetoffFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SetOffCommonUtilTest {
    @Test
    void eachEntryKeepsOnlyTheMaterialsOfItsOwnStrategies() {
        long s1 = save("bd_manustrategy"), s2 = save("bd_manustrategy"), m1 = material(), m2 = material();
        // m1 is given strategy s1 and m2 is given s2, through inventory info rows with status C
        // and enable 1.
        save("bd_materialinventoryinfo", "masterid", m1, "manustrategy", s1, "status", "C", "enable", "1");
        save("bd_materialinventoryinfo", "masterid", m2, "manustrategy", s2, "status", "C", "enable", "1");
        DynamicObject set = obj("mds_setoffsetting");
        for (long s : new long[] { s1, s2 }) {
            // For each strategy, one demand entry and one supply entry are added, so entry 0 of
            // each side holds s1 and entry 1 holds s2.
            for (String[] side : new String[][] { { "entryentitys", "manustrategy" }, { "entryentityg", "manustrategysup" } }) {
                DynamicObject e = obj("mds_setoffsetting." + side[0]);
                DynamicObject r = new DynamicObject(e.getDynamicObjectCollection(side[1]).getDynamicObjectType());
                r.set("fbasedataid", s);
                e.getDynamicObjectCollection(side[1]).add(r);
                set.getDynamicObjectCollection(side[0]).add(e);
            }
        }
        set = BusinessDataServiceHelper.loadSingle(save(set), "mds_setoffsetting");
        // Keyed by entry id on both sides; each entry must map only to the material whose
        // inventory info names that entry's strategy.
        Map<Long, Set<Long>> res = SetOffCommonUtil.getPolicymatidlst(set, 0L);
        for (String side : new String[] { "entryentitys", "entryentityg" }) {
            var entries = set.getDynamicObjectCollection(side);
            assertEquals(Set.of(m1), res.get(entries.get(0).getLong("id")));
            assertEquals(Set.of(m2), res.get(entries.get(1).getLong("id")));
        }
    }

    @Test
    void anUnknownCycleTypeIsNamed() {
        // An unknown cycle type gives IllegalArgumentException, and its message must end with that
        // type.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> SetOffCommonUtil.calculateEndDate(new Date(), "X", 1)).getMessage().endsWith("X"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> SetOffCommonUtil.getStarDate(new Date(), "Y")).getMessage().endsWith("Y"));
    }

    @Test
    void emptyTextTestsBecomeNullChecksOfTheirOwnField() {
        // Each trim(EMPTY_TO_TEXT(field, '')) compared with '' becomes "field is null" for = and
        // "field is not null" for !=, with the AND kept between them.
        String c = GetValueByConditions.getConditionFormulaVariable("trim(EMPTY_TO_TEXT(billno, '')) = '' AND trim(EMPTY_TO_TEXT(closestatus, '')) != ''",
                new HashSet<>(), EntityMetadataCache.getDataEntityType("sm_salorder"));
        assertEquals("billno is null AND closestatus is not null", c);
    }

    @Test
    void aMaterialValueByConditionsIsBuiltForAMaterialIdSet() {
        // A tag with one item: under the condition invinfosrc = 'B', the value is
        // bd_materialmftinfo.masterid.
        String tag = "{\"items\":[{\"condition\":{\"filterCondition\":{\"rows\":[{\"field\":\"invinfosrc\",\"compare\":\"=\",\"value\":\"B\"}]}},"
                + "\"formula\":{\"expression\":\"bd_materialmftinfo.masterid\"}}]}";
        DynamicObject entry = obj("mrp_billfieldtransfer.entryentity", "destfieldflag", "entryentity.material", "calculateexc_tag", tag);
        // The condition becomes a CASE WHEN, the formula loses its entity prefix, and the result
        // is aliased to the entry's destfieldflag.
        assertEquals("CASE WHEN invinfosrc = 'B' THEN masterid END AS entryentity.material",
                GetValueByConditions.getFieldString(EntityMetadataCache.getDataEntityType("bd_materialmftinfo"), entry, Set.of(1L)));
    }
}
