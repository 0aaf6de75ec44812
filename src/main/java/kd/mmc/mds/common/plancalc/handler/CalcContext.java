/*
 * Carries the state of one calculation run between handlers. That state covers the run log
 * recorder, the source data and scheme, the target plan, the result data set and whether the
 * scheme's calculation lock is held. Every field is set through a plain setter with no checks, so
 * callers decide the order in which it is filled. clearCache is the only method with logic, and it
 * ties the locked flag to the scheme.
 */
package kd.mmc.mds.common.plancalc.handler;

import java.io.Serializable;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.plancalc.log.IMDSCalcExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.common.util.CalcuColumns;

public class CalcContext implements Serializable {

    /**
     * Must be set before AbstractCalcHandler.handler runs, since that method calls getLogger
     * without a null check.
     */
    private IMDSCalcExecuteLogRecorder logger = null;

    public IMDSCalcExecuteLogRecorder getLogger() {
        return logger;
    }

    public void setLogger(IMDSCalcExecuteLogRecorder logger) {
        this.logger = logger;
    }

    // 是否存在锁
    private boolean locked ;
    private long runOrg ;
    // 日志id
    private long logid ;
    private String entityNum;

    private LoadDataHandler loadDataHandler;

    // jobserver session
    private JobSession session ;

    // 来源数据
    private DataSetX sourceDataSetX;
    // 计算方案
    private DynamicObject scheme;
    // 可视化计划
    private DynamicObject targetVrds ;

    /**
     * Boxed, unlike the primitive ids, so it stays null until set.
     */
    private Long targetPlanId ;
    // 是否检查状态
    private boolean needCheckStatus = false;
    private String sourceEntityType = "";
    /**
     * Defaults to the Long zero but is typed Object, so a key of any type can be stored.
     */
    private Object sourceId = 0L ;


    private DataSet resultDataSet ;

    public long getLogid() {
        return logid;
    }

    public void setLogid(long logid) {
        this.logid = logid;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    /**
     * Releases only the lock named by the scheme's entity type, the "calculating" key and the
     * scheme's primary key, and only when locked is true; scheme must then be non-null. locked is
     * not cleared, so a second call releases again.
     */
    public void clearCache() {
        if(this.isLocked()){
            CalcuColumns.releaseLock(scheme.getDynamicObjectType().getName(),"calculating",String.valueOf(scheme.getPkValue()));
        }
    }
    public JobSession getSession() {
        return session;
    }

    public void setSession(JobSession session) {
        this.session = session;
    }

    public DataSetX getSourceDataSetX() {
        return sourceDataSetX;
    }

    public void setSourceDataSetX(DataSetX sourceDataSetX) {
        this.sourceDataSetX = sourceDataSetX;
    }


    public LoadDataHandler getLoadDataHandler() {
        return loadDataHandler;
    }

    public void setLoadDataHandler(LoadDataHandler loadDataHandler) {
        this.loadDataHandler = loadDataHandler;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public void setScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public DynamicObject getTargetVrds() {
        return targetVrds;
    }

    public void setTargetVrds(DynamicObject targetVrds) {
        this.targetVrds = targetVrds;
    }

    public boolean isNeedCheckStatus() {
        return needCheckStatus;
    }

    public void setNeedCheckStatus(boolean needCheckStatus) {
        this.needCheckStatus = needCheckStatus;
    }

    public String getSourceEntityType() {
        return sourceEntityType;
    }

    public void setSourceEntityType(String sourceEntityType) {
        this.sourceEntityType = sourceEntityType;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public void setSourceId(Object sourceId) {
        this.sourceId = sourceId;
    }

    public DataSet getResultDataSet() {
        return resultDataSet;
    }

    public void setResultDataSet(DataSet resultDataSet) {
        this.resultDataSet = resultDataSet;
    }

    public Long getTargetPlanId() {
        return targetPlanId;
    }

    public void setTargetPlanId(Long targetPlanId) {
        this.targetPlanId = targetPlanId;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * clearCache reads this flag, so it should be true only while the lock for the current scheme
     * is held.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public long getRunOrg() {
        return runOrg;
    }

    public void setRunOrg(long runOrg) {
        this.runOrg = runOrg;
    }

}
