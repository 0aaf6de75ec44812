/*
 * Turns the run settings of a calculation request into a scheduled platform job that runs
 * PlanDataSplitCalcTask. setCalSettings copies the settings onto the request record, and
 * saveAndRun saves the record, then calls runSgl and returns its message. runSgl removes any
 * earlier plan and job, builds a new job with initJobInfo and a plan with initPlanInfo, and either
 * dispatches the job at once or enables the plan. The job and plan ids are written back to the
 * record so the next run can find and delete them. The other helpers compare dates by day, work out
 * start and end times, and check whether a request may be split.
 */
package kd.mmc.mds.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;

public class CalSetingUtils {
    /**
     * RWEEK is compared with repeattype and RTIMD with runningtype, so the shared value "0" means
     * weekly repeat in one field and immediate run in the other.
     */
    public static final String RWEEK = "0";//按周循环标识
    public static final String RTIMD = "0";//立即执行标识
    /**
     * Used both as seconds per minute when splitting predtime and as the delay of an immediate
     * run.
     */
    public static final int HMS = 60;//秒转时分秒或时分秒转秒
    public static final String BTNSAVE = "bar_save";
    public static final String LOCALIP = "127.0.0.1";
    public static final String CO_BASENUMBER = "number";
    public static final String CO_PLANID = "planid";
    public static final String CO_JOBID = "jobid";
    public static final String CO_STATUS = "status";
    public static final String CO_PREDTIME = "predtime";
    public static final String CO_LOSEDATE = "losedate";
    public static final String CO_RUNNINGTYPE = "runningtype";
    public static final String CO_REPEAT = "repeat";
    public static final String CO_REPEATTYPE = "repeattype";
    public static final String CO_DAYSOFWEEK = "daysofweek";
    public static final String CO_PLAN = "plan";
    public static final String CO_DAYSOFMON = "daysofmon";
    public static final String CO_CYCLETYPED = "cycletyped";
    public static final String C_START = "start";
    public static final String C_END = "end";
    /**
     * This class name is used to look up the task definition in getTaskId and is set on every job
     * that initJobInfo builds.
     */
    public static final String BASE_TASK = "kd.mmc.mds.formplugin.PlanDataSplitCalcTask";
    public static final String CO_EXE = "tasktype";
    public static final String CO_RUNSTATUS = "runstatus";
    public static final String OP = "op";
    public static final int SAVE = 0;
    public static final int CANCEL = 2;


