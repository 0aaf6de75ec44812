/*
 * Static helpers for forecast set-off runs. They create the mds_setofflog execution record and
 * track its B/C state, clear scheduling fields on the related settings, and bulk-insert or back up
 * rows of t_mds_fnreport. They also work out which materials a set-off definition covers, using
 * manufacturing strategies, field mappings, snapshots and BOM expansion. The BOM helpers form a
 * chain over one shared list: getBomMatLst expands a material into MatinvInfo rows,
 * dealMatSetOffMethod fills their offset mode and plan data, and dealBomNotSetoffMat and
 * dealMatAheadofday then walk that list recursively by parent id and long number. The remaining
 * methods align dates to days, weeks, months and quarters.
 */
package kd.mmc.mds.common.setoff;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.botp.BusinessFlowDataService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

public class SetOffCommonUtil {
    /**
     * Entity number of the execution log. It serves as the form id when saving, loading and
     * opening the log, and as the code-rule key for its number.
     */
    public static final String MDS_SETOFFLOG="mds_setofflog";
    //2: 周一为一周的第一天
    public static final int WeekFirst=2;
    public static final int MonthFirst=5;
    private static final Log logger = LogFactory.getLog(SetOffCommonUtil.class);
    /**
     * Creates and saves one execution log for the given set-off tool ids, with one entry row per
     * id. Returns the saved object, or null when the save returns nothing. The log starts in state
     * B, which getTaskIsWork reads as running and stoptask later resets to C.
     */
    public static DynamicObject CreateSetoffLog(List<Long> settoolid)
    {
        DynamicObject bill=BusinessDataServiceHelper.newDynamicObject(MDS_SETOFFLOG);
        String snumber = getUnRepeatNumber(bill,MDS_SETOFFLOG);
        DynamicObjectCollection entrys=bill.getDynamicObjectCollection("setofftoolentry");
        DynamicObjectType sType=entrys.getDynamicObjectType();

        //所属业务组织
            Long createorgId = 0L;
            // The whole id list is passed as the value of a single "in" condition.
            QFilter idsQFilter=new QFilter("id","in",settoolid);
            QFilter[] filters={idsQFilter};
            DataSet	dataset = QueryServiceHelper.queryDataSet(SetOffCommonUtil.class.getName(),"mds_setofftool", "id,createorg", filters, null, 1);
            try {
                // The loop keeps the last organization read. The query passes 1 as its last
                // argument and has no sort, so when the tools belong to different organizations,
                // which one supplies the log's organization is not fixed.
                while (dataset.hasNext()) {
                  Row row = dataset.next();
                  createorgId = row.getLong("createorg");
                }
              }finally {
                  if(dataset != null) {
                          dataset.close();
                  }
              }
            // Zero means no tool row gave an organization, so the log falls back to the
            // organization of the current request.
            if (createorgId==0L) {
                createorgId=RequestContext.get().getOrgId();
            }


        bill.set("number", snumber);
        bill.set("name", snumber);
        bill.set("createorg",createorgId);
        bill.set("org",createorgId);
        bill.set("ctrlstrategy","5");
        //B:执行中
        bill.set("execstat","B");
        //创建人
        bill.set("creator",UserServiceHelper.getCurrentUserId());
        //创建时间
        bill.set("createtime",new Date());
        //修改人
        bill.set("modifier",UserServiceHelper.getCurrentUserId());
        //修改时间
        bill.set("modifytime",new Date());

        //审核状态
        bill.set("status","C");

        bill.set("enable", "1");

        // Entries are numbered from 1 in the order of settoolid; a duplicate id produces a
        // duplicate entry.
        int i=0;
        for (Long toolid:settoolid) {
           i++;
           DynamicObject entry=new DynamicObject(sType);
           entry.set("setoffid",toolid);
           entry.set("seq",i);
           entrys.add(entry);
        }
        //执行保存
        Object[] res=SaveServiceHelper.save(new DynamicObject[] {bill});
        // Clears the base data cache for this bill after saving, so later cached reads see the new
        // log.
        BaseDataServiceHelper.clearCache(bill);
        if (res.length>0)
            return (DynamicObject)res[0];
        else
            return null;
     }

    /**
     * Calls CreateSetoffLog, then opens the new log read-only in a new main tab with the custom
     * parameter isexec=true. Nothing is shown when the save returned null or view is null. The
     * created object is returned either way.
     */
    public static DynamicObject CreateSetoffLogAddShow(IFormView view,List<Long> settoolid)
    {
        DynamicObject obj= CreateSetoffLog(settoolid);
        if (obj!=null && view!=null ) {
            BillShowParameter showParameter = new BillShowParameter();

            showParameter.setFormId(MDS_SETOFFLOG); // 打开表单标识
            showParameter.setPkId(obj.getPkValue());
            showParameter.setCustomParam("isexec", "true");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            view.showForm(showParameter);


        }
        return obj;

    }

    /*
    * 生成不重复的编码
    */
    public synchronized static String getUnRepeatNumber(DynamicObject obj,String objtag) {
        // Takes the next code-rule number for the entity in the request's organization, then
        // checks whether a record with that number exists. On a clash it increments the last three
        // digits once and does not check the new value again. The synchronized modifier only
        // orders callers inside this JVM. Example: a taken number ending in 009 becomes one ending
        // in 010.
        String snumber=CodeRuleServiceHelper.getNumber(objtag,obj,String.valueOf(RequestContext.get().getOrgId()));
        QFilter qsfilter=new QFilter("number","=",snumber);
        DynamicObjectCollection qobj=QueryServiceHelper.query(objtag, "id",new QFilter[] {qsfilter});
        if (!qobj.isEmpty()) {
            try {
                snumber=getNewNumber(snumber);//增长1
            }
            catch (Exception e) {
                // When the number is shorter than three characters or ends in non-digits,
                // getNewNumber throws. The message is logged and the clashing number is returned
                // unchanged.
                logger.info(e.getMessage());
            }
        }
        return snumber;
    }
    /**
     * Treats the last three characters as a counter, adds one and left-pads the result to three
     * digits, keeping the prefix. Example: "LOG041" gives "LOG042", and "X999" gives "X1000"
     * because leftPad never shortens. Fewer than three characters throw
     * StringIndexOutOfBoundsException; non-digits throw NumberFormatException.
     */
    public static String getNewNumber(String snumber) {
        String last=snumber.substring(snumber.length()-3,snumber.length());
        String first=snumber.substring(0,snumber.length()-3);
        int i=Integer.parseInt(last);
        i=i+1;
        last= StringUtils.leftPad(String.valueOf(i), 3, "0");
        return first+last;
    }

