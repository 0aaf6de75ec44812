/*
 * The scheduled task that CalSetingUtils.initJobInfo names: splits the request's version
 * (fcvrnnum) into its split target (splittarget) with the request's split type (operationKey).
 */
package kd.mmc.mds.formplugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.mds.common.plancalc.PlanDataSplitCalc;

public class PlanDataSplitCalcTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object target = params.get("splittarget");
        if (target == null) {
            throw new KDBizException(ResManager.loadKDString("请选择分解目标版本。", "CalSetingUtils_5", "mmc-mds-common"));
        }
        Object operationKey = params.get("operationKey");
        new PlanDataSplitCalc().doSplit(Long.parseLong(String.valueOf(params.get("fcvrnnum"))),
                Long.parseLong(String.valueOf(target)), operationKey == null ? null : String.valueOf(operationKey));
    }
}
