/*
 * Runs one batch of set-off work inside a distributed batch task, then advances the shared
 * progress percent. execute reads the parameter map built by FNTask.setoff, whose keys must match
 * the ones read here. It calls FNSetoffExecUtil.setOffTask for the batch's material ids and passes
 * the batch size to setSpeed. setSpeed reads the counters FNTask put in the job cache named
 * "setoff" plus the log id, adds the batch to the finished count and stores the new percent on
 * t_mds_setofflog.
 */
package kd.mmc.mds.common.setoff.fntask;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.common.util.MDSJobCache;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

public class FNSetOffEvent implements BatchTaskEvent {
    private static final Log logger=LogFactory.getLog(FNSetOffEvent.class);
    public void execute(Map params) {
        DynamicObject setoffsetL=(DynamicObject)params.get("setoffsetL");
        DynamicObject setseqL=(DynamicObject) params.get("setseqL");
        Long toolIdL=(Long)params.get("toolIdL");
        Long dataveridL=(Long)params.get("dataveridL");
        Long setoffLogIdL=(Long)params.get("setoffLogIdL");

        Map<Long,Set<Long>> manumasteridsL=(Map<Long,Set<Long>>)params.get("manumasteridsL");
        List<Long> materialIds=(List<Long>)params.get("materialIds");

        // The two null arguments match FNTask's local path, so both modes run the same set-off
        // call.
        FNSetoffExecUtil.setOffTask(setoffsetL, setseqL,  dataveridL,toolIdL,materialIds,null,null,manumasteridsL);

        // Progress moves only after setOffTask returns; if it throws, this batch is never added to
        // the finished count.
        setSpeed(setoffLogIdL,materialIds.size());

    }
    private void setSpeed( Long logid,int icount) {
        // Events of the same run finish concurrently; the lock keeps each one's read and write of
        // the finished count together, so no batch is lost.
        DLock lock = DLock.create("setoff" + logid + "_speed");
        lock.lock();
        try {
            MDSJobCache cache = new MDSJobCache("setoff" + logid);
            int per = Integer.parseInt(cache.get("perL"));
            int baseper = Integer.parseInt(cache.get("baseperL"));
            int total = Integer.parseInt(cache.get("totalL"));
            int finish = Integer.parseInt(cache.get("finishL")) + icount;
            cache.put("finishL", String.valueOf(finish));
            Double perd = Double.valueOf(per);
            Double basePerd = Double.valueOf(baseper);
            Double finishd = Double.valueOf(finish);
            Double totald = Double.valueOf(total);
            // Example: per 40, baseper 20, total 1000 and finish 250 after this batch give 20 + 40
            // * 0.25 = 30. ROUND_DOWN truncates, so 30.9 would store 30.
            double finishedShare = finishd / totald;
            double percent = basePerd + (perd * finishedShare);
            BigDecimal doublePre = BigDecimal.valueOf(percent);
            int curPer = doublePre.setScale(0, BigDecimal.ROUND_DOWN).intValue();
            if (curPer > 100) {
                curPer = 100;
            }
            DB.update(DBRoute.of("scm"),
                    "update t_mds_setofflog set fcalculatepro=? where fid=?", new Object[] {curPer, logid});
        }
        catch(Exception e)
        {
            // Any failure is only logged as a warning and leaves the stored percent unchanged.
            // Examples are a missing cache key making parseInt throw, or a zero total making the
            // division infinite so BigDecimal.valueOf throws. The finished count may already have
            // been written back to the cache by then.
            logger.warn(e.getMessage());
        }
        finally {
            lock.unlock();
        }
    }
}
