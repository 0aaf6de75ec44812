/*
 * Final step of a run. It clears the context cache and, when an exception was passed in, logs it
 * and marks the step as ERROR_STOP. It then writes the status, the end time and the elapsed
 * seconds to the run log and saves it.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;

/**
 * 结束
 * 
 *
 */
public class EndCalcHandler extends AbstractCalcHandler {

    private static final Log logger = LogFactory.getLog(EndCalcHandler.class);

    private String stepName = "";
    /**
     * These defaults are always replaced by the constructor arguments.
     */
    private String calculatestatus = "C";
    private Exception e;

    public EndCalcHandler(String stepName, String calculatestatus, Exception e) {
        this.stepName = stepName;
        this.calculatestatus = calculatestatus;
        this.e = e;
    }

    @Override
    protected String getStepName() {
        return stepName;
    }

    @Override
    public void handlerRequest(int step, CalcContext ctx) {
        ctx.clearCache();
        // An error does not skip the rest: the run log is still finalised below.
        if (e != null) {
            logger.error(e);
            this.setStatus(ExecuteStatus.ERROR_STOP);
        }

        Date startDate = ctx.getLogger().getLogStartDate();
        Date endDate = new Date();
        // Elapsed milliseconds divided by 1000, kept to 12 significant digits; for example, 2500
        // ms becomes 2.5 seconds.
        BigDecimal seconds = BigDecimal.valueOf(endDate.getTime() - startDate.getTime()).divide(BigDecimal.valueOf(1000), new MathContext(12));

        ctx.getLogger().updateRunLog("calculatestatus", calculatestatus);
        ctx.getLogger().updateRunLog("enddate", endDate);
        ctx.getLogger().updateRunLog("summin", seconds);
        ctx.getLogger().saveRunLog();
    }

}
