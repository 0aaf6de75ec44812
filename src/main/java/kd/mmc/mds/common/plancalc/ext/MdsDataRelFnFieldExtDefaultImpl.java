/*
 * Returns null rather than an empty map, so callers must check for null.
 */
package kd.mmc.mds.common.plancalc.ext;

import java.util.Map;

public class MdsDataRelFnFieldExtDefaultImpl implements MdsDataRelFnFieldExt {

    @Override
    public Map<String, String> getMdsDataRelFnExtMap() {
        return null ;
    }
}
