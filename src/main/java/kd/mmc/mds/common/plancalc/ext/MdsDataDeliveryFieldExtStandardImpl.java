/*
 * Maps four result columns onto delivery fields: material, base unit, date node and quantity
 * become materiel, unit, deliverydate and qty. A new map is built on each call, so callers may
 * change it.
 */
package kd.mmc.mds.common.plancalc.ext;

import java.util.HashMap;
import java.util.Map;

public class MdsDataDeliveryFieldExtStandardImpl implements MdsDataDeliveryFieldExt{

    @Override
    public Map<String, String> getMdsDataDeliveryExtMap() {
        Map<String,String> mdsDataFieldMap = new HashMap<>(16) ;
        mdsDataFieldMap.put("fmaterialid","materiel") ;
        mdsDataFieldMap.put("fbaseunitid","unit") ;
        mdsDataFieldMap.put("fdatenode","deliverydate") ;
        mdsDataFieldMap.put("ffcqty","qty") ;
        return mdsDataFieldMap ;
    }
}