    public static enum Caltype{
        XQJH_CAL,//需求计划
        YC_CAL//预测
    }
    /**
     * 确保每次保存或者执行的时定执任务的开始时间不应该是在当前时间以前
     * @param h
     * @param m
     * @param s
     * @return
     */
    public static boolean beforeNow(int h,int m,int s){
        // Builds today at h:m:s and compares it with now; true means that time is not later than
        // now, e.g. h=9 at 10:00 gives true and h=11 gives false.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar pred = Calendar.getInstance();
        pred.set(Calendar.YEAR, now.get(Calendar.YEAR));
        pred.set(Calendar.MONTH,now.get(Calendar.MONTH));
        pred.set(Calendar.DATE,now.get(Calendar.DATE));
        pred.set(Calendar.HOUR_OF_DAY,h);
        pred.set(Calendar.MINUTE,m);
        pred.set(Calendar.SECOND, s);
        return pred.compareTo(now)>0?Boolean.FALSE:Boolean.TRUE;
    }
    private static boolean bigger(Calendar c1,Calendar c2,int c){
        return c1.get(c) - c2.get(c) >0;
    }
    /**
     * Compares only year, month and day, field by field, ignoring the time of day: the result is 1
     * when d1 falls on a later day, -1 on an earlier day and 0 on the same day.
     */
    public static int compare(Date d1,Date d2){
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        if(bigger(c1,c2,Calendar.YEAR)){
            return 1;
        }else if(lower(c1,c2,Calendar.YEAR)){
            return -1;
        }else if(bigger(c1,c2,Calendar.MONTH)){
            return 1;
        }else if(lower(c1,c2,Calendar.MONTH)){
            return -1;
        }else if(bigger(c1,c2,Calendar.DATE)){
            return 1;
        }else if(lower(c1,c2,Calendar.DATE)){
            return -1;
        }
        return 0;
    }
    public static String createExp(String key,Map<String,Object> m){
        // The map value under key must be a non-null List of strings; its items are joined with
        // commas, e.g. ["1","3"] gives "1,3", which is stored as the week or month day expression.
        List<String> days = (List<String>)m.get(key);
        String[] array = days.toArray(new String[days.size()]);
        return String.join(",", array);
        }
    public static String getHostIpAddress(){
        return NetAddressUtils.getLocalIpAddress();
    }
    public static Calendar getStarttime(int pred,String rt){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        if(StringUtils.equals(RTIMD, rt)){//立即执行
            c.add(Calendar.SECOND, HMS);//1分钟后执行
            return c;
        }
        // pred counts seconds since midnight and is split here into hours, minutes and seconds,
        // e.g. 3725 gives 1:02:05.
        int h = pred/HMS/HMS;
        int m = pred/HMS%HMS;
        int s = pred%HMS;
        // When that time of day has already passed today, the start moves to the same time
        // tomorrow; otherwise it stays today.
        if(beforeNow(h, m, s)){
            c.add(Calendar.DATE,1);
            c.set(Calendar.HOUR_OF_DAY,h);
            c.set(Calendar.MINUTE,m);
            c.set(Calendar.SECOND, s);
            return c;
        }
        c.set(Calendar.HOUR_OF_DAY,h);
        c.set(Calendar.MINUTE,m);
        c.set(Calendar.SECOND, s);
        return c;
    }
    public static String getTaskId(){
        // Looks up the task definition whose class name is BASE_TASK and returns its primary key
        // as a string, or null when none is registered.
        DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle("sch_taskdefine", CO_BASENUMBER, new QFilter[] {new QFilter("classname","=",BASE_TASK)});
        if(taskDefine==null){
            return null;
        }
       return String.valueOf(taskDefine.getPkValue());
    }
    //设置任务、计划，执行任务
    public static String runSgl(DynamicObject task,Map<String,Object> csetting){
        String rt = task.getString(CO_RUNNINGTYPE);
        Date losedate = task.getDate(CO_LOSEDATE);
        // c is yesterday, and comp(yesterday, losedate) is true when losedate falls on or before
        // yesterday, so a request whose lose date is today still runs; from the following day on
        // it gets the expired message.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE,-1);
        if(losedate!=null&&comp(c.getTime(),losedate)){//只有当失效时间晚于当前时间才执行
            return ResManager.loadKDString("计算请求任务执行失败，任务已失效。","CalSetingUtils_0","mpscmm-msplan-common",new Object[0]);
        }
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager sm = ServiceFactory.getService(ScheduleManager.class);
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        String planId = task.getString(CO_PLANID);
        String jobId = task.getString(CO_JOBID);
        // A non-empty planid means an earlier schedule exists; it is disabled and its job, plan
        // and tasks are deleted, so each request keeps only one active schedule.
        if(!planId.isEmpty()){
            sdao.disableSchedule(planId);
            jdp.deleteJob(jobId);
            jdp.deletePlan(planId);
            tdao.deleteTaskByScheduleId(planId);
        }
        JobInfo jobInfo = initJobInfo(task,csetting);
        // The new job id is put on the record at once so initPlanInfo and the final update see it.
        jobId = jdp.createJob(jobInfo);
        task.set(CO_JOBID, jobId);
        PlanInfo planInfo = initPlanInfo(jobId,task);
        planId = jdp.createPlan(planInfo);
        // If the created plan cannot be found, creation is retried while count runs from 0 to 3,
        // so createPlan runs at most five times; the last planId is kept even if it still does not
        // exist.
        boolean isSuccess = sdao.existed(planId);
        int count = 0;
        while(!isSuccess&&count<=3){
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
            count++;
        }
        // For cron repeat, repeattype "2", the saved schedule's repeatmode is set to "def" after
        // it is created.
        if(!planId.isEmpty()&&"2".equals(task.getString(CO_REPEATTYPE))){
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(planId,"sch_schedule");
            obj.set("repeatmode","def");
            SaveServiceHelper.update(obj);
        }
        task.set(CO_PLANID, planId);
        // An immediate run dispatches the job directly; any other run type enables both plan and
        // job so the scheduler starts it at the plan's start time.
        if(RTIMD.equals(rt)){//立即执行
            JobClient.dispatch(jobInfo);
        }else{
            sm.enableSchedule(planId);
            sm.enableJob(jobId);
        }
        // Persists the new job and plan ids; an empty return value means success, while the
        // expired case above returns a message instead.
        SaveServiceHelper.update(new DynamicObject[] {task});
        return "";
    }
    public static JobInfo initJobInfo(DynamicObject task,Map<String,Object> csetting) {
        // The job id and number are both "JOB-" plus the request's fcvrnnum number, so each
        // request always maps to the same job id.
        String reqId = task.getString("fcvrnnum.number");
        String jobNum = "JOB-"+reqId;
        JobInfo jobInfo = new JobInfo();
        Map<String,Object> params = new HashMap<>();
        // splittarget may be a loaded object or a bare id; in both cases only the id goes into
        // params, and any other value leaves the key out.
        Object splittarget = task.get("splittarget");
        if(splittarget instanceof DynamicObject) {
        	params.put("splittarget", task.get("splittarget.id"));
        }else if(splittarget instanceof Long) {
        	params.put("splittarget", task.get("splittarget"));
        }
        params.put("fcvrnnum", task.get("fcvrnnum.id"));
        // operationKey, number and id come from the settings map rather than the record, so the
        // caller's map must supply them.
        params.put("operationKey", csetting.get("spilttype"));
        params.put("number", csetting.get("number"));
        params.put("id", csetting.get("id"));
        jobInfo.setId(jobNum);//*必填
        jobInfo.setAppId("mds");//*必填
        jobInfo.setNumber(jobNum);//*必填
        jobInfo.setName(String.format(ResManager.loadKDString("综合执行方案%s","CalSetingUtils_1","mpscmm-msplan-common",new Object[0]),reqId));//*必填
        jobInfo.setJobType(JobType.BIZ);//*必填
        jobInfo.setRunConcurrently(true);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        // The task definition id is set only when getTaskId finds one; the class name is always
        // set.
        String taskDefineId = getTaskId();
        if(taskDefineId!=null){
        jobInfo.setTaskDefineId(taskDefineId);
        }
        jobInfo.setTaskClassname(BASE_TASK);//*必填
        jobInfo.setParams(params);
        return jobInfo;
    }
    public static PlanInfo initPlanInfo(String jobId,DynamicObject task){
        PlanInfo planInfo = new PlanInfo();
        String reqId = task.getString("fcvrnnum.number");
        String rt = task.getString(CO_RUNNINGTYPE);
        Date losd = task.getDate(CO_LOSEDATE);
        String planNum = "PLAN-"+reqId;
        planInfo.setNumber(planNum);
        planInfo.setJobId(jobId);//*必填
        // The end time comes from setLostdate, and the start time comes from getStarttime with
        // predtime read as seconds since midnight.
        setLostdate(planInfo,losd);
        Integer pred = task.getInt(CO_PREDTIME);//必填,按秒计算
        Calendar starttime = getStarttime(pred,rt);
        planInfo.setStartTime(starttime);
        planInfo.setName(String.format(ResManager.loadKDString("综合执行方案%s","CalSetingUtils_1","mpscmm-msplan-common",new Object[0]),reqId));//*必填
        task.set(CO_JOBID, jobId);
        String repeattype = task.getString(CO_REPEATTYPE);
        // A non-repeating plan returns early with repeat mode NONE and no host set.
        if(!task.getBoolean(CO_REPEAT)){//不重复的特殊情况
            planInfo.setRepeatMode(RepeatModeEnum.NONE);
            return planInfo;
        }
        // repeattype "0" repeats weekly on the daysofweek expression, "1" monthly on daysofmon and
        // "2" by the cron text in plan, each with a period of 1; any other value leaves the repeat
        // mode unset.
        if("0".equals(repeattype)){//按周重复
            planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
            String daysExp = task.getString(CO_DAYSOFWEEK);
            planInfo.setWeekdaysExp(daysExp);
            planInfo.setPeriod(1);
            }else if("1".equals(repeattype)){
            planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
            String daysExp = task.getString(CO_DAYSOFMON);
            planInfo.setDaysExp(daysExp);
            planInfo.setPeriod(1);
            }else if("2".equals(repeattype)){//Cron
            String plan = task.getString(CO_PLAN);
            planInfo.setCronExpression(plan);
            planInfo.setPeriod(1);
            }
        // Repeating plans are bound to the local IP address returned by NetAddressUtils.
        planInfo.setHost(getHostIpAddress());
        return planInfo;
    }
    /**
     * 根据年月日比对两个日期的先后,这里默认没有分和秒的区别,可以把传进来的时间设置一下零点然后进行运算
     * @param comp comp>=now=true else false
     * @param now
     * @return
     */
    public static boolean comp(Date comp,Date now){
        // True when comp falls on the same day as now or a later one, ignoring the time of day;
        // e.g. with the same year and month, comp on day 5 and now on day 5 gives true, and comp
        // on day 4 gives false.
        Calendar nCal = Calendar.getInstance();
        nCal.setTime(now);
        Calendar cCal = Calendar.getInstance();
        cCal.setTime(comp);
        if(cCal.get(Calendar.YEAR)>nCal.get(Calendar.YEAR)){
            return true;
        }else if(cCal.get(Calendar.YEAR)<nCal.get(Calendar.YEAR)){
            return false;
        }else if(cCal.get(Calendar.MONTH)>nCal.get(Calendar.MONTH)){
            return true;
        }else if(cCal.get(Calendar.MONTH)<nCal.get(Calendar.MONTH)){
            return false;
        }else if(cCal.get(Calendar.DATE)>=nCal.get(Calendar.DATE)){
            return true;
        }
        return false;
    }
    /**
     * 判断传入数组是否为空
     * @param obj
     * @return
     */
    public static boolean isEmpty(Object[] obj){
        return obj==null||obj.length<1;
    }
    public static boolean isWeek(Map<String,Object> csetting) {
        // Only repeattype "0" counts as weekly; a missing or other value gives false.
        String week = (String) csetting.get(CO_REPEATTYPE);
        return StringUtils.equals(CalSetingUtils.RWEEK,week)?Boolean.TRUE:Boolean.FALSE;
    }
    public static Object load(IDataModel dm,String key){
        return dm.getValue(key);
    }
    private static boolean lower(Calendar c1, Calendar c2, int c) {
        return c1.get(c) - c2.get(c) <0;
    }
    public static void refresh(IFormView fv){
        // Triggers the "refresh" item of the main toolbar tbmain as if it were clicked, passing an
        // empty item key.
        Toolbar toolbar = fv.getControl("tbmain");
        toolbar.itemClick(StringUtils.EMPTY,"refresh");
    }
    public static void setLostdate(PlanInfo planInfo,Date lostdate){
        // A null lose date gives the last day of a fixed far-future year at the current time of
        // day; otherwise the end is one day after the lose date, so runs on the lose date itself
        // stay inside the plan window.
        Calendar lc = Calendar.getInstance();
        if(lostdate==null){
            lc.set(Calendar.YEAR,2099);
            lc.set(Calendar.MONTH,Calendar.DECEMBER);
            lc.set(Calendar.DATE,31);
        }else {
            lc.setTime(lostdate);
            lc.add(Calendar.DATE,1);
        }
        planInfo.setEndTime(lc);
    }
    public static FormShowParameter getShowParamater(IDataModel model) {
        // Parameters for the modal mds_calsetting form: number carries the entity name, id the
        // record's primary key, and the rest the current status, request and split target.
        Map<String,Object> para = new HashMap<>();//获取弹出界面的参数
        para.put("formId","mds_calsetting");
        para.put("number",model.getDataEntityType().getName());
        para.put("id",model.getDataEntity().getPkValue());
        para.put("bstatus",model.getValue("billstatus"));
        para.put("fcvrnnum",model.getValue("fcvrnnum"));
        para.put("splittarget", model.getValue("splittarget"));
        FormShowParameter showPa = FormShowParameter.createFormShowParameter(para);
        showPa.getOpenStyle().setShowType(ShowType.Modal);
        return showPa;
    }
    public static String saveAndRun(DynamicObject o,Map<String,Object> csetting) {
        // Settings are copied and the record is saved before runSgl, which then updates the same
        // record with the new job and plan ids. runSgl's message (empty on success, the expired
        // message otherwise) goes back to the caller.
        setCalSettings(o, csetting);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return runSgl(o, csetting);
    }
    public static void setCalSettings(DynamicObject o,Map<String,Object> csetting) {
        o.set(CO_RUNNINGTYPE, csetting.get(CO_RUNNINGTYPE));
        o.set(CO_PREDTIME, csetting.get(CO_PREDTIME));
        o.set(CO_LOSEDATE, csetting.get(CO_LOSEDATE));
        o.set(CO_REPEATTYPE, csetting.get(CO_REPEATTYPE));
        o.set(CO_REPEAT, csetting.get(CO_REPEAT));
        o.set(CO_PLAN, csetting.get(CO_PLAN));
        o.set("splittarget", csetting.get("splittarget"));
        o.set("spilttype", csetting.get("spilttype"));
        // Weekly settings store the joined week days and clear the month days; every other repeat
        // type, cron included, stores the joined month days, so the map must then hold a daysofmon
        // list.
        if(CalSetingUtils.isWeek(csetting)) {
            o.set(CO_DAYSOFWEEK,CalSetingUtils.createExp(CO_DAYSOFWEEK,csetting));
            o.set(CO_DAYSOFMON,StringUtils.EMPTY);
        }else {
            o.set(CO_DAYSOFMON,CalSetingUtils.createExp(CO_DAYSOFMON,csetting));
            o.set(CO_DAYSOFWEEK,StringUtils.EMPTY);
        }
    }

