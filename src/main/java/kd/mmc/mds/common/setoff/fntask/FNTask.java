/*
 * Drives a set-off run over batches of material ids and tracks progress as a percent on the
 * t_mds_setofflog row. Each batch either runs in the calling thread or is queued as an event of a
 * distributed BatchTask. The constructor reads the percent already stored on that row and picks
 * the mode from the setofflocalmodel config. It also creates the task bound to FNSetOffEvent and
 * puts the progress counters that remote events update into a job cache. Callers call setoff once
 * per batch and then waitForDone, which in distributed mode actually starts the queued events and
 * then removes the cache.
 */
package kd.mmc.mds.common.setoff.fntask;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ThreadLocals;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSJobCache;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

public class FNTask {
    /**
     * Progress inputs: totalL is the item count for the whole run and baseperL the percent stored
     * on the log row at construction. perL is the share of percent this run adds, and finishL
     * counts items done so far, in local mode only.
     */
    private int totalL;
    private int baseperL;
    private int finishL;
    private int perL;
    private BatchTask task;
    private MDSJobCache cache;
    private DynamicObject setoffsetL;
    private DynamicObject setseqL;
    private Long setoffLogIdL;
    private Long toolIdL;
    private Long dataveridL;
    /**
     * Holds the setoffsize config value, or 500 when that value is absent or not an integer.
     */
    private int runcount;
    private Map<Long,Set<Long>> manumasteridsL;
    public int getRuncount() {
        return runcount;
    }

    final void setRuncount(int runcount) {
        this.runcount = runcount;
    }

    /**
     * True runs batches in the calling thread. The constructor replaces it from config, where
     * anything other than the exact string "true" selects distributed mode.
     */
    private boolean localmodel = true;
    private static final Log logger = LogFactory.getLog(FNTask.class);

    public boolean isLocalmodel() {
        return localmodel;
    }

    public FNTask(int per,int total,Long dataverid, DynamicObject setoffset,DynamicObject setseq,Long setoffLogId,Long toolId,Set<Long>orderidlst, Set<Long>mdsidlist,Map<Long,Set<Long>> manumasterids)
    {
        manumasteridsL=manumasterids;



        setoffLogIdL=setoffLogId;
        toolIdL=toolId;
        setoffsetL=setoffset;
        setseqL=setseq;

        perL=per;
        // Progress starts from the percent already on the log row, so this run adds perL on top of
        // it; a missing row yields 0.
        baseperL=getBasePercent(setoffLogId);

        localmodel="true".equals(MDSUtils.getMdsSysConfig("setofflocalmodel","true"));
        try
        {
            int setcount= Integer.parseInt(MDSUtils.getMdsSysConfig("setoffsize","500"));
            setRuncount(setcount);

        }
        catch(Exception e)
        {
            setRuncount(500);
        }

        totalL=total;
        finishL=0;
        dataveridL=dataverid;
        task = BatchTask.create("SetOffRun");
        task.setQueueName("kd.mmc.mds.framework.safestock.mds_queue");
        task.registBizClass(FNSetOffEvent.class);
        cache = new MDSJobCache("setoff" + setoffLogId);

        // These four keys are exactly the ones FNSetOffEvent.setSpeed parses. Finish starts at 0
        // so remote events count from the start of this run. The cache is filled in both modes.
        cache.put("perL", String.valueOf(perL));
        cache.put("totalL", String.valueOf(totalL));
        cache.put("finishL", String.valueOf(0));
        cache.put("baseperL", String.valueOf(baseperL));




    }

