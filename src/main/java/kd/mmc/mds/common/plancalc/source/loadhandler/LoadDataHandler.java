/*
 * Loads the source rows of a plan calculation into the given AlgoX session.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

public interface LoadDataHandler {
    DataSetX loadData(JobSession session);
}
