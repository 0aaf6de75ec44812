/*
 * Supplies a map from calculation column names to delivery field names.
 */
package kd.mmc.mds.common.plancalc.ext;

import java.util.Map;

public interface MdsDataDeliveryFieldExt {
    Map<String,String> getMdsDataDeliveryExtMap();
}
