/*
 * Supplies a map whose keys are the column aliases of the extra set-off fields a calculation
 * carries.
 */
package kd.mmc.mds.common.plancalc.ext;

import java.util.Map;

public interface MdsDataRelFnFieldExt {
    Map<String,String> getMdsDataRelFnExtMap();
}
