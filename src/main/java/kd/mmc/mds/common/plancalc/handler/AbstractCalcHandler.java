/*
 * Runs one calculation step between logging calls. handler records the step as running, calls the
 * subclass's handlerRequest, then in a finally block writes the final status and saves the log.
 * Any exception marks the step ERROR_STOP with its message and stack trace, and then propagates.
 */
package kd.mmc.mds.common.plancalc.handler;

import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;

public abstract class AbstractCalcHandler {

    private CalcContext ctx;
    /**
     * Kept across calls, so after one failure a reused instance reports ERROR_STOP unless
     * setStatus resets it.
     */
    private ExecuteStatus status = ExecuteStatus.FINISHED;

    protected abstract String getStepName();



    public void handler(int step, CalcContext ctx){
        this.ctx = ctx;
        ctx.getLogger().createStepLog(step,getStepName());
        ctx.getLogger().saveRunLog();
        ctx.getLogger().updateStepLog("entryresult",ExecuteStatus.RUNNING.getAlias());
        ctx.getLogger().saveRunLog();
        try{
            handlerRequest(step,ctx);
        }catch (Exception ex){
            status = ExecuteStatus.ERROR_STOP;
            String errorMsg = ex.getMessage();
            String errorMsg_tag = ExceptionUtils.getExceptionStackTraceMessage(ex);
            ctx.getLogger().updateStepLog("entrydetailmsg",errorMsg);
            ctx.getLogger().updateStepLog("entrydetailmsg_tag",errorMsg_tag);
            throw ex;
        }finally {
            ctx.getLogger().updateStepLog("entryresult",status.getAlias());
            ctx.getLogger().saveRunLog();
        }
    }

    /**
     * Needs ctx, so it works only after handler has run. When thrown from handlerRequest, its
     * exception passes through handler's catch, which logs the message again.
     */
    public void logError(String msg){
        ctx.getLogger().updateStepLog("entryresult",ExecuteStatus.ERROR_STOP.getAlias());
        ctx.getLogger().updateStepLog("entrydetailmsg",msg);
        ctx.getLogger().saveRunLog();
        throw new KDBizException(msg);
    }

    public void logInfo(String msg){
        ctx.getLogger().updateStepLog("entrydetailmsg",msg);
        ctx.getLogger().saveRunLog();
    }

    protected abstract void handlerRequest(int step, CalcContext ctx);


    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    public ExecuteStatus getStatus() {
        return status;
    }

    public void setStatus(ExecuteStatus status) {
        this.status = status;
    }

}