    public  void FNTaskx(int per, int total, DynamicObject setoffset, DynamicObject setseq, Long setoffLogId, Long toolId, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids)
    {

    }
    public String taskid()
    {
       return SetOffCommonUtil.getDateString();
    }
    /**
     * In local mode the batch runs before this returns and progress is written at once. In
     * distributed mode the batch is only queued here and runs when waitForDone starts the task.
     */
    public void setoff(List<Long> materialIds,Map<String, QFilter> matQFilter)
    {
        //判断冲减是否被终止
        String execstat = SetOffCommonUtil.getExecStat(setoffLogIdL);
        if ("C".equals(execstat)) return;
        try
        {
            if(localmodel)
            {
                FNSetoffExecUtil.setOffTask(setoffsetL, setseqL,  dataveridL,toolIdL,materialIds,null,null,manumasteridsL);
            }
            else {
                // The keys must match the names and casts read in FNSetOffEvent.execute.
                Map params = new HashMap<>();
                params.put("setoffsetL",setoffsetL);
                params.put("setseqL",setseqL);
                params.put("setoffLogIdL",setoffLogIdL);
                params.put("dataveridL",dataveridL);
                params.put("toolIdL",toolIdL);
                params.put("manumasteridsL",manumasteridsL);
                params.put("materialIds",materialIds);

                task.addEvent(params);
            }
        }
        catch(Exception e)
        {
            // Any failure is rethrown as KDBizException with the same message, which also skips
            // this batch's progress update below.
            logger.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        finally
        {
            // Thread-local state is released after every batch, whether it succeeded or failed.
            ThreadLocals.release();
        }
        if (localmodel) {
            finishL += materialIds.size();

            Double per = Double.valueOf(perL);
            Double basePer = Double.valueOf(baseperL);
            Double finished = Double.valueOf(finishL);
            Double total = Double.valueOf(totalL);
            // Example: baseper 20, per 40, total 1000 and 500 finished give 20 + 40 * 0.5 = 40.
            // ROUND_DOWN truncates, and the check below keeps the stored value at 100 when base
            // plus per goes past it.
            double finishedShare = finished / total;
            double percent = basePer + per * finishedShare;
            BigDecimal doublePre = BigDecimal.valueOf(percent);
            int curPer = doublePre.setScale(0, BigDecimal.ROUND_DOWN).intValue();
            if (curPer > 100) {
                curPer = 100;
            }

            updateSpeed(setoffLogIdL, curPer);
        }
    }
    public void setoff(List<Long> materialIds)
    {
        setoff(materialIds,null);
    }
    /**
     * Does nothing in local mode, where every batch has already run inside setoff. In distributed
     * mode it blocks in startTask while the queued events run and always terminates the task. It
     * then drops the cache, and a failure there is only logged. A task failure is rethrown as
     * KDBizException, so the cache removal is skipped in that case.
     */
    public void waitForDone() {
        if (!localmodel) {
            if (task != null) {
                try {
                    logger.info("冲减BatchTask分布式计算调度开始...");
                    task.startTask();
                    logger.info("冲减BatchTask分布式计算调度结束...");
                } catch (Exception e) {
                    logger.error("冲减BatchTask分布式计算出错：" + e.getMessage(),e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    task.terminate();
                }
                try {
                    if(cache!=null)
                    {
                        cache.remove("perL");
                        cache.remove("totalL");
                        cache.remove("finishL");
                        cache.remove("baseperL");
                    }
                }
                catch(Exception e)
                {
                    logger.info("setoffcache释放失败："+e.getMessage());
                }

            }
        }
    }
    /**
     * Returns fcalculatepro of the log row with this id, or 0 when no row matches.
     */
    private static int getBasePercent(Long setoffLogId)
    {
        Integer basepercent= DB.query(DBRoute.of("scm"),
                "select fcalculatepro from t_mds_setofflog where fid=?",new Object[] {setoffLogId,}, resultSet -> {
                        if (resultSet.next()) {
                           return resultSet.getInt(1);
                        }

                        return 0;
                });
      return basepercent;

    }
    /**
     * Overwrites the stored percent with curPer; local-mode progress goes through here.
     */
    public static void updateSpeed(Long setoffLogId,int curPer)
    {
        DB.update(DBRoute.of("scm"),
                "update t_mds_setofflog set fcalculatepro=? where fid=?", new Object[] {curPer, setoffLogId});
    }
}