    /**
     * Returns the current time as a 14-character yyyyMMddHHmmss string in the default time zone.
     */
    public static String getDateString() {
        Date date = new Date(System.currentTimeMillis()); //只需要指定当前的毫秒数就可以
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); //利用这个对象对日期进行格式化
        return simpleDateFormat.format(date);
    }
    public static TaskInfo getTaskStat(String taskid) {
        return JobClient.queryTask(taskid);
    }
    /**
     *
     * @param setoffLogid
     * @return void
     * 描述：将执行日志状态手工回滚为C
     */
    public static void stoptask(Long setoffLogid) {
    	// Sets the log's execstat to C and persists it with update, then clears jobid and planid
    	// on every setting reached from the log. Any exception, including one caused by an unknown
    	// id, is only logged as a warning, so the caller gets no signal of failure.
    	try{
    		DynamicObject setofflog=BusinessDataServiceHelper.loadSingle(setoffLogid,SetOffCommonUtil.MDS_SETOFFLOG);
            setofflog.set("execstat", "C");
            SaveServiceHelper.update(setofflog);
            UpdateSetJobAndPlan(setofflog);
    	}catch(Exception e) {
    		logger.warn(e);
    	}

    }
    /**
    *
    * @param setoffLogid
    * @return void
    * 描述：若执行中止为了下次即执行任务清空计划和排期
    */
   public static void UpdateSetJobAndPlanById(Long setoffLogid) {
   	   // Clears the scheduling fields reached from the log without changing its execstat.
   	   // Exceptions are logged and swallowed.
   	   try{
    	   DynamicObject setofflog=BusinessDataServiceHelper.loadSingle(setoffLogid,SetOffCommonUtil.MDS_SETOFFLOG);
           UpdateSetJobAndPlan(setofflog);
   	   }catch(Exception e) {
   		  logger.warn(e);
   	   }

   }
    /**
     * Walks from the log entries to each mds_setofftool, then through its entryentity rows to
     * every referenced mds_setoffsetting. It blanks jobid and planid and saves each setting on its
     * own. Entries without a tool are skipped. An exception stops the walk: settings already saved
     * stay cleared and later ones are left untouched.
     */
    public static void UpdateSetJobAndPlan(DynamicObject setofflog) {
         DynamicObjectCollection logentrys=setofflog.getDynamicObjectCollection("setofftoolentry");
         // A log whose entry collection is null returns here with nothing changed.
         if (logentrys==null)
         return;
         try {
         for (DynamicObject item:logentrys)
         {
             DynamicObject dobj=item.getDynamicObject("setoffid");
             if (dobj==null)
                  continue;
             //查询对应的冲减场景
             DynamicObject setofftool=BusinessDataServiceHelper.loadSingle(dobj.getLong("id"),"mds_setofftool");
             DynamicObjectCollection setoffset=setofftool.getDynamicObjectCollection("entryentity");

             for (DynamicObject setsets:setoffset)
             {
                 //需方方案定义
                 DynamicObject setItem=BusinessDataServiceHelper.loadSingle(setsets.getDynamicObject("setid").getPkValue(),"mds_setoffsetting");
                 setItem.set("jobid","");
                 setItem.set("planid", "");
                 SaveServiceHelper.save(new DynamicObject[] {setItem});
             }
         }
        }catch(Exception e) {
  		  logger.warn(e);
  	   }
    }
    /**
     *
     * @param setoffLogId
     * @return
     * 描述：根据日志id查询任务状态
     */
    public static String getExecStat(Long setoffLogId) {
        // Reads fexecstat directly from t_mds_setofflog on the "scm" route, so it sees the stored
        // value rather than a cached entity. Returns "" when no row has that id.
        return DB.query(DBRoute.of("scm"),
                "select fexecstat from t_mds_setofflog where fid=?",
                new Object[] { setoffLogId }, rs -> {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                    return "";
                });
    }
    /**
     * Returns the same day truncated to midnight in the default time zone; the argument itself is
     * not modified.
     */
    public static Date formatDate(Date curdate) {
    	Calendar instance = Calendar.getInstance();
		instance.setTime(curdate);
		instance.set(Calendar.HOUR_OF_DAY, 0);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);
    	return instance.getTime();
    }
    //将日志的开始时间由字符串进行格式化
    public static Date stringToDate(String firstDay) {
        // Parses yyyy-MM-dd into local midnight. On a parse failure or null input a warning is
        // logged and null is returned, so callers must check for null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(firstDay);
        } catch (Exception e) {
            logger.warn(e);
        }
        return date;
    }
   //获得当前周x对应的日期x 返回下个单元格的日期
    public static Date getThisWeekXday(boolean addone,int x) {
        // Works from the current moment. weekday x uses Calendar constants (1 = Sunday … 7 =
        // Saturday), and the result keeps the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // 判断要计算的日期是否是周日，如果是则减一天
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
        if(1 == dayWeek){
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        // 设置一个星期的第一天，按中国的习惯一个星期的第一天是周一
        cal.setFirstDayOfWeek(WeekFirst);
        // Offset from today's weekday to x: if x lies later in the week, the previous week's x is
        // used. Example: today Wednesday (4) with x=2 gives 2-4=-2, this week's Monday; x=5 gives
        // 5-4-7=-6, last Thursday. A Sunday was already moved to Saturday (7).
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // 获得当前日期是一个星期的 x 天
        if(day<x)
            day=x-day-7;
        else
            day=x-day;
        // With addone the result is the day before the computed x date. Unlike getDateWeekMonday,
        // the time of day is not cleared.
        if (addone)
          cal.add(Calendar.DAY_OF_MONTH, day-1);//按周一为一周的第一天计算本周x对应日期的前一天
        else
          cal.add(Calendar.DAY_OF_MONTH, day);//按周一为一周的第一天计算本周x对应的日期
        return cal.getTime();

    }
    //日期偏移x天后按0点对齐
    public static Date cutDate(Date cdate,int x) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(cdate);
        cal.add(Calendar.DAY_OF_MONTH,x);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    //获得下n周的x日期 周期单位x 默认为当中1
    public static Date getNextWeekXday(Date mondaydate,Integer muit) {
        // Adds (muit-1) weeks and truncates to midnight; a muit of 1 or less keeps the day.
        // Example: muit=3 adds 14 days.
        Calendar cal = Calendar.getInstance();
        cal.setTime(mondaydate);
        if (muit.intValue()>1) {
            cal.add(Calendar.DAY_OF_MONTH,7*(muit-1));
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    //获取日期的x的值设置日期x天对齐时间
    public static Date getDateWeekMonday(Date fdate,int x) {
        // Same weekday search as getThisWeekXday, but starting from fdate and ending at midnight.
        // Example: fdate on a Sunday with x=2 moves first to Saturday (7); 2-7=-5 then gives the
        // Monday six days before fdate.
        Calendar cal = Calendar.getInstance();
        cal.setTime(fdate);
        // 判断要计算的日期是否是周日，如果是则减一天
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
        if(1 == dayWeek){
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        // 设置一个星期的第一天，按周一为一周的第一天计算
        cal.setFirstDayOfWeek(WeekFirst);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // 获得当前日期是一个星期的x天
        if(day<x)
            day=x-day-7;
        else
            day=x-day;
        cal.add(Calendar.DAY_OF_MONTH, day);//按周一为一周的第一天计算本周x对应的日期
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    //月份判断
    public static Date getMonthFirstXday(Date gdate,boolean cutone,int calenderdayemu) {
        // Steps from the 1st of gdate's month until DAY_OF_WEEK equals calenderdayemu; the
        // YEAR/MONTH set calls only write back the values just read. For 1–7 a match is always
        // found within the first seven days; other values never match. Example: for a month
        // starting on Wednesday and calenderdayemu=2, the result is the 6th, or the 5th with
        // cutone.
        Calendar cal=Calendar.getInstance();
        cal.setTime(gdate);
        //取要计算日期的年月
        int month=cal.get(Calendar.MONTH)+1;
        int year=cal.get(Calendar.YEAR);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month-1);
        int day=1;
        cal.set(Calendar.DAY_OF_MONTH, day);
        //找到当月第一个星期几为calenderdayemu的日期
        while (cal.get(Calendar.DAY_OF_WEEK)!=calenderdayemu) {   //周一的话为2
            day=day+1;cal.set(Calendar.DAY_OF_MONTH, day);

        }
        if (cutone)
          cal.add(Calendar.DAY_OF_MONTH, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    /**
     * Compares year, month and day of month in the default time zone and ignores the time of day.
     */
    public static boolean isSameDate(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean isSameMonth = isSameYear && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean isSameDate = isSameMonth && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

        return isSameDate;
    }
    
    /**
     * Inclusive default: true when sdate ≤ curdate ≤ edate, compared by millisecond value.
     */
    public static boolean isInAreaDate(Date sdate,Date edate,Date curdate) {
    	return isInAreaDate(sdate,edate,curdate,true);
    }
    //判断日期是否在开始时间和结束时间之间
    public static boolean isInAreaDate(Date sdate,Date edate,Date curdate,boolean isinclude) {
    	//包含前后时间点
    	if(isinclude) {
    		// With isinclude false, both end points are excluded, so a curdate equal to sdate or
    		// edate returns false.
    		if (sdate.getTime()<=curdate.getTime() && edate.getTime()>=curdate.getTime())
                return true;
            else return false;
    	}else {
    		//去掉前后时间点
    		if (sdate.getTime()<curdate.getTime() && edate.getTime()>curdate.getTime())
                return true;
            else return false;
    	}
       
    }
    //判断日期是否在开始时间和结束时间之间 左侧包含 右不包含
    public static boolean isInAreaDateleftinclude(Date sdate,Date edate,Date curdate) {
       // Half-open range [sdate, edate): a curdate equal to edate is outside, so two adjacent
       // ranges sharing a boundary never both contain it.
       if (sdate.getTime()<=curdate.getTime() && edate.getTime()>curdate.getTime())
           return true;
       else return false;
    }
    //最后和开始的差值 单位为秒
    public static BigDecimal calLastedTime(Date startDate, Date enddate) {
        // Returns elapsed seconds as (end-start)/1000, computed in double. Example: 1500 ms gives
        // 1.5. The result is negative when enddate is earlier.
        double endMillis = enddate.getTime();
        double startMillis = startDate.getTime();
        return BigDecimal.valueOf((endMillis-startMillis)/1000.0);
    }

    /**
     * Builds "insert into <table> (<fields>) values(?,…)" with one placeholder per field and runs
     * it as a JDBC batch on the given route. Every Object[] in paramsList must hold its values in
     * fieldList order.
     */
    public static void BatchInsertTable(String tablename, List<String> fieldList, List<Object[]> paramsList, String routeNo) {

        StringBuilder sb = new StringBuilder();

        // Returns without inserting when either list is empty, the table name is empty, or it
        // lacks "t_" (case-insensitive). Nothing tells the caller that the rows were not written.
        if (fieldList.isEmpty() || paramsList.isEmpty() || "".equals(tablename)) return;
        if (tablename.toLowerCase().indexOf("t_")<0)
            return;
        // An empty route name defaults to "scm".
        if ("".equals(routeNo)) routeNo = "scm";

        List<String> lstW = new ArrayList<>(41);// 占位符
        for (int i = 0; i < fieldList.size(); i++)
            lstW.add("?");
        sb.append("insert into ");
        sb.append(tablename);
        sb.append(" (");
        sb.append(String.join(",", fieldList));
        sb.append(") values(");
        sb.append(String.join(",", lstW));
        sb.append(") ");
        DB.executeBatch(DBRoute.of(routeNo), sb.toString(), paramsList);
    }
    /**
     * 构造冲减字段设置
     */
    public static List<SetoffFieldSet> buildSetoffFieldSet() {
		// Reads the effective mds_setofffieldset (effect = true) from cache and turns each
		// complete entry row into a SetoffFieldSet: mds_fnreport column alias, field key, source
		// type id and source field key. Rows missing any of the three inputs are skipped silently.
		// Rows whose target field is unknown to mds_fnreport or has no column alias are skipped
		// with an info log. Returns an empty list when no effective configuration exists. The list
		// order becomes the custom column order in backupSetoffData.
		List<SetoffFieldSet> fieldSetList = new ArrayList<>();
		QFilter[] filters = new QFilter[] { new QFilter("effect", "=", true) };
		DynamicObject setoffFieldSet = BusinessDataServiceHelper.loadSingleFromCache("mds_setofffieldset", filters);
		if (setoffFieldSet == null)
			return fieldSetList;
		DynamicObjectCollection entryEntity = setoffFieldSet.getDynamicObjectCollection("entryentity");
		MainEntityType fnReportType = EntityMetadataCache.getDataEntityType("mds_fnreport");
		for (DynamicObject row : entryEntity) {
			String targetFieldKey = row.getString("targetfieldkey");
			DynamicObject sourceType = row.getDynamicObject("sourcetype");
			String srcFieldKey = row.getString("srcfieldkey");
			if (!StringUtils.isBlank(targetFieldKey) && sourceType != null && !StringUtils.isBlank(srcFieldKey)) {
				IDataEntityProperty targetProp = fnReportType.findProperty(targetFieldKey);
				if (targetProp == null) {
					logger.info("构造冲减字段设置：目标字段【{}】在预测冲减记录中不存在", targetFieldKey);
					continue;
				}
				String targetDbKey = targetProp.getAlias();
				if (StringUtils.isBlank(targetDbKey)) {
					logger.info("构造冲减字段设置：目标字段【{}】不存在数据库字段", targetFieldKey);
					continue;
				}
				// The source type's primary key is cast to String, so that entity must use string
				// keys.
				String sourceTypeId = (String) sourceType.getPkValue();
				if (StringUtils.isBlank(sourceTypeId)) {
					logger.info("构造冲减字段设置：来源类型主键为空");
					continue;
				}
				SetoffFieldSet fieldSet = new SetoffFieldSet(targetDbKey, targetFieldKey, sourceTypeId, srcFieldKey);
				fieldSetList.add(fieldSet);
			}
		}
		return fieldSetList;
	}
    
    /**
     * 冲减数据备份
     * @param setoffsetid
     * @param logid
     */
    public static Long backupSetoffData(Long setoffsetid,Long logid) {
    	//查询待备份的记录数
        Long res=DB.query(DBRoute.of("scm"),
                "select count(*) from t_mds_fnreport where fsetid=?",
                new Object[] { setoffsetid }, rs -> {
                    // count(*) returns a row even when nothing matches, so the count is 0 in that
                    // case; the else branch only covers an empty result set.
                    if (rs.next()) {
                    	return rs.getLong(1);
                    }else return 0L;
                });
        //自定义字段
        List<SetoffFieldSet> fieldSetList=buildSetoffFieldSet();
    	// Builds "insert into t_mds_fnreportbk (…) select … from t_mds_fnreport where fsetid=?",
    	// so the copy runs entirely in the database. The insert and select column lists must stay
    	// aligned position by position, including the custom columns appended to both in the same
    	// order. The method returns the count taken before the copy, not the number of rows
    	// inserted.
    	StringBuilder sBuilder=new StringBuilder();
    	sBuilder.append("Insert into  t_mds_fnreportbk(");
        sBuilder.append("fid");
        sBuilder.append(",fbillno");
        sBuilder.append(",fbillstatus");
        sBuilder.append(",fcreatorid");
        sBuilder.append(",fcreatetime");
        sBuilder.append(",forgid");
        sBuilder.append(",fsno");
        sBuilder.append(",fbillid");
        sBuilder.append(",fbillentryid");
        sBuilder.append(",fmaterialid");
        sBuilder.append(",fokdate");
        sBuilder.append(",ffinishdate");
        sBuilder.append(",ffordate");
        sBuilder.append(",fsetoffdate");
        sBuilder.append(",fqty");
        sBuilder.append(",fsetoffqty");
        sBuilder.append(",fsetoffverid");
        sBuilder.append(",funitid");
        sBuilder.append(",frowno");
        sBuilder.append(",fforecastqty");
        sBuilder.append(",fremainqty");
        sBuilder.append(",fepddate");
        sBuilder.append(",fsaleorg");
        sBuilder.append(",frpddate");
        sBuilder.append(",foutstockqty");
        sBuilder.append(",forderremainqty");
        sBuilder.append(",fbilltype");
        sBuilder.append(",fsendgoodsdate");
        sBuilder.append(",ftoolid");
        sBuilder.append(",fsetid");
        sBuilder.append(",forderstatus");
        sBuilder.append(",fplanid");
        sBuilder.append(",fplanentryid");
        sBuilder.append(",fkqdate");
        sBuilder.append(",fexecqty");
        sBuilder.append(",fmanufactureid");
        sBuilder.append(",fsrcmaterialid");
        sBuilder.append(",fhwremainqty");
        sBuilder.append(",fsalremainqty");
        sBuilder.append(",fisqtysetoff");
        sBuilder.append(",fmodifytime");
        sBuilder.append(",ftrackid");
        sBuilder.append(",fconfigid");
        sBuilder.append(",fprojectid");
        sBuilder.append(",fplanscopeid");
        sBuilder.append(",fauxpropertyid");
        sBuilder.append(",fproconfigid");
        sBuilder.append(",fproprojectid");
        sBuilder.append(",fproplanscopeid");
        sBuilder.append(",fproauxpropertyid");
        sBuilder.append(",fdemandoffset");
        sBuilder.append(",freqmanufactureid");
        sBuilder.append(",fpromanufactureid");
        sBuilder.append(",fdemandoffproset");
        sBuilder.append(",fsetofftype");
        sBuilder.append(",fproorg");
        sBuilder.append(",freqorg");
        sBuilder.append(",fprobill");
        sBuilder.append(",freqbill");
        sBuilder.append(",fprobillid");
        sBuilder.append(",freqbillid");
        sBuilder.append(",freqexecdate");
        sBuilder.append(",fsetofflogid");
        sBuilder.append(",freqreqtype");
        sBuilder.append(",fsupreqtype");
        sBuilder.append(",fsbilltype");
        sBuilder.append(",fbilltypetxt");
        sBuilder.append(",freqproductmodel");
        sBuilder.append(",fproproductmodel");
        // Custom columns use the same name on both sides, so each configured alias must also exist
        // in t_mds_fnreportbk.
        for (SetoffFieldSet fieldSet : fieldSetList) {
			sBuilder.append(String.format(",%s", fieldSet.getTargetDbKey()));
		}
    	sBuilder.append(")");
    	sBuilder.append("select ");
    	sBuilder.append("fid");
        sBuilder.append(",fbillno");
        sBuilder.append(",fbillstatus");
        sBuilder.append(",fcreatorid");
        sBuilder.append(",fcreatetime");
        sBuilder.append(",forgid");
        sBuilder.append(",fsno");
        sBuilder.append(",fbillid");
        sBuilder.append(",fbillentryid");
        sBuilder.append(",fmaterialid");
        sBuilder.append(",fokdate");
        sBuilder.append(",ffinishdate");
        sBuilder.append(",ffordate");
        sBuilder.append(",fsetoffdate");
        sBuilder.append(",fqty");
        sBuilder.append(",fsetoffqty");
        sBuilder.append(",fsetoffverid");
        sBuilder.append(",funitid");
        sBuilder.append(",frowno");
        sBuilder.append(",fforecastqty");
        sBuilder.append(",fremainqty");
        sBuilder.append(",fepddate");
        sBuilder.append(",fsaleorg");
        sBuilder.append(",frpddate");
        sBuilder.append(",foutstockqty");
        sBuilder.append(",forderremainqty");
        sBuilder.append(",fbilltype");
        sBuilder.append(",fsendgoodsdate");
        sBuilder.append(",ftoolid");
        sBuilder.append(",fsetid");
        sBuilder.append(",forderstatus");
        sBuilder.append(",fplanid");
        sBuilder.append(",fplanentryid");
        sBuilder.append(",fkqdate");
        sBuilder.append(",fexecqty");
        sBuilder.append(",fmanufactureid");
        sBuilder.append(",fsrcmaterialid");
        sBuilder.append(",fhwremainqty");
        sBuilder.append(",fsalremainqty");
        sBuilder.append(",fisqtysetoff");
        // In the select list, fcreatetime fills the slot that the insert list gives to
        // fmodifytime, so backed-up rows carry the source creation time as their modify time.
        sBuilder.append(",fcreatetime");
        sBuilder.append(",ftrackid");
        sBuilder.append(",fconfigid");
        sBuilder.append(",fprojectid");
        sBuilder.append(",fplanscopeid");
        sBuilder.append(",fauxpropertyid");
        sBuilder.append(",fproconfigid");
        sBuilder.append(",fproprojectid");
        sBuilder.append(",fproplanscopeid");
        sBuilder.append(",fproauxpropertyid");
        sBuilder.append(",fdemandoffset");
        sBuilder.append(",freqmanufactureid");
        sBuilder.append(",fpromanufactureid");
        sBuilder.append(",fdemandoffproset");
        sBuilder.append(",fsetofftype");
        sBuilder.append(",fproorg");
        sBuilder.append(",freqorg");
        sBuilder.append(",fprobill");
        sBuilder.append(",freqbill");
        sBuilder.append(",fprobillid");
        sBuilder.append(",freqbillid");
        sBuilder.append(",freqexecdate");
        // This placeholder fills the fsetofflogid column, so every backup row points to the log
        // passed in. It is bound before the fsetid filter value.
        sBuilder.append(",?");
        sBuilder.append(",freqreqtype");
        sBuilder.append(",fsupreqtype");
        sBuilder.append(",fsbilltype");
        sBuilder.append(",fbilltypetxt");
        sBuilder.append(",freqproductmodel");
        sBuilder.append(",fproproductmodel");
        
        for (SetoffFieldSet fieldSet : fieldSetList) {
			sBuilder.append(String.format(",%s", fieldSet.getTargetDbKey()));
		}
    	sBuilder.append(" from t_mds_fnreport where fsetid=?;");  
    	// Parameters follow placeholder order: logid for the select placeholder, then setoffsetid
    	// for the where clause.
    	DB.execute(DBRoute.of("scm"),
                sBuilder.toString(),
                new Object[] { logid,setoffsetid });
    	return res;

    }

    /**
     * Writes FNSetOffList rows into t_mds_fnreport through BatchInsertTable. Ids come from the ORM
     * generator, fbillstatus is always "C", the creator is the request user, and the org is the
     * row's own when positive, otherwise the request org. The column list is fixed, plus the
     * custom field names taken from the first row's getFieldSetValueList. Every row must carry the
     * same custom fields in the same order, because only their values are written for the rest.
     */
    public static void SaveFNREPORT(List<FNSetOffList> lstitem) {
        Long uid=Long.valueOf(RequestContext.get().getUserId());
        Long oid=RequestContext.get().getOrgId();
        List<String> fieldlst = new ArrayList<>(61);

        // The param array below is filled strictly in this order. Adding, removing or moving a
        // column here needs the same change at the matching param line.
        fieldlst.add("fid");
        fieldlst.add("fbillno");
        fieldlst.add("fbillstatus");
        fieldlst.add("fcreatorid");
        fieldlst.add("fcreatetime");
        fieldlst.add("forgid");
        fieldlst.add("fsno");
        fieldlst.add("fbillid");
        fieldlst.add("fbillentryid");
        fieldlst.add("fmaterialid");
        fieldlst.add("fokdate");
        fieldlst.add("ffinishdate");
        fieldlst.add("ffordate");
        fieldlst.add("fsetoffdate");
        fieldlst.add("fqty");
        fieldlst.add("fsetoffqty");
        fieldlst.add("fsetoffverid");
        fieldlst.add("funitid");
        fieldlst.add("frowno");
        fieldlst.add("fforecastqty");
        fieldlst.add("fremainqty");
        fieldlst.add("fepddate");
        fieldlst.add("fsaleorg");
        fieldlst.add("frpddate");
        fieldlst.add("foutstockqty");
        fieldlst.add("forderremainqty");
        fieldlst.add("fbilltype");
        fieldlst.add("fsendgoodsdate");
        fieldlst.add("ftoolid");
        fieldlst.add("fsetid");
        fieldlst.add("forderstatus");
        fieldlst.add("fplanid");
        fieldlst.add("fplanentryid");
        fieldlst.add("fkqdate");
        fieldlst.add("fexecqty");
        fieldlst.add("fmanufactureid");
        fieldlst.add("fsrcmaterialid");
        fieldlst.add("fhwremainqty");
        fieldlst.add("fsalremainqty");
        fieldlst.add("fisqtysetoff");
        fieldlst.add("ftrackid");
        fieldlst.add("fconfigid");
        fieldlst.add("fprojectid");
        fieldlst.add("fplanscopeid");
        fieldlst.add("fauxpropertyid");
        fieldlst.add("fproconfigid");
        fieldlst.add("fproprojectid");
        fieldlst.add("fproplanscopeid");
        fieldlst.add("fproauxpropertyid");
        fieldlst.add("fdemandoffset");
        fieldlst.add("fdemandoffproset");
        fieldlst.add("freqmanufactureid");
        fieldlst.add("fpromanufactureid");
        fieldlst.add("fsetofftype");
        fieldlst.add("fproorg");
        fieldlst.add("freqorg");
        fieldlst.add("fprobill");
        fieldlst.add("freqbill");
        fieldlst.add("fprobillid");
        fieldlst.add("freqbillid");
        fieldlst.add("freqexecdate");
        fieldlst.add("fsrcwbsid");
        fieldlst.add("fprowbsid");
        fieldlst.add("freqreqtype");
        fieldlst.add("fsupreqtype");
        fieldlst.add("fsbilltype");
        fieldlst.add("fbilltypetxt");
        fieldlst.add("freqproductmodel");
        fieldlst.add("fproproductmodel");
        // Custom column names come only from the first item. An empty list adds none, and then
        // nothing is inserted at all.
        if (!lstitem.isEmpty()) {
        	FNSetOffList item=lstitem.get(0);
        	List<Tuple<String, Object>> fieldSetValueList = item.getFieldSetValueList();
        	for (Tuple<String, Object> tuple : fieldSetValueList) {
        		fieldlst.add(tuple.item1);
			}

        }
        
        ORM orm = ORM.create();
        List<Object[]> addParamsList = new ArrayList<>(10001);
        // One call reserves an id for every row; idIndex walks this array in step with the loop.
        long[] genLongIds = orm.genLongIds ("mds_fnreport", lstitem.size());
        int idIndex=0;
        for (FNSetOffList soff:lstitem) {
            int paramIndex=0;
            Long orgId= soff.getForgid();
            Object[] param = new Object[fieldlst.size()];

            param[paramIndex++] = genLongIds[idIndex];
            idIndex++;
            // The order number fills both fbillno and fsno.
            param[paramIndex++] = soff.getForderno();
            param[paramIndex++] = "C";
            param[paramIndex++] = uid;
            param[paramIndex++] = soff.getFcreatetime();
            // A non-positive row org falls back to the request org; getForgid must not return null
            // because it is unboxed here.
            param[paramIndex++] = orgId>0?orgId:oid;
            param[paramIndex++] = soff.getForderno();
            param[paramIndex++] = soff.getForderid();
            param[paramIndex++] = soff.getForderentryid();
            param[paramIndex++] = soff.getFmaterialid();
            param[paramIndex++] = soff.getFokdate();
            param[paramIndex++] = soff.getFfinishdate();
            param[paramIndex++] = soff.getFfordate();
            param[paramIndex++] = soff.getFsetoffdate();
            param[paramIndex++] = soff.getFqty();
            param[paramIndex++] = soff.getFsetoffqty();
            param[paramIndex++] = soff.getFsetoffverid();
            param[paramIndex++] = soff.getFunitid();
            param[paramIndex++] = soff.getFrowno();
            param[paramIndex++] = soff.getFforecastqty();
            param[paramIndex++] = soff.getFremainqty();
            param[paramIndex++] = soff.getFepddate();
            param[paramIndex++] = soff.getFsaleorg();
            param[paramIndex++] = soff.getFrpddate();
            param[paramIndex++] = soff.getFoutstockqty();
            // Remaining order quantity: a positive stored value is used as is, otherwise fqty
            // minus foutstockqty. Example: fqty 100, outstock 30, stored 0 gives 70.
            if (soff.getForderremainqty().compareTo(BigDecimal.ZERO)>0)
                param[paramIndex++] = soff.getForderremainqty();
            else
                param[paramIndex++] = soff.getFqty().subtract(soff.getFoutstockqty());
            param[paramIndex++] = soff.getFbilltype();
            param[paramIndex++] = soff.getFsendgoodsdate();
            param[paramIndex++] = soff.getFtoolid();
            param[paramIndex++] = soff.getFsetid();
            param[paramIndex++] = soff.getForderstatus();
            param[paramIndex++] = soff.getFplanid();
            param[paramIndex++] = soff.getFplanentryid();
            param[paramIndex++] = soff.getFkqdate();
            param[paramIndex++] = soff.getFexecqty();
            param[paramIndex++] = soff.getFmanufactureid();
            param[paramIndex++] = soff.getFsrcmaterialid();
            param[paramIndex++] = soff.getFhwremainqty();
            param[paramIndex++] = soff.getFsalremainqty();
            param[paramIndex++] = soff.getFisqtysetoff();
            param[paramIndex++] = soff.getFtrackid();
            param[paramIndex++] = soff.getFconfigid();
            param[paramIndex++] = soff.getFprojectid();
            param[paramIndex++] = soff.getFplanscopeid();
            param[paramIndex++] = soff.getFauxpropertyid();
            param[paramIndex++] = soff.getFproconfigid();
            param[paramIndex++] = soff.getFproprojectid();
            param[paramIndex++] = soff.getFproplanscopeid();
            param[paramIndex++] = soff.getFproauxpropertyid();
            param[paramIndex++] = soff.getFdemandoffset();
            param[paramIndex++] = soff.getFdemandoffproset();
            param[paramIndex++] = soff.getFreqmanufactureid();
            param[paramIndex++] = soff.getFpromanufactureid();
            param[paramIndex++] = soff.getFsetofftype();
            param[paramIndex++] = soff.getFproorg();
            param[paramIndex++] = soff.getFreqorg();
            param[paramIndex++] = soff.getFprobill();
            param[paramIndex++] = soff.getFreqbill();
            param[paramIndex++] = soff.getFprobillid();
            param[paramIndex++] = soff.getFreqbillid();
            param[paramIndex++] = soff.getFreqexecdate();
            param[paramIndex++] = soff.getFsrcwbsid();
            param[paramIndex++] = soff.getFprowbsid();
            param[paramIndex++] = soff.getFreqreqtype();
            param[paramIndex++] = soff.getFsupreqtype();
            param[paramIndex++] = soff.getFsbilltype();
            param[paramIndex++] = soff.getFbilltypetxt();
            param[paramIndex++] = soff.getFreqproductmodel();
            param[paramIndex++] = soff.getFproproductmodel();
            List<Tuple<String, Object>> fieldSetValueList = soff.getFieldSetValueList();
            for (Tuple<String, Object> tuple : fieldSetValueList) {
            	param[paramIndex++] = tuple.item2;
			}
            addParamsList.add(param);

            // The buffer is flushed once it holds more than 10000 rows, i.e. every 10001 rows, and
            // then reused.
            if (addParamsList.size()>10000) {
                BatchInsertTable("t_mds_fnreport",fieldlst,addParamsList,"SCM");
                addParamsList.clear();
            }
        }
        if (!addParamsList.isEmpty()) {
            BatchInsertTable("t_mds_fnreport",fieldlst,addParamsList,"SCM");
        }
    }
    //获得已经维护了需方制造策略的物料清单
    public static Set<Long> getManustrategMatidlst(Set<Long> polids) {
        // Returns the master ids of audited (status C), enabled inventory records whose
        // manufacturing strategy is in polids. Duplicates collapse in the set.
        Set<Long> idSet = new HashSet<>();
        QFilter qfilter = new QFilter("manustrategy","in",polids);
        qfilter.and(new QFilter("status","=","C"));
        qfilter.and(new QFilter("enable","=","1"));

        DynamicObjectCollection hasmatlst=QueryServiceHelper.query("bd_materialinventoryinfo","masterid",new QFilter[] {qfilter});
        for (DynamicObject obj:hasmatlst) {
            idSet.add(obj.getLong("masterid"));
        }
        return idSet;
    }
    //根据预测冲减定义 获得登录了 需方 供方的制造策略 和对应的物料明细列表
    public static Map<Long, Set<Long >> getPolicymatidlst(DynamicObject setoffset,Long erpDateid)
    {
        // Returns a map from entry id to material master ids, covering demand-side entries
        // (entryentitys) and supply-side entries (entryentityg); each material's inventory record
        // uses one of the entry's manufacturing strategies. With erpDateid > 0 the ids come from
        // the snapshot through loadCacheDatas. When that returns null, or erpDateid is not
        // positive, the live bd_materialinventoryinfo is queried instead. Entries without
        // strategies are left out. Failures are wrapped in KDBizException with a demand-side or
        // supply-side message.
        Map<Long, Set<Long >> res = new HashMap<Long, Set<Long>>();
        List<Long> polids = new ArrayList<>();
        try {
            //需方制造策略 需方数据处理

            DynamicObjectCollection sentrys=setoffset.getDynamicObjectCollection("entryentitys");
            for (DynamicObject sitem:sentrys)
            {
                Set<Long> idSet = new HashSet<>();
                polids = new ArrayList<>();
                DynamicObjectCollection strategyRows=sitem.getDynamicObjectCollection("manustrategy");
                if (strategyRows.isEmpty())
                    continue;
                for (DynamicObject item:strategyRows) {
                    polids.add((Long)item.get("fbasedataid_id"));
                }
                if (!polids.isEmpty()) {
                    QFilter qfilter = new QFilter("manustrategy","in",polids);
                    qfilter.and(new QFilter("status","=","C"));
                    qfilter.and(new QFilter("enable","=","1"));
                    if (erpDateid>0) {
                        //取数快照
                        try {		DataSet coll = loadCacheDatas(erpDateid,"bd_materialinventoryinfo","masterid",new QFilter[] {qfilter});
                            try	{
                                if (coll!=null) {
                                    while (coll.hasNext()) {
                                        Row srcData=coll.next();
                                        //物料
                                        idSet.add(srcData.getLong("masterid"));
                                    }
                                    //规则id==》物料集合 按冲减规则维护对应的物料
                                    res.put(sitem.getLong("id"), idSet);
                                    continue;
                                }
                            }
                            finally {
                                if(coll != null) {
                                    coll.close();
                                }
                            }
                        }
                        catch (Exception e3) {
                            // The rethrown exception is caught by the outer handler and wrapped
                            // again, so its message ends up inside the demand-side text.
                            throw  new KDBizException(e3.getMessage());
                        }
                    }
                    //无快照数据时取业务数据
                    DynamicObjectCollection hasmatlst=QueryServiceHelper.query("bd_materialinventoryinfo","masterid",new QFilter[] {qfilter});
                    for (DynamicObject obj:hasmatlst) {
                        idSet.add(obj.getLong("masterid"));
                    }
                    //规则id==》物料集合 按冲减规则维护对应的物料
                    res.put(sitem.getLong("id"), idSet);
                }
            }
        }catch (Exception e)
        {
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取需方制造策略失败，失败原因：%s。","SetOffCommonUtil_8","mmc-mds-common", new Object[0]),e.getMessage()));
        }


        // The strategy id list is rebuilt for the supply side, so demand-side strategies do not
        // enter the supply filters.
        polids = new ArrayList<>();
        try {
            //供方制造策略 供方数据处理
            DynamicObjectCollection gentrys=setoffset.getDynamicObjectCollection("entryentityg");
            for (DynamicObject sitem:gentrys)
            {
                Set<Long> idSet = new HashSet<>();
                polids = new ArrayList<>();
                DynamicObjectCollection strategyRows=sitem.getDynamicObjectCollection("manustrategysup");
                if (strategyRows.isEmpty())
                    continue;
                for (DynamicObject item:strategyRows) {
                    polids.add((Long)item.get("fbasedataid_id"));
                }
                if (!polids.isEmpty()) {
                    QFilter qfilter = new QFilter("manustrategy","in",polids);
                    qfilter.and(new QFilter("status","=","C"));
                    qfilter.and(new QFilter("enable","=","1"));
                    if (erpDateid>0) {
                        //取数快照
                        try {
                            DataSet coll = loadCacheDatas(erpDateid,"bd_materialinventoryinfo","masterid",new QFilter[] {qfilter});
                            try {
                                if (coll!=null) {
                                    while (coll.hasNext()) {
                                        Row srcData=coll.next();
                                        //物料
                                        idSet.add(srcData.getLong("masterid"));
                                    }
                                    //规则id==》物料集合 按冲减规则维护对应的物料
                                    res.put(sitem.getLong("id"), idSet);
                                    continue;
                                }
                            }
                            finally {
                                if(coll != null) {
                                    coll.close();
                                }
                            }
                        }
                        catch (Exception e3) {
                            throw  new KDBizException(e3.getMessage());
                        }
                    }
                    //无快照数据时取业务数据
                    DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo", "masterid", new QFilter[]{qfilter});
                    for (DynamicObject obj : hasmatlst) {
                        idSet.add(obj.getLong("masterid"));
                    }
                    //规则id==》物料集合 按冲减规则维护对应的物料
                    res.put(sitem.getLong("id"), idSet);
                }
            }
            return res;
        }catch (Exception e)
        {
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("获取供方制造策略失败，原因：%s","SetOffCommonUtil_9","mmc-mds-common", new Object[0]),e.getMessage()));
        }

    }
    /***
     * 将缓存数据集转换为数据集
     */
    public static DataSet wrap(CachedDataSet cds) {
        // Copies every row of the cached dataset into a newly built DataSet with the same row
        // metadata. A null input gives null.
        if (cds == null) return null;
        DataSetBuilder builder = Algo.create(SetOffCommonUtil.class.getName()).createDataSetBuilder(cds.getRowMeta());
        Iterator<Row> rowIter = cds.iterator(0, cds.getRowCount());
        while (rowIter.hasNext()) {
            builder.append(rowIter.next());
        }
        return builder.build();
    }
    /**
     * 读取快照数据
     */
    public static DataSet loadCacheDatas(Long snapshotschemeid,String etStr,String selectFields,QFilter[] filters) {
        // Picks the source by scheme id: 999 returns null (the callers shown then query live), 888
        // runs a live queryDataSet, 0 returns null, and any other id reads the snapshot through
        // MMCSnapDataVisitor. The caller must close the returned DataSet.
        if (snapshotschemeid.compareTo(999L)==0)
            return null;
        if (snapshotschemeid.compareTo(888L)==0) {
            //未找到快照时取业务数据
            return QueryServiceHelper.queryDataSet("",etStr, selectFields, filters, null);
        }
        else {
            if (snapshotschemeid==null || snapshotschemeid==0) {
                return null;
            }
            else {
            	MMCSnapDataVisitor mspvisitor = new MMCSnapDataVisitor();
                return mspvisitor.localFastDataVisit(snapshotschemeid,0L,etStr, selectFields, filters, "");
            }
        }
    }
      /***
       * 根据输入的日期 返回当天与输入日期中较晚的日期
       */
    public static Date getConfigDate(Date rDate) {
        // Returns the later of today at midnight and rDate; a null rDate gives today. Example:
        // rDate yesterday gives today at 00:00, while rDate next week is returned unchanged with
        // its own time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String s = sdf.format(new Date());
        Date res = null;
        try {
            res = sdf.parse(s);
        } catch (Exception e) {
            logger.warn(e);
        }
        // If re-parsing today's formatted date ever fails, the current moment is used instead of
        // midnight.
        if (res == null)
      	  res= new Date();//当天
        if (rDate == null)
      	  return res;
        //取较晚的日期
        if (rDate.compareTo(res)>0)
      	  res= rDate;
       return res;
    }

    //根据销售单获得关联的销售出库信息
    public static DynamicObject getSaleOutobject(Long saleorderid,String billentity,String selfield,String datekey)
    {
        // Follows the business flow from the sales order to its downstream bills and keeps only
        // the ids of billentity. Among those, it returns the bill with the latest datekey, loaded
        // with selfield, which must include datekey. Returns null when there is none. Any
        // exception is logged and also yields null. On equal dates the first row returned is kept.
        DynamicObject saleout = null;
        try
        {
            HashSet<Long> idSet;
            Map<String, HashSet<Long>> map = getTargetBillsByObj("sm_salorder", saleorderid);
            Iterator<Map.Entry<String, HashSet<Long>>> entryIts = map.entrySet().iterator();
            //单据映射取最晚出库单
            while(entryIts.hasNext()){
                Map.Entry<String, HashSet<Long>> entry = entryIts.next();
                String key=entry.getKey();
                if (billentity.equals(key))
                {
                    idSet= entry.getValue();
                    QFilter qsfilter=new QFilter("id","in",idSet);
                    DynamicObjectCollection saleOutColl =QueryServiceHelper.query(billentity,selfield,new QFilter[] {qsfilter});
                    // An empty query result skips this entity without resetting saleout.
                    if (saleOutColl.isEmpty())
                        continue;
                    saleout = saleOutColl.get(0);
                    Iterator<DynamicObject> saleOutIts = saleOutColl.iterator();
                    while(saleOutIts.hasNext())
                    {
                        DynamicObject sales = saleOutIts.next();
                        if (sales.getDate(datekey).compareTo(saleout.getDate(datekey))>0)
                            saleout=sales;
                    }
                }

            }
        }
        catch (Exception e)
        {
            logger.warn(e);
        }
        return saleout;
    }
    //销售订单关联的销售出库单
    public static DynamicObject getSaleOutobject(Long saleorderid)
    {
        // Default lookup: the latest im_saloutbill by biztime.
        return getSaleOutobject(saleorderid,"im_saloutbill","id,biztime","biztime");
    }
    /***
     * 查询单据关联的下游目标单据
    */
    public static Map<String,HashSet<Long>> getTargetBillsByObj(String entityNumber,Long objid) {
        // Wraps BusinessFlowDataService.findTargetBills for one source id, returning a map from
        // target entity number to target bill ids.
        BusinessFlowDataService service=new BusinessFlowDataService();
        Long[] ids= {objid};
        Map<String,HashSet<Long>> map=service.findTargetBills(entityNumber, ids);
        return map;
    }

    //根据物料的配置查询对应的列表物料的集合
    public static List<Long> getTableMatidlst(String tablename,String fieldname,String dbroute)
    {
        // Runs "select distinct <field> from <table>" on the given route and returns the first
        // column as longs. Failures are logged and rethrown as KDBizException with the cause's
        // message.
        StringBuilder sqlsb = new StringBuilder();
        sqlsb.append("select distinct ");
        sqlsb.append(fieldname);
        sqlsb.append(" from ");
        sqlsb.append(tablename);
        sqlsb.append(';');
        //满足的数据
        List<Long> idList = new ArrayList<>(10000);
        try {
            idList = DB.query(DBRoute.of(dbroute), sqlsb.toString(), rs-> {
                List<Long> ret = new LinkedList<>();
                while(rs.next()) {
                    ret.add(rs.getLong(1));
                }
                return ret;
            });
            return idList;
        } catch (Exception e) {
            logger.warn(e);
            throw new KDBizException(String.format(ResManager.loadKDString("查询单据物料失败，失败原因：%s。","SetOffCommonUtil_10","mmc-mds-common", new Object[0]),e.getMessage()));
        }
    }

    /***
     *
     * @param billid
     * @param taskid
     * @return void
     * 描述：更新执行单 定时任务的调度号变为可用 供下次执行要用
     */
    public static void updateTaskid(Long billid,String taskid)
    {
        // Stores the scheduler task id in FJOBID of the log row; no check is made that the row
        // exists.
        DB.update(DBRoute.of("scm"),
                "update t_mds_setofflog set FJOBID=? where fid=?",
                new Object[] { taskid,billid });
    }
    //获取任务是否已经调度
    public static boolean getTaskIsWork(Long setoffLogId) {
        // Returns true only when the row exists and FEXECSTAT is "B", the state CreateSetoffLog
        // sets. "C", any other value or a missing row give false.
        return DB.query(DBRoute.of("scm"),
                "select FEXECSTAT from t_mds_setofflog where fid=?",
                new Object[] { setoffLogId }, rs -> {
                    if (rs.next()) {
                        if ("B".equals(rs.getString(1)))
                            return true;
                        else return false;
                    }
                    return false;
                });
    }
//按产品族取物料与其对应的BOM物料集合
public static Map<Long, List<Long>> getProductSub(Long mrpid) {
        //提取产品族中物料与BOM物料的对应关系
        String selstring = "materielitem,materielpbom";//选择字段
        // Maps each product-family item material (materielitem) to its distinct MBOM materials
        // (materielpbom), in first-seen order. Example: rows (A,X),(A,Y),(A,X) give A→[X,Y]. With
        // mrpid > 0 the snapshot is tried first.
        QFilter qFilter1 = new QFilter("bomtype", "=", "MBOM");//必要初始条件
        QFilter[] qfs = {qFilter1};

        Map<Long, List<Long>> proMap = new HashMap<>();
        if (mrpid>0) {
            //取数快照
            try (DataSet coll = loadCacheDatas(mrpid, "mds_productfamily", selstring, qfs)) {
                // A null dataset from loadCacheDatas falls through to the live query;
                // try-with-resources does not close a null resource. A non-null snapshot result is
                // returned even when it is empty.
                if (coll != null) {
                    while (coll.hasNext()) {
                        Row srcData = coll.next();
                        //物料
                        Long cid = srcData.getLong("materielitem");
                        //需方子物料集合
                        Long pid = srcData.getLong("materielpbom");
                        if (proMap.containsKey(cid)) {
                            List<Long> list = proMap.get(cid);
                            if (!list.contains(pid))
                                list.add(pid);
                        } else {
                            List<Long> list = new ArrayList<>();
                            //需方子物料集合
                            list.add(pid);
                            proMap.put(cid, list);
                        }
                    }
                    return proMap;
                }
            }
            catch (Exception e3) {
                throw  new KDBizException(e3.getMessage());
            }
        }

        DynamicObjectCollection proItem = QueryServiceHelper.query("mds_productfamily", selstring, qfs);
        for (DynamicObject item:proItem)
        {
            //产品列表
            Long cid = item.getLong("materielitem");
            //需方子物料集合
            Long pid = item.getLong("materielpbom");
            if (proMap.containsKey(cid))
            {
                List<Long> list=proMap.get(cid);
                if (!list.contains(pid))
                    list.add(pid);
            }
            else {
                List<Long> list=new ArrayList<>();
                //需方子物料集合
                list.add(pid);
                proMap.put(cid, list);
            }
        }
        return proMap;
    }
    /**
     * Reverse of getProductSub: the key is the MBOM material and the value lists the distinct item
     * materials. Example: rows (A,X),(B,X) give X→[A,B]. It reads the snapshot first and then the
     * live data, in the same order as getProductSub.
     */
    public static Map<Long, List<Long>> getProductSub2(Long mrpid) {
        //提取产品族中BOM物料与物料的对应关系
        String selstring = "materielitem,materielpbom";//选择字段
        QFilter qFilter1 = new QFilter("bomtype", "=", "MBOM");//必要初始条件
        QFilter[] qfs = {qFilter1};

        Map<Long, List<Long>> proMap = new HashMap<>();
        if (mrpid>0) {
            //取数快照
            try (DataSet coll = loadCacheDatas(mrpid, "mds_productfamily", selstring, qfs)) {
                if (coll != null) {
                    while (coll.hasNext()) {
                        Row srcData = coll.next();
                        //物料
                        Long pid = srcData.getLong("materielitem");
                        //需方子物料集合
                        Long cid = srcData.getLong("materielpbom");
                        if (proMap.containsKey(cid)) {
                            List<Long> list = proMap.get(cid);
                            if (!list.contains(pid))
                                list.add(pid);
                        } else {
                            List<Long> list = new ArrayList<>();
                            //需方子物料集合
                            list.add(pid);
                            proMap.put(cid, list);
                        }
                    }
                    return proMap;
                }
            }
            catch (Exception e3) {
                throw  new KDBizException(e3.getMessage());
            }
        }

        DynamicObjectCollection proItem = QueryServiceHelper.query("mds_productfamily", selstring, qfs);
        for (DynamicObject item:proItem)
        {
            //产品列表
            Long pid = item.getLong("materielitem");
            //需方子物料集合
            Long cid = item.getLong("materielpbom");
            if (proMap.containsKey(cid))
            {
                List<Long> list=proMap.get(cid);
                if (!list.contains(pid))
                    list.add(pid);
            }
            else {
                List<Long> list=new ArrayList<>();
                //需方子物料集合
                list.add(pid);
                proMap.put(cid, list);
            }
        }
        return proMap;
    }
    //表达式含运算符时返回临时字段名 否则返回原字段
    public static String getExecfiledName(String exestr,String dfield) {
        // Returns the expression unchanged when it contains none of + - * /, otherwise the
        // temporary column name "tmpexe"+dfield. Example: ("fqty","q") gives "fqty";
        // ("fqty-fout","q") gives "tmpexeq". A hyphen anywhere counts as an operator.
        if (exestr.indexOf('+')<0 && exestr.indexOf('-')<0 && exestr.indexOf('*')<0 && exestr.indexOf('/')<0 )
            return exestr;
        StringBuilder sBuilder=new StringBuilder();
        sBuilder.append("tmpexe");
        sBuilder.append(dfield);
        return sBuilder.toString();
    }

    //取映射数据 计算映射后的源头物料可为空
    public static Map<String,Set<Long> > getsetAllMatid(DynamicObject setoffset,Map<Long, Set<Long>> manumasterids){
        // Merges, for every demand entry (salesetid) and supply entry (providersetid), the
        // "entity@@@field" → material ids map from getTransferMatItem. A later entry with the same
        // key overwrites an earlier one. A missing data-source reference, or any failure, ends in
        // KDBizException carrying the message.
        Map<String,Set<Long> > maplst=new HashMap<>(20);
        try {
            //需方方案定义
            DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");
            for (DynamicObject sitem : sentrys) {
                if (sitem.getDynamicObject("salesetid")==null)
                    throw new KDBizException(ResManager.loadKDString("“预测冲减定义”中“需方取数”为空，请检查冲减定义", "SetOffCommonUtil_3","mmc-mds-common", new Object[0]));
                //需方取数方案
                Long billFieldId = sitem.getDynamicObject("salesetid").getLong("id");
                // With manumasterids null this empty set is passed as the filter, so the entry's
                // materials come out empty. With a map that lacks the entry id, get returns null
                // and getTransferMatItem applies no filter.
                Set<Long> resset = new HashSet<>(10000);
                if (manumasterids != null)
                    //需方制造策略处理的物料
                    resset = manumasterids.get(sitem.getLong("id"));
                maplst.putAll(getTransferMatItem(billFieldId, resset));
            }
            //供方方案定义
            DynamicObjectCollection sentryg = setoffset.getDynamicObjectCollection("entryentityg");
            for (DynamicObject gitem : sentryg) {
                if (gitem.getDynamicObject("providersetid")==null)
                    throw new KDBizException(ResManager.loadKDString("“预测冲减定义”中“供方取数”为空，请检查冲减定义。", "SetOffCommonUtil_12","mmc-mds-common", new Object[0]));
                //供方取数方案
                Long billFieldId = gitem.getDynamicObject("providersetid").getLong("id");
                Set<Long> resgset = new HashSet<>(10000);
                if (manumasterids != null)
                    //供方制造策略处理的物料
                    resgset = manumasterids.get(gitem.getLong("id"));
                maplst.putAll(getTransferMatItem(billFieldId,resgset));
            }
            return maplst;
        }
        catch (Exception e)
        {
            logger.warn(e.getMessage());
            throw new KDBizException(e.getMessage());
        }

    }
    //取实体字段映射数据
    public static Map<String, Set<Long>> getTransferMatItem(Long billFieldId,Set<Long> manumasterids) {
        // Resolves the data-source configuration to its field mapping and uses the first mapping
        // row whose destination flag is "materiel". The key is "entity@@@field": the source bill
        // id plus either the source field (converttype "0") or the calculation expression. All
        // values of that field in the source entity are loaded and, when manumasterids is
        // non-null, intersected with it. Throws when the config, the mapping rows or a material
        // mapping is missing.
        Map<String,Set<Long> > maplst=new HashMap<>(20);
        QFilter qfiltersor=new QFilter("id", "=", billFieldId);
        DynamicObject sourfield=QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,billfieldtransfer",new QFilter[] {qfiltersor});
        if (sourfield == null)
            throw new KDBizException(ResManager.loadKDString("数据源配置取数失败。", "SetOffCommonUtil_4","mmc-mds-common", new Object[0]));
        //查询数据源配置的实体字段映射
        QFilter qfilter=new QFilter("id","=",sourfield.getLong("billfieldtransfer"));
        // getTransferSelectors already returns a joined string; String.join with that single
        // element returns it unchanged.
        DynamicObjectCollection billfieldentry=QueryServiceHelper.query("mrp_billfieldtransfer", String.join(",",getTransferSelectors()),new QFilter[] {qfilter});
        if (billfieldentry.isEmpty())
            throw new KDBizException(ResManager.loadKDString("实体字段映射取数失败。", "SetOffCommonUtil_5","mmc-mds-common", new Object[0]));
        boolean hasmat = false;
        for (DynamicObject fieldEntry:billfieldentry) {
            String contype=fieldEntry.getString("entryentity.converttype");
            //找到匹配的物料字段
            if ("materiel".equals(fieldEntry.getString("entryentity.destfieldflag"))) {
                hasmat = true;
                String matfield="";
                //源单实体
                String Entitykey=fieldEntry.getString("srcbill.id");
                if ("0".equals(contype))
                {
                    //直接取源字段
                    matfield=fieldEntry.getString("entryentity.sourcefieldflag");
                }
                else
                    //计算公式
                    matfield=fieldEntry.getString("entryentity.calculateexc");
                StringBuilder skey = new StringBuilder();
                skey.append(Entitykey);
                skey.append("@@@");
                skey.append(matfield);
                Set<Long> entityMatidlst = new HashSet<>();
                //返回实体的物料标识
                Set<Long> res=getEntityMatidlst(Entitykey,matfield);
                if (manumasterids!=null) {
                    for (Long matid:manumasterids) {
                        if (res.contains(matid))
                            entityMatidlst.add(matid);
                    }
                    //实体id+物料字段==》物料集合 按冲减规则维护对应的物料
                    maplst.put(skey.toString(), entityMatidlst);
                }
                else
                    maplst.put(skey.toString(), res);
                // Only the first material mapping counts, so the returned map holds at most one
                // key.
                break;
            }
        }
        if (!hasmat)
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置物料字段的映射信息。", "SetOffCommonUtil_6","mmc-mds-common", new Object[0]));
        return maplst;
    }
    //实体字段映射的查询字段
    private static String getTransferSelectors() {
        // The fields are collected in a Set, so their order in the select string is not fixed; the
        // code reads them back by name.
        Set<String> selectors=new HashSet<String>();
        selectors.add("id");
        selectors.add("filter_tag");
        selectors.add("destbill.id");
        selectors.add("srcbill.id");
        //分录
        selectors.add("entryentity.destfieldflag");
        selectors.add("entryentity.sourcefieldflag");
        selectors.add("entryentity.converttype");
        selectors.add("entryentity.calculateexc");
        selectors.add("entryentity.calculatetext");
        return String.join(",", selectors);
    }
    //根据字段映射返回对应实体的所有物料
    public static Set<Long> getEntityMatidlst(String Entitykey,String Matfield){
        // Reads Matfield from every row of the entity with no filter and collects the distinct
        // long values. Matfield is also the column name read back, so it must be a selectable
        // field or path. Any failure becomes KDBizException with the cause's message.
        Set<Long> matidlst = new HashSet<>(10000);
        try {
            DataSet dSet = QueryServiceHelper.queryDataSet("getEntityMatid", Entitykey, Matfield, null, null);
            try{
                while(dSet.hasNext()) {
                    Row row = dSet.next();
                    matidlst.add(row.getLong(Matfield));
                }
            }
            finally {
                if(dSet != null) {
                    dSet.close();
                }
            }
            return  matidlst;
        }
        catch (Exception e)
        {
            throw new KDBizException(String.format(ResManager.loadKDString("查询物料失败%s", "SetOffCommonUtil_11","mmc-mds-common", new Object[0]),e.getMessage()));
        }

    }
    //解锁
    public static void closelock(Long objid,String entityname) {
        // Releases the "modify" mutex taken by getlock; the entity and object id must match the
        // ones used to acquire it.
        MutexHelper.release(entityname, "modify", String.valueOf(objid));
    }
    //加锁
    public static boolean getlock(Long objid,String entityname) {
        // Requests a strict "modify" mutex on the entity/object pair and returns whether it was
        // granted. The message filled by MutexHelper is discarded. A true result must later be
        // paired with closelock.
        MutexLockInfo info = new MutexLockInfo();
        info.setOperationKey("modify");
        info.setEntityNumber(entityname);
        info.setDataObjId(String.valueOf(objid));
        info.setStrict(true);

        StringBuilder msg=new StringBuilder();
        return MutexHelper.require(info,msg);
    }

    //根据跟踪号获取制造策略和冲减方式
    public static Map<Long, MatinvInfo> getManustrategybyTrackid(Set<Long> trackids) {
         // Works in two passes. First, track numbers with a positive strategy get a MatinvInfo
         // keyed by track id. Then each strategy's demandoffset is copied into every entry that
         // uses that strategy. Track numbers without a strategy are absent from the map.
         Map<Long, MatinvInfo> res=new HashMap<Long, MatinvInfo>(100);

          QFilter qFilter=new QFilter("id", "in", trackids);
          DynamicObjectCollection query = QueryServiceHelper.query("bd_tracknumber", "id,manustrategy", qFilter.toArray());

          Set<Long> manustr=new HashSet<Long>();
          for (DynamicObject item:query) {
        	  Long manuid=item.getLong("manustrategy");
        	  if (manuid!=null && manuid>0) {
        		  MatinvInfo clsmatinv=new MatinvInfo();
                  clsmatinv.setManustrategyid(manuid);
            	  manustr.add(manuid);

            	  res.put(item.getLong("id"), clsmatinv);
           	}
          }
          QFilter qfilter2 = new QFilter("id", "in", manustr);
          DynamicObjectCollection manustrinfo=QueryServiceHelper.query("bd_manustrategy","id,demandoffset",qfilter2.toArray());
          for (DynamicObject obj:manustrinfo) {
              Long manuid= obj.getLong("id");
              //取参数规则里面的冲减方式
              String settypes=obj.getString("demandoffset");
              for (MatinvInfo item:res.values()) {
            	  if (item!=null) {
            		  if (item.getManustrategyid().equals(manuid))
            			  item.setDemandoffset(settypes);
            	  }
              }
        }
        return res;
     }
    //获取物料对应的制造策略
    public static List<MatinvInfo> getPolicyAndMatidLst(Set<Long> matidlst,List<MatinvInfo> invs)
    {
          // Updates invs in place and returns the same list. An item whose material and stock
          // organization match an audited, enabled inventory record with a strategy gets that
          // strategy id, then the strategy's demandoffset. Items with no matching record keep
          // their previous strategy id. The matching compares every record with every item.
          QFilter qfilter=new QFilter("masterid", "in", matidlst);
          qfilter.and(new QFilter("status", "=", "C"));
          qfilter.and(new QFilter("enable", "=", "1"));
          qfilter.and(new QFilter("manustrategy", ">", 0));
          DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo","id,createorg,masterid,manustrategy", new QFilter[]{qfilter});
          Set<Long> manustr=new HashSet<Long>();
          for (DynamicObject obj:hasmatlst) {
              Long matid=obj.getLong("masterid");
              Long Stockorg=obj.getLong("createorg");
              Long polid=obj.getLong("manustrategy");

              for (MatinvInfo invitem:invs) {
            	  if (invitem.getMatid().equals(matid) && invitem.getStockorgid().equals(Stockorg)) {
            		  invitem.setManustrategyid(polid);
            		  manustr.add(polid);
            	  }
              }
          }

          QFilter qfilter2 = new QFilter("id", "in", manustr);
          DynamicObjectCollection manustrinfo=QueryServiceHelper.query("bd_manustrategy","id,demandoffset",qfilter2.toArray());
          for (DynamicObject obj:manustrinfo) {
              Long manuid= obj.getLong("id");
              //取参数规则里面的冲减方式
              String settypes=obj.getString("demandoffset");
              for (MatinvInfo item:invs) {
            		  if (item.getManustrategyid().equals(manuid))
            			  item.setDemandoffset(settypes);
              }
          }
  	return invs;
    }
    //根据物料获取对应的物料计划
    public static Map<Long,Long> getPlanMat(List<Long> allmats) {
       // Maps material id to material plan id from audited, enabled mpdm_materialplan rows. Rows
       // without a plan are skipped; if a material has several rows, the last one read wins.
       Map<Long,Long> res=new HashMap<Long,Long>();

       QFilter qfilter=new QFilter("masterid", "in", allmats);
       qfilter.and(new QFilter("status", "=", "C"));
       qfilter.and(new QFilter("enable", "=", "1"));
       DynamicObjectCollection query = QueryServiceHelper.query("mpdm_materialplan", "masterid,materialplan", qfilter.toArray());
       for (DynamicObject item:query) {
    	   Long matid=item.getLong("masterid");
    	   Long planmatid=item.getLong("materialplan");
    	   if (planmatid!=null && planmatid>0)
    		   res.put(matid, planmatid);
       }

       return res;
     }
    //判断设置了制造策略
    public static boolean getMatHasManustrategy(Long setid) {
    	// Returns false as soon as any request record of the set has manustrategy 0, and true
    	// otherwise, including when the set has no records.
    	boolean res=true;
    	QFilter qfilter=new QFilter("setid", "=", setid);
    	qfilter.and(new QFilter("manustrategy", "=", 0L));
    	DynamicObjectCollection query = QueryServiceHelper.query("mds_requestrecord", "id", qfilter.toArray());
    	if (query!=null && !query.isEmpty())
    		res=false;
    	return res;
    }
    /*
    * 根据物料找到属于物料明细行上物料是独立需求的物料
    * */
    public static Set<Long> getSetOffBomtypeMat(Set<Long> matidlst)
    {

          // First collects every strategy whose demandoffset is "D". Then returns the input
          // materials whose audited, enabled inventory record uses one of those strategies.
          Set<Long> reSet=new HashSet<>(1000);
          //查询冲减方式为独立需求的制造策略
          QFilter qfilter2 = new QFilter("demandoffset", "=", "D");
          DynamicObjectCollection manustrinfo = QueryServiceHelper.query("bd_manustrategy", "id,demandoffset", qfilter2.toArray());
          Set<Long> manuids=new HashSet<>(1000);
          //独立需求的制造策略
          for (DynamicObject obj : manustrinfo) {
              manuids.add(obj.getLong("id"));
          }
          QFilter qfilter = new QFilter("masterid", "in", matidlst);
          qfilter.and(new QFilter("status", "=", "C"));
          qfilter.and(new QFilter("enable", "=", "1"));
          qfilter.and(new QFilter("manustrategy", "in", manuids));
          DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo","id,createorg,masterid,manustrategy", new QFilter[]{qfilter});
          for (DynamicObject obj:hasmatlst) {
              reSet.add(obj.getLong("masterid"));
          }
  	return reSet;
    }
    //BOM展开
    public static JSONArray expandByMaterialId(Long createOrgId, Long materialId, Long versionId, Long expandSetid, BigDecimal qty, Long wbsId) {
        // 构造参数
        JSONArray filterArray = new JSONArray(16);
        // Calls BOMSearchService.bomExpandForMulType with a one-element JSON array. If success is
        // "false", detialmsg (or errorMsg when that is empty) becomes the error. Otherwise, when
        // the serialized result contains "true", the expanded rows are read from the
        // "mmc-fmm-bomsearch" distributed cache under the returned dataKey, and that entry is
        // removed, so it can be read only once. Exceptions are logged and turned into the error. A
        // non-empty error throws KDBizException with code BomExpandError; otherwise the array,
        // possibly empty, is returned.
        JSONObject paramObject = getBomParamJson(createOrgId, materialId, versionId, expandSetid, qty, wbsId);
        filterArray.add(paramObject);

        String errorMsg = "";
        // This locally built key is replaced by the service's dataKey before the cache read.
        String resStr = getMulBomFilterStr(paramObject);
        JSONArray resArray = new JSONArray();
        try (TraceSpan ts = Tracer.create("invokeBizService-BOMSearchService", "SetOffCommonUtil");) {
            String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType", new Object[]{filterArray.toString()});
            JSONArray result = JSON.parseArray(bomResult);
            JSONObject data = (JSONObject) result.get(0);
            if (StringUtils.equalsIgnoreCase("false", data.getString("success"))) {
                errorMsg = data.getString("detialmsg");
                if (errorMsg == null || "".equals(errorMsg)) {
                    errorMsg = data.getString("errorMsg");
                }
            } else {
                String res = "";
                // The check looks for "true" anywhere in the serialized result, not only in the
                // success field.
                if (result.toString().indexOf("true") >= 0) {
                    resStr = data.getString("dataKey");
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
                    res = (String) cache.get(resStr);
                    resArray = JSONArray.parseArray(res);
                    cache.remove(resStr);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            errorMsg = e.getMessage();
        }

        if (!StringUtils.isEmpty(errorMsg)) {
            throw new KDBizException(new ErrorCode("BomExpandError", errorMsg));
        }

        return resArray;
    }

    private static JSONObject getBomParamJson(Long orgId, Long materialId, Long versionId, Long expandSetid, BigDecimal qty, Long wbsId) {

        // Fixed inputs: searchDate is the current moment, configcode 0, showtype "A", purexpand
        // false and model "model_pdm". No bomId is set, so the expansion depends on the material,
        // version, org, WBS and quantity.
        JSONObject paramObject = new JSONObject(16);
        paramObject.put("materialid", materialId);
        paramObject.put("searchDate", new Date());
        paramObject.put("configcode", 0L);
        paramObject.put("version", versionId);
        paramObject.put("expandConfig", expandSetid);
        paramObject.put("org", orgId);
        paramObject.put("wbs", wbsId);
        paramObject.put("num", qty);
        paramObject.put("showtype", "A");
        paramObject.put("purexpand", false);
        paramObject.put("model", "model_pdm");

        return paramObject;
    }

    /***
     * 根据BOM展开参数生成缓存的key
     * bomId-配置号-数量-日期-展示类型
     *
     * @param jsonParams
     * @return
     */
    private static String getMulBomFilterStr(JSONObject jsonParams) {
        // Builds "bomId-configcode-num-yyyy-MM-dd-showtype", using "" for missing values and today
        // for a missing date. With parameters from getBomParamJson, bomId is absent, so for
        // quantity 10 the key reads "-0-10-<date>-A".
        String bomId = jsonParams.get("bomId") == null ? "" : jsonParams.getString("bomId");
        Date expandtime = jsonParams.get("searchDate") == null ? new Date() : jsonParams.getDate("searchDate");
        String configedCodeId = jsonParams.get("configcode") == null ? "" : jsonParams.getString("configcode");
        String qty = jsonParams.get("num") == null ? "" : jsonParams.getString("num");
        String showtype = (String) jsonParams.get("showtype");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        return bomId + "-" + configedCodeId + "-" + qty + "-" + sdf.format(expandtime) + "-" + showtype;
    }

    /**
     * Expands the material and turns each returned JSON row into a MatinvInfo: entry material as
     * matid, the row's materialId as parent, commonused as qty. Each also gets the BOM number,
     * level, long number, usage numerator and denominator, top material, BOM id, entry id,
     * auxiliary property, supply org and warehouse. expandSetid must be positive, otherwise
     * KDBizException; this check runs after the expansion call.
     */
    public static List<MatinvInfo> getBomMatLst(Long orgId, Long
            materialId,
                                                Long versionId, Long expandSetid,
                                                BigDecimal qty,
                                                Long wbsId) {
        List<MatinvInfo> lstMatStruct;
        JSONArray expandArray;
        try (TraceSpan ts = Tracer.create("expandByMaterialId", "SetOffCommonUtil");) {
            expandArray = expandByMaterialId(orgId, materialId, versionId, expandSetid,
                    qty, wbsId);
        }
        if (expandSetid <= 0)
            throw new KDBizException(ResManager.loadKDString("存在物料为组件冲减，预测冲减定义上的“BOM展开定义”不能为空。", "SetOffCommonUtil_21", "mmc-mds-common", new Object[0]));

        lstMatStruct = new ArrayList<>(100);
        for (int i = 0; i < expandArray.size(); i++) {
            JSONObject resJson = (JSONObject) expandArray.get(i);
            MatinvInfo item = new MatinvInfo();

            Long entryMaterialId = resJson.getLong("entrymaterialId");
            Long pmaterialId = resJson.getLong("materialId");
            String bomno = resJson.getString("number");
            String bomlevel = resJson.getString("bomlevel");
            BigDecimal usefz = resJson.getBigDecimal("entryqtynumerator");
            BigDecimal usefm = resJson.getBigDecimal("entryqtydenominator");
            Long auxprop = resJson.getLong("entryauxproperty");
            Long bomsupplyorg = resJson.getLong("entrysupplyorg");
            Long bomwarehouse = resJson.getLong("entrywarehouse");
            Long topmat = resJson.getLong("proMatId");
            String longno = resJson.getString("longnumber");
            Long Bomid = resJson.getLong("id");
            String ShortNo = resJson.getString("entry_Id");
            BigDecimal cqty = resJson.getBigDecimal("commonused");

            item.setQty(cqty);
            item.setBomno(bomno);
            item.setBomlevel(bomlevel);
            item.setUsefz(usefz);
            item.setUsefm(usefm);
            item.setTopmat(topmat);
            item.setLongno(longno);
            item.setMatid(entryMaterialId);
            item.setParentmatid(pmaterialId);
            item.setBomid(Bomid);
            item.setShortno(ShortNo);
            //辅助属性
            item.setFauxpropertyid(auxprop);
            //BOM供应组织
            item.setBomsupplyorg(bomsupplyorg);
            // BOM 仓库
            item.setBomwarehouse(bomwarehouse);
            lstMatStruct.add(item);

        }

        return lstMatStruct;
    }
    /**
     * Finds the material's inventory records visible to orgId. It takes the strategy group from
     * the record created by orgId, or else from the last record iterated. It then picks the group
     * entry with the highest priority, ties going to the later row, and returns that
     * bd_manustrategy with id and requiretype. Returns null when there is no group, no strategy or
     * no strategy record.
     */
    public static DynamicObject getManustrategyNew(Long materialId,Long orgId){
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
				orgId);
		QFilter materialFilter = new QFilter("masterid.id", "=", materialId);
		Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
				"id,createorg,manustrategygroup",
				new QFilter[] { idFilter, materialFilter, statusFilter, enableFilter });
        Long orgmanustrategygroupId=0L;
        Long manustrategygroupId=0L;
		for (DynamicObject materialInvInfo : result.values()) {
            manustrategygroupId = materialInvInfo.getLong("manustrategygroup.id");
            if (orgId.equals(materialInvInfo.getLong("createorg.id"))) {
                orgmanustrategygroupId = materialInvInfo.getLong("manustrategygroup.id");
            }
		}
        if (orgmanustrategygroupId!=null && orgmanustrategygroupId>0){
            manustrategygroupId = orgmanustrategygroupId;
        }
        if (manustrategygroupId==0){
            return null;
        }
        //获取需方制造策略组最高优先级的制造策略
        QFilter qf = new QFilter("id", "=", manustrategygroupId);
        //查询需方制造策略组的制造策略详情
        Long manustrategyId = 0L;
        // lastPriority starts at 0, so an entry with a negative priority is never picked.
        int lastPriority = 0;
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
                "SetOffCommonUtil-getbd_manugrp",
                "bd_manustrategygroup",
                "id,entryentity.manustrategy,entryentity.priority",
                new QFilter[] { qf }, null)
        ) {
            for (Row data : queryDataSet) {
                int priority = data.getInteger("entryentity.priority");
                if (priority >= lastPriority) {
                    manustrategyId = data.getLong("entryentity.manustrategy");
                    lastPriority = priority;
                }
            }
        }
        if (manustrategyId==0){
            return null;
        }
        DynamicObject manustrategy = QueryServiceHelper.queryOne("bd_manustrategy", "id,requiretype", new QFilter[]{new QFilter("id", "=", manustrategyId)});
        if (null == manustrategy){
            return null;
        }
        return manustrategy;
	}
    /**
     * For each stock org, resolves every material's strategy group and maps "stockorgid#matid" to
     * the group row of its highest-priority entry (fields manustrategy and requiretype). Materials
     * are queried in chunks of 2000. A record created by the stock org overrides one from another
     * org; among records from other orgs the first one read stays. Group id 0 is skipped, so
     * materials without a group get no key.
     */
    public static Map<String, DynamicObject> getManustrategyNew(Map<Long, Set<Long>>  stockorg2MatidsMap){ //组织+物料=制造策略组
        Map<String, DynamicObject> manustrategyNewMap = new HashMap<>(4);
        for (Map.Entry<Long, Set<Long>>   stockorg2Matids: stockorg2MatidsMap.entrySet()) {
            Long stockorgid = stockorg2Matids.getKey();
            Set<Long> matids = stockorg2Matids.getValue();
            Map<Long, Long> matid2manustrategygroupMap = new HashMap<>(4);
            //获取默认组织物料相关
            QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
                                        stockorgid);
            
            Lists.partition(Arrays.asList(matids.toArray(new Long[0])), 2000).forEach(tempmatids -> {
					
				 QFilter statusFilter = new QFilter("status", "=", "C");
				 QFilter enableFilter = new QFilter("enable", "=", "1");
				 QFilter materialFilter = new QFilter("masterid.id", "in", tempmatids);
				 Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
				 "id,masterid,createorg,manustrategygroup",
					        new QFilter[] { idFilter, materialFilter, statusFilter, enableFilter });
				 for (DynamicObject materialInvInfo : result.values()) {
					  Long manustrategygroupId = materialInvInfo.getLong("manustrategygroup.id");
					    if (manustrategygroupId == 0) {
					            continue;
					    }
					    if (stockorgid.compareTo(materialInvInfo.getLong("createorg.id"))==0) {
					            matid2manustrategygroupMap.put(materialInvInfo.getLong("masterid.id"), manustrategygroupId);
					    } else{
					            if (null == matid2manustrategygroupMap.get(materialInvInfo.getLong("masterid.id"))) {
					                    matid2manustrategygroupMap.put(materialInvInfo.getLong("masterid.id"), manustrategygroupId);
					                   
					             }
					    }
				 }
				 });
				
            Map<Long, Set<Long>> manustrategygroup2matidsMap = new HashMap<>(4);
            for (Map.Entry<Long, Long> longLongEntry : matid2manustrategygroupMap.entrySet()) {
                Long manustrategygroupId = longLongEntry.getValue();
                Long matid = longLongEntry.getKey();
                // Inverts material→group into group→materials, so each group's strategy is looked
                // up once.
                Set<Long> matIds = manustrategygroup2matidsMap.computeIfAbsent(manustrategygroupId, k -> new HashSet<>(4));
                matIds.add(matid);
            }
            Set<Long> notHandleManustrategygroupids =manustrategygroup2matidsMap.keySet();
            //获取需方制造策略组最高优先级的制造策略
            QFilter qf = new QFilter("id", "in", notHandleManustrategygroupids);
            //查询需方制造策略组的制造策略详情

            Set<Long> handleManustrategygroupids=new HashSet<>(4);
            // Rows are sorted by priority descending, so the first row seen for a group is its top
            // entry. For later rows of the same group, add returns false and they are ignored.
            DynamicObjectCollection manustrategygroups = QueryServiceHelper.query("bd_manustrategygroup",
                    "id,entryentity.manustrategy as manustrategy,entryentity.manustrategy.requiretype as requiretype,entryentity.priority",
                    new QFilter[] { qf }, "entryentity.priority desc");

            for (DynamicObject manustrategygroup : manustrategygroups) {
                Long manustrategygroupId = manustrategygroup.getLong("id");
                if (handleManustrategygroupids.add(manustrategygroupId)) {
                    Set<Long> matIds = manustrategygroup2matidsMap.get(manustrategygroupId);
                    for (Long matId : matIds) {
                        manustrategyNewMap.put(stockorgid+"#"+matId, manustrategygroup);
                    }
                    // Stops once every group has been handled. notHandleManustrategygroupids is
                    // the live key set of the group map, so its size is the number of groups.
                    if (notHandleManustrategygroupids.size()==handleManustrategygroupids.size()) {
                        break;
                    }
                }
            }

        }
        return manustrategyNewMap;
    }


    public static  Map<String, DynamicObject>  getMatPlanInfo(Set<Long> materialIds,Long orgId)
    {
       // Loads audited, enabled material plans visible to orgId, keyed "matid;;orgId". The key
       // uses the requested org, not the plan's own org, and with several plans for a material the
       // last one read stays.
       Map<String, DynamicObject> res=new HashMap<String, DynamicObject>(100);
       QFilter idFilter2 = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan",
               orgId);
       idFilter2.and(new QFilter("masterid.id", "in", materialIds));
       idFilter2.and(new QFilter("status", "=", "C"));
       idFilter2.and(new QFilter("enable", "=", "1"));
       Map<Object, DynamicObject> materialplan = BusinessDataServiceHelper.loadFromCache("mpdm_materialplan",
    		   "id,changebatch,createorg,masterid.id,leadtimetype,fixedleadtime,changeleadtime,isentrymanustrategy", idFilter2.toArray());

       Iterator<Map.Entry<Object, DynamicObject>> entryIts = materialplan.entrySet().iterator();
       while (entryIts.hasNext()) {
           Map.Entry<Object, DynamicObject> entry = entryIts.next();
           StringBuilder skey = new StringBuilder();
           skey.append(entry.getValue().getLong("masterid.id"));
           skey.append(";;");
           skey.append(orgId);
           res.put(skey.toString(), entry.getValue());
       }
       return res;
    }

    /**
     * Fills offset mode and plan data on the expanded BOM rows in place, starting every row with
     * demandoffset "A" and stock org orgId. A material plan whose isentrymanustrategy is "A" marks
     * its rows "D" with istakefather, and its lead-time fields, plan id and change batch are
     * copied onto rows whose parent is that material. Materials not marked "D" get a strategy, a
     * requirement type and its demandoffset through their strategy group's top entry. Rows marked
     * "D" keep that mode.
     */
    public static void dealMatSetOffMethod(List<MatinvInfo> bomMatLst,Long orgId) {
    	Set<Long> materialIds=new HashSet<Long>(bomMatLst.size());
    	for (MatinvInfo matinvInfo:bomMatLst) {
    		materialIds.add(matinvInfo.getMatid());
    		// Parent materials are collected as well, because the plan loop copies lead times onto
    		// rows by parent.
    		materialIds.add(matinvInfo.getParentmatid());

    		//物料冲减方式
    		matinvInfo.setDemandoffset("A");
    		//默认组织
    		matinvInfo.setStockorgid(orgId);
    	}

    	 //查询物料计划信息
    	 QFilter idFilter2 = BaseDataServiceHelper.getLookUpListFilter("mpdm_materialplan",
                 orgId,new QFilter("masterid.id", "in", materialIds));
         idFilter2.and(new QFilter("status", "=", "C"));
         idFilter2.and(new QFilter("enable", "=", "1"));
         Map<Object, DynamicObject> materialplan = BusinessDataServiceHelper.loadFromCache("mpdm_materialplan",
         "id,changebatch,planmode,createorg,masterid.id,leadtimetype,fixedleadtime,changeleadtime,isentrymanustrategy", idFilter2.toArray());

         Iterator<Map.Entry<Object, DynamicObject>> entryIts = materialplan.entrySet().iterator();
         Set<Long> planmat=new HashSet<Long>(100);
         while (entryIts.hasNext()) {
             Map.Entry<Object, DynamicObject> entry = entryIts.next();
             Long matid=entry.getValue().getLong("masterid.id");
             Long thisorg=entry.getValue().getLong("createorg.id");
             for (MatinvInfo matinvInfo:bomMatLst) {
            	 if (matid.equals(matinvInfo.getMatid())) {
            		//独立需求的时候不冲减 默认组织存在物料计划使用默认组织
                      matinvInfo.setPlanmode(entry.getValue().getString("planmode"));
            		  // getPlaninfoid is set only by the parent branch below, so whether a row
            		  // passes this test depends on whether its parent's plan was already
            		  // processed; a plan from orgId always passes.
            		  if (matinvInfo.getPlaninfoid()<=0 || orgId.equals(thisorg)) {
       	 	               if ("A".equalsIgnoreCase(entry.getValue().getString("isentrymanustrategy"))) {
   	 	            	       matinvInfo.setDemandoffset("D");
    	 	            		matinvInfo.setIstakefather(true);
    	 	            	    planmat.add(matid);
	 	                   }
            		  }
            	 }
            	 if (matid.equals(matinvInfo.getParentmatid())) {
            		 //提前期类型
                    matinvInfo.setLeadtimetype(entry.getValue().getString("leadtimetype"));
                   //固定提前期
                    matinvInfo.setFixedleadtime(entry.getValue().getInt("fixedleadtime"));
                    //可变提前期
                    matinvInfo.setChangeleadtime(entry.getValue().getInt("changeleadtime"));
                    //物料计划id
                    matinvInfo.setPlaninfoid(entry.getValue().getLong("id"));
                    matinvInfo.setChangebatch(entry.getValue().getInt("changebatch"));
            	 }
             }
         }
        //未设置独立需求的物料按制造策略组取冲减方式
        materialIds.removeAll(planmat);
        // Materials marked "D" by a plan were removed from materialIds, so only the rest are
        // resolved through strategy groups.
        if (materialIds!=null && !materialIds.isEmpty()) {
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter idFilter = BaseDataServiceHelper.getLookUpListFilter("bd_materialinventoryinfo", orgId,new QFilter("masterid.id", "in", materialIds));

            Map<Object, DynamicObject> invinfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                    "id,masterid.id,createorg,manustrategygroup", new QFilter[] { idFilter,statusFilter, enableFilter });

           //存储物料组和物料对应关系 创建组织匹配 或者匹配到同一个组上了
            Map<Long, Long> MatAndGrp=new HashMap<Long, Long>(100);
            Iterator<Map.Entry<Object, DynamicObject>> entryinv = invinfo.entrySet().iterator();
            while (entryinv.hasNext()) {
                Map.Entry<Object, DynamicObject> entry = entryinv.next();
                // A record created by orgId replaces whatever was stored; records from other orgs
                // only fill an empty slot. Example: a record from another org followed by one from
                // orgId leaves orgId's group and inventory id.
                Long matid=entry.getValue().getLong("masterid.id");
                //库存基础物料信息等参数去默认库存组织
                if (MatAndGrp.get(matid)!=null && !orgId.equals(entry.getValue().getLong("createorg.id")))
                       continue;
                MatAndGrp.put(matid,entry.getValue().getLong("manustrategygroup.id"));
                for (MatinvInfo matinvInfo: bomMatLst) {
                	if (matid.equals(matinvInfo.getMatid()))
                		matinvInfo.setInvinfoid(entry.getValue().getLong("id"));
                }
            }
            // With no inventory record carrying a group, the rows keep "A" and get no strategy.
            if (MatAndGrp.isEmpty())
                return;
            //组和策略
            QFilter qf = new QFilter("id", "in", MatAndGrp.values());
            //查询需方制造策略组的制造策略详情
            Map<Long, Integer> grpAndPriority=new HashMap<Long, Integer>(100);
            Map<Long, Long> grpAndManustrategy=new HashMap<Long, Long>(100);

            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
                    "SetOffCommonUtil-getbd_manugrp",
                    "bd_manustrategygroup",
                    "id,entryentity.manustrategy,entryentity.priority,entryentity.manustrategy.requiretype",
                    new QFilter[] { qf }, null)
            ) {
                for (Row data : queryDataSet) {
                    Integer priority = data.getInteger("entryentity.priority");
                    Long grpid=data.getLong("id");
                    // -9999 is the starting floor and the comparison is strict, so the first of
                    // several equal-priority entries is kept, unlike the >= used in the
                    // single-material getManustrategyNew.
                    Integer bestPriority = grpAndPriority.getOrDefault(grpid, -9999);

                    if (priority > bestPriority) {
                        grpAndManustrategy.put(grpid, data.getLong("entryentity.manustrategy"));
                        grpAndPriority.put(grpid, priority);
                    }
                }
            }
            if (grpAndManustrategy.isEmpty())
                return;
            Map<Long, DynamicObject> ManuAndRequire=new HashMap<Long, DynamicObject>(100);
            DynamicObjectCollection manustrategy = QueryServiceHelper.query("bd_manustrategy",
                    "id,requiretype,requiretype.demandoffset", new QFilter[]{new QFilter("id", "in", grpAndManustrategy.values())});
            for (DynamicObject item:manustrategy) {
            	ManuAndRequire.put(item.getLong("id"),item);
            }
            if (ManuAndRequire.isEmpty())
                return;
            Iterator<Map.Entry<Long, Long>> matits = MatAndGrp.entrySet().iterator();
            while (matits.hasNext()) {
                Map.Entry<Long, Long> matitem = matits.next();
                Long manustrategyId = grpAndManustrategy.get(matitem.getValue());
                if (manustrategyId == null) continue;
                DynamicObject reqtype = ManuAndRequire.get(manustrategyId);
                if (reqtype != null) {
                	for (MatinvInfo matinvInfo: bomMatLst) {
                		Long matid=matitem.getKey();
                		if (matid.equals(matinvInfo.getMatid())) {
                		  // Rows marked "D" by a plan (istakefather) still receive a requirement
                		  // type and strategy, but keep their mode.
                		  matinvInfo.setReqtypeid(reqtype.getLong("requiretype"));
                          matinvInfo.setManustrategyid(reqtype.getLong("id"));
                          //已经被设置了独立需求的不处理
                          if (!matinvInfo.isIstakefather())
                        	  matinvInfo.setDemandoffset(reqtype.getString("requiretype.demandoffset"));
                        }
                    }
                }
            }
        }
    }
    /***
     * 设置当前物料下的所有组件不冲减
     * */
    public static void dealBomNotSetoffMat(List<MatinvInfo> bomMatLst,Long pid,String longno,int level)
    {
    	// Walks the BOM rows below pid depth-first, up to ten levels, forcing demandoffset "A" on
    	// descendants. Direct children at level 0 keep their mode, and one marked "D" is not
    	// descended into. Below level 0 each row has just been set to "A", so the walk continues.
    	// longno restricts the walk to one branch: a child's long number must contain it.
    	for (MatinvInfo matinvInfo: bomMatLst) {
    		if (matinvInfo.getParentmatid().equals(pid)) {
    			Long cid=matinvInfo.getMatid();
    			//非一级取数顶级路径相同的物料
    			if ("".equals(longno) || matinvInfo.getLongno().indexOf(longno)>=0) {
    				// Example: the top call with longno "" takes a child with long number "3" and
    				// skips "3-1"; that row is reached later through its parent, where "3-1"
    				// contains "3".
    				if  ("".equals(longno) && matinvInfo.getLongno().split("-").length>=2)
        				continue;
        			if (level>0)
        				matinvInfo.setDemandoffset("A");
        			if (level<10  && cid>0) {
        				String demandoffset = matinvInfo.getDemandoffset();
        				int clevel=level+1;
        				//非独立需求时才走冲减集合
        				 if ("D".equals(demandoffset)) {
                            continue;
                        }
                         dealBomNotSetoffMat(bomMatLst,cid,matinvInfo.getLongno(),clevel);
        			}
        		}
    		}
          }
     }

    //处理物料提前期
    public static void dealMatAheadofday(List<MatinvInfo> bomMatLst,
            Long pid,
            Integer aheadday,String longno,int level) {
                    // Propagates lead-time days down the BOM under pid. Each child gets aheadday
                    // plus its fixed lead time when leadtimetype is "A" and that time is positive,
                    // stored through setDaysBefore when above 0. Only children in mode "D" pass
                    // the accumulated days further down, up to ten levels, with the same
                    // long-number branch rule as dealBomNotSetoffMat. Example: aheadday 2 and a
                    // child with fixed 3 give 5; that "D" child's own child with fixed 4 gets 9.
                    for (MatinvInfo matinvInfo:bomMatLst) {
                            if (matinvInfo.getParentmatid().equals(pid)) {
                                    Long cid=matinvInfo.getMatid();
                                    //非一级取数顶级路径相同的物料
                                    if ("".equals(longno) || matinvInfo.getLongno().indexOf(longno)>=0) {
                                            if  ("".equals(longno) && matinvInfo.getLongno().split("-").length>=2)
                                                continue;
                                        if (level<10  && cid>0) {
                                                String stype=matinvInfo.getLeadtimetype();
                                                Integer fixedleadtime=matinvInfo.getFixedleadtime();
                                                int tmpday=aheadday;
                                                //固定数天的情况下提前期多长
                                                if ("A".equals(stype) && fixedleadtime>0)
                                                        tmpday=tmpday+fixedleadtime;
                                                if (tmpday>0)
                                                        matinvInfo.setDaysBefore(tmpday);
                                               //提前期只累加到冲减 与冲减中断方法一致
                                        		if ("D".equals(matinvInfo.getDemandoffset())) {
                                                       int clevel=level+1;
                                                       dealMatAheadofday(bomMatLst,cid,tmpday,matinvInfo.getLongno(),clevel);
                                        		}
                                        }
                                    }
                            }
                    }
    }
    /*
     * 批量保存物料对应的规划范围
     * */
    public static Map<String, Long> getPlanScope(Set<Long> matids,Long orgid,Set<Long> bomsupplyorgids,Set<Long> bomwarehouseids,Set<String> planModes,Map<String, Long> MatandPlanscope,Map<Long, String> mat2bomOrgWarehouseMap) {
    	// Fills MatandPlanscope ("matid;;orgid" → plan scope id) for many materials and returns
    	// the same map. Each material's supply org#warehouse pair comes from its info source: A
    	// the BOM pair from mat2bomOrgWarehouseMap, B the record's own pair, C the production
    	// version, D the record's pair replaced by the version pair when a version exists. A scope
    	// row is accepted only when its pair equals the material's pair and its scope is not 0.
    	// Materials still unmatched get the org's warehouse-type (type A) scope, if one exists.
    	Set<Long> allMatIds=new HashSet<>(matids);
    	QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
    	QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",orgid);
    	QFilter materialFilter = new QFilter("masterid.id", "in", matids);
    	Set<Long> suporgids=new HashSet<>(4);
    	Set<Long> warids=new HashSet<>(4);
    	Set<Long> mversionMatIds=new HashSet<>(4);
    	Set<Long> mftMatIds=new HashSet<>(4);
    	//物料==》供应组织#仓库
    	Map<Long, String> mat2orgwarehouseMap=new HashMap<>(4);
    	Map<Object, DynamicObject> mftinfoMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
    	"id,masterid.id,supplyorgunitid,warehouse,createorg,invinfosrc", new QFilter[]{idFilter,materialFilter,statusFilter, enableFilter});
    	for (DynamicObject mftobj:mftinfoMap.values()) {
    		// Records without an info source are skipped and not added to mftMatIds, so they can
    		// only get the fallback scope.
    		if (mftobj.getString("invinfosrc")==null)
    			continue;
    		Long matid=mftobj.getLong("masterid.id");
    		mftMatIds.add(matid);
    		DynamicObject suporgobj=mftobj.getDynamicObject("supplyorgunitid");
    		DynamicObject warehouseobj=mftobj.getDynamicObject("warehouse");
    		switch (mftobj.getString("invinfosrc")) {
                case "A":
                    // These sets only narrow the query. The exact pair check further down decides
                    // per material, so adding every BOM org and warehouse is enough here.
                    suporgids.addAll(bomsupplyorgids);
                    warids.addAll(bomwarehouseids);
                    mat2orgwarehouseMap.put(matid, mat2bomOrgWarehouseMap.get(matid));
                    break;
                case "B":
                    if (suporgobj!=null && warehouseobj!=null) {
                    	suporgids.add(suporgobj.getLong("id"));
                    	warids.add(warehouseobj.getLong("id"));
                    	mat2orgwarehouseMap.put(matid, suporgobj.getLong("id")+"#"+warehouseobj.getLong("id"));
                    }
                    break;
                case "C":
                	mversionMatIds.add(matid);
                	break;
                case "D":
                	mversionMatIds.add(matid);
                	if (suporgobj!=null && warehouseobj!=null) {
                		suporgids.add(suporgobj.getLong("id"));
                		warids.add(warehouseobj.getLong("id"));
                		mat2orgwarehouseMap.put(matid, suporgobj.getLong("id")+"#"+warehouseobj.getLong("id"));
                	}
                	break;
                default:
                	break;
    		}
    	}
    	//生产版本上的供应组织和仓库
    	handleManuversion(mversionMatIds,suporgids,warids,orgid,mat2orgwarehouseMap);
    	// handleManuversion has just run, so version pairs have overwritten record pairs for
    	// source D. Without at least one org and one warehouse no scope row can match, so all
    	// materials go to the fallback.
    	if (suporgids.size()>0 && warids.size()>0) {
    		QFilter qfscop = new QFilter("material", "in", mftMatIds);
    		qfscop.and(new QFilter("entrymatplanscop.plantype", "in", planModes));
    		qfscop.and(new QFilter("entrymatplanscop.supplier_org", "in", suporgids));
    		qfscop.and(new QFilter("entrymatplanscop.supplier_warehouse", "in", warids));
    		qfscop.and(statusFilter);
    		qfscop.and(enableFilter);
    		DataSet planscopeobjs=QueryServiceHelper.queryDataSet(SetOffCommonUtil.class.getName(),"msplan_matplanscop",
    				"id,material,entrymatplanscop.planscope,entrymatplanscop.supplier_org,entrymatplanscop.supplier_warehouse", qfscop.toArray(), null);
    		try {
    			for (Row planscopeobj:planscopeobjs) {
    				Long scopeid=planscopeobj.getLong("entrymatplanscop.planscope");
    				Long matid=planscopeobj.getLong("material");
    				Long suporg=planscopeobj.getLong("entrymatplanscop.supplier_org");
    				Long warid=planscopeobj.getLong("entrymatplanscop.supplier_warehouse");
    				String suporgwar=suporg+"#"+warid;
    				//规划范围的供应组织仓库与物料的一致才使用
    				if (!scopeid.equals(0L) && suporgwar.equals(mat2orgwarehouseMap.get(matid))) {
    					// Example: a material mapped to "10#20" accepts a scope row with supplier
    					// org 10 and warehouse 20 and leaves allMatIds; rows for other pairs are
    					// ignored.
    					MatandPlanscope.put(matid+";;"+orgid, scopeid);
    					allMatIds.remove(matid);
    				}
    			}
    		}finally {
    			if (planscopeobjs != null) {
    				planscopeobjs.close();
    			}
    		}
    	}
    	if (!allMatIds.isEmpty()) {
    		//未匹配的物料取组织下的工厂分仓规划范围
    		QFilter qfpscope = new QFilter("planscope.type", "=", "A");
    		qfpscope.and(new QFilter("invorg", "=", orgid));
    		// A single warehouse-type scope for the org is applied to every unmatched material;
    		// with none, those materials get no entry.
    		DynamicObject parentscope=BusinessDataServiceHelper.loadSingleFromCache("msplan_planscope_whs", "planscope",qfpscope.toArray());
    		if (parentscope!=null) {
    			Long scopeid=parentscope.getLong("planscope.id");
    			if (!scopeid.equals(0L)) {
    				for (Long matid:allMatIds) {
    					MatandPlanscope.put(matid+";;"+orgid, scopeid);
    				}
    			}
    		}
    	}
    	return MatandPlanscope;
    }
    /*
     * 保存物料对应的规划范围
     * */
    public static Map<String, Long> getPlanScope(Long matid,Long orgid,Long bomsupplyorg,Long bomwarehouse,String planMode,Map<String, Long> MatandPlanscope) {
    	/*
    	 * A=工厂分仓
    	 * */

    	StringBuilder skey = new StringBuilder();
    	// Single-material form keyed "matid;;orgid". It returns at once when the key already
    	// exists. Otherwise it resolves the supply org and warehouse from the info source (A the
    	// passed BOM pair, B the record pair, C the version, D the version or else the record
    	// pair) and looks up a matching scope for planMode. It falls back to the org's
    	// warehouse-type scope. Nothing is stored when both lookups give 0.
    	skey.append(matid);
    	skey.append(";;");
    	skey.append(orgid);

    	if (MatandPlanscope.containsKey(skey.toString()))
    	   return  MatandPlanscope;

    	QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
    	QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",orgid);
    	QFilter materialFilter = new QFilter("masterid.id", "=", matid);
    	Long suporg=0L,warid=0L;
    	Map<Object, DynamicObject> mftinfo = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
    	"id,masterid.id,supplyorgunitid,warehouse,createorg,invinfosrc", new QFilter[]{idFilter,materialFilter,statusFilter, enableFilter});

    	DynamicObject mftobj=mftinfo.isEmpty() ? null : mftinfo.values().iterator().next();
    	//物料生产信息这个只能获取一个物料信息
    	if (mftobj!=null && mftobj.getString("invinfosrc")!=null) {
    		switch (mftobj.getString("invinfosrc")) {
                case "A":
                    suporg=bomsupplyorg;
                    warid=bomwarehouse;
                    break;
                case "B":
                    DynamicObject suporgobj=mftobj.getDynamicObject("supplyorgunitid");
                    if (suporgobj!=null)
                    	suporg=suporgobj.getLong("id");
                    DynamicObject warehouseobj=mftobj.getDynamicObject("warehouse");
                    if (warehouseobj!=null)
                    	warid=warehouseobj.getLong("id");
                    break;
                case "C":
                	DynamicObject verinfo=getManuversion(matid,orgid);
                	if (verinfo!=null) {
                		suporg=verinfo.getLong("suporg");
                        warid=verinfo.getLong("warid");
                	}
                	break;
                case "D":
                	DynamicObject verinfox=getManuversion(matid,orgid);
                	if (verinfox==null) {
                		 DynamicObject suporgobj2=mftobj.getDynamicObject("supplyorgunitid");
                         if (suporgobj2!=null)
                         	suporg=suporgobj2.getLong("id");
                         DynamicObject warehouseobj2=mftobj.getDynamicObject("warehouse");
                         if (warehouseobj2!=null)
                         	warid=warehouseobj2.getLong("id");
                	}else {
                		suporg=verinfox.getLong("suporg");
                        warid=verinfox.getLong("warid");
                	}
                	break;
    		}
    	}
    	//存在默认仓库 那么对应的仓库上必须存在对应的规划范围
    	//已经被设置了独立需求的的规划范围也要取一下
    	Long scopeid=0L;
    	// The specific lookup needs both org and warehouse to be positive; otherwise scopeid stays
    	// 0 and only the fallback runs.
    	if (suporg>0 && warid>0) {
    		QFilter qfscop = new QFilter("material", "=", matid);
    		qfscop.and(new QFilter("entrymatplanscop.plantype", "=", planMode));
    		qfscop.and(new QFilter("entrymatplanscop.supplier_org", "=", suporg));
    		qfscop.and(new QFilter("entrymatplanscop.supplier_warehouse", "=", warid));
    		qfscop.and(statusFilter);
    		qfscop.and(enableFilter);
    		DynamicObject planscopeobj=QueryServiceHelper.queryOne("msplan_matplanscop", "id,entrymatplanscop.planscope", qfscop.toArray());
    		if (planscopeobj!=null) {
    			scopeid=planscopeobj.getLong("entrymatplanscop.planscope");
    			if (!scopeid.equals(0L)) {
    				MatandPlanscope.put(skey.toString(), scopeid);
        		}
    		}
    	}

    	if (scopeid.equals(0L)) {
    		//检索组织下的工厂分仓 的规划范围有n个 按  父类属性全部使用
        	QFilter qfpscope = new QFilter("planscope.type", "=", "A");
        	qfpscope.and(new QFilter("invorg", "=", orgid));
        	DynamicObject parentscope=QueryServiceHelper.queryOne("msplan_planscope_whs", "planscope",qfpscope.toArray());
        	if (parentscope!=null) {
        		scopeid=parentscope.getLong("planscope");
        		if (!scopeid.equals(0L)) {
        			MatandPlanscope.put(skey.toString(), scopeid);
        		}
        	}
    	}
    	return MatandPlanscope;
   }

    /***
     *取得物料的生产版本信息
     */
    public static DynamicObject getManuversion(Long matid,Long orgid) {
    	 // Returns the first audited, enabled production version of the material created in orgid,
    	 // with supply stock org and warehouse aliased as suporg and warid; null when there is
    	 // none.
    	 QFilter statusFilter = new QFilter("status", "=", "C");
		 QFilter enableFilter = new QFilter("enable", "=", "1");
		 QFilter qfver = new QFilter("material.masterid.id", "=", matid);
		 qfver.and(new QFilter("createorg", "=", orgid));
		 qfver.and(statusFilter);
		 qfver.and(enableFilter);
		 return QueryServiceHelper.queryOne("pdm_manuversion", "id,supstockorgid suporg,supwarehouseid warid", qfver.toArray());
    }

    //根据生产版本记录物料对应的供应组织和仓库
    public static void handleManuversion(Set<Long> mversionMatIds,Set<Long> suporgids,Set<Long> warids,Long orgid,Map<Long,String> mat2orgwarehouseMap ) {
    	 // Adds every matching version's supply org and warehouse to the caller's filter sets and
    	 // records matid → "org#warehouse" in the caller's map. When a material has several
    	 // versions, the last row read wins. The dataset is closed in finally.
    	 QFilter statusFilter = new QFilter("status", "=", "C");
		 QFilter enableFilter = new QFilter("enable", "=", "1");
    	 QFilter qfver = new QFilter("material.masterid", "in", mversionMatIds);
		 qfver.and(new QFilter("createorg", "=", orgid));
		 qfver.and(statusFilter);
		 qfver.and(enableFilter);
		 DataSet dataSet=QueryServiceHelper.queryDataSet(SetOffCommonUtil.class.getName(),"pdm_manuversion", "id,material.masterid,supstockorgid suporg,supwarehouseid warid", qfver.toArray(), null);
		 try {
			 while (dataSet.hasNext()) {
				 Row row=dataSet.next();
				 Long matid=row.getLong("material.masterid");
				 Long suporg=row.getLong("suporg");
				 Long warid=row.getLong("warid");
				 //对应物料的供应组织仓库集合
				 suporgids.add(suporg);
				 warids.add(warid);
				 mat2orgwarehouseMap.put(matid, suporg+"#"+ warid);
			 }
       }finally {
           if(dataSet != null) {
               dataSet.close();
           }
       }

    }

    /**
     * Adds cycle days (A), weeks (B) or months (C) to the start's calendar day and returns
     * midnight of the result in the default zone, so the time of day is dropped. Adding months
     * clamps to the last valid day, so the 31st plus one month lands on the 30th or at the end of
     * February. Other types throw IllegalArgumentException.
     */
    public static   Date calculateEndDate(Date startDate,String cycleType,int cycle) {
   	 LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
   	 LocalDate endLocalDate;
   	 switch (cycleType) {
         case "A":
         	//天
         	endLocalDate = startLocalDate.plusDays(cycle);
             break;
         case "B":
         	//周
             endLocalDate = startLocalDate.plusWeeks(cycle);
             break;
         case "C":
         	//月
             endLocalDate = startLocalDate.plusMonths(cycle);
             break;
         default:
             throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的周期类型: %s","SetOffCommonUtil_22", "mmc-mds-common", new Object[0]), cycleType));
     }
   	 return Date.from(endLocalDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
    //根据周期和类型获取日期
    public static   Date getStarDate(Date date,String cycleType) {
       	 // Start of the period containing date, at midnight: A the day itself, B the Monday of its
       	 // week, C the 1st of its month, D the first day of its quarter. Example for B: a
       	 // Wednesday (3) goes back 2 days; a Sunday (0, treated as 7) goes back 6.
       	 LocalDate startLocalDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

       	 LocalDate startNewLocalDate = null;
       	 switch (cycleType) {
             case "A":
             	//天
             	 startNewLocalDate= startLocalDate;
                 break;
              case "B":
             	//周
            	 Integer weekDayShort = getWeekDayShort(date);
            	 if (weekDayShort==0) {
            		 weekDayShort=7;
            	 }
            	 startNewLocalDate= startLocalDate.plusDays(-(weekDayShort-1));
                 break;
              case "C":
           	//月
                  startNewLocalDate= startLocalDate.withDayOfMonth(1);
                 break;
              case "D":
              //季度
                  startNewLocalDate= startLocalDate.with(IsoFields.DAY_OF_QUARTER, 1L);
                 break;
              default:
                 throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的周期类型: %s","SetOffCommonUtil_23", "mmc-mds-common", new Object[0]), cycleType));
             }
       	 return Date.from(startNewLocalDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
     }
    //获得日期在周内的天
    public static  Integer getWeekDayShort(Date date) {
		// ISO weekday modulo 7: Monday 1 … Saturday 6, Sunday 0.
		LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		int value = localDate.getDayOfWeek().getValue();
		return value % 7;
    }
	// 计算结束日期跟开始日期之间的天数
	public static long daysBetween(Date startDate, Date endDate) {
			// Whole days between the two instants, truncated toward zero: 36 hours gives 1, and a
			// negative span gives a negative count. A calendar day shortened to 23 hours by a
			// clock change counts as 0.
			long diffMillis = endDate.getTime() - startDate.getTime();
			return TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Maps a date by mode: 7 gives the 1st of the month at midnight, 8 the 15th at midnight, 9 the
	 * last day of the month with the original time of day; any other value returns the date
	 * unchanged. The deprecated getYear/getMonth values go straight back into the matching
	 * constructor, so the year offset cancels out. isMonStarDay is unboxed and must not be null.
	 */
	public static   Date getMonConvDate(Date cDate,Integer isMonStarDay) {
		if(isMonStarDay == 7) {
			return getStarDate(cDate,"C");
		}else if (isMonStarDay == 8) {
            return cutDate(new Date(cDate.getYear(), cDate.getMonth(), 15), 0);
        }else if (isMonStarDay == 9) {
			return getLastDayOfMonth(cDate);
		}else {
			return cDate;
		}
	}

    /**
     * Keeps the time of day. Going to the 1st, adding a month and stepping back one day avoids
     * handling month lengths; February gives 28 or 29.
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        //先置为当月1号 再加一个月减一天
        cal.set(Calendar.DAY_OF_MONTH,1);
        cal.add(Calendar.MONTH,1);
        cal.add(Calendar.DATE,-1);
        return cal.getTime();
     }
    /**
     * Returns the previous calendar day at midnight in the default zone.
     */
    public static   Date subOneDay(Date date) {
    	 LocalDate localDate=date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    	 LocalDate previousDay=localDate.plusDays(-1);
    	 return Date.from(previousDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Adds stepDescription to labels and reports value under metric number with the current time.
     * The caller's map is modified; null creates a new map. Reporting errors are logged, never
     * thrown, so a metrics failure cannot interrupt the calling run.
     */
    public static void bizMetrics(String bizDescription, Map<String, String> labels, double value,String number) {
        if(labels==null) {
            labels=new HashMap<>(8);
        }
        labels.put("stepDescription",bizDescription);
        try {
            BizMetricsServiceHelper.bizMetrics(number,new Date(),labels,value);
        } catch (Exception e) {
            logger.error("CPS bizMetrics error ",e);
        }
    }
}
