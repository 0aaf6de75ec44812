/*
 * Scheduled-job entry point that loads the mds_setofflog record whose key is the "setofflogid" job
 * parameter. It then runs setOff in the job's own thread, on FNSetoffByMatid when "isusenewoffset"
 * is exactly "false" and on the same engine otherwise.
 */
package kd.mmc.mds.common.setoff;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

public class FNSetoffTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paraItems) throws KDException {
        // The parameter value is passed to loadSingle as the primary key without conversion, and
        // the loaded log is handed to the engine without a null check.
        DynamicObject setofflog= BusinessDataServiceHelper.loadSingle(paraItems.get("setofflogid"), "mds_setofflog");
        String isusenewoffset = MDSUtils.getMdsSysConfig("isusenewoffset","false");
        if ("false".equals(isusenewoffset)) {
            FNSetoffByMatid soff = new FNSetoffByMatid();
            soff.setOff(setofflog);
        }else{
            FNSetoffByMatid soff2 = new FNSetoffByMatid();
            soff2.setOff(setofflog);
        }
    }
}
