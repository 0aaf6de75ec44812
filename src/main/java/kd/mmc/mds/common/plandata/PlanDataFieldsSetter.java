/*
 * The fields of plan data per version type ("0" scene, "1" rolling, "3" SOP): the detail fields a
 * calculation carries, the t_mds_fcdatadtlent column each detail field is written to, and the
 * plan bill entry fields that make a row unique. Each call returns a new collection.
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlanDataFieldsSetter {

    /**
     * mds_data.detailentity field key → column alias of t_mds_fcdatadtlent; the same for every
     * version type.
     */
    public static Map<String, String> getBackFieldRelAlias(String verType) {
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("materialid", "fmaterialid");
        map.put("baseunit", "fbaseunitid");
        map.put("prodorg", "fprodorg");
        map.put("datenode", "fdatenode");
        map.put("fcqty", "ffcqty");
        map.put("productmodel_p", "fproductmodel_p");
        return map;
    }

    /** The detail fields a calculation carries; callers may remove from the list. */
    public static List<String> getCalcFields(String verType) {
        return new ArrayList<>(getBackFieldRelAlias(verType).keySet());
    }

    /**
     * The plan bill entry fields that identify a row: material for a scene version (its default
     * input control is "material"), material and production org for the others ("material_org").
     */
    public static List<String> getUniqueKey(String verType) {
        return "0".equals(verType) ? new ArrayList<>(Arrays.asList("material"))
                : new ArrayList<>(Arrays.asList("material", "prodorg"));
    }
}
