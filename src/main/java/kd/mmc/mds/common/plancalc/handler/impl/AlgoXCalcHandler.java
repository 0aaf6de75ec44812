/*
 * Runs the plan calculation step: it reads the change way and quota flag from the scheme on the
 * shared context and passes them, with the scheme's key and entity name, to a new
 * CalculateDataSetHandler.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;

/**
 * 计算处理
 * 
 *
 */
public class AlgoXCalcHandler extends AbstractCalcHandler {

    @Override
    protected String getStepName() {
        String title = ResManager.loadKDString("计划运算", "AlgoXCalcHandler_1", "mmc-mds-common");
        return title;
    }

    @Override
    public void handlerRequest(int step, CalcContext ctx) {

        String changeWay = ctx.getScheme().getString("changeway");
        boolean isquota = ctx.getScheme().getBoolean("isquota");
        CalculateDataSetHandler handler = new CalculateDataSetHandler();
        // The handler is given the context before calculate, so it can reach what the earlier
        // steps stored there.
        handler.setCtx(ctx);
        handler.calculate(ctx.getScheme().getPkValue(), ctx.getScheme().getDataEntityType().getName(), changeWay, isquota);

    }

}
