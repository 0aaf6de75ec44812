/*
 * Starts offset runs over mds_setofflog records and picks the engine for each run. Every entry
 * point reads the "isusenewoffset" system config: the value exactly "false" selects
 * FNSetoffByMatid, and any other value the same engine. The exec methods hand the run to
 * a pool thread and return at once, so their result only shows whether a run was submitted, not
 * whether it finished. The setOffTask overloads run the chosen engine in the caller's thread and
 * return its boolean result.
 */
package kd.mmc.mds.common.setoff;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.bdsync.BDSync;
import kd.bos.bdsync.BDSyncImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.mmc.mds.common.util.MDSUtils;

public class FNSetoffExecUtil {
    private static final String CO_PLANID = "planid";

    private static final String COL_JOBID = "jobid";

    public static final String BASE_TASK = "kd.mmc.mds.common.setoff.FNSetoffTask";

    public static final String CO_BASENUMBER = "number";

    public static final String CO_RUNNINGTYPE = "runningtype";


    private static final Logger logger = Logger.getLogger(FNSetoffExecUtil.class.getName());
    /**
     * Resyncs bd_requiretype on the scm route, but only when an enabled cbs_bdsync_config entry
     * exists for that entity. It then delegates to exec2 with data version 0, and the resync is
     * issued before exec2 creates the log and submits the run.
     */
    public static Long exec( List<Long> setofftoolids, IFormView view) {
        QFilter filter = new QFilter("entitynumber", "=", "bd_requiretype");
        filter.and("enable", "=", "1");
        boolean exists = QueryServiceHelper.exists("cbs_bdsync_config", filter.toArray());
        if (exists) {
            BDSync bdSync = new BDSyncImpl();
            bdSync.reSync("bd_requiretype", DBRoute.of("scm"));
        }
        return exec2(setofftoolids, 0L, view);
    }
    public static Long exec2( List<Long> setofftoolids, Long dateverid, IFormView view) {
        // A null bill means no log record was created, so nothing is submitted and the method
        // returns 0.
        DynamicObject bill = SetOffCommonUtil.CreateSetoffLogAddShow(view, setofftoolids);
        // The config is read here in the caller's thread, and the lambda captures this value, so a
        // config change after submission does not affect the queued run.
        String isusenewoffset = MDSUtils.getMdsSysConfig("isusenewoffset","false");
        if (bill !=null) {
            // The log is reloaded by its primary key from mds_setofflog, and the pool thread works
            // on this reloaded object rather than on the object returned by SetOffCommonUtil.
            DynamicObject lastBill =BusinessDataServiceHelper.loadSingle(bill.getPkValue(),"mds_setofflog");
            if (lastBill !=null){
                // The runnable goes to the pool named "FNSetoffExecUtil", and this method does not
                // wait for it to finish.
                ThreadPools.executeOnceIncludeRequestContext("FNSetoffExecUtil", ThreadLifeCycleManager.wrapRunnable(() ->{
                    if("false".equals(isusenewoffset)){
                        FNSetoffByMatid soff =new FNSetoffByMatid();
                        soff.setOff2(lastBill,dateverid);
                    }else {
                        FNSetoffByMatid soff2 = new FNSetoffByMatid();
                        soff2.setOff2(lastBill,dateverid);
                    }
                }));
                // Returns the log id as soon as the run is queued, so a caller can track the log
                // while the offset is still running; 0 means nothing was started.
                return lastBill.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * Runs the given log object as it is, with no reload and with data version 0; a null log
     * returns false and submits nothing.
     */
    public static boolean exec(DynamicObject setofflogbill){
        if(setofflogbill ==null){
            return false;

        }
        String isusenewoffset = MDSUtils.getMdsSysConfig("isusenewoffset","false");

        ThreadPools.executeOnceIncludeRequestContext("FNSetoffExecUtil", ThreadLifeCycleManager.wrapRunnable(() ->{
            if("false".equals(isusenewoffset)){
                FNSetoffByMatid soff =new FNSetoffByMatid();
                soff.setOff2(setofflogbill,0L);
            }else {
                FNSetoffByMatid soff2 = new FNSetoffByMatid();
                soff2.setOff2(setofflogbill,0L);
            }
        }));
        return true;
    }
    /**
     * Runs synchronously for one offset set and sequence over the given material, order and demand
     * id collections, and also passes the per-material QFilter map on to the engine.
     */
    public static boolean setOffTask(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid,
            List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist,
            Map<Long,Set<Long>> manumasterids, Map<String, QFilter> materialQFilter) {
        String isusenewoffset = MDSUtils.getMdsSysConfig("isusenewoffset","false");
        if("false".equals(isusenewoffset)){
            FNSetoffByMatid setoffByMatid = new FNSetoffByMatid();
            return setoffByMatid.setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist,
                    manumasterids, materialQFilter);
        }else{
            FNSetoffByMatid setoffByMatidV2 = new FNSetoffByMatid();
            return setoffByMatidV2.setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist,
                    manumasterids, materialQFilter);
        }
    }
    /**
     * Same engine switch as the overload above, but no material filter map is passed.
     */
    public static boolean setOffTask(DynamicObject setoffset, DynamicObject setseq, Long dataverid, Long toolid,
            List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist,
                                     Map<Long,Set<Long>> manumasterids) {
        String isusenewoffset = MDSUtils.getMdsSysConfig("isusenewoffset","false");
        if("false".equals(isusenewoffset)){
            FNSetoffByMatid setoffByMatid = new FNSetoffByMatid();
            return setoffByMatid.setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist,manumasterids);
        }else {
            FNSetoffByMatid setoffByMatidV2 = new FNSetoffByMatid();
            return setoffByMatidV2.setOffByMatidlst2(setoffset, setseq, dataverid, toolid, matidlst, orderidlst, mdsidlist,manumasterids);
        }
    }
}
