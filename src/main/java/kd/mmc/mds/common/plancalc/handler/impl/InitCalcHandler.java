/*
 * First step of a run. It loads the run log named by the context's log id and entity number, then
 * takes and locks that log's plan scheme. It fills the context with the scheme, the target
 * version, the status-check flag and the source type and id. It also stores a new AlgoX session on
 * the context. A missing log, scheme or target version, or a failed lock, stops the run with a
 * KDBizException.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import kd.bos.algox.AlgoX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * 初始化参数
 * 
 *
 */
public class InitCalcHandler extends AbstractCalcHandler {

    private CalcContext ctx = null;

    @Override
    protected String getStepName() {
        String title = ResManager.loadKDString("初始化参数", "InitCalcHandler_2", "mmc-mds-common");
        return title;
    }

    @Override
    public void handlerRequest(int step, CalcContext ctx) {
        // Kept in a field so that initCalcScheme can use it without a parameter.
        this.ctx = ctx;

        initCalcScheme();
        this.ctx.setSession(AlgoX.createSession("MdsCalculateJobSession", "MdsCalculateJobSessionTitle"));
    }

    private void initCalcScheme() {

        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(ctx.getLogid(), ctx.getEntityNum());
        if (runlog == null) {
            String msg = ResManager.loadKDString("找不到日志。", "InitCalcHandler_3", "mmc-mds-common");
            throw new KDBizException(msg);
        }
        DynamicObject scheme = runlog.getDynamicObject("rplancal");
        if (scheme == null) {
            String msg = ResManager.loadKDString("找不到方案。", "InitCalcHandler_4", "mmc-mds-common");
            throw new KDBizException(msg);
        }
        // The scheme reference taken from the run log is reloaded by its key and entity name
        // before any of its fields are read.
        scheme = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), scheme.getDynamicObjectType().getName());

        ctx.setScheme(scheme);
        //  加锁
        boolean createLock = CalcuColumns.createLock(scheme.getDynamicObjectType().getName(), "calculating", String.valueOf(scheme.getPkValue()));
        if (!createLock) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s计划方案正在编辑或被其他运算方案使用，稍后请重试。", "InitCalcHandler_1", "mmc-mds-common"), scheme.getString("number")));
        }
        // Set only after the lock succeeds, so a later failure in this method, such as a missing
        // target version, leaves this flag true.
        ctx.setLocked(true);

        DynamicObject targetVrds = scheme.getDynamicObject("predversion");
        if (targetVrds == null) {
            throw new KDBizException(ResManager.loadKDString("目标版本为空，请确认。", "BaseCalcRunningTask_0", "mmc-mds-formplugin"));
        }

        // The target version is reloaded the same way as the scheme before it is put on the
        // context.
        targetVrds = BusinessDataServiceHelper.loadSingle(targetVrds.getPkValue(), targetVrds.getDynamicObjectType().getName());
        ctx.setTargetVrds(targetVrds);
        ctx.setNeedCheckStatus(scheme.getBoolean("billstatuscheckbox"));
        ctx.setSourceEntityType(scheme.getString("sourcetype"));
        ctx.setSourceId(scheme.getLong("sourcename.id"));

    }

}
