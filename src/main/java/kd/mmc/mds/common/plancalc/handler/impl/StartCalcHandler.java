/*
 * Start step of a run; it only supplies its localized step name.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;

/**
 * 开始
 * 
 *
 */
public class StartCalcHandler extends AbstractCalcHandler {

    @Override
    protected String getStepName() {
        String title = ResManager.loadKDString("计算开始", "StartCalcHandler_1", "mmc-mds-common");
        return title;
    }

    /**
     * Leaves the context unchanged.
     */
    @Override
    public void handlerRequest(int step, CalcContext ctx) {

    }

}