    /**
     *判断当前的计算请求是否能进行分解操作.
     * @param dataEntity
     * @return 不能分解时的提示信息,可以分解时为空字符串
     */
    public static String checkData(DynamicObject dataEntity) {
        // fcvrnnum must be set on the record, and its cytype decides whether splitting is allowed.
        DynamicObject fcvrnnum = dataEntity.getDynamicObject("fcvrnnum");
        String cytype = fcvrnnum.getString("cytype");
        String number = fcvrnnum.getString("number");
        String billstatus = dataEntity.getString("billstatus");
        String localeValue = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
        // Only bill status "C" may be split; otherwise the message names "B" as submitted and any
        // other status as a saved draft.
        if(!"C".equals(billstatus))
        	return String.format(ResManager.loadKDString("'%1$s'的确认状态为'%2$s'，请确认。","CalSetingUtils_3","mmc-mds-common",new Object[0]),localeValue,("B".equals(billstatus))?ResManager.loadKDString("已提交","CalSetingUtils_2","mmc-mds-common",new Object[0]):ResManager.loadKDString("暂存","CalSetingUtils_1","mmc-mds-common",new Object[0]));
        // cytype "0" is never split, cytype "1" needs a split target whose cytype is not "3", and
        // any other cytype passes.
        if("0".equals(cytype)) {
            return ResManager.loadKDString("当前周期不能分解。","CalSetingUtils_4","mmc-mds-common",new Object[0]);
        }else if("1".equals(cytype)) {
            DynamicObject splittarget = dataEntity.getDynamicObject("splittarget");
            if(splittarget==null) return String.format(ResManager.loadKDString("请选择分解目标版本。","CalSetingUtils_5","mmc-mds-common",new Object[0]));
            String targetNumber = splittarget.getString("number");
            String targetCytype = splittarget.getString("cytype");
            if("3".equals(targetCytype)) return String.format(ResManager.loadKDString("需求版本'%1$s'的周期类型不小于当前需求版本'%2$s'，请检查。","CalSetingUtils_6","mmc-mds-common",new Object[0]),targetNumber,number);
        }
        // An empty string signals that the request may be split.
        return StringUtils.EMPTY;
    }
}
