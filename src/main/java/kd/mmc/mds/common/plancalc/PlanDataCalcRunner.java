/*
 * Runs one demand calculation as a fixed chain of handlers that all share a single CalcContext
 * holding the log id, the entity number and a run-log recorder. start loads the run-log record and
 * sets the start date, status and step count on the recorder. It then calls a start handler, the
 * six handlers from buildHandle in order, and finally an end handler whose status code depends on
 * how the run finished. Step numbers are handed out one by one from 1, so the step count recorded
 * first must match the number of handler calls. interrupt and isInterrupt talk to each other only
 * through a distributed cache entry keyed by entity number plus log id.
 */
package kd.mmc.mds.common.plancalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;
import kd.mmc.mds.common.plancalc.handler.impl.AlgoXCalcHandler;
import kd.mmc.mds.common.plancalc.handler.impl.CrateTargetPlanHandler;
import kd.mmc.mds.common.plancalc.handler.impl.EndCalcHandler;
import kd.mmc.mds.common.plancalc.handler.impl.InitCalcHandler;
import kd.mmc.mds.common.plancalc.handler.impl.MinusCalcHandler;
import kd.mmc.mds.common.plancalc.handler.impl.StartCalcHandler;
import kd.mmc.mds.common.plancalc.handler.impl.SycnCalcHandler;
import kd.mmc.mds.common.plancalc.handler.impl.ValidateCalcHandler;
import kd.mmc.mds.common.plancalc.log.IMDSCalcExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.log.KDCloudSOPCalcLogRecorder;

/**
 * @Description: 需求计算执行入口
 */
public class PlanDataCalcRunner {

    /**
     * Shared by every runner in the JVM under one fixed region name; runs are told apart only by
     * the key built from entityNum and logid.
     */
    private static DistributeSessionlessCache cache;

    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-mds-PlanDataCalcRunner");
    }

    private long logid;

    private String entityNum;

    /**
     * The pair picks the run-log record loaded in start and also forms the interrupt cache key, so
     * a caller of interrupt must use the same values as the running instance.
     */
    public PlanDataCalcRunner(long logid, String entityNum) {
        this.logid = logid;
        this.entityNum = entityNum;
    }

    public void start() {
        CalcContext ctx = new CalcContext();
        ctx.setLogid(logid);
        ctx.setEntityNum(entityNum);

        // 初始化日志记录器
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(ctx.getLogid(), ctx.getEntityNum());
        ORM orm = ORM.create();
        // The recorder wraps the loaded run-log object, and every status update below goes through
        // ctx.getLogger().
        IMDSCalcExecuteLogRecorder recorder = new KDCloudSOPCalcLogRecorder(orm, runLog);
        ctx.setLogger(recorder);

        List<AbstractCalcHandler> handlers = buildHandle();

        // 初始化日志记录
        ctx.getLogger().updateRunLog("startdate", new Date());
        ctx.getLogger().updateRunLog("calculatestatus", "B");
        // 2为 开始步骤和结束步骤
        ctx.getLogger().updateRunLog("stepcount", handlers.size() + 2);

        // Called only after startdate, calculatestatus and stepcount have been set on the
        // recorder.
        ctx.getLogger().initRunLog();

        // 需求计算总执行步骤 为计算步骤+开始步骤+结束步骤
        int step = 1;
        AbstractCalcHandler startCalcHandler = new StartCalcHandler();
        // step++ gives the start handler step 1 and leaves 2 for the first chained handler; with
        // six handlers they take steps 2 to 7 and the end handler gets 8, which matches stepcount
        // 6 + 2.
        startCalcHandler.handler(step++, ctx);
        try {
            for (AbstractCalcHandler handler : handlers) {
                // The flag is read before each handler; when it is set, the end handler gets
                // status "E" and the current step value, and the run stops there.
                if (isInterrupt()) {
                    String title = ResManager.loadKDString("手工结束", "PlanDataCalcRunner_1", "mmc-mds-common", new Object[0]);
                    AbstractCalcHandler endCalcHandler = new EndCalcHandler(title, "E", null);
                    endCalcHandler.handler(step, ctx);
                    return;
                }
                handler.handler(step++, ctx);
            }
            // Reached only when every handler returned normally; step now equals handlers.size() +
            // 2, the last step.
            String title = ResManager.loadKDString("运算结束", "PlanDataCalcRunner_2", "mmc-mds-common", new Object[0]);
            AbstractCalcHandler endCalcHandler = new EndCalcHandler(title, "C", null);
            endCalcHandler.handler(step, ctx);
        } catch (Exception ex) {
            String title = ResManager.loadKDString("运算错误", "PlanDataCalcRunner_3", "mmc-mds-common", new Object[0]);
            AbstractCalcHandler endCalcHandler = new EndCalcHandler(title, "D", ex);
            endCalcHandler.handler(step, ctx);
        }
    }

    /**
     * The list order is the execution order, and its size feeds stepcount, so adding a handler
     * here also changes the recorded step total.
     */
    private List<AbstractCalcHandler> buildHandle() {
        List<AbstractCalcHandler> handlers = new ArrayList<AbstractCalcHandler>(16);

        AbstractCalcHandler initCalcHandler = new InitCalcHandler();
        AbstractCalcHandler validateCalcHandler = new ValidateCalcHandler();
        AbstractCalcHandler crateTargetPlanHandler = new CrateTargetPlanHandler();
        AbstractCalcHandler algoXCalcHandler = new AlgoXCalcHandler();
        AbstractCalcHandler minusCalcHandler = new MinusCalcHandler();
        AbstractCalcHandler sycnCalcHandler = new SycnCalcHandler();

        handlers.add(initCalcHandler);
        handlers.add(validateCalcHandler);
        handlers.add(crateTargetPlanHandler);
        handlers.add(algoXCalcHandler);
        handlers.add(minusCalcHandler);
        handlers.add(sycnCalcHandler);

        return handlers;
    }

    private boolean isInterrupt() {
        // The key is entityNum and logid joined with no separator, for example "abc" and 12 give
        // "abc12". A missing or expired entry reads as null and gives false.
        String interruptFlag = (String) cache.get(entityNum + logid, "interrupt_msg_key");
        if ("1".equals(interruptFlag)) {
            return true;
        }
        return false;
    }

    public void interrupt() {
        // The flag is written with a timeout of 120, so a run that reaches its next check after
        // the entry is gone will not see it.
        cache.put(entityNum + logid, "interrupt_msg_key", "1", 120);
    }

}
