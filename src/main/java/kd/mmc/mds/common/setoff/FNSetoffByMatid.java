/*
 * Runs demand/supply setoff for a setoff log. Each tool named in the log runs its settings in
 * order. Each setting clears its old request, provider and report rows, collects material ids and
 * feeds them to FNTask in batches, then runs a BOM pass and backs up the result. Matching pairs
 * request records with provider records that share a dimension key and fall inside a date window
 * taken from the setting's order; every pairing or leftover becomes an FNSetOffList saved to
 * mds_fnreport. The field fieldSetList is rebuilt by setOffByMatidlst2 and setOffByBomMain and
 * read by the selector and value builders they call, while AddtoolSpeed appends progress and step
 * results to the log.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.fntask.FNTask;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

/**
 * One instance keeps fieldSetList between calls, so the selector and value builders use whatever
 * list the latest setOffByMatidlst2 or setOffByBomMain loaded on that instance. Calls that share
 * an instance also share that list.
 */
public class FNSetoffByMatid {
    /**
     * Column names shared by provider rows and aliased report rows: billentryid is the entry id
     * that links a row to its BOM component list, materiel is the material, and recorddate is the
     * date that decides ordering and date windows.
     */
    private static final String        BILLENTRYID = "billentryid";
    private static final String        RPMATERIEL = "materiel";
    private static final String        RECORDDATE = "recorddate";
    private static final Log logger = LogFactory.getLog(FNSetoffByMatid.class);

    /**
     * Starts empty and is replaced by SetOffCommonUtil.buildSetoffFieldSet() at the start of
     * setOffByMatidlst2 and before the report queries in setOffByBomMain. While it is empty, the
     * selector builders and field-set copiers add no extra columns or values.
     */
    private List<SetoffFieldSet>       fieldSetList = new ArrayList<>();

    /**
     * Runs the whole log with data version 0. Because 0 is not greater than 0, each setting falls
     * back to its own dataver field in setOffByOneSet2.
     */
    public boolean setOff(DynamicObject setoffLog) {
        return setOff2(setoffLog, 0L);
    }
    
    /**
     * Drives one log: marks it started, runs each distinct tool through setOffByOntool2, then
     * reloads the log and stamps end time, elapsed minutes, 100 percent progress and a final
     * status. It always returns true; problems show only as log entries and as execstat D.
     */
    public boolean setOff2(DynamicObject setoffLog, Long dateverid) {
    		DynamicObjectCollection entrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
    		Date startdate = new Date();
    		// The start date and status B are saved before any tool runs, so the stored log shows
    		// the run as started while the nested calls append their own entries.
    		setoffLog.set("startdate", startdate);
    		setoffLog.set("execstat", "B");
    		SaveServiceHelper.save(new DynamicObject[]{setoffLog});
    		// Each setting's progress share is ceil(100 / (settings × 10)). For example, 3
    		// settings give maxper 30 and pre = ceil(3.33) = 4. With no settings the division is
    		// by 0.0, which gives infinity, and the int cast turns that into Integer.MAX_VALUE;
    		// AddtoolSpeed caps any progress above 100.
    		int maxper = getCursize(setoffLog);
    		maxper = maxper * 10;
    		int pre = (int) Math.ceil(100d / maxper);
    		// Tool ids already run in this call are kept here, so a tool that appears on several
    		// log entries runs only once.
    		List<Long> toolidlst = new ArrayList<Long>();
    		for (DynamicObject item : entrys) {
    			DynamicObject tool = item.getDynamicObject("setoffid");
    			// An entry with no tool writes a failure entry, and the failure text makes
    			// AddtoolSpeed set execstat D. The break then ends the loop, so the entries after
    			// it are not processed.
    			if(tool == null) {
    				AddtoolSpeed(setoffLog, ResManager.loadKDString("未找到正确的预测冲减运算。",
                                    "FNSetoffByMatid_0", "mmc-mds-common", new Object[0]),
                            0L, new Date(), new Date(),
                            ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                                    "mmc-mds-common", new Object[0]),
                            ResManager.loadKDString("操作失败，失败原因：未找到正确的预测冲减运算。",
                                    "FNSetoffByMatid_2", "mmc-mds-common", new Object[0]),
                            0);
    				break;
    			}
    			// Only the first entry for a given tool id runs it; the id is recorded after the
    			// run so that later duplicates are skipped.
    			if (!toolidlst.contains(tool.getLong("id"))) {
    				setOffByOntool2(tool.getLong("id"), setoffLog, pre, dateverid);
    				toolidlst.add(tool.getLong("id"));
    			} 		
    		}
    		// AddtoolSpeed and the nested calls reload and save the log many times. The local
    		// object is older than the stored one, so it is reloaded here; saving it as it was
    		// would drop their log entries and a D status.
    		setoffLog = BusinessDataReader.loadSingle(setoffLog.getPkValue(), setoffLog.getDynamicObjectType());
    		Date enddate = new Date();
    		setoffLog.set("enddate", enddate);
    		// summin holds the run length computed by SetOffCommonUtil.calLastedTime from the
    		// start and end dates set in this method.
    		setoffLog.set("summin", SetOffCommonUtil.calLastedTime(startdate, enddate));
    		setoffLog.set("calculatepro", 100);
    		final String execstat = setoffLog.getString("execstat");
    		// A D status written by any failure entry during the run is kept. Every other status
    		// is replaced by A.
    		if (!"D".equals(execstat)) {
    			setoffLog.set("execstat", "A");
    		}
    		SaveServiceHelper.save(new DynamicObject[]{setoffLog});
    		return true;
    }

    /**
     * Runs one tool with data version 0, so each of its settings uses its own dataver.
     */
    public boolean setOffByOntool(Long setofftoolid, DynamicObject setoffLog, int per) {
        return setOffByOntool2(setofftoolid, setoffLog, per, 0L);
    }
    
    /**
     * Loads the tool and runs each setting in its entryentity rows in order, wrapping every
     * setting with start and end log entries. It always returns true whatever the settings return.
     */
    public boolean setOffByOntool2(Long setofftoolid, DynamicObject setoffLog, int per, Long dataverid) {
    		//冲减器
        DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(setofftoolid,
                "mds_setofftool");
        String toolname = setofftool.getString("name");
        // Start entries and per-setting entries pass -1, so they add no progress. Only the closing
        // entry below adds per × the number of settings.
        AddtoolSpeed(setoffLog,
                String.format(ResManager.loadKDString("开始冲减冲减器“%s”。",
                        "FNSetoffByMatid_42", "mmc-mds-common", new Object[0]),
                        toolname),
                0L, new Date(), new Date(),
                ResManager.loadKDString("开始", "FNSetoffByMatid_4",
                        "mmc-mds-common", new Object[0]),
                "", -1);
        DynamicObjectCollection setenrys = setofftool.getDynamicObjectCollection("entryentity");
        for (DynamicObject setid : setenrys) {
            String setname = setid.getDynamicObject("setid").getString("name");
            AddtoolSpeed(setoffLog,
                    String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。",
                            "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]),
                            setname),
                    0L, new Date(), new Date(),
                    ResManager.loadKDString("开始", "FNSetoffByMatid_4",
                            "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("开始冲减设置：%s。",
                            "FNSetoffByMatid_32", "mmc-mds-common", new Object[0]),
                            setname),
                    -1);
            // The boolean result is ignored, so a failed or skipped setting does not stop the
            // tool's remaining settings. A failure is visible only through its log entry and
            // execstat D.
            setOffByOneSet2(setid.getDynamicObject("setid").getLong("id"), setoffLog, setofftool, per, dataverid);
            AddtoolSpeed(setoffLog,
                    String.format(ResManager.loadKDString("结束冲减“%s”冲减设置。",
                            "FNSetoffByMatid_33", "mmc-mds-common", new Object[0]),
                            setname),
                    0L, new Date(), new Date(),
                    ResManager.loadKDString("结束", "FNSetoffByMatid_9",
                            "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("结束冲减设置：%s。",
                            "FNSetoffByMatid_34", "mmc-mds-common", new Object[0]),
                            setname),
                    -1);
        }
        // The closing entry adds per for every setting of the tool; for example, per 4 and 3
        // settings add 12 points, capped at 100 by AddtoolSpeed.
        AddtoolSpeed(setoffLog,
                String.format(ResManager.loadKDString("结束冲减器“%s”的冲减。",
                        "FNSetoffByMatid_35", "mmc-mds-common", new Object[0]),
                        toolname),
                0L, new Date(), new Date(),
                ResManager.loadKDString("结束", "FNSetoffByMatid_9",
                        "mmc-mds-common", new Object[0]),
                "", per * setenrys.size());
        return true;
    }

    /**
     * Runs one setting with data version 0, so the setting's own dataver is used.
     */
    public boolean setOffByOneSet(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per) {
        return setOffByOneSet2(setoffsetid, setoffLog, setofftool, per, 0L);
    }
    
    /**
     * Runs one setting end to end. It resolves the data version, checks that the setting is not
     * already claimed and is active, claims it by writing the log id into planid, then collects
     * materials and deletes the setting's old rows. It then feeds materials to FNTask in batches,
     * runs the BOM pass and backs up. Each failure writes a log entry, clears jobid and planid,
     * and returns false; success returns true.
     */
    public boolean setOffByOneSet2(Long setoffsetid, DynamicObject setoffLog, DynamicObject setofftool, int per, Long erpDateid) {
		//冲减设置
		DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setoffsetid, "mds_setoffsetting");
		// A positive erpDateid from the caller overrides the setting; otherwise the setting's
		// dataver id is used, and 0 when none is set.
		Long mrpdateid = 0L;
		if(erpDateid.compareTo(0L) > 0) {
			mrpdateid = erpDateid;
		}
		else {
			DynamicObject mrpdate = setoffset.getDynamicObject("dataver");
			if(mrpdate != null) {
				mrpdateid = mrpdate.getLong("id");
			}
		}
		String setname = setoffset.getString("name");
        // planid holds the id of the log that claimed the setting. When it already equals this
        // log's id, the method returns true at once and writes no log entry.
        String planid = setoffset.getString("planid");
        String xplanid = String.valueOf(setoffLog.getPkValue());
        if (planid.equals(xplanid)) {
            return true;
        }
        // Only a setting with status C and enable 1 runs. Any other combination writes a failure
        // entry carrying per × 9 progress and returns false.
        if (!("C".equals(setoffset.getString("status")) && "1".equals(setoffset.getString("enable")))) {
            AddtoolSpeed(setoffLog,
                    String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。",
                            "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]),
                            setname),
                    0L, new Date(), new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                            "mmc-mds-common", new Object[0]),
                    ResManager.loadKDString("操作失败，失败原因：冲减设置未审核或已禁用。",
                            "FNSetoffByMatid_12", "mmc-mds-common", new Object[0]),
                    per * 9);
            return false;
        }
        // A non-empty planid names another log. If the task that SetOffCommonUtil.getTaskIsWork
        // checks for that id reports true, this run skips the setting and records a failure.
        if (!"".equals(setoffset.getString("planid"))) {
            Long llogid = 0L;
            try {
                // A planid that is not numeric becomes 0 and is logged as a warning, and the
                // running check is then made for id 0.
                llogid = Long.valueOf(setoffset.getString("planid"));
            } catch (Exception ex) {
            	llogid = 0L;
            	logger.warn(ex);
            }
            if (SetOffCommonUtil.getTaskIsWork(llogid)) {
                AddtoolSpeed(setoffLog,
                        String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。",
                                "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]),
                                setname),
                        0L, new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                                "mmc-mds-common", new Object[0]),
                        ResManager.loadKDString("操作失败，失败原因：冲减设置正在运行中，本次跳过。",
                                "FNSetoffByMatid_13", "mmc-mds-common", new Object[0]),
                        per * 9);
                return false;
            }
        }
        // The setting must name a setofforder. Without one, or when loading the order or claiming
        // the setting throws, the setting fails with the order-read message.
        DynamicObject setofforder = setoffset.getDynamicObject("setofforderid");
        DynamicObject setseq = null;
        if (setofforder != null) {
        	try {
        		setseq = BusinessDataServiceHelper.loadSingle(setofforder.getPkValue(), "mds_setofforder");
        		// The claim (planid = this log's id, jobid cleared) is written only after the
        		// order loads, and every later failure path resets both fields to empty.
        		updateSetbill(setoffset, "", xplanid);
        	}
        	catch (Exception ex) {
        		AddtoolSpeed(setoffLog,
                        String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。",
                                "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]),
                                setname),
                        0L, new Date(), new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                                "mmc-mds-common", new Object[0]),
                        ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。",
                                "FNSetoffByMatid_14", "mmc-mds-common", new Object[0]),
                        per * 9);
                return false;
        	}
        } else {
            AddtoolSpeed(setoffLog,
                    String.format(ResManager.loadKDString("开始冲减‘%s’冲减设置。",
                            "FNSetoffByMatid_31", "mmc-mds-common", new Object[0]),
                            setname),
                    0L, new Date(), new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                            "mmc-mds-common", new Object[0]),
                    ResManager.loadKDString("操作失败，失败原因：读取冲减顺序失败。",
                            "FNSetoffByMatid_14", "mmc-mds-common", new Object[0]),
                    per * 9);
            return false;
        }
        //物料解析
        Long icount = 0L;
        Date aDate = new Date();
        // Fallback source of material ids: every material in basedata with status C and enable 1.
        String enabledMaterialSql = "select fid from T_BD_Material where fstatus='C' and fenable='1' ";
        List<Long> idList = new ArrayList<>(1000);
        
        // The flag is passed to BillFieldChange.getSetoffProMat and changes how supply-side
        // materials are gathered.
        boolean isnewpmcalc = setoffset.getBoolean("isnewpmcalc");
        // Maps a setting entry id to the materials allowed for that entry. Only the fallback
        // branch below fills it; otherwise it stays empty, every per-entry lookup in
        // setOffByMatidlst2 returns null, and every batch material is kept.
        Map<Long, Set<Long>> manumasterids = new HashMap<Long, Set<Long>>(1000);
        Set<Long> setoffReqMat = new HashSet<Long> (1000);
        Set<Long> setoffProMat = new HashSet<Long> (1000);
        try {
	        try {
		        // Normal path: demand materials then supply materials from BillFieldChange are
		        // appended to idList. A material found on both sides appears twice; only the
		        // batching branch further down removes repeats.
		        setoffReqMat = BillFieldChange.getSetoffReqMat(setoffset);
		        setoffProMat = BillFieldChange.getSetoffProMat(setoffset, isnewpmcalc);
		        idList.addAll(setoffReqMat);
		        idList.addAll(setoffProMat);
	        }
	        catch(Exception ex) {
	        	// Any exception from the two BillFieldChange calls switches to the fallback. The
	        	// per-entry policy map comes from SetOffCommonUtil.getPolicymatidlst and idList
	        	// becomes every enabled material from the basedata query.
	        	manumasterids = SetOffCommonUtil.getPolicymatidlst(setoffset, mrpdateid);
		        idList =  DB.query(DBRoute.basedata, enabledMaterialSql, resultSet -> {
		        	List<Long> ret = new LinkedList<>();
		        	
		        	while (resultSet.next()) {
		            	ret.add(resultSet.getLong(1));
		        	}
		        	
		        	return ret;
	        	});
		        
	        }
	        // icount is still 0 here, so the logged data count is 0. Success adds per to the
	        // progress.
	        AddtoolSpeed(setoffLog,
	                ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15",
	                        "mmc-mds-common", new Object[0]),
	                icount, aDate, new Date(),
	                ResManager.loadKDString("成功", "FNSetoffByMatid_16",
	                        "mmc-mds-common", new Object[0]),
	                ResManager.loadKDString("获取参与冲减的所有物料。",
	                        "FNSetoffByMatid_17", "mmc-mds-common", new Object[0]),
	                per);
       }
       catch(Exception ex) {
            // Failure while collecting materials logs the exception message, adds per × 9
            // progress, and releases the setting's claim before returning false.
            AddtoolSpeed(setoffLog,
                    ResManager.loadKDString("获取物料数据。", "FNSetoffByMatid_15",
                            "mmc-mds-common", new Object[0]),
                    icount, aDate, new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                            "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("操作失败，失败原因：%s。",
                            "FNSetoffByMatid_36", "mmc-mds-common", new Object[0]),
                            ex.getMessage()),
                    per * 9);
            updateSetbill(setoffset, "", "");
            return false;
      }
        //反冲减
        String execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
        if ("C".equals(execstat)) {
            return false;
        }
        aDate = new Date();
        try {
            // unSetOff deletes this setting's request, provider and report rows, so the batches
            // below rebuild them from scratch. It must run before FNTask writes new rows.
            icount = unSetOff(setoffsetid);
            AddtoolSpeed(setoffLog,
                    ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19",
                            "mmc-mds-common", new Object[0]),
                    icount, aDate, new Date(),
                    ResManager.loadKDString("成功", "FNSetoffByMatid_16",
                            "mmc-mds-common", new Object[0]),
                    ResManager.loadKDString("反冲减当前冲减设置数据。",
                            "FNSetoffByMatid_20", "mmc-mds-common", new Object[0]),
                    per);
        } catch (Exception ex) {
            // A delete failure releases the claim, logs the message with per × 8 progress, and
            // returns false.
            updateSetbill(setoffset, "", "");
            AddtoolSpeed(setoffLog,
                    ResManager.loadKDString("反冲减。", "FNSetoffByMatid_19",
                            "mmc-mds-common", new Object[0]),
                    icount, aDate, new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                            "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_36",
                            "mmc-mds-common", new Object[0]), ex.getMessage()),
                    per * 8);
            return false;
        }
        // Second status checkpoint after the delete and before any new rows are generated.
        execstat = SetOffCommonUtil.getExecStat(setoffLog.getLong("id"));
        if ("C".equals(execstat)) {
            return false;
        }
        //启动冲减
        int maxper = per * 6;
        Long toolid = setofftool.getLong("id");
        // FNTask receives the total material count, the data version, the setting, its order, the
        // log id, the tool id and the per-entry material map; the two null arguments are passed as
        // they are.
        FNTask fn = new FNTask(maxper, idList.size(),mrpdateid, setoffset, setseq,
                (Long) setoffLog.getPkValue(), toolid, null, null, manumasterids);
        // getRuncount gives the batch size used below to cut idList into chunks.
        String taskid = fn.taskid();
        int setoffcount = fn.getRuncount();
        try {
            // The task id is stored on the log and as the setting's jobid, next to the planid that
            // claims it for this log.
            SetOffCommonUtil.updateTaskid(setoffLog.getLong("id"), taskid);
            updateSetbill(setoffset, taskid, xplanid);
            List<Long> armatid = new ArrayList<>(setoffcount);
            
            // When there are more materials than one batch holds, the ids are expanded and
            // chunked. Each new material is added with its related ids from getPidlist. Once the
            // chunk passes the batch size, planning materials from SetOffCommonUtil.getPlanMat not
            // queued yet are appended and the chunk is handed to FNTask. For example, with a batch size of 100, a
            // chunk that reaches 103 after a material's relations is sent with its planning
            // materials.
            if (idList.size() > setoffcount) {
                Map<Long, List<Long>> hsSub = SetOffCommonUtil.getProductSub(mrpdateid);
                Map<Long, List<Long>> hsSub2 = SetOffCommonUtil.getProductSub2(mrpdateid);
                Set<Long> repeatid = new HashSet<Long>(10000);
                for (Long matid : idList) {
                	// repeatid keeps a material and its related ids from being queued twice across
                	// all chunks.
                	if(!repeatid.add(matid)) {
                		continue;
                	}
                	armatid.add(matid);
                    // hsSub and hsSub2 come from getProductSub and getProductSub2 for the same
                    // data version, and getPidlist merges them into one ordered list.
                    for (Long piditem : getPidlist(matid, hsSub, hsSub2)) {
                    	if(repeatid.add(piditem)) {
                    		armatid.add(piditem);
                    	}
                    }
                    if (armatid.size() > setoffcount) {
                    	Map<Long,Long> planMat = SetOffCommonUtil.getPlanMat(armatid);
                    	for (Long planmatid : planMat.values()) { if (repeatid.add(planmatid)) { armatid.add(planmatid); } }
                        // A copy is handed over because armatid is cleared and reused for the next
                        // chunk right after.
                        fn.setoff(new ArrayList(armatid));
                        armatid.clear();
                    }
                }

            } else {
                // When everything fits into one batch, idList goes in as it is, with no related
                // ids, no planning materials and no removal of repeats.
                armatid.addAll(idList);
            }
            // Sends the last partial chunk, or the whole list in the small case; an empty list is
            // never sent.
            if (!armatid.isEmpty()) {
                fn.setoff(armatid);
            }
            // The BOM pass that follows reads this setting's mds_fnreport rows written during the
            // batches, so it comes after waitForDone.
            fn.waitForDone();
            //使用BOM冲减
            try {
                // A BOM failure releases the claim, logs the raw exception message with per × 8
                // progress, and returns false. The finally block below resets the claim again.
                setOffByBomMain(setoffset, setseq, toolid);
            } catch (Exception ex) {
                updateSetbill(setoffset, "", "");
                AddtoolSpeed(setoffLog,
                        ResManager.loadKDString("数据冲减。",
                                "FNSetoffByMatid_21", "mmc-mds-common", new Object[0]),
                        icount, aDate, new Date(),
                        ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                                "mmc-mds-common", new Object[0]),
                        ex.getMessage(), per * 8);
                return false;
            }
            // Success of the data setoff is logged with -1, so it adds no progress.
            AddtoolSpeed(setoffLog, ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21",
                            "mmc-mds-common", new Object[0]),
                    icount, aDate, new Date(),
                    ResManager.loadKDString("成功", "FNSetoffByMatid_16",
                            "mmc-mds-common", new Object[0]),
                    "", -1);
            aDate = new Date();
            // Copies this setting's data under the log id; the returned row count is placed in the
            // log text.
            Long bakcount = SetOffCommonUtil.backupSetoffData(setoffsetid, (Long) setoffLog.getPkValue());
            StringBuilder sBuilders = new StringBuilder();
            sBuilders.append(String.format(ResManager.loadKDString("备份冲减数据%s条。", "FNSetoffByMatid_45",
                    "mmc-mds-common", new Object[0]), bakcount));
            AddtoolSpeed(setoffLog,
                    ResManager.loadKDString("保存日志。", "FNSetoffByMatid_24",
                            "mmc-mds-common", new Object[0]),
                    icount, aDate, new Date(),
                    ResManager.loadKDString("成功", "FNSetoffByMatid_16",
                            "mmc-mds-common", new Object[0]),
                    sBuilders.toString(), per);
        } catch (Exception ex) {
            // Any other failure in the batch or backup stage is logged with per × 8 and returns
            // false.
            updateSetbill(setoffset, "", "");
            AddtoolSpeed(setoffLog,
                    ResManager.loadKDString("数据冲减。", "FNSetoffByMatid_21",
                            "mmc-mds-common", new Object[0]),
                    icount, aDate, new Date(),
                    ResManager.loadKDString("失败", "FNSetoffByMatid_1",
                            "mmc-mds-common", new Object[0]),
                    String.format(ResManager.loadKDString("操作失败，失败原因：%s。", "FNSetoffByMatid_66",
                            "mmc-mds-common", new Object[0]), ex.getMessage()),
                    per * 8);
            return false;
        } finally {
            // Runs on every exit from the try, including the returns inside it, so jobid and
            // planid are always cleared; paths that already cleared them write the same empty
            // values again.
            updateSetbill(setoffset, "", "");
        }
        return true;
    }

    /**
     * Builds the related ids of matid. Each id from hsSub is added, followed by its own hsSub2
     * children not yet present, and then matid's direct hsSub2 entries not yet present. For
     * example, hsSub {1: [2]} and hsSub2 {2: [3], 1: [3, 4]} give [2, 3, 4] for material 1.
     */
    private List<Long> getPidlist(Long matid, Map<Long, List<Long>> hsSub, Map<Long, List<Long>> hsSub2) {
        List<Long> res = new ArrayList<>();
        List<Long> pidlst = hsSub.get(matid);
        List<Long> pidlst2 = hsSub2.get(matid);
        if (pidlst != null) {
            for (Long item : pidlst) {
                res.add(item);
                List<Long> lstchild = hsSub2.get(item);
                if (lstchild == null) {
                    continue;
                }
                for (Long itemcid : lstchild) {
                	if(!res.contains(itemcid)) {
                		res.add(itemcid);
                	}              
                }
            }
        }
        if (pidlst2 != null) {
            for (Long item : pidlst2) {
            	if(!res.contains(item)){
            		res.add(item);
            	}            
            }
        }
        return res;
    }

    /**
     * Limits a batch to the materials allowed for one setting entry while keeping batch order. A
     * null allow-set means no restriction, and the caller's list itself is returned rather than a
     * new one.
     */
    private List<Long> getPolicymatidlst(Set<Long> manumatids, List<Long> matidlst) {
        List<Long> res = new ArrayList<>();
        if(manumatids == null) {
        	return matidlst;
        }
        for(Long matid : matidlst) {
        	if(manumatids.contains(matid)) {
        		res.add(matid);
        	}
        }
        return res;
    }

    /**
     * Runs a batch with data version 0.
     */
    public boolean setOffByMatidlst(DynamicObject setoffset,
            DynamicObject setseq,
            Long toolid,
            List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids
    ) {
    	return setOffByMatidlst2(setoffset, setseq,0L,toolid,matidlst,orderidlst,mdsidlist,manumasterids);
    }
    
    /**
     * Same batch run with the material filter map passed as null.
     */
    public boolean setOffByMatidlst2(DynamicObject setoffset,
            DynamicObject setseq, Long dataverid,
            Long toolid,
            List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids
            
        ) {
    	return setOffByMatidlst2(setoffset, setseq,dataverid, toolid, matidlst, orderidlst, mdsidlist, manumasterids, null);
    }
    
    /**
     * Processes one batch of materials for a setting. It generates request and provider records,
     * loads them, and groups supply rows by dimension key. It then matches demand against supply
     * in setoffSelf and saves remainder rows for both sides. Any stage failure is rethrown as
     * KDBizException with the stage's message, and a metrics record with timing and row counts is
     * sent at the end.
     */
    public boolean setOffByMatidlst2(DynamicObject setoffset,
            DynamicObject setseq, Long dataverid,
            Long toolid,
            List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<Long, Set<Long>> manumasterids, 
            Map<String, QFilter> materialQFilter
        ) {
    	long startTime = System.currentTimeMillis();
    	long setoffsetid = setoffset.getLong("id");
    	// 加载冲减维度
        DynamicObject setOffDim = setoffset.getDynamicObject("setoffdim");
        // The dimension configuration is reloaded from cache by its primary key and turned into
        // the parallel lists used for every key built in this batch.
        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");
        SetOffDimInfo setOffDimInfo = buildSetOffDimInfo(setOffDim);
        // Rebuilt before the selector builders run, so the request and provider queries include
        // the extra source fields the field set needs.
        fieldSetList = SetOffCommonUtil.buildSetoffFieldSet();
        // 数据分录
        DynamicObjectCollection sentrys = setoffset.getDynamicObjectCollection("entryentitys");
        // 需方数据
        DynamicObjectCollection odb = new DynamicObjectCollection();
        String sname = "";
        Integer sxh = 0;
        Long mrpdateid = dataverid;
        List<Long> polimatlst = new ArrayList<>();
        try {
            // Each demand entry generates request records for its allowed materials, passing the
            // entry's sxh as the sequence. Entries whose allowed list is empty are skipped. sname
            // keeps the entry name for the error text.
            for (DynamicObject sitem : sentrys) {
                sname = sitem.getDynamicObject("salesetid").getString("name");
                sxh = sitem.getInt("sxh");
                // manumasterids is keyed by the setting entry id. With no entry in the map, the
                // full batch list is used.
                polimatlst = getPolicymatidlst(manumasterids.get(sitem.getLong("id")), matidlst);
                if(!polimatlst.isEmpty()) {
                    BillFieldChange.genSetoffSourceRecords(Long.valueOf(sitem.getDynamicObject("salesetid").getLong("id")), toolid, Long.valueOf(setoffsetid), mrpdateid, sxh, polimatlst, orderidlst, mdsidlist);
                }
            }
            // After all entries have generated rows, one query loads the setting's request rows
            // for the whole batch, ordered by sxh then date.
            odb = getRequestData(setoffsetid, matidlst, setOffDimInfo.getReqDimList());
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("设置“%1$s”获取需方数据失败，失败原因：%2$s。",
                    "FNSetoffByMatid_43", "mmc-mds-common", new Object[0]),sname, e.getMessage()));
        }
        // 供方数据
        DynamicObjectCollection gentrys = setoffset.getDynamicObjectCollection("entryentityg");
        DynamicObjectCollection ndb = new DynamicObjectCollection();
        String gname = "";
        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(64);
        try {
        	
            // Supply entries generate provider records for their allowed materials. Unlike the
            // demand loop, this runs even when the allowed list is empty.
            for (DynamicObject gitem : gentrys) {
            	polimatlst = getPolicymatidlst(manumasterids.get(gitem.getLong("id")), matidlst);
            	gname = gitem.getDynamicObject("providersetid").getString("name");
            		BillFieldChange.genSetoffSourceRecords(Long.valueOf(gitem.getDynamicObject("providersetid").getLong("id")), toolid, Long.valueOf(setoffsetid), mrpdateid, sxh, polimatlst, orderidlst, mdsidlist);
            }
            // Loads the provider rows of this setting for the batch materials, with the supply
            // dimension fields in the selectors.
            ndb = getProviderRecord(Long.valueOf(setoffsetid), matidlst, setOffDimInfo.getProDimList());
            // filterDataByFdate stops scanning a list at the first date past its bound, so every
            // per-key list must be in ascending date order. This sort gives that order before rows
            // are grouped.
            ndb.sort((v1, v2) -> v1.getString(RECORDDATE).compareTo(v2.getString(RECORDDATE)));
            for (DynamicObject obj : ndb) {
                Long omatid = obj.getLong(RPMATERIEL);
                NDBInfo nitem = new NDBInfo();
                nitem.setItemobj(obj);
                nitem.setReDate(obj.getDate(RECORDDATE));
                nitem.setMatid(omatid);
                nitem.setEntryid(obj.getLong(BILLENTRYID));
                nitem.setMainid(obj.getLong("id"));
                nitem.setVerid(obj.getLong("fcvrnnum"));    //预测版本ID
                // Supply rows are grouped by the string built from their supply dimension fields,
                // and each group keeps the sorted date order. Demand keys from buildReqDimKey must
                // produce the same strings for a match.
                String dimKey = buildProDimKey(obj, setOffDimInfo.getProDimList(), null);
                List<NDBInfo> tmplst = thisNdb.get(dimKey);
                if (tmplst == null) {
                    tmplst = new ArrayList<>();
                }
                tmplst.add(nitem);
                thisNdb.put(dimKey, tmplst);
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("设置'%1$s'获取供方数据失败，原因：%2$s",
                    "FNSetoffByMatid_44", "mmc-mds-common", new Object[0]),gname, e.getMessage()));
        } 
        
        List<Map<Long, BigDecimal>> remainData = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = new HashMap<>();
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();
        Map<Long, List<Long> > matidSub = new HashMap<>();
        try {
	        // Maps a material to its substitutes for this data version. It is used by setoffSelf's
	        // second pass and by CreateRemainOrder's supply check.
	        matidSub = SetOffCommonUtil.getProductSub(mrpdateid);
	        // Index 0 of the result holds supply quantity consumed per provider row id, and index
	        // 1 holds demand quantity consumed per request row id.
	        remainData = setoffSelf(odb, thisNdb, setseq, matidSub, setOffDimInfo);
	        planhsMap = remainData.get(0); //供方已冲减量
	        orderhsMap = remainData.get(1); //需方已冲减量
        }
        catch(Exception ex) {
        	throw new KDBizException(String.format(ResManager.loadKDString("冲减失败，失败原因：%s。",
                    "FNSetoffByMatid_39", "mmc-mds-common", new Object[0]), ex.getMessage()));
        }
        try {
        	// Remainder rows depend on the consumed maps from setoffSelf, so both remainder steps
        	// run after it. The order remainder also checks whether any supply list exists for the
        	// row's keys.
        	CreateRemainOrder(odb, orderhsMap, thisNdb, matidSub, setOffDimInfo);
        }
        catch(Exception ex) {
        	throw new KDBizException(String.format(ResManager.loadKDString("处理订单剩余物料失败，失败原因：%s。",
                    "FNSetoffByMatid_40", "mmc-mds-common", new Object[0]), ex.getMessage()));
        }
        try {
        	// Every provider row of the batch gets a remainder row holding its quantity minus what
        	// setoffSelf consumed.
        	CreateRemainPlan(ndb, planhsMap);
        }
        catch(Exception ex) {
        	throw new KDBizException(String.format(ResManager.loadKDString("处理预测剩余物料失败，失败原因：%s。",
                    "FNSetoffByMatid_41", "mmc-mds-common", new Object[0]), ex.getMessage()));
        }


		//插桩：
		long elapsedTime = System.currentTimeMillis() - startTime;
		// Labels for the metrics record. dataCount is the sum of batch materials, demand rows and
		// supply rows, and cost is the elapsed milliseconds.
		Map<String,String> metricsLabels = new HashMap<>(8);
		metricsLabels.put("toolid",String.valueOf(toolid));
		metricsLabels.put("setoffsetid",String.valueOf(setoffsetid));
		metricsLabels.put("matCount",String.valueOf(matidlst != null ? matidlst.size() : 0));
		metricsLabels.put("demandCount",String.valueOf(odb.size()));
		metricsLabels.put("supplyCount",String.valueOf(ndb.size()));
		metricsLabels.put("dataCount",String.valueOf((matidlst != null ? matidlst.size() : 0) + odb.size() + ndb.size()));
		metricsLabels.put("cost",String.valueOf(elapsedTime));
		SetOffCommonUtil.bizMetrics("setOffByMatidlst2_elapsed_time",metricsLabels, elapsedTime,"mds_FNSetoffByMatid");
       return true;
    }
    
    /**
     * Expands the BOMs for the BOM pass. It reads report rows of the setting flagged D on the
     * demand side (with open quantity) and on the supply side, and expands each distinct material
     * (on the demand side, each material per parent request record) through
     * SetOffCommonUtil.getBomMatLst. It returns report row id → component list, fills
     * the low-level-code maps for both sides, and fills bomMatOffDimPro with component lists keyed
     * by supply dimension key.
     */
    public Map<Long, List<MatinvInfo>> getAllBomExpMatinfo(DynamicObject setoffset,
    		Map<Integer, Set<Long>> refreshLLCReq, Map<Integer, Set<Long>> refreshLLCPro,
    		SetOffDimInfo setOffDimInfo, Map<String, List<MatinvInfo>> bomMatOffDimPro) {
    	long setoffsetid = setoffset.getLong("id");
    	long curorgid = RequestContext.get().getOrgId();
    	// Without a BOM expansion reference, 0 is passed as the expansion id.
    	DynamicObject BomExpobj = setoffset.getDynamicObject("bomexpid");
    	Long bomexpid = 0L;
    	if(BomExpobj != null) {
    		bomexpid = BomExpobj.getLong("id");
    	}
    	//BOM版本
        Map<Long, List<MatinvInfo>> BomMat = new HashMap<Long, List<MatinvInfo>>(500);
        //单据分录获取BOM子项
        Long omatid = 0L;
        List<MatinvInfo> Bomitem = null; 
        Map<Long, List<MatinvInfo>> BomMatreq = new HashMap<Long, List<MatinvInfo>>(500);
        Map<String ,Long> MatandPlanscope = new HashMap<String,Long>(500);
        List<String> proDimList = setOffDimInfo.getProDimList();
        Long billid = 0L;
        // Both queries alias the report row id as billentryid, so the keys of the returned map are
        // report row ids. setOffByBomMain matches them through the billentryid alias that
        // getBomSetOffData also selects.
        DynamicObjectCollection componentMatReq = getComponentMatReq(setoffsetid);
        DynamicObjectCollection componentMatPro = getComponentMatPro(setoffsetid);
        // isKeyNotInherit returns true when planscope is absent from the dimension list or not
        // inherited. Only then are components given their own plan scope through setPlanscope.
        boolean ishasreqplanscope = isKeyNotInherit("planscope", setOffDimInfo, "R");
        if(ishasreqplanscope && setOffDimInfo.getReqDimList().contains("planscope")){
        	ishasreqplanscope = true;
        }
        boolean ishasproplanscope = isKeyNotInherit("planscope", setOffDimInfo, "P");
        if(ishasproplanscope && setOffDimInfo.getReqDimList().contains("planscope")){
        	ishasproplanscope = true;
        }
    	//1、获取需方BOM展开物料
        if(componentMatReq != null && !componentMatReq.isEmpty()) {
        	for(DynamicObject matitem : componentMatReq) {
        		// billid is the report row id, used as the key of the returned map. omatid is the
        		// row's material, used as the expansion cache key.
        		billid = matitem.getLong("billentryid");
        		omatid = matitem.getLong("materialid");
        		// BomMat caches one expanded list per material and is shared by the demand and
        		// supply loops, so a material expanded for demand is reused for supply rows.
        		Bomitem = BomMat.get(omatid);
        		Long wbsid = matitem.getLong("srcwbs");
        		// The cached components carry the parent request record of the row that expanded
        		// them, so a row of another request record expands the material for its own.
        		if(Bomitem != null && !Bomitem.isEmpty() && (Bomitem.get(0).getParentReqobj() == null
        				|| Bomitem.get(0).getParentReqobj().getLong("id") != matitem.getLong("reqbillid"))) {
        			Bomitem = null;
        		}
        		if(Bomitem == null) {  //新增物料
        			// The row's demand org is used when it is positive; otherwise the current
        			// request org is used.
        			long orgId = matitem.getLong("reqorg")>0 ? matitem.getLong("reqorg") : curorgid; 
        			// Expanding with parent quantity 1 makes each component quantity a per-unit
        			// figure; later steps multiply it by the parent row's quantity.
        			List<MatinvInfo> bomMatLst = SetOffCommonUtil.getBomMatLst(orgId, omatid, 0L, bomexpid, BigDecimal.valueOf(1), wbsid);
        			if(!bomMatLst.isEmpty()) {
        				SetOffCommonUtil.dealMatSetOffMethod(bomMatLst, orgId);
        				SetOffCommonUtil.dealBomNotSetoffMat(bomMatLst, omatid, "", 0);
        				SetOffCommonUtil.dealMatAheadofday(bomMatLst, omatid, 0, "", 0);
        				// The component objects get the parent request record and the values of
        				// inherited dimensions. Later rows of the same material reuse these objects
        				// only when they have the same parent request record.
        				SetReqMatParentInfo(bomMatLst, matitem.getLong("reqbillid"), setOffDimInfo);
        				if(ishasreqplanscope){
        					setPlanscope(bomMatLst, orgId, MatandPlanscope);
        				}
        			}
        			// An empty expansion is still stored, so the material is not expanded again
        			// and its rows map to an empty list.
        			BomMatreq.put(billid, bomMatLst);
        			BomMat.put(omatid, bomMatLst); 
        		}
        		else {    //已展开过的物料
        			// A material already expanded for this request record (or with an empty
        			// expansion) reuses the cached list for this row.
        			BomMatreq.put(billid, Bomitem);         			
        		}
        	}
        	// Low-level codes are computed from every material expanded so far, which at this
        	// point means demand-side expansions only.
        	refreshLLCReq.putAll(BomLLC.refreshLLC(BomMat));
        }
        //2、获取供方BOM展开物料
        if(componentMatPro != null && !componentMatPro.isEmpty()) {
        	// Collects the materials met on the supply side, whether newly expanded or reused, so
        	// the supply low-level codes cover exactly those.
        	Map<Long, List<MatinvInfo>> BomMatPro = new HashMap<Long, List<MatinvInfo>>(500);
            for(DynamicObject matitem : componentMatPro) {
            	billid = matitem.getLong("billentryid");
            	omatid = matitem.getLong("materialid");
            	Long wbsid = matitem.getLong("prowbs");
            	// wbsid comes from the supply WBS column of the report row, unlike the demand
            	// loop, which uses srcwbs.
            	Bomitem = BomMat.get(omatid);
            	String proDimKey = null;
                if(Bomitem == null) {
        			long orgId = matitem.getLong("proorg")>0 ? matitem.getLong("proorg") : curorgid;
            		List<MatinvInfo> bomMatLst = SetOffCommonUtil.getBomMatLst(orgId, omatid, 0L, bomexpid, BigDecimal.valueOf(1), wbsid);
            		if(!bomMatLst.isEmpty()) {
            			SetOffCommonUtil.dealMatSetOffMethod(bomMatLst, orgId);
            			SetOffCommonUtil.dealBomNotSetoffMat(bomMatLst, omatid, "", 0);
            			SetOffCommonUtil.dealMatAheadofday(bomMatLst, omatid, 0, "", 0);
            			//冲减维度
                		QFilter idFilter = new QFilter("id", "=",matitem.getLong("probillid"));
                		String selstring = getProviderSelectors(setOffDimInfo.getProDimList());
                		DynamicObject proRecord = QueryServiceHelper.queryOne("mds_providerrecord", selstring, idFilter.toArray());
                		//选择供方的维度
                		proDimKey = buildProDimKey(proRecord, proDimList, omatid);
                		//父项取供方数据
                		SetProMatParentInfo(bomMatLst, proRecord, setOffDimInfo);
            			if(ishasproplanscope){
            				setPlanscope(bomMatLst, orgId, MatandPlanscope);
            			}
            		}
        			BomMatreq.put(billid, bomMatLst);
        			BomMat.put(omatid, bomMatLst);
        			BomMatPro.put(omatid, bomMatLst);
        			// A non-empty expansion is stored under its supply dimension key. Empty
        			// expansions leave proDimKey null and are not stored there.
        			if(proDimKey != null && !proDimKey.isEmpty()) {
        				bomMatOffDimPro.put(proDimKey, bomMatLst);
        			}
        		}
        		else {
        			BomMatreq.put(billid, Bomitem);
        			// A reused list joins the supply-side set only the first time the material is
        			// seen on the supply side.
        			if(BomMatPro.get(omatid) == null) {
        				BomMatPro.put(omatid, Bomitem);
        			}
        			//冲减维度
            		QFilter idFilter = new QFilter("id", "=",matitem.getLong("probillid"));
            		String selstring = getProviderSelectors(setOffDimInfo.getProDimList());
            		DynamicObject proRecord = QueryServiceHelper.queryOne("mds_providerrecord", selstring, idFilter.toArray());
            		//选择供方的维度
            		proDimKey = buildProDimKey(proRecord, proDimList, omatid);
            		// When a reused material appears under a supply dimension key not yet stored,
            		// it is expanded again. The per-key list then holds its own objects carrying
            		// this provider record's parent info instead of sharing the cached ones.
            		if(proDimKey != null && !proDimKey.isEmpty() && !bomMatOffDimPro.containsKey(proDimKey)) {
        				long orgId = matitem.getLong("proorg")>0 ? matitem.getLong("proorg") : curorgid;
                		List<MatinvInfo> bomMatLst = SetOffCommonUtil.getBomMatLst(orgId, omatid, 0L, bomexpid, BigDecimal.valueOf(1), wbsid);
                		if(!bomMatLst.isEmpty()) {
                			SetOffCommonUtil.dealMatSetOffMethod(bomMatLst, orgId);
                			SetOffCommonUtil.dealBomNotSetoffMat(bomMatLst, omatid, "", 0);
                			SetOffCommonUtil.dealMatAheadofday(bomMatLst, omatid, 0, "", 0);
                    		//父项取供方数据
                			SetProMatParentInfo(bomMatLst, proRecord, setOffDimInfo);
                			if(ishasproplanscope){
                				setPlanscope(bomMatLst, orgId, MatandPlanscope);
                			}
                		}
                		bomMatOffDimPro.put(proDimKey, bomMatLst);
            		}      			
        		}
            }
            // Supply low-level codes are computed only from materials met in the supply loop.
            refreshLLCPro.putAll(BomLLC.refreshLLC(BomMatPro));
        }
    	return BomMatreq;
    }
    
    /**
     * Looks up plan info by the key "material;;org". The fixed lead time is returned only when
     * leadtimetype is A, and 0 in every other case, including a missing entry.
     */
    public Integer getMatAheadDay(Map<String, DynamicObject> matPlanInfo, Long org, Long matid) {
        Integer res = 0;
        StringBuilder skey = new StringBuilder();
        skey.append(matid);
        skey.append(";;");
        skey.append(org);
        DynamicObject planinfo = matPlanInfo.get(skey.toString());
        if(planinfo != null) {
        	String atype = planinfo.getString("leadtimetype");
        	if("A".equals(atype)) {
        		res = planinfo.getInt("fixedleadtime");
        	}
        }
        return res;
    }
    
    /**
     * Writes BOM ids back to the setting's provider and request tables. Each component contributes
     * a row [bom id, parent material, setting id]; the same batch of rows is applied to both
     * tables.
     */
    public void setBomIdtoRecord(Map<Long, List<MatinvInfo>> BomMatreq, Long setoffsetid) {
        //将BOM ID 写到需方数据和供方数据
       if(!BomMatreq.isEmpty()) {
            Iterator<Map.Entry<Long, List<MatinvInfo>>> entryIts = BomMatreq.entrySet().iterator();
            List<Object[]> updateBomid = new ArrayList<Object[]>(100);
            List<Long> matExists = new ArrayList<Long>(100);
            while (entryIts.hasNext()) {
                Map.Entry<Long, List<MatinvInfo>> entry = entryIts.next();
                for(MatinvInfo bomitem : entry.getValue()) {
                	Long pid = bomitem.getParentmatid();
                	if(matExists.add(pid)) {
                		Long bomid = bomitem.getBomid();
                		updateBomid.add(new Object[] {bomid, pid, setoffsetid});             		
                	}
                }
            }
            if (!updateBomid.isEmpty()) {
                // Both updates match on material and setting, so every request and provider row of
                // that parent material in the setting gets the component's BOM id.
                DB.executeBatch(DBRoute.of("scm"), "UPDATE T_MDS_PROVIDERRECORD SET FBOMID=? WHERE FMATERIEL =? AND FSETID =?", updateBomid);
                DB.executeBatch(DBRoute.of("scm"), "UPDATE T_MDS_REQUESTRECORD SET FBOMID=? WHERE FMATERIEL =? AND FSETID =?", updateBomid);
            }
       }
    }
    
    /**
     * Groups the remainder supply rows used by the BOM pass by supply dimension key. Rows with no
     * positive quantity are dropped, and so are rows whose provider record cannot be found by
     * probillid. Each group keeps the order of ndb, which the caller sorts by date.
     */
    public Map<String, List<NDBInfo>> getProDatatoDatabag(DynamicObjectCollection ndb, DynamicObjectCollection providerRecord, SetOffDimInfo setOffDimInfo) {
    	//供方数据
        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(64);
        for (DynamicObject obj : ndb) {
        	// qty here is the aliased hwremainqty, so supply already used up by earlier passes is
        	// left out.
        	if(obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
        		continue;
        	}
            String dimKey = "";
            Long omatid = 0L, entryid = 0L, probillid = obj.getLong("probillid");
            // Linear search of the setting's provider records for the one whose id equals the
            // row's probillid; its dimension values form the key.
            for(DynamicObject item : providerRecord) {
            	if(probillid.equals(item.getLong("id"))) {
                    dimKey = buildProDimKey(item, setOffDimInfo.getProDimList(), null);
            		break;
            	}
            }
            if("".equals(dimKey)) {
            	continue;
            }
            omatid = obj.getLong(RPMATERIEL);
            entryid = obj.getLong(BILLENTRYID);
            NDBInfo nitem = new NDBInfo();
            nitem.setItemobj(obj);
            nitem.setReDate(obj.getDate(RECORDDATE));
            nitem.setMatid(omatid);
            nitem.setEntryid(entryid);
            nitem.setMainid(obj.getLong("id"));
            List<NDBInfo> tmplst = thisNdb.get(dimKey);
            if (tmplst == null) {
                tmplst = new ArrayList<>();
            }
            tmplst.add(nitem);
            thisNdb.put(dimKey, tmplst);
        }
    	return thisNdb;
    }
    
    //通过BOM结构冲减
    public void setOffByBomMain(DynamicObject setoffset, DynamicObject setseq, Long toolid) {
    	Long setoffsetid = setoffset.getLong("id");
        //BOM版本
        Map<Long, List<MatinvInfo>> BomMatreq = new HashMap<Long, List<MatinvInfo>>(100);
        Map<Integer, Set<Long>> refreshLLCPro = new HashMap<Integer, Set<Long> >(100);
        Map<Integer, Set<Long>> refreshLLCReq = new HashMap<Integer, Set<Long> >(100);
        //加载维度配置
        DynamicObject setOffDim = setoffset.getDynamicObject("setoffdim");
        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");
        SetOffDimInfo setOffDimInfo = buildSetOffDimInfo(setOffDim);
        Map<String, List<MatinvInfo>> BomMatOffDimPro = new HashMap<String, List<MatinvInfo>>(500);
        try {
        	// getAllBomExpMatinfo fills the two low-level-code maps and the per-dimension supply
        	// component map through its arguments.
        	BomMatreq = getAllBomExpMatinfo(setoffset, refreshLLCReq, refreshLLCPro, setOffDimInfo, BomMatOffDimPro);
        }
        catch(Exception ex) {
        	throw new KDBizException(String.format(ResManager.loadKDString("BOM展开失败，失败原因：%s。", "FNSetoffByMatid_71", "mmc-mds-common", new Object[0]), ex.getMessage()));
        }
 
        // No report rows flagged D means nothing to expand, and the BOM pass ends here.
        if(BomMatreq.isEmpty()) {
        	return;
        }
        try {
        	// BOM ids are written back before the remainder rows are read; the reads below do not
        	// select the BOM id column.
        	setBomIdtoRecord(BomMatreq, setoffsetid);
        }
        catch(Exception ex) {
        	throw new KDBizException(String.format(ResManager.loadKDString("BOM编码反写，失败原因：%s。", "FNSetoffByMatid_72", "mmc-mds-common", new Object[0]), ex.getMessage()));
        }
        //需方数据
        setOffDim = BusinessDataServiceHelper.loadSingleFromCache(setOffDim.getPkValue(), "mds_setoffdim");
        // Reloaded so that getBomSetOffData can append the field-set target columns, which
        // setSetOffValueByFnReportOrderData later reads by target key.
        fieldSetList = SetOffCommonUtil.buildSetoffFieldSet();
        DynamicObjectCollection reqdb = null;
        try {
        	// Demand side: open order remainder rows (setofftype C, demandoffset D, salremainqty
        	// above 0), aliased so that qty is the open quantity and recorddate is okdate.
        	reqdb = getBomSetOffData(setoffsetid, "R", setOffDimInfo.getReqDimList());
        }
        catch(Exception ex) {
        	throw new KDBizException(String.format(ResManager.loadKDString("获取需方剩余数据失败，失败原因：%s。", "FNSetoffByMatid_73", "mmc-mds-common", new Object[0]), ex.getMessage()));
        }
        //供方数据
        DynamicObjectCollection prodb = null;
        try {
        	// Supply side: plan remainder rows (setofftype D), aliased so that qty is hwremainqty
        	// and recorddate is fordate. They are sorted by date because the per-key lists built
        	// from them must be ascending for filterDataByFdate.
        	prodb = getBomSetOffData(setoffsetid, "P", setOffDimInfo.getReqDimList());
        	prodb.sort((v1, v2) -> v1.getString(RECORDDATE).compareTo(v2.getString(RECORDDATE)));
        }
        catch(Exception ex) {
        	throw new KDBizException(String.format(ResManager.loadKDString("获取供方剩余数据失败，失败原因：%s。", "FNSetoffByMatid_74", "mmc-mds-common", new Object[0]), ex.getMessage()));
        }

        Map<String, List<NDBInfo>> thisNdb = new HashMap<>(1000);
        // All provider records of the setting, used to map each remainder row's probillid to a
        // supply dimension key.
        DynamicObjectCollection providerRecord = getProviderRecord(setoffsetid, setOffDimInfo.getProDimList());
    	//供方数据
    	try {
    		if(prodb != null){    		
    			// thisNdb stays empty when no supply rows were read, and every candidate search
    			// then returns nothing.
    			thisNdb = getProDatatoDatabag(prodb, providerRecord, setOffDimInfo);
    		}
    	}
    	catch(Exception ex) {
			throw new KDBizException(String.format(ResManager.loadKDString("供方数据组装失败，失败原因：%s。", "FNSetoffByMatid_75", "mmc-mds-common", new Object[0]), ex.getMessage()));		
    	}
    	
    	//供需方根据LLC依次创建冲减设置
    	Map<Long, BigDecimal> planhsMap = new HashMap<>(100);
    	try {
    		 //冲减需求单据分录
    		if(reqdb != null) {
    			// The consumed-quantity map returned by the demand step is handed to the supply
    			// step, so a provider row used by demand components has less left for supply
    			// components.
    			planhsMap = setoffBomMatReq(reqdb, thisNdb, BomMatreq, setseq, setOffDimInfo, "A", planhsMap, refreshLLCReq);
    		}
    	}
    	catch(Exception ex) {
			throw new KDBizException(String.format(ResManager.loadKDString("供需方组件冲减失败，失败原因：%s。", "FNSetoffByMatid_76", "mmc-mds-common", new Object[0]), ex.getMessage()));
    	}
    	//供方BOM展开冲减
    	try {
    		if(prodb != null) {
    			// Supply components are recorded with setoff type B, demand components with A.
    			setoffBomMatPro(prodb, thisNdb, BomMatreq, setseq, setOffDimInfo, "B", planhsMap, refreshLLCPro, BomMatOffDimPro, providerRecord); 
    		}
    	}
    	catch(Exception ex) {
			throw new KDBizException(String.format(ResManager.loadKDString("供方组件冲减失败，失败原因：%s。", "FNSetoffByMatid_77", "mmc-mds-common", new Object[0]), ex.getMessage()));
    	}
   }
    
    /**
     * Consumes supply for the BOM components of open demand rows, one low-level code at a time
     * from 0 upward. Within a code, each material's candidate (row, component) pairs are dated
     * through getThisMatChangeDate and handled earliest date first. Each pair is matched by
     * setoffBomMatReqItem, and the produced rows get the parent row's quantity, material, org and
     * date. Everything is saved at the end, and hwremainqty is then corrected per supply id.
     */
    public Map<Long, BigDecimal> setoffBomMatReq(DynamicObjectCollection reqdb,
    		Map<String, List<NDBInfo>> thisNdb, Map<Long, List<MatinvInfo>> BomMat, DynamicObject setoffseq, SetOffDimInfo setOffDimInfo, String Setofftype, Map<Long, BigDecimal> planremainMap, Map<Integer, Set<Long>> refreshLLC) {
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = planremainMap;
        // Without an order, null is passed on, and filterDataByFdate then uses its default window
        // of -10000 to +10000 days in ordertype B.
        Seqinfo setoffseqinfo = new Seqinfo();
        if (setoffseq != null) {
            setoffseqinfo.setQtype(setoffseq.getString("qtype"));
            setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
            setoffseqinfo.setTails(setoffseq.getLong("tails"));
            setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
        } else {
            setoffseqinfo = null;
        }
        // Keyed "row id;;component longno". It records how much of each component line is already
        // covered, including amounts pushed down to descendants by setBomChildUseQty.
        Map<String,BigDecimal> ReqUseQty = new HashMap<String,BigDecimal>(1000);
        // Keyed like ReqUseQty. It stores the extra lead days computed for a component line, and
        // later components whose longno contains that line shift their dates by them.
        Map<String, Integer> changeAheadDayreq = new HashMap<String, Integer>();
        Integer llcMax = getLLCMax(refreshLLC);
        // Lower codes are handled first. Covering a component records usage on its descendants, so
        // deeper components, handled later, see a smaller need.
        for(int i = 0; i <= llcMax; i ++) {
        	Set<Long> Mats = refreshLLC.get(i);
        	if(Mats == null || Mats.isEmpty()) {
        		continue;
        	}
            for(Long matitem : Mats) {
                // Required date per "row id;;longno" for the current material. It is collected for
                // all rows before any matching, so the matching order follows date.
                Map<String, Date> allChildMatDate = new HashMap<String, Date>(100);
            	for(DynamicObject odbitem : reqdb) {
            		Long oid = odbitem.getLong(BILLENTRYID);
            		// oid is the report row id, which is the key getAllBomExpMatinfo used for
            		// component lists.
            		List<MatinvInfo> listBomMat = BomMat.get(oid);
                    if(listBomMat != null && !listBomMat.isEmpty()) {
                    	if(BomHasMat(listBomMat, matitem)){
                            for(MatinvInfo childitem : listBomMat) {
                            	if(!childitem.getMatid().equals(matitem)) {
                            		continue;
                            	}
                            	String setoffmethod = childitem.getDemandoffset();
                            	// A blank offset method counts as B. Components with method A are
                            	// never set off here.
                            	if("".equals(setoffmethod)) {
                            		setoffmethod = "B";
                            	}
                            	if(!"".equals(setoffmethod) && !"A".equalsIgnoreCase(setoffmethod)) {
                             		// Besides returning the date, getThisMatChangeDate may store
                             		// this line's lead days in changeAheadDayreq, which shifts
                             		// later dates for lines below it. This is why all dates are
                             		// gathered before matching starts.
                             		Date thisChildMatDate = getThisMatChangeDate("R", childitem, BomMat, odbitem, changeAheadDayreq, ReqUseQty, reqdb);
                             		if(thisChildMatDate != null) {
                             			StringBuilder sckey = new StringBuilder();
                                        sckey.append(oid);
                                        sckey.append(";;");	
                                        sckey.append(childitem.getLongno());
                             			allChildMatDate.put(sckey.toString(), thisChildMatDate);
                             		}
                            	}
                            }                   		
                    	}
                    }
            	}
            	// Sorting by date and collecting into a LinkedHashMap keeps ascending date order
            	// during iteration. Source keys are unique, so the merge function never has to
            	// choose.
            	if(!allChildMatDate.isEmpty()) {
            		//按日期升序处理
                	allChildMatDate = allChildMatDate.entrySet().stream().sorted(Map.Entry.comparingByValue())
                			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                			(oldValue, newValue) -> oldValue, LinkedHashMap::new));
                  	Iterator<Map.Entry<String, Date>> entryIts = allChildMatDate.entrySet().iterator();
                  	while (entryIts.hasNext()){ 
                  		Map.Entry<String, Date> item = entryIts.next();
                  		// Keys are split on ";;", and only keys with exactly two parts are
                  		// processed.
                  		String [] oidAndLongno =  item.getKey().split(";;");
                  		String ttoid = "";
                  		String ttLongno = "";
                  		if(oidAndLongno.length == 2) {
                      		ttoid = oidAndLongno[0];
                      		ttLongno = oidAndLongno[1];
                      		// Linear search for the demand row whose id matches the key; the
                      		// component is then located by material and exact longno.
                      		for(DynamicObject odbitem : reqdb) {
                          		Long oid = odbitem.getLong(BILLENTRYID);
                          		if(!oid.toString().equals(ttoid)) {
                          			continue;
                          		}
                          		Long topmatid = odbitem.getLong(RPMATERIEL);
                                List<MatinvInfo> listBomMat = BomMat.get(oid);
                                if(listBomMat != null && !listBomMat.isEmpty()) {
                                	if(BomHasMat(listBomMat, matitem)){
                                        for(MatinvInfo childitem : listBomMat) {
                                        	if(!childitem.getMatid().equals(matitem) || !childitem.getLongno().equals(ttLongno)) {
                                        		continue;
                                        	}
                                        	String setoffmethod = childitem.getDemandoffset();
                                        	if("".equals(setoffmethod)) {
                                        		setoffmethod = "B";
                                        	}
                                        	if(!"".equals(setoffmethod) && !"A".equalsIgnoreCase(setoffmethod)) {
                                        		// setoffBomMatReqItem updates planhsMap and
                                        		// ReqUseQty as it consumes supply, so later pairs
                                        		// see the reduced amounts.
                                        		List<FNSetOffList> bomItemSetoff = setoffBomMatReqItem(childitem, BomMat, odbitem, thisNdb, planhsMap, setoffseqinfo, setOffDimInfo, changeAheadDayreq, ReqUseQty, reqdb);
                                        		if(!bomItemSetoff.isEmpty()) {
                                                     BigDecimal pqty = odbitem.getBigDecimal("qty");
                                                     Date toptime = odbitem.getDate(RECORDDATE);
                                                     // The parent row's open quantity, material, org and
                                                     // date replace the values set inside
                                                     // setoffBomMatReqItem on every produced row; the
                                                     // okdate set there is overwritten here by the parent
                                                     // date.
                                                     for(FNSetOffList sOff : bomItemSetoff) {
                                                    	   sOff.setFoutstockqty(pqty);
                                                    	   sOff.setFqty(pqty);
                                                    	   sOff.setFsalremainqty(pqty);
                                                    	   sOff.setFsrcmaterialid(topmatid);
                                                    	   sOff.setFreqorg(odbitem.getLong("org"));
                                                    	   sOff.setFokdate(toptime);
                                                     }
                                                     lstCanSave.addAll(bomItemSetoff);
                                        		}
                                        	}
                                       }                   		
                                	}
                                }
                          	}
                  		}
                  	}              	
            	}
            }
        }
        // Rows are saved first and then updateRemainqty rewrites FHWREMAINQTY per supply id, so
        // the stored remainder rows reflect the consumption done here.
        save(lstCanSave);
        //更新预测冲减剩余量
        updateRemainqty(lstCanSave);
        return planhsMap;
    }
    /**
     * Returns the date a component line is needed, or null when nothing is left to cover. The
     * needed amount is the parent quantity (qty for R, forecastqty otherwise) × the component
     * quantity, minus what ReqUseQty already holds. The date is the parent date moved back by the
     * component's days-before, by the recorded lead days of enclosing lines, and by this line's
     * own lead days, which are also recorded for it.
     */
    private Date getThisMatChangeDate(String ptype, MatinvInfo childitem, Map<Long, List<MatinvInfo>> BomMat, DynamicObject odbitem, 
    		Map<String, Integer> changeAheadDayreq, Map<String,BigDecimal> ReqUseQty, DynamicObjectCollection dbarr){
	   	 BigDecimal pqty = BigDecimal.ZERO;
	   	 if("R".equals(ptype)) {
	   		 pqty = odbitem.getBigDecimal("qty");
	   	 }
	   	 else {
	   		 pqty = odbitem.getBigDecimal("forecastqty");
	   	 }
	   	 // For example, a parent quantity of 5 with component quantity 2 needs 10; if ReqUseQty
	   	 // already holds 4 for this line, 6 remains and a date is returned.
	   	 BigDecimal qty = pqty.multiply(childitem.getQty());
       Long oid = odbitem.getLong(BILLENTRYID);
   		StringBuilder skey = new StringBuilder();
       skey.append(oid);
       skey.append(";;");
       skey.append(childitem.getLongno());
       BigDecimal thisuseqty = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
       qty = qty.subtract(thisuseqty);
       if(qty.compareTo(BigDecimal.ZERO) <= 0) {
      	 return null;
       }
	   	// Worked date: a parent dated the 10th, days-before 2, no recorded enclosing days and this
	   	// line's own lead of 3 give the 5th, and 3 is stored for the line. When
	   	// setoffBomMatReqItem later sums the recorded days, this line's own key is included, so it
	   	// reaches the same 5th.
	   	Date pctime = odbitem.getDate(RECORDDATE);
	   	pctime = SetOffCommonUtil.formatDate(pctime);
	   //提前期天数
	   	if(childitem.getDaysBefore().intValue() > 0) {
	   		pctime = SetOffCommonUtil.cutDate(pctime, -1*childitem.getDaysBefore().intValue());
	   	}
	   	// Sums the lead days already recorded for keys of the same row whose longno part is
	   	// contained in this component's longno.
	   	Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
	   	if(changeAheadDayS.intValue() > 0) {
	   		pctime = SetOffCommonUtil.cutDate(pctime, -1*changeAheadDayS.intValue());
	   	}
	   	StringBuilder sckey = new StringBuilder();
        sckey.append(oid);
        sckey.append(";;");
        sckey.append(childitem.getLongno());
      	// Positive lead days are subtracted and stored under this line's key, replacing any
      	// earlier value.
      	Integer thisAheadDay = getChangeAheadDay(dbarr, ptype, odbitem, BomMat, childitem, ReqUseQty, changeAheadDayreq);
      	if(thisAheadDay.intValue() > 0) {
      		pctime = SetOffCommonUtil.cutDate(pctime, -1*thisAheadDay.intValue());
      		changeAheadDayreq.put(sckey.toString(), thisAheadDay);
      	}
      	// A combined shift above 10000 days returns null, so the line is left out of the dated
      	// set.
      	if(thisAheadDay.intValue() + changeAheadDayS.intValue() > 10000) {
      		return null;
      	}
    	return pctime;
    }
    
    /**
     * Returns the largest low-level code, or 0 for a null or empty map. Negative codes are never
     * visited, because callers loop from 0.
     */
    private Integer getLLCMax(Map<Integer, Set<Long>> refreshLLC) {
    	Integer res = 0;
    	if(refreshLLC == null || refreshLLC.isEmpty()) {
    		return res;
    	}
    	for(Integer item : refreshLLC.keySet()) {
    		if(item > res) {
    			res = item;
    		}
    	}
    	return res;
    }
    
    /**
     * True when any entry of the list has matid either as its parent material or as its own
     * material.
     */
    private boolean BomHasMat(List<MatinvInfo> listBomMat, Long matid) {
    	for(MatinvInfo matinvInfo : listBomMat) {
    		if(matinvInfo.getParentmatid().equals(matid) ||matinvInfo.getMatid().equals(matid)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Covers one component line of a demand row from candidate supply rows and returns the
     * produced setoff rows. The need is parent qty × component qty minus ReqUseQty. Supply is
     * searched through keys built from the parent request record with the component's own aux
     * property and plan scope, at the component's required date. Candidates are taken greedily
     * until the need is met; each use updates planhsMap and ReqUseQty and pushes usage down to the
     * component's descendants.
     */
    private List<FNSetOffList> setoffBomMatReqItem(MatinvInfo childitem, Map<Long, List<MatinvInfo>> BomMat, DynamicObject odbitem,
    		Map<String, List<NDBInfo>> thisNdb, Map<Long, BigDecimal> planhsMap, Seqinfo setoffseqinfo, SetOffDimInfo setOffDimInfo, Map<String, Integer> changeAheadDayreq,
    		Map<String, BigDecimal> ReqUseQty, DynamicObjectCollection dbarr) {
    	List<FNSetOffList> lstCanSave = new ArrayList<>();
    	BigDecimal pqty = odbitem.getBigDecimal("qty");
    	// Example of greedy consumption: a need of 10 with candidates holding 6 and 8 open fully
    	// uses the first (remainder 0, need 4) and takes 4 from the second (remainder 4), then
    	// stops.
    	BigDecimal qty = pqty.multiply(childitem.getQty());
        Long oid = odbitem.getLong(BILLENTRYID);
	    BigDecimal thisuseqty = BigDecimal.ZERO;
	    StringBuilder skey = new StringBuilder();
	    skey.append(oid);
	    skey.append(";;");
	    skey.append(childitem.getLongno());
	    thisuseqty = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
        qty = qty.subtract(thisuseqty);
        if(qty.compareTo(BigDecimal.ZERO) <= 0) {
       	 return lstCanSave;
        }
        // Set to the report row id here; the caller replaces it with the demand row's material
        // afterwards.
        Long topmat = odbitem.getLong(BILLENTRYID);
		List<MatinvInfo> listBomMat = BomMat.get(oid);
        Long omatid = childitem.getMatid();
    	Date pctime = odbitem.getDate(RECORDDATE);
    	pctime = SetOffCommonUtil.formatDate(pctime);
    	//提前期天数
    	if(childitem.getDaysBefore().intValue() > 0) {
    		pctime = SetOffCommonUtil.cutDate(pctime, -1*childitem.getDaysBefore().intValue());
    	}
        // Includes this line's own lead days stored by getThisMatChangeDate, so the date matches
        // the one used for ordering.
        Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
        if(changeAheadDayS.intValue() > 0) {
        	pctime = SetOffCommonUtil.cutDate(pctime, -1*changeAheadDayS.intValue());
        }
        
    	//首先获取物料的维度
		List<String> dimKeyList = new ArrayList<>();
		// The parent request record gives the inherited dimension values. The component's aux
		// property and plan scope are used for dimensions not marked as inherited.
		DynamicObject parentobj = childitem.getParentReqobj();	
       	Map<String,Object> childinfo = new HashMap<String,Object>(5);
       	childinfo.put("auxproperty", childitem.getFauxpropertyid());
       	childinfo.put("planscope", childitem.getFplanscopeid());
		dimKeyList = buildReqDimKey(parentobj, setOffDimInfo, omatid, childinfo);
		if(dimKeyList.isEmpty()){
			return lstCanSave;
		}
		//满足冲减设置的供方数据
        DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);	
        BigDecimal pmatQty = pqty;
        // Candidates come in the order filterDataByFdate returns them: exact-key matches before
        // relaxed-key matches, and within a key in window order.
        for (DynamicObject ndbitem : xdb) {
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                break;
            }
            // A blank supply setoff type counts as B, and rows with type A are never consumed
            // here.
            String setoffmethod = ndbitem.getString("settype");
            if ("".equals(setoffmethod)) {
                setoffmethod = "B";
            }
            if ("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) {
                continue;
            }
            Long nid = ndbitem.getLong("id");
            // planhsMap holds the quantity already taken from each supply row across both passes;
            // a missing entry means nothing taken yet.
            BigDecimal hasqty = planhsMap.get(nid);
            if (hasqty == null) {
            	hasqty = new BigDecimal(0);
            }
            BigDecimal nqty = ndbitem.getBigDecimal("qty");
            // Supply rows already fully used are skipped.
            if (nqty.compareTo(hasqty) <= 0) {
                continue;
            }
            BigDecimal reqty = nqty.subtract(hasqty);
            // Supply-side fields come from the report row, and order fields and dimension values
            // come from the parent row and component.
            FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, false);
            sOff = setSetOffValueByFnReportOrderData(odbitem, ndbitem, childitem, sOff, "R");
            Long polid = ndbitem.getLong("manufactureid");
            sOff.setLongno(childitem.getLongno());
            sOff.setShortno(childitem.getShortno());
            sOff.setFmanufactureid(polid);
            sOff.setFoutstockqty(pmatQty);
            sOff.setFqty(pmatQty);
            sOff.setFsalremainqty(pmatQty);
            sOff.setFisqtysetoff("1");
            sOff.setFsrcmaterialid(topmat);
            sOff.setFreqexecdate(pctime);
            sOff.setFsetofftype("A");
            sOff.setFdemandoffproset(setoffmethod);
            sOff.setFdemandoffset("D");
            sOff.setFokdate(pctime);
            lstCanSave.add(sOff);
            BigDecimal orDefault = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
            // When the supply row's remainder does not exceed the need, the row is used up
            // (remainder 0) and the loop moves to the next candidate with the reduced need.
            if (reqty.compareTo(qty) <= 0) {
                planhsMap.put(nid, nqty);
                qty = qty.subtract(reqty);
                sOff.setFsetoffqty(reqty);
                sOff.setFexecqty(reqty);
                sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
                sOff.setFremainqty(new BigDecimal(0));
                sOff.setFhwremainqty(BigDecimal.ZERO);
                if (sOff.getFsetoffqty().compareTo(BigDecimal.ZERO) > 0) {
                    ReqUseQty.put(skey.toString(), orDefault.add(sOff.getFsetoffqty()));
                    // Covering a component also covers its descendants; the amount is scaled
                    // through each child's usage ratio and recorded under the child's key.
                    setBomChildUseQty(ReqUseQty, listBomMat, 0, oid, childitem.getMatid(), childitem.getLongno(), sOff.getFsetoffqty());
                }
                continue;
            }
            // Otherwise only the remaining need is taken, the supply row keeps the difference as
            // remainder, and the loop ends.
            planhsMap.put(nid, hasqty.add(qty));
            sOff.setFsetoffqty(qty);
            sOff.setFexecqty(qty);
            sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
            sOff.setFremainqty(reqty.subtract(qty));
            sOff.setFhwremainqty(reqty.subtract(qty));
            qty = new BigDecimal(0);
            if (sOff.getFsetoffqty().compareTo(BigDecimal.ZERO) > 0) {
                ReqUseQty.put(skey.toString(), orDefault.add(sOff.getFsetoffqty()));
                setBomChildUseQty(ReqUseQty, listBomMat, 0, oid, childitem.getMatid(), childitem.getLongno(), sOff.getFsetoffqty());
            }
            break;
        }
        return lstCanSave;
    }
    
    /**
     * Records usage on descendants of a covered component, up to depth 10. A child counts when its
     * parent material is Matid and its longno contains the covering line's longno. The child's
     * amount is useqty × usefz / usefm, rounded to 2 decimals half-up when both the product and
     * usefm are positive; otherwise useqty × usefz is used as it is. Each child then passes its
     * own amount down to its children.
     */
    private void setBomChildUseQty(Map<String,BigDecimal> ReqUseQty, List<MatinvInfo> listBomMat, Integer index, Long oid, Long Matid, String Longno, BigDecimal useqty) {
    	if(index.intValue() <= 10) {
    		for(MatinvInfo childitem : listBomMat) {
    			if(childitem.getParentmatid().equals(Matid) && childitem.getLongno().indexOf(Longno) >= 0) {
    	    		StringBuilder skey = new StringBuilder();
    	            skey.append(oid);
    	            skey.append(";;");
    	            skey.append(childitem.getLongno());
    	            // Example: use 4 with usefz 3 and usefm 2 records 6.00 on the child, and 6.00
    	            // is then passed down to the child's own children.
    	            BigDecimal thisqty = useqty.multiply(childitem.getUsefz());
    	            if(thisqty.compareTo(BigDecimal.ZERO) > 0 && childitem.getUsefm().compareTo(BigDecimal.ZERO) > 0) {
    	            	thisqty = thisqty.divide(childitem.getUsefm(), 2, RoundingMode.HALF_UP);
    	            }
    	            BigDecimal orDefault = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
    	            ReqUseQty.put(skey.toString(), orDefault.add(thisqty));
    	            Integer level = index.intValue() + 1;
    	            setBomChildUseQty(ReqUseQty, listBomMat, level, oid, childitem.getMatid(), childitem.getLongno(), thisqty);
    			}
    		}
    	}
    }
    
    /**
     * Consumes supply for the BOM components of plan remainder rows, level by level like
     * setoffBomMatReq. Components come from bomMatOffDimPro by the row's supply dimension key,
     * quantities are based on forecastqty, and only rows with settype D are used. Produced rows
     * carry Setofftype and the parent date. Rows are saved and hwremainqty is rewritten at the
     * end; ReqUseQty is never written here, so no usage is subtracted.
     */
    public Map<Long, BigDecimal> setoffBomMatPro(DynamicObjectCollection prodb, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<MatinvInfo>> BomMat, DynamicObject setoffseq, SetOffDimInfo setOffDimInfo, String Setofftype, Map<Long, BigDecimal> planremainMap, Map<Integer, Set<Long>> refreshLLC, Map<String, List<MatinvInfo>> bomMatOffDimPro, DynamicObjectCollection providerRecord) {
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        Seqinfo setoffseqinfo = new Seqinfo();
        Map<Long, BigDecimal> planhsMap = planremainMap;
        if (setoffseq != null) {
            setoffseqinfo.setQtype(setoffseq.getString("qtype"));
            setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
            setoffseqinfo.setTails(setoffseq.getLong("tails"));
            setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
        } else {
            setoffseqinfo = null;
        }
    		boolean isNew = false;
        //是否使用生产企划组冲减 
        List<String> reqDimList = setOffDimInfo.getReqDimList();
  			// With undefinefield in the demand dimensions, isNew is true and is passed to
  			// setSetOffValueByFnReport.
  			if (reqDimList != null && reqDimList.contains("undefinefield")) {	
  				isNew = true;
            } 		
        // Never filled in this method, so getThisMatChangeDate and getBatchQty subtract nothing
        // for supply components.
        Map<String,BigDecimal> ReqUseQty = new HashMap<String,BigDecimal>(10);
        Map<String, Integer> changeAheadDayreq = new HashMap<String,Integer>(100);
        Integer llcMax = getLLCMax(refreshLLC);
        for(int i = 0; i <= llcMax; i ++) {
        	Set<Long> Mats = refreshLLC.get(i);
        	if(Mats == null || Mats.isEmpty()) {
        		continue;
        	}
        	for(Long matitem : Mats) {
                Map<String, Date> allChildMatDate = new HashMap<String, Date>(100);
            	for(DynamicObject odbitem : prodb) {
            		Long oid = odbitem.getLong(BILLENTRYID);
                    // The dating pass looks up component lists by report row id in BomMat, while
                    // the matching pass below uses the per-dimension lists in bomMatOffDimPro.
                    List<MatinvInfo> listBomMat = BomMat.get(oid);
                    if(listBomMat != null && !listBomMat.isEmpty()) {
                    	if(BomHasMat(listBomMat, matitem)){
                            for(MatinvInfo childitem : listBomMat) {
                            	if(!childitem.getMatid().equals(matitem)) {
                            		continue;
                            	}
                            	String setoffmethod = childitem.getDemandoffset();
                            	if("".equals(setoffmethod)) {
                            		setoffmethod = "B";
                            	}
                            	if(!"".equals(setoffmethod) && !"A".equalsIgnoreCase(setoffmethod)) {
                             		// As on the demand side, the dating pass can record lead days
                             		// that shift the lines handled later.
                             		Date thisChildMatDate = getThisMatChangeDate("P", childitem, BomMat, odbitem, changeAheadDayreq, ReqUseQty, prodb);
                              	if(thisChildMatDate != null) {
                              		StringBuilder sckey = new StringBuilder();
                                  sckey.append(oid);
                                  sckey.append(";;");
                                  sckey.append(childitem.getLongno());
                              		allChildMatDate.put(sckey.toString(), thisChildMatDate);
                              	}
                            	}
                            	
                            }
                    	}
                    }
            	}
              // Dated lines are sorted earliest first, the same as on the demand side.
              if(!allChildMatDate.isEmpty()) {
              	//按日期升序处理
              	allChildMatDate = allChildMatDate.entrySet().stream().sorted(Map.Entry.comparingByValue())
              			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
              			(oldValue, newValue) -> oldValue, LinkedHashMap::new));
            	Iterator<Map.Entry<String, Date>> entryIts = allChildMatDate.entrySet().iterator();
            	while (entryIts.hasNext()){
            		Map.Entry<String, Date> item = entryIts.next();
            		String [] oidAndLongno =  item.getKey().split(";;");
            		String ttoid = "";
            		String ttLongno = "";
            		if(oidAndLongno.length == 2) {
                		ttoid = oidAndLongno[0];
                		ttLongno = oidAndLongno[1];
                		for(DynamicObject odbitem : prodb) {
                    		Long oid = odbitem.getLong(BILLENTRYID);
                    		Long topmatid = odbitem.getLong(RPMATERIEL);
                			String proDimKey = "";
                			// The row's provider record is found by probillid to rebuild the
                			// supply dimension key under which its component list was stored.
                			Long probillid = odbitem.getLong("probillid");
                			for(DynamicObject proRecord : providerRecord) {
                				if(probillid.equals(proRecord.getLong("id"))) {
                					proDimKey = buildProDimKey(proRecord, setOffDimInfo.getProDimList(), null);
                					break;
                				}
                			}
                    		if(!oid.toString().equals(ttoid)) {
                    			continue;
                    		}
                    		// A row whose key has no stored list is skipped.
                    		List<MatinvInfo> listBomMat = bomMatOffDimPro.get(proDimKey);
                    		if(bomMatOffDimPro != null && bomMatOffDimPro.size() > 0) {                		
                    			listBomMat = bomMatOffDimPro.get(proDimKey);
                    		}
                          if(listBomMat != null && !listBomMat.isEmpty()) {
                          	if(BomHasMat(listBomMat, matitem)){
                          		String settype = odbitem.getString("settype");
                          		// Only remainder plan rows whose supply offset type is D have
                          		// their components set off.
                          		if(!"D".equals(settype)) {continue;}
                                BigDecimal pqty = odbitem.getBigDecimal("forecastqty");
                                Date toptime = odbitem.getDate(RECORDDATE);
                                  for(MatinvInfo childitem : listBomMat) {
                                  	if(!childitem.getMatid().equals(matitem) || !childitem.getLongno().equals(ttLongno)) {
                                  		continue;
                                  	}
                                  	// The need is component qty × parent forecastqty, with no
                                  	// earlier usage subtracted. Lines with no positive need are
                                  	// skipped.
                                  	BigDecimal qty = childitem.getQty().multiply(pqty);
                                  	Long omatid = childitem.getMatid();
                                  	if(qty.compareTo(new BigDecimal(0)) <= 0) {
                                  		continue;
                                  	}
                                  	String setoffmethod = childitem.getDemandoffset();
                                  	if("".equals(setoffmethod)) {
                                  		setoffmethod = "B";
                                  	}
                                  	if(!"".equals(setoffmethod) && !"A".equalsIgnoreCase(setoffmethod)) {
                                  		Date pctime = odbitem.getDate(RECORDDATE);
                                  		pctime = SetOffCommonUtil.formatDate(pctime);
                                  		if(childitem.getDaysBefore().intValue() > 0) {
                                  			pctime = SetOffCommonUtil.cutDate(pctime, -1*childitem.getDaysBefore().intValue());
                                  		}
                                        // Sums recorded lead days of enclosing lines on the same
                                        // row, including this line's own entry from the dating
                                        // pass.
                                        Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
                                        if(changeAheadDayS.intValue() > 0) {
                                        	pctime = SetOffCommonUtil.cutDate(pctime, -1*changeAheadDayS.intValue());
                                        }
                                  		// The component's supply-side plan scope and aux property
                                  		// are used for dimensions not marked as inherited, and the
                                  		// parent provider record supplies the rest.
                                  		Map<String,Object> childinfo = new HashMap<String,Object>(5);
                                  		childinfo.put("planscope", childitem.getFproplanscopeid());
                                  		childinfo.put("auxproperty", childitem.getFproauxpropertyid());                     		
                               			List<String> dimKeyList = new ArrayList<>();
                               			dimKeyList = buildReqDimKey(childitem.getParentProobj(), setOffDimInfo, omatid, childinfo);
                               			if(dimKeyList.isEmpty()){
                               				continue;
                               			}
                               			//满足冲减设置的供方数据
                                        DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
                                        BigDecimal pmatQty = pqty;
                                        // Same greedy consumption as on the demand side, using the
                                        // shared planhsMap.
                                        for (DynamicObject ndbitem : xdb) {
                                            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                                                break;
                                            }
                                            // A blank candidate settype counts as B, as on the demand side; rows with
                                            // type A are skipped.
                                            String setofftype = ndbitem.getString("settype");
                                            if ("".equals(setofftype)) {
                                                setofftype = "B";
                                            }
                                            if ("".equals(setofftype) || "A".equalsIgnoreCase(setofftype)) {
                                                continue;
                                            }
                                            Long nid = ndbitem.getLong("id");
                                            BigDecimal hasqty = planhsMap.get(nid);
                                            if (hasqty == null) {
                                                hasqty = new BigDecimal(0);
                                            }
                                            BigDecimal nqty = ndbitem.getBigDecimal("qty");
                                            // Only supply rows with quantity left are used; a
                                            // fully used row produces nothing.
                                            if (nqty.compareTo(hasqty) > 0) {
                                                BigDecimal reqty = nqty.subtract(hasqty);
                                                FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, isNew);
                                                sOff = setSetOffValueByFnReportOrderData(odbitem, ndbitem, childitem, sOff, "P");
                                                
                                                Long polid = ndbitem.getLong("manufactureid");
                                                sOff.setLongno(childitem.getLongno());
                                                sOff.setShortno(childitem.getShortno());
                                                sOff.setFmanufactureid(polid);
                                                sOff.setFoutstockqty(pmatQty);
                                                sOff.setFqty(pmatQty);
                                                sOff.setFsalremainqty(pmatQty);
                                                sOff.setFisqtysetoff("1");
                                                sOff.setFsrcmaterialid(topmatid);
                                                sOff.setFreqexecdate(pctime);
                                                // Setofftype comes from the caller (B from
                                                // setOffByBomMain), and the candidate's settype is
                                                // stored as the supply offset method.
                                                sOff.setFsetofftype(Setofftype);
                                                sOff.setFdemandoffproset(setofftype);
                                                sOff.setFdemandoffset("D");
                                                sOff.setFreqorg(odbitem.getLong("org"));
                                                sOff.setFokdate(toptime);
                                                lstCanSave.add(sOff);
                                                // When the candidate has more left than the need,
                                                // only the need is taken and the loop ends;
                                                // otherwise the candidate is used up and the need
                                                // shrinks.
                                                if (reqty.compareTo(qty) > 0) {
                                                    planhsMap.put(nid, hasqty.add(qty));
                                                    sOff.setFsetoffqty(qty);
                                                    sOff.setFexecqty(qty);
                                                    sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
                                                    sOff.setFremainqty(reqty.subtract(qty));
                                                    sOff.setFhwremainqty(reqty.subtract(qty));
                                                    qty = new BigDecimal(0);
                                                    break;
                                                }
                                                planhsMap.put(nid, nqty);
                                                qty = qty.subtract(reqty);
                                                sOff.setFsetoffqty(reqty);
                                                sOff.setFexecqty(reqty);
                                                sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
                                                sOff.setFremainqty(new BigDecimal(0));
                                                sOff.setFhwremainqty(BigDecimal.ZERO);
                                            }
                                        }
                                  	}
                                  }
                          	}
                          }
                		}
            		}

            	}
              }
        	}
        }
        // Saves the rows and then rewrites the supply remainder per supply id, the same as the
        // demand side does.
        save(lstCanSave);
        //更新预测冲减剩余量
        updateRemainqty(lstCanSave);
        return planhsMap;
    }
    
    /**
     * Writes the remaining supply quantity back to the report table. For each supply id (Fplanid),
     * the smallest Fhwremainqty among the produced rows is kept, because greedy use lowers the
     * remainder with each later row. For example, rows for supply 7 with remainders 5 then 2 write
     * 2. The setting id of the last row is used for every update.
     */
    private void updateRemainqty(List<FNSetOffList> lstCanSave){
        Long setid = 0L;
        Map<Long, BigDecimal> remainqty = new HashMap<Long, BigDecimal>(100);
        for(FNSetOffList item : lstCanSave){
        	setid = item.getFsetid();
        	BigDecimal fhwremainqty = item.getFhwremainqty();
        	Long fplanid = item.getFplanid(); 
        	// The first row for a supply id seeds its value; later rows replace it only when
        	// smaller.
        	BigDecimal storedqty = remainqty.get(fplanid);
        	if(storedqty == null) {
        		remainqty.put(fplanid, fhwremainqty);
        	}
        	else if(storedqty.compareTo(fhwremainqty) > 0) {
        		remainqty.put(fplanid, fhwremainqty);
        	}
        }
        List<Object[]> updateqty = new ArrayList<Object[]>(100);
        Iterator<Map.Entry<Long, BigDecimal>> entryIts = remainqty.entrySet().iterator();
        while (entryIts.hasNext()) {
            Map.Entry<Long, BigDecimal> entry = entryIts.next();
            // Each update row is [remainder, supply id, setting id]; all report rows of that
            // supply id in the setting receive the value.
            updateqty.add(new Object[] {entry.getValue(), entry.getKey(), setid});
        }
        if (!updateqty.isEmpty()) {
             DB.executeBatch(DBRoute.of("scm"), "UPDATE T_MDS_FNREPORT SET FHWREMAINQTY=? WHERE FPLANID =? AND FSETID =?", updateqty);
        }      
    }
   
    //返回供方、需方的已冲减数量
    public List<Map<Long, BigDecimal>> setoffSelf(DynamicObjectCollection odb,
    		Map<String, List<NDBInfo>> thisNdb, DynamicObject setoffseq, Map<Long, List<Long> > hsSub, SetOffDimInfo setOffDimInfo) {
        // Matches demand rows against supply rows in two passes and returns the consumed maps. The
        // first pass matches each demand row on its own dimension keys. The second pass tries the
        // still-open quantity against its planning material (demand offset C) or its substitutes
        // (other types). Consumption is greedy in the order filterDataByFdate gives and is
        // recorded per supply id and per demand id. Rows are adjusted by updateExecqty and saved.
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        Map<Long, BigDecimal> planhsMap = new HashMap<>();
        Map<Long, BigDecimal> orderhsMap = new HashMap<>();
        // The returned list holds the same map objects that are filled below: index 0 is supply
        // consumed and index 1 is demand consumed.
        List<Map<Long, BigDecimal>> res = new ArrayList<>();
        res.add(planhsMap);
        res.add(orderhsMap);
        Seqinfo setoffseqinfo = new Seqinfo();
        if (setoffseq != null) {
            setoffseqinfo.setQtype(setoffseq.getString("qtype"));
            setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
            setoffseqinfo.setTails(setoffseq.getLong("tails"));
            setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
        } else {
            setoffseqinfo = null;
        }
        boolean isnew = false;
        //是否使用生产企划组冲减 
        List<String> reqDimList = setOffDimInfo.getReqDimList();
        // With undefinefield among the demand dimensions, setSetOffValue returns a bare
        // FNSetOffList with no fields copied from either row.
        if (reqDimList != null && reqDimList.contains("undefinefield")) {
            isnew = true;
        } 
        // Every demand material is collected, including rows skipped later, to look up planning
        // materials once for the second pass.
        List<Long> allmats = new ArrayList<>(100);
        for (DynamicObject odbitem : odb) {
            BigDecimal qty = odbitem.getBigDecimal("qty");
            Long omatid = odbitem.getLong(RPMATERIEL);
            Long polid = odbitem.getLong("manustrategy");
            allmats.add(omatid);
            // Demand rows without a positive quantity produce nothing and never enter orderhsMap.
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
            String setofftype = odbitem.getString("demandoffset");
            if ("".equals(setofftype)) {
                setofftype = "B";
            }
            // A blank demand offset counts as B, and rows with offset A are left for the remainder
            // step.
            if ("A".equalsIgnoreCase(setofftype)) {
                continue;
            }
            Long oid = odbitem.getLong("id");
            Date pctime = odbitem.getDate(RECORDDATE);
            pctime = SetOffCommonUtil.formatDate(pctime);
            //首先获取物料的维度
            List<String> dimKeyList = new ArrayList<>();
            // The key list starts with the exact key, followed by relaxed keys with null-matching
            // dimensions blanked, so exact matches are used first.
            dimKeyList = buildReqDimKey(odbitem, setOffDimInfo, null);
            if(dimKeyList.isEmpty()){
            	continue;
            }
            //满足冲减设置的供方数据
            DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
            // Demand rows are processed in the query order of getRequestData (entry sequence, then
            // date), which decides who gets scarce supply first.
            for (DynamicObject ndbitem : xdb) {
                if (qty.compareTo(new BigDecimal(0)) <= 0) {
                    break;
                }
                String setofftypepro = ndbitem.getString("demandoffset");
                if ("".equals(setofftypepro)) {
                    setofftypepro = "B";
                }
                if ("A".equalsIgnoreCase(setofftypepro)) {
                    continue;
                }
                Long nid = ndbitem.getLong("id");
                BigDecimal hasqty = planhsMap.get(nid);
                if (hasqty == null) {
                    hasqty = new BigDecimal(0);
                }
                BigDecimal nqty = ndbitem.getBigDecimal("qty");
                // Supply rows already used up by earlier demand rows are skipped.
                if (nqty.compareTo(hasqty) <= 0) {
                    continue;
                }
                BigDecimal reqty = nqty.subtract(hasqty);
                // Fsalremainqty is set below only when the supply row is used up; it is the demand
                // quantity still open after this row. Example: demand 10 against supply with 4 and
                // 9 open gives a first row with setoff 4, remainder 0, open 6, and a second row
                // with setoff 6, remainder 3.
                FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, isnew);
                sOff.setFsetofftype("A");
                sOff.setFmanufactureid(polid);
                sOff.setFisqtysetoff("1");
                lstCanSave.add(sOff);
                // When the supply remainder does not exceed the open demand, the whole supply
                // remainder is taken and the next candidate is tried.
                if (reqty.compareTo(qty) <= 0) {
                    planhsMap.put(nid, nqty);
                    qty = qty.subtract(reqty);
                    sOff.setFsetoffqty(reqty);
                    sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                    sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                    sOff.setFremainqty(new BigDecimal(0));
                    sOff.setFsalremainqty(qty);
                    continue;
                }
                // Otherwise the open demand is taken in full, the supply row keeps reqty minus
                // qty, and the demand row is done.
                planhsMap.put(nid, hasqty.add(qty));
                sOff.setFsetoffqty(qty);
                sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                sOff.setFremainqty(reqty.subtract(qty));
                qty = new BigDecimal(0);
                break;
            }
            // The demand amount consumed is its original quantity minus what is still open, and it
            // is recorded only when something was consumed.
            BigDecimal xqty = odbitem.getBigDecimal("qty");
            if (xqty.compareTo(qty) > 0) {
                orderhsMap.put(oid, xqty.subtract(qty));
            }
        }
        
        //获取规划物料
        Map<Long, Long> planMat = SetOffCommonUtil.getPlanMat(allmats);
        // Second pass: only demand quantity still open after the first pass is matched, against
        // keys in which materiel is replaced by each planning material or substitute.
        for (DynamicObject odbitem : odb) {
        	String setofftype = odbitem.getString("demandoffset");
        	Long polid = odbitem.getLong("manustrategy");
            if ("".equals(setofftype)) {
            	setofftype = "B";
            }
            if ("A".equalsIgnoreCase(setofftype)) {
                continue;
            }
        	BigDecimal qty = odbitem.getBigDecimal("qty");
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
        	Long oid = odbitem.getLong("id");
        	BigDecimal selfqty = orderhsMap.get(oid);
        	if (selfqty == null) {
        		selfqty = new BigDecimal(0);
        	}
        	// Open quantity = original quantity − amount consumed in the first pass. Rows with
        	// nothing open are skipped.
        	qty = qty.subtract(selfqty);
        	if (qty.compareTo(new BigDecimal(0)) <= 0) {
                continue;
            }
        	Long omatid = odbitem.getLong(RPMATERIEL);
        	List<Long> lstSub = new ArrayList<>();
        	// Offset C matches only the planning material; other offsets use the substitutes from
        	// hsSub, and a material without any matches nothing here.
        	if("C".equalsIgnoreCase(setofftype)) {
        		Long planmat = planMat.get(omatid);
        		if(planmat != null) {
        			lstSub.add(planmat);
        		}
        	}
        	else {
        		lstSub = hsSub.get(omatid);
        	}
        	if(lstSub != null && !lstSub.isEmpty()) {
        		//冲减维度
        		List<String> dimKeyList = buildDimKeyByProductFamily(odbitem, setOffDimInfo, lstSub);
                // Date and window rules are the same as in the first pass, with the candidate keys
                // taken from every substitute in list order.
                Date pctime = odbitem.getDate(RECORDDATE);
                pctime = SetOffCommonUtil.formatDate(pctime);
                DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
                for (DynamicObject ndbitem : xdb) {
                    if (qty.compareTo(new BigDecimal(0)) <= 0) {
                        break;
                    }
                    String setofftypepro = ndbitem.getString("demandoffset");
                    if ("".equals(setofftypepro)) {
                    	setofftypepro = "B";
                    }
                    if ("A".equalsIgnoreCase(setofftypepro)) {
                        continue;
                    }
                    Long nid = ndbitem.getLong("id");
                    BigDecimal hasqty = planhsMap.get(nid);
                    if (hasqty == null) {
                        hasqty = new BigDecimal(0);
                    }
                    BigDecimal nqty = ndbitem.getBigDecimal("qty");
                    if (nqty.compareTo(hasqty) <= 0) {
                        continue;
                    }
                    BigDecimal reqty = nqty.subtract(hasqty);
                    FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, isnew);
                    sOff.setFmanufactureid(polid);
                    sOff.setFisqtysetoff("1");
                    sOff.setFsetofftype("A");
                    Long planmat = ndbitem.getLong(RPMATERIEL);
                    // The produced row's material is the supply row's material (the substitute).
                    // Setting it here also covers the case where setSetOffValue returned a bare
                    // row.
                    sOff.setFmaterialid(planmat);
                    lstCanSave.add(sOff);
                    if (reqty.compareTo(qty) > 0) {
                        planhsMap.put(nid, hasqty.add(qty));
                        sOff.setFsetoffqty(qty);
                        sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                        sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                        sOff.setFremainqty(reqty.subtract(qty));
                        qty = new BigDecimal(0);
                        break;
                    }
                    planhsMap.put(nid, nqty);
                    qty = qty.subtract(reqty);
                    sOff.setFsetoffqty(reqty);
                    sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
                    sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
                    sOff.setFremainqty(new BigDecimal(0));
                    sOff.setFsalremainqty(qty);
                }
        	}
            // orderhsMap is overwritten with the total consumed over both passes. Example:
            // quantity 10, 6 consumed in the first pass and 3 in the second leaves qty 1, so 9 is
            // recorded.
            BigDecimal xqty = odbitem.getBigDecimal("qty");
            if (xqty.compareTo(qty) > 0) {
                orderhsMap.put(oid, xqty.subtract(qty));
            }
        }
        // updateExecqty adjusts the exec, open and remainder quantities across rows before the
        // save.
        save(updateExecqty(lstCanSave));
        return res;
    }
    
    /**
     * Turns the dimension setting into four lists that share one index: demand field, supply
     * field, null-match flag and inherit flag. Only enabled rows are added. A null setting gives
     * four empty lists, and every key built from them is then empty.
     */
    private SetOffDimInfo buildSetOffDimInfo(DynamicObject setOffDim){
    	SetOffDimInfo setOffDimInfo = new SetOffDimInfo();
    	List<String> reqDimList = new ArrayList<String>();
    	List<String> proDimList = new ArrayList<String>();
    	List<Boolean> nullmatchList = new ArrayList<Boolean>();
    	List<Boolean> inheritList = new ArrayList<Boolean>();
    	setOffDimInfo.setReqDimList(reqDimList);
    	setOffDimInfo.setProDimList(proDimList);
    	setOffDimInfo.setNullmatchList(nullmatchList);
    	setOffDimInfo.setInheritList(inheritList);
		// With empty lists, buildReqDimKey returns no keys and buildProDimKey returns an empty
		// string.
		if (setOffDim == null) {
			return setOffDimInfo;
		}
		DynamicObjectCollection entry = setOffDim.getDynamicObjectCollection("fieldsettingentry");
		for (DynamicObject row : entry) {
			boolean enableStatus = row.getBoolean("enablestatus");
			// A disabled row is left out of all four lists, so indexes stay aligned.
			if (!enableStatus) {
				continue;
			}
			String reqFieldKey = row.getString("reqfieldkey");
			reqDimList.add(reqFieldKey);
			String proFieldKey = row.getString("profieldkey");
			proDimList.add(proFieldKey);
			nullmatchList.add(row.getBoolean("isnullmatch"));
			inheritList.add(row.getBoolean("inheritparent"));
		}
		return setOffDimInfo;
    }
    
    /**
     * 构建需方维度串
     * @param setOffObj 需方数据
     * @param setOffDimInfo 冲减维度
     * @param productFamilyMaterialId 替代物料ID
     * @return 维度串
     */
    private List<String> buildReqDimKey(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId) {
    	// Builds demand keys without component overrides.
    	return buildReqDimKey(setOffObj, setOffDimInfo, productFamilyMaterialId, null);
    }
    
    /**
     * Returns the list of demand keys to try, exact key first. Each dimension's value joins the
     * key with _split_. materiel can be replaced by a substitute id, non-inherited dimensions take
     * the component's value from childinfo when present, and the rest come from the row (a
     * DynamicObject by primary key, null as empty). Relaxed keys follow: one per null-matching
     * dimension with that dimension blanked, one per null-matching dimension keeping only it when
     * there are at least three, and one with all of them blanked when there are at least two.
     * Duplicates and empty strings are dropped.
     */
    private List<String> buildReqDimKey(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId, Map<String,Object> childinfo) {
    	StringBuilder dimKey = new StringBuilder();
    	List<String> setOffDimList = setOffDimInfo.getReqDimList();
    	List<Boolean> inheritList = setOffDimInfo.getInheritList();
    	List<String> res = new ArrayList<String>();
    	int i = 0;
        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty()) {
        	return res;
        }
        for (String dim : setOffDimList) {
        	String str = "";
        	i ++;
            // Substituting the product family material lets the same demand row look up supply
            // filed under a substitute's key.
            if ("materiel".equals(dim) && productFamilyMaterialId != null) {
                str = productFamilyMaterialId.toString();
            } 
            else {
            	Boolean isinh = inheritList.get(i - 1);
            	Object tmpobj = null;
            	// Inherit flags are looked up at the dimension's position, relying on the aligned
            	// lists from buildSetOffDimInfo.
            	if(!isinh && childinfo != null) {
            		tmpobj = childinfo.get(dim);
            	}
            	if(tmpobj != null) {
            		str = tmpobj.toString();
            	}
            	else {
                    Object dimObj = null;
                    try{
                        dimObj = setOffObj.get(dim);
                    }
                    catch(Exception ex) {
                        // A dimension the row does not have is left out of the key entirely, so
                        // the key has one segment fewer instead of an empty one.
                        continue;
                    }
                    if (dimObj instanceof DynamicObject) {
                        str = ((DynamicObject)dimObj).getPkValue().toString();
                    } else if (dimObj != null) {
                        str = dimObj.toString();
                    } else {
                        str = "";
                    }
            	}
            }
            if (dimKey.length() > 0) {
                dimKey.append("_split_");
            }
            dimKey.append(str);
        }
        // Example: dimensions [materiel, planscope, project] with values 5, 7 and 9 give the exact
        // key 5_split_7_split_9.
        if(!res.contains(dimKey.toString()) && !dimKey.toString().isEmpty()) {
        	res.add(dimKey.toString());
        }
        
        List<Boolean> nullmatchList = setOffDimInfo.getNullmatchList();
        i = 0;
        int k = 0;
        List<Integer> nullindex = new ArrayList<Integer>();
        // Continuing the example, with null-match on planscope and project this loop adds
        // 5_split_0_split_9 and 5_split_7_split_0, where blanked references print as 0.
        for(Boolean nullmatch : nullmatchList) {
        	i ++;
        	k = 0;
        	if(nullmatch) {
        		nullindex.add(i);
            	dimKey = new StringBuilder();
            	for(String dim : setOffDimList) {
            		k ++;
                	String str;
                    Object dimObj;
                    if ("materiel".equals(dim) && productFamilyMaterialId != null) {
                        str = productFamilyMaterialId.toString();
                    }
                    else {
                    	Boolean isinh = inheritList.get(k - 1);
                    	Object tmpobj = null;
                    	if(!isinh && childinfo != null) {
                    		tmpobj = childinfo.get(dim);
                    	}
                    	if(tmpobj != null) {
                    		// A component override is blanked to 0 whatever its type.
                    		if(i == k) {
                    			str = "0";
                    		}
                    		else {
                    			str = tmpobj.toString();
                    		}
                        }
                    	else {                   	
                            try{
                                dimObj = setOffObj.get(dim);
                            }
                            catch(Exception ex) {
                                continue;
                            }                   
                            // materiel is never blanked, so relaxed keys always stay on the same
                            // material.
                            if("materiel".equals(dim)) {
                                if (dimObj instanceof DynamicObject) {
                                	str = ((DynamicObject)dimObj).getPkValue().toString();
                                } else if (dimObj != null) {
                                	str = dimObj.toString();
                                } else {
                                    str = "";
                                }
                            }
                            else if (i == k) {
                                // Reference, Long and BigDecimal values blank to 0; other types
                                // and nulls blank to an empty string. Supply keys are built from
                                // raw values, so a relaxed key matches only supply rows whose own
                                // value prints the same way.
                                if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal) {
                                    str = "0";
                                }
                                else {
                                    str = "";
                                }
                            } else if (dimObj instanceof DynamicObject) {
                            	str = ((DynamicObject)dimObj).getPkValue().toString();
                            } else if (dimObj != null) {
                            	str = dimObj.toString();
                            } else {
                                str = "";
                            }
                    	}
                    }
                    if (dimKey.length() > 0) {
                        dimKey.append("_split_");
                    }
                    dimKey.append(str);
            	}
            	if(!res.contains(dimKey.toString()) && !dimKey.toString().isEmpty()) {
            		res.add(dimKey.toString());
                }
        	}
        }
        // With three or more null-match dimensions, each variant keeps one of them and blanks the
        // others.
        if(nullindex.size() >= 3) {
            for(Integer x : nullindex) {
            	dimKey = new StringBuilder();
            	k = 0;
            	for(String dim : setOffDimList) {
                	k ++;
                	String str;
                    Object dimObj;
                    if ("materiel".equals(dim) && productFamilyMaterialId != null) {
                        str = productFamilyMaterialId.toString();
                    }
                    else {
                    	Boolean isinh = inheritList.get(k - 1);
                    	Object tmpobj = null;
                    	if(!isinh && childinfo != null) {
                    		tmpobj = childinfo.get(dim);
                    	}
                    	if(tmpobj != null) {
                    		if(nullindex.contains(k) && x != k) {
                    			str = "0";
                    		}
                    		else {
                    			str = tmpobj.toString();
                    		}
                        }
                    	else {                   	
                            try{
                                dimObj = setOffObj.get(dim);
                            }
                            catch(Exception ex) {
                                continue;
                            }                   
                            if("materiel".equals(dim)) {
                                if (dimObj instanceof DynamicObject) {
                                	str = ((DynamicObject)dimObj).getPkValue().toString();
                                } else if (dimObj != null) {
                                	str = dimObj.toString();
                                } else {
                                    str = "";
                                }
                            }
                            else if (nullindex.contains(k) && x != k) {
                                if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal) {
                                    str = "0";
                                }
                                else {
                                    str = "";
                                }
                            } else if (dimObj instanceof DynamicObject) {
                            	str = ((DynamicObject)dimObj).getPkValue().toString();
                            } else if (dimObj != null) {
                            	str = dimObj.toString();
                            } else {
                                str = "";
                            }
                    	}
                    }
                    if (dimKey.length() > 0) {
                        dimKey.append("_split_");
                    }
                    dimKey.append(str);
            	}
            	if(!res.contains(dimKey.toString()) && !dimKey.toString().isEmpty()) {
            		res.add(dimKey.toString());
                }
        	}
        }
        
        // With two or more, one more key blanks all of them at once; in the example this is
        // 5_split_0_split_0.
        if(nullindex.size() >= 2) {
        	k = 0;
        	dimKey = new StringBuilder();
        	for(String dim : setOffDimList) {
            	k ++;
            	String str;
                Object dimObj;
                if ("materiel".equals(dim) && productFamilyMaterialId != null) {
                    str = productFamilyMaterialId.toString();
                }
                else {
                	Boolean isinh = inheritList.get(k - 1);
                	Object tmpobj = null;
                	if(!isinh && childinfo != null) {
                		tmpobj = childinfo.get(dim);
                	}
                	if(tmpobj != null) {
                		if(nullindex.contains(k)) {
                			str = "0";
                		}
                		else {
                			str = tmpobj.toString();
                		}
                    }
                	else {                   	
                        try{
                            dimObj = setOffObj.get(dim);
                        }
                        catch(Exception ex) {
                            continue;
                        }                   
                        if("materiel".equals(dim)) {
                            if (dimObj instanceof DynamicObject) {
                            	str = ((DynamicObject)dimObj).getPkValue().toString();
                            } else if (dimObj != null) {
                            	str = dimObj.toString();
                            } else {
                                str = "";
                            }
                        }
                        else if (nullindex.contains(k)) {
                            if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal) {
                                str = "0";
                            }
                            else {
                                str = "";
                            }
                        } else if (dimObj instanceof DynamicObject) {
                        	str = ((DynamicObject)dimObj).getPkValue().toString();
                        } else if (dimObj != null) {
                        	str = dimObj.toString();
                        } else {
                            str = "";
                        }
                	}
                }
                if (dimKey.length() > 0) {
                    dimKey.append("_split_");
                }
                dimKey.append(str);
        	}
        	if(!res.contains(dimKey.toString()) && !dimKey.toString().isEmpty()) {
        		res.add(dimKey.toString());
            }
        }
        return res;
    }
    
    /**
     * Concatenates the key lists of every substitute in list order, so earlier substitutes are
     * tried first.
     */
    private List<String> buildDimKeyByProductFamily(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, List<Long> productFamilyMaterialIdList) {
    	List<String> dimKeyList = new ArrayList<>(productFamilyMaterialIdList.size());
		for(Long productFamilyMaterialId : productFamilyMaterialIdList) {
			dimKeyList.addAll(buildReqDimKey(setOffObj, setOffDimInfo, productFamilyMaterialId));
		}
        return dimKeyList;
    }
    
    /**
     * Builds the single supply key from the row's values in the given dimension order. Formatting
     * is the same as the demand exact key and there are no relaxed variants. A null row or an
     * empty list gives an empty string, which callers treat as no key.
     */
    private String buildProDimKey(DynamicObject setOffObj, List<String> setOffDimList, Long productFamilyMaterialId) {
    	StringBuilder dimKey = new StringBuilder();
        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty()) {
            return dimKey.toString();
        }
        for (String dim : setOffDimList) {
        	String str;
        	Object dimObj;
            if ("materiel".equals(dim) && productFamilyMaterialId != null) {
                str = productFamilyMaterialId.toString();
            }
            else {
                try{
                    dimObj = setOffObj.get(dim);
                }
                catch(Exception ex) {
                    continue;
                }
                if (dimObj instanceof DynamicObject) {
                	str = ((DynamicObject)dimObj).getPkValue().toString();
                } else if (dimObj != null) {
                	str = dimObj.toString();
                } else {
                    str = "";
                }
            }
            if (dimKey.length() > 0) {
                dimKey.append("_split_");
            }
            dimKey.append(str);
        }
    	return dimKey.toString();
    }
    
    /**
     * Variant of buildProDimKey that reads the pro-prefixed property of a dimension when the row
     * has one, and the plain property otherwise.
     */
    private String buildProDimKey_pro(DynamicObject setOffObj, List<String> setOffDimList, Long productFamilyMaterialId) {
    	StringBuilder dimKey = new StringBuilder();
        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty()) {
            return dimKey.toString();
        }
        for (String dim : setOffDimList) {
        	String str;
        	Object dimObj;
            if ("materiel".equals(dim) && productFamilyMaterialId != null) {
                str = productFamilyMaterialId.toString();
            }
            else {
            	String prodim = "pro" + dim;
                try{
                	dimObj = null;
                    if(setOffObj.containsProperty(prodim)){
                        dimObj = setOffObj.get(prodim);
                    }
                    else {
                        dimObj = setOffObj.get(dim);
                    }         
                }
                catch(Exception ex) {
                    continue;
                }
                if (dimObj instanceof DynamicObject) {
                	str = ((DynamicObject)dimObj).getPkValue().toString();
                } else if (dimObj != null) {
                	str = dimObj.toString();
                } else {
                    str = "";
                }
            }
            if (dimKey.length() > 0) {
                dimKey.append("_split_");
            }
            dimKey.append(str);
        }
    	return dimKey.toString();
    }
    
    /**
     * Finds, for each material master id, its inventory-info record with a positive manufacturing
     * strategy, keeping the first record met. Each entry then gets the demandoffset of its
     * strategy from bd_manustrategy. Materials without such a record are absent from the result.
     */
    public Map<Long, MatinvInfo> getPolicyAndMatidLst(List<Long> matidlst) {
    	Map<Long, MatinvInfo> res = new HashMap<Long, MatinvInfo>();
   		QFilter qfilter = new QFilter("masterid", "in", matidlst);
   		qfilter.and(new QFilter("status", "=", "C"));
   		qfilter.and(new QFilter("enable", "=", "1"));
   		qfilter.and(new QFilter("manustrategy", ">", 0));
   		DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid,manustrategy", new QFilter[] { qfilter });
   		//获取物料计划订单冲减类型
   		Set<Long> manustr = new HashSet<Long>();	
   		for (DynamicObject obj : hasmatlst) {
   			MatinvInfo clsmatinv = new MatinvInfo();
   			Long matid = obj.getLong("masterid");
   			Long polid = obj.getLong("manustrategy");
   			manustr.add(polid);
   			clsmatinv.setObjid(obj.getLong("id"));
   			clsmatinv.setManustrategyid(polid);
   			// Only the first record for a material is kept; later records for it are ignored,
   			// though their strategies were already collected.
   			if(!res.containsKey(matid) && polid > 0) {
   				res.put(matid, clsmatinv);
   			}
   		}
   		QFilter qfilter2 = new QFilter("id", "in", manustr);
   		// Every collected entry using a strategy gets that strategy's offset value.
   		DynamicObjectCollection manustrinfo = QueryServiceHelper.query("bd_manustrategy", "id,demandoffset", qfilter2.toArray());
   		for(DynamicObject obj : manustrinfo) {
   			Long manuid = obj.getLong("id");
   			String settypes = obj.getString("demandoffset");
   			for(MatinvInfo item : res.values()) {
   				if(item == null) {continue;}
   				if(item.getManustrategyid().equals(manuid)) {
   					item.setDemandoffset(settypes);
   				}
   			}
   		}
   		return res;
   	}
    
    /**
     * 设置冲剩实体类的值
     * @param odbitem 需方数据
     * @param ndbitem 供方数据
     * @param isnew 是否使用企划组
     * @return 冲剩实体类
     */
    public FNSetOffList setSetOffValue(DynamicObject odbitem, DynamicObject ndbitem, boolean isnew) {
        // Builds a setoff row from a demand row, a supply row, or both. Demand fields are copied
        // first, then supply fields overwrite those both sides share (bill number, dates, setting,
        // tool, unit, material). The field-set extras are added last from each side's source
        // field. With isnew the row is returned bare, with no field-set values either.
        FNSetOffList sOff = new FNSetOffList();
        if (isnew) {return sOff;}
        if (odbitem != null) {
            sOff.setForderentryid(odbitem.getLong("billentryid"));//订单行ID
            sOff.setFsetid(odbitem.getLong("setid"));
            sOff.setFtoolid(odbitem.getLong("toolid"));
            sOff.setForderno(odbitem.getString("billno")); //订单单号
            sOff.setFrowno(odbitem.getString("billrowno")); //行号
            sOff.setForderid(odbitem.getLong("id"));
            sOff.setFunitid(odbitem.getLong("materiel.baseunit")); //基本单位
            sOff.setFmaterialid(odbitem.getLong("materiel")); //物料ID
            sOff.setFsrcmaterialid(odbitem.getLong("materiel")); //物料ID
            sOff.setFrpddate(odbitem.getDate("rpd"));
            sOff.setFepddate(odbitem.getDate("epd"));
            sOff.setFoutstockqty(odbitem.getBigDecimal("accoutqty")); //累计出库数
            sOff.setFsendgoodsdate(odbitem.getDate("deleverydate")); //订单交货日期
            sOff.setForderstatus(odbitem.getString("bstatus")); //订单状态
            sOff.setFbilltype(odbitem.getLong("billtype"));
            sOff.setFsaleorg(odbitem.getLong("billorg"));
            sOff.setFfordate(odbitem.getDate(RECORDDATE));
            sOff.setFokdate(odbitem.getDate(RECORDDATE));
            sOff.setFkqdate(odbitem.getDate(RECORDDATE));
            sOff.setFtrackid(odbitem.getLong("trackid"));
            sOff.setFreqbillid(odbitem.getLong("id"));
            sOff.setFreqorg(odbitem.getLong("stockorg"));
            sOff.setFreqmanufactureid(odbitem.getLong("manustrategy"));
            sOff.setFdemandoffset(odbitem.getString("demandoffset"));
            sOff.setFreqbill(odbitem.getString("billtag"));
            sOff.setFconfigid(odbitem.getLong("configid"));
            sOff.setFreqreqtype(odbitem.getLong("requiretypefield"));
            sOff.setFprojectid(odbitem.getLong("project"));
            sOff.setFsrcwbsid(odbitem.getLong("wbs"));
            sOff.setFplanscopeid(odbitem.getLong("planscope"));
            sOff.setFauxpropertyid(odbitem.getLong("auxproperty"));
        }
        if (ndbitem != null) {
            // The source material stays the demand material and is taken from the supply row only
            // when not yet positive.
            if(sOff.getFsrcmaterialid() <= 0) {
            	sOff.setFsrcmaterialid(ndbitem.getLong("materiel")); //物料ID
            }
            sOff.setForderno(ndbitem.getString("billno")); //订单单号
            sOff.setFfordate(ndbitem.getDate(RECORDDATE));
            sOff.setFplanid(ndbitem.getLong("id"));
            sOff.setFsetoffverid(ndbitem.getLong("fcvrnnum"));
            sOff.setFplanentryid(ndbitem.getLong(BILLENTRYID));
            sOff.setFkqdate(ndbitem.getDate(RECORDDATE));
            sOff.setFsetid(ndbitem.getLong("setid"));
            sOff.setFtoolid(ndbitem.getLong("toolid"));
            sOff.setFunitid(ndbitem.getLong("materiel.baseunit")); //基本单位
            sOff.setFmaterialid(ndbitem.getLong("materiel")); //物料ID
            sOff.setFprobill(ndbitem.getString("billtag"));
            sOff.setFprobillid(ndbitem.getLong("id"));
            // A supply-only row has its demand dates and demand offset cleared.
            if(odbitem == null) {
                sOff.setFrpddate(null);
                sOff.setFepddate(null);
                sOff.setFsendgoodsdate(null); //订单交货日期
                sOff.setFdemandoffset("");
            }
            sOff.setFproorg(ndbitem.getLong("stockorg"));
            sOff.setFpromanufactureid(ndbitem.getLong("manustrategy"));
            sOff.setFdemandoffproset(ndbitem.getString("demandoffset"));
            sOff.setFsbilltype(ndbitem.getLong("billtype"));
            sOff.setFbilltypetxt(ndbitem.getString("billtypetxt"));
            sOff.setFproconfigid(ndbitem.getLong("configid"));
            sOff.setFsupreqtype(ndbitem.getLong("requiretypefield"));
            sOff.setFproprojectid(ndbitem.getLong("project"));
            sOff.setFprowbsid(ndbitem.getLong("wbs"));
            sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
            sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
        }
        //按冲减字段设置赋值
        setSetoffValueByFieldSet(sOff, odbitem, ndbitem);
        return sOff;
    }
    
    /**
     * Starts a setoff row from a report row read by getBomSetOffData, using the aliased columns
     * (planid, setoffverid, planbackid, unitid, org, manufactureid, settype).
     */
    public FNSetOffList setSetOffValueByFnReport(DynamicObject ndbitem, boolean isnew) {
        FNSetOffList sOff = new FNSetOffList();
        sOff.setFsrcmaterialid(ndbitem.getLong("materiel")); //物料ID
        sOff.setFfordate(ndbitem.getDate("recorddate"));
        sOff.setFplanid(ndbitem.getLong("planid"));
        sOff.setFsetoffverid(ndbitem.getLong("setoffverid"));
        sOff.setFplanentryid(ndbitem.getLong("planbackid"));
        sOff.setFkqdate(ndbitem.getDate("recorddate"));
        sOff.setFsetid(ndbitem.getLong("setid"));
        sOff.setFtoolid(ndbitem.getLong("toolid"));
        sOff.setFunitid(ndbitem.getLong("unitid")); //单位
        sOff.setFmaterialid(ndbitem.getLong("materiel")); //物料ID
        sOff.setFprobill(ndbitem.getString("billtag"));
        sOff.setFproorg(ndbitem.getLong("org"));
        sOff.setFpromanufactureid(ndbitem.getLong("manufactureid"));
        sOff.setFdemandoffproset(ndbitem.getString("settype"));
        return sOff;
    }
    
    /**
     * Adds order fields from the parent report row and supply-side values from the candidate row.
     * Demand-side dimension values come from the component: its demand values for R and its supply
     * values otherwise. Field-set extras are read by target key, because getBomSetOffData selected
     * the target columns from the report table.
     */
    public FNSetOffList setSetOffValueByFnReportOrderData(DynamicObject odbitem, DynamicObject ndbitem, MatinvInfo childitem, FNSetOffList sOff, String ptype) {
        sOff.setForderno(odbitem.getString("billno")); //订单单号
        sOff.setFrowno(odbitem.getString("rowno")); //行号
        sOff.setFbilltype(odbitem.getLong("billtype"));
        sOff.setForderremainqty(odbitem.getBigDecimal("orderremainqty"));
        sOff.setFproconfigid(ndbitem.getLong("proconfigid"));
        // ptype R means a demand component, and its demand-side config, project, plan scope and
        // aux property are used.
        if("R".equals(ptype)) {
        	sOff.setFconfigid(childitem.getFconfigid());
        }
        else {
        	sOff.setFconfigid(childitem.getFproconfigid());
        }
        sOff.setFproprojectid(ndbitem.getLong("proproject"));
        if("R".equals(ptype)) {
        	sOff.setFprojectid(childitem.getFprojectid());
        }
        else {
        	sOff.setFprojectid(childitem.getFproprojectid());
        }
        sOff.setFproplanscopeid(ndbitem.getLong("proplanscope"));
        if("R".equals(ptype)) {
        	sOff.setFplanscopeid(childitem.getFplanscopeid());
        }
        else {
        	sOff.setFplanscopeid(childitem.getFproplanscopeid());
        }
        sOff.setFproauxpropertyid(ndbitem.getLong("proauxproperty"));
        if("R".equals(ptype)) {
        	sOff.setFauxpropertyid(childitem.getFauxpropertyid());
        }
        else {
        	sOff.setFauxpropertyid(childitem.getFproauxpropertyid());
        }
        // An empty field set adds nothing more.
        if (fieldSetList == null || fieldSetList.isEmpty()) {
            return sOff;
        }
        for (SetoffFieldSet fieldSet : fieldSetList) {
            String targetDbKey = fieldSet.getTargetDbKey();
            String targetKey = fieldSet.gettargetKey();
            String sourceType = fieldSet.getSourceType();
            String srcFieldKey = fieldSet.getSrcFieldKey();
            if (StringUtils.isBlank(targetDbKey) || StringUtils.isBlank(targetKey)
                    || StringUtils.isBlank(sourceType) || StringUtils.isBlank(srcFieldKey)) {
                continue;
            }
            // Entries sourced from provider records read the candidate row, and request-sourced
            // entries read the parent row; entries with any blank key are skipped.
            if ("mds_providerrecord".equals(sourceType)) {
                if (ndbitem != null) {
                    sOff.addFieldSetValue(new Tuple<>(targetDbKey, ndbitem.get(targetKey)));
                }
                continue;
            }
            if ("mds_requestrecord".equals(sourceType)) {
                if (odbitem != null) {
                    sOff.addFieldSetValue(new Tuple<>(targetDbKey, odbitem.get(targetKey)));
                }
            }
        }
        return sOff;
    }
    
    /**
     * Copies each configured source field from the request or provider row into the target column.
     * The selector builders add these source fields to the queries, so they are present on the
     * rows.
     */
    private void setSetoffValueByFieldSet(FNSetOffList sOff, DynamicObject odbItem, DynamicObject ndbItem ) {
        if (fieldSetList == null || fieldSetList.isEmpty()) {
            return;
        }
        for (SetoffFieldSet fieldSet : fieldSetList) {
            String targetDbKey = fieldSet.getTargetDbKey();
            String sourceType = fieldSet.getSourceType();
            String srcFieldKey = fieldSet.getSrcFieldKey();
            if (StringUtils.isBlank(targetDbKey) || StringUtils.isBlank(sourceType)
                    || StringUtils.isBlank(srcFieldKey)) {
                continue;
            }
            if ("mds_providerrecord".equals(sourceType)) {
                if (ndbItem != null) {
                    sOff.addFieldSetValue(new Tuple<>(targetDbKey, ndbItem.get(srcFieldKey)));
                }
                continue;
            }
            if ("mds_requestrecord".equals(sourceType)) {
                if (odbItem != null) {
                    sOff.addFieldSetValue(new Tuple<>(targetDbKey, odbItem.get(srcFieldKey)));
                }
            }
        }
    }
    
    /**
     * 
     * @param curPerioddate 需求日期
     * @param dimKeyList 维度
     * @param thisNdb 供方数据
     * @param setoffseq 顺序
     * @return 根据顺序要求的数据
     */
    private DynamicObjectCollection filterDataByFdate(Date curPerioddate, List<String> dimKeyList, 
                                                      Map<String, List<NDBInfo>> thisNdb, Seqinfo setoffseq) {
        // Picks the candidate supply rows for a need date and orders them as the setoff order
        // asks. It first turns the order into a window from sDate to eDate around the need date's
        // period, plus a cut-off at today. Then, for each key in turn, it appends the matching
        // rows from that key's list: same-period rows first (except in E and F), then the date
        // ranges in the sequence of the ordertype. Each list must be ascending by date, because
        // every scan breaks at the first date past its bound.
        DynamicObjectCollection res = new DynamicObjectCollection();
        if(thisNdb.isEmpty()) {
        	return res;
        }
        // Without an order, the window is -10000 to +10000 days in ordertype B with day periods.
        String ordertype = "B";
        String qtype = "B";
        Long aheads = -10000L;
        Long tails = 10000L;
        // aheads is negated so that it is a backward day offset for cutDate.
        if (setoffseq != null) {
            qtype = setoffseq.getQtype();
            aheads = setoffseq.getAheads() * -1L;
            tails = setoffseq.getTails();
            ordertype = setoffseq.getOrdertype();
        }
        // curxdate is today and xdate is the need date, both passed through
        // SetOffCommonUtil.formatDate.
        Date curxdate = SetOffCommonUtil.formatDate(new Date());
        Date xdate = SetOffCommonUtil.formatDate(curPerioddate);
        // Weekly periods turn week counts into days: tails becomes tails × 7 + 6 to reach the end
        // of the last week. Example: aheads 1 and tails 2 become -7 and 20 days from the week
        // start that xdate is moved to.
        if ("A".equals(qtype)) {
            aheads = aheads * 7L;
            tails = tails * 7L + 6L;
            curxdate = SetOffCommonUtil.getDateWeekMonday(new Date(), 2);
            xdate = SetOffCommonUtil.getDateWeekMonday(curPerioddate, 2);
        } else if ("C".equals(qtype)) {
        	// Monthly periods convert the counts into day offsets from the start of the current
        	// period through calculateEndDate and daysBetween, and xdate is moved to its own
        	// period start.
        	Date monthFirstDate = SetOffCommonUtil.getStarDate(curxdate, qtype);
        	Date aheadsEndDate = SetOffCommonUtil.calculateEndDate(monthFirstDate, qtype, aheads.intValue());
        	Date tailsEndDate = SetOffCommonUtil.calculateEndDate(monthFirstDate, qtype, tails.intValue());
        	aheads = SetOffCommonUtil.daysBetween(monthFirstDate, aheadsEndDate);
        	tails = SetOffCommonUtil.daysBetween(monthFirstDate, tailsEndDate);
            curxdate = monthFirstDate;
            xdate = SetOffCommonUtil.getStarDate(curPerioddate, qtype); 
        }
        //按顺序把匹配值放入次级DB
        Date sDate = curPerioddate;
        Date eDate = curPerioddate;
        //需方时间范围设置
        if ("A".equals(ordertype) || "B".equals(ordertype) || "E".equals(ordertype)) {
            // Orders A, B and E take the window from xdate + aheads to xdate + tails. When the
            // window ends before today, the today cut-off is pulled back to its end. Example with
            // days: aheads 3 and tails 5 around the 10th give the 7th to the 15th.
            sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
            eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
            if(eDate.before(curxdate)) {
            	curxdate = eDate;
            }
        } else if ("C".equals(ordertype) || "F".equals(ordertype)) {
        	// Orders C and F look only backward, from xdate + aheads up to xdate, with the cut-off
        	// at xdate or today, whichever is earlier.
        	if(xdate.before(curxdate)) {
        		curxdate = xdate;
        	}
            sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
            eDate = xdate;
        } else {
            // Any other order looks only forward, from xdate to xdate + tails.
            sDate = xdate;
            eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
        }  
        // Keys are handled in list order, so all rows of the exact key come before rows of relaxed
        // keys.
        for (String dimKey : dimKeyList) {
        	Long index = 0L;
            Set<Long> addlst = new HashSet<>();
            List<NDBInfo> xxdb = thisNdb.get(dimKey);
            if(xxdb == null) {
                continue;
            }
        	// Except for E and F, rows in the same period as the need date (same day, the 7 days
        	// from the week start, or the month) are taken first. Their positions are kept in
        	// addlst to avoid taking them again.
        	if (!"E".equals(ordertype) && !"F".equals(ordertype)) {
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if ("A".equals(qtype)) {
                        if (SetOffCommonUtil.isInAreaDate(xdate, SetOffCommonUtil.cutDate(xdate, 6), brkdate)) {
                            res.add(obj.getItemobj());
                            addlst.add(index);
                        }
                    } else if ("C".equals(qtype)) {
                        if (SetOffCommonUtil.isInAreaDate(xdate, SetOffCommonUtil.calculateEndDate(xdate, "C", 1), brkdate)) {
                            res.add(obj.getItemobj());
                            addlst.add(index);
                        }
                    } else {
                        if (SetOffCommonUtil.isSameDate(xdate, brkdate)) {
                            res.add(obj.getItemobj());
                            addlst.add(index);
                        }
                    }
                    // The scan stops at the first row past the current period.
                    if ("A".equals(qtype) ? brkdate.compareTo(SetOffCommonUtil.cutDate(xdate, 6)) > 0 : "C".equals(qtype) ? brkdate.compareTo(SetOffCommonUtil.calculateEndDate(xdate, "C", 1)) > 0 : brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
        	}
            // Order A: same period, then forward rows up to eDate, then rows from sDate up to
            // today, then rows between today and the need date inserted at one fixed position.
            if ("A".equals(ordertype)) {
                index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                    	if(addlst.add(index)) {
                    		res.add(obj.getItemobj());
                    	}
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
                //重新添加时间顺序
                index = 0L;
                // Backward rows already taken in the same-period pass are skipped, but this loop
                // does not record new positions in addlst.
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate) && !addlst.contains(index)) {
                        res.add(obj.getItemobj());
                    }
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
                // Rows between today and the need date are all inserted at the same index, so each
                // later one goes in front of the earlier ones; rows dated the 3rd and the 5th end
                // up as 5th, 3rd.
                if(curxdate.before(xdate)) {
                    int insertindex = res.size();
                    index = 0L;
                    for (NDBInfo obj : xxdb) {
                        Date brkdate = obj.getReDate();
                        if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdate)) {
                            if(!addlst.contains(index) && !brkdate.before(sDate)) {
                            	res.add(insertindex,obj.getItemobj());
                            }
                        }
                        if (brkdate.compareTo(xdate) > 0) {
                            break;
                        }
                        index = index + 1L;
                    }
                }
            } else if ("D".equals(ordertype)) {
                // Order D: rows from sDate up to the today cut-off first, then rows from xdate to
                // eDate not taken yet.
                index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate)) {
                    	if(addlst.add(index)) {
                    		res.add(obj.getItemobj());
                    	}
                    }
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
                index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                    	if(!addlst.contains(index)) {
                    		res.add(obj.getItemobj());
                    	}
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
            } else if ("E".equals(ordertype) || "F".equals(ordertype)) {
            	// Orders E and F skip the same-period pass. They take rows from sDate to today,
            	// then rows whose period start lies between today and the need date, inserted at a
            	// fixed index so the latest come first, and then forward rows up to eDate.
            	index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(sDate, curxdate, brkdate)) {
                    	if(addlst.add(index)) {
                    		res.add(obj.getItemobj());
                    	}
                    }
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
                // The row's date is moved to its week or month start before the range check, so a
                // whole period is either inside or outside.
                if(curxdate.before(xdate)) {
                	index = 0L;
                	int insertindex = res.size();
                    for (NDBInfo obj : xxdb) {
                        Date brkdate = obj.getReDate();
                        Date brkdatezy = brkdate;
                        if("A".equals(qtype)) {
                        	brkdatezy = SetOffCommonUtil.getDateWeekMonday(brkdate,2);
                        }
                        else if("C".equals(qtype)) {
                        	brkdatezy = SetOffCommonUtil.getStarDate(brkdate, "C");
                        }
                        if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdatezy, false)) {
                            if (!brkdatezy.before(sDate)) {
                            	if(addlst.add(index)) {
                            		res.add(insertindex,obj.getItemobj());
                            	}
                            }
                        }
                        if (brkdate.compareTo(xdate) > 0) {
                            break;
                        }
                        index = index + 1L;
                    }
                }


                // Forward rows up to eDate not already taken are appended last.
                index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                    	if(!addlst.contains(index)) {
                    		res.add(obj.getItemobj());
                    	}
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
            } else {
                //前
                index = 0L;
                // Orders B, C and others: backward rows from sDate up to today first.
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate) && addlst.add(index)) {
                        res.add(obj.getItemobj());
                    }
                    if (brkdate.compareTo(xdate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
                
                // Then rows between today and the need date by period start, inserted at one index
                // so the latest come first.
                if(curxdate.before(xdate)) {
                	index = 0L;
                	int insertindex = res.size();
                    for (NDBInfo obj : xxdb) {
                        Date brkdate = obj.getReDate();
                        Date brkdatezy = brkdate;
                        if("A".equals(qtype)) {
                        	brkdatezy = SetOffCommonUtil.getDateWeekMonday(brkdate,2);
                        }
                        else if("C".equals(qtype)) {
                        	brkdatezy = SetOffCommonUtil.getStarDate(brkdate, "C");
                        }
                        if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdatezy)) {
                            if (!brkdatezy.before(sDate)) {
                            	if(addlst.add(index)) {
                            		res.add(insertindex,obj.getItemobj());
                            	}
                            }
                        }
                        if (brkdate.compareTo(xdate) > 0) {
                            break;
                        }
                        index = index + 1L;
                    }              	
                }
                // Finally forward rows up to eDate not yet taken.
                index = 0L;
                for (NDBInfo obj : xxdb) {
                    Date brkdate = obj.getReDate();
                    if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
                    	if(!addlst.contains(index)) {
                    		res.add(obj.getItemobj());
                    	}
                    }
                    if (brkdate.compareTo(eDate) > 0) {
                        break;
                    }
                    index = index + 1L;
                }
            }   	
        }     
        // The result can hold rows already used up; callers skip those by checking planhsMap.
        return res;
    }
    
    //删除当前冲减设置的需方、供方及冲减结果数据
    private Long unSetOff(long setoffsetid) {
        // Deletes every request, provider and report row whose setting id is the argument, always
        // returning 0.
        StringBuilder sb = new StringBuilder();
        sb.append("delete from t_mds_requestrecord  where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[] {setoffsetid});
        sb = new StringBuilder();
        sb.append("delete from t_mds_providerrecord where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[] {setoffsetid});
        sb = new StringBuilder();
        sb.append("delete from t_mds_fnreport  where fsetid=? ");
        DB.execute(DBRoute.of("scm"), sb.toString(), new Object[] {setoffsetid});
        return 0L;
    }


    /**
     * 供方创建剩余预测冲减
     * @param ndb 供方数据
     * @param PlanMap 供方已冲减数量
     */
    private boolean CreateRemainPlan(DynamicObjectCollection ndb, Map<Long, BigDecimal> PlanMap) {
        // Saves a plan remainder row (setofftype D) for every supply row of the batch, including
        // fully used ones, whose remainder is 0. Remainder, exec and hwremainqty all equal
        // quantity minus consumed; for example, 10 with 6 consumed gives 4.
        List<FNSetOffList> lstCanSave = new ArrayList<>();
        for (DynamicObject ndbitem : ndb) {
            Long nid = ndbitem.getLong("id");
            BigDecimal hasqty = PlanMap.get(nid);
            if (hasqty == null) {
                hasqty = new BigDecimal(0);
            }
            BigDecimal qty = ndbitem.getBigDecimal("qty");
            // A supply row that setoffSelf never touched keeps its full quantity as remainder.
            BigDecimal rqty = qty.subtract(hasqty);
            FNSetOffList sOff = setSetOffValue(null, ndbitem, false);
            sOff.setFforecastqty(qty);
            sOff.setFremainqty(rqty);
            sOff.setFexecqty(rqty);
            sOff.setFhwremainqty(rqty);
            sOff.setFisqtysetoff("1");
            sOff.setFsetofftype("D");
            sOff.setFokdate(null);
            sOff.setFproorg(ndbitem.getLong("stockorg"));
            sOff.setFreqorg(0L);
            sOff.setFdemandoffset("");
            sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
            sOff.setFproconfigid(ndbitem.getLong("configid"));
            sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
            sOff.setFproprojectid(ndbitem.getLong("project"));
            // A blank supply offset method is stored as A.
            if("".equals(sOff.getFdemandoffproset())) {
            	sOff.setFdemandoffproset("A");
            }
            lstCanSave.add(sOff);
        }
        save(lstCanSave);
        return true;
    }
    
    /**
     * 需方创建订单剩余
     * @param odb 需方数据
     * @param orderMap 需方已冲减数量
     */
    public boolean CreateRemainOrder(DynamicObjectCollection odb, Map<Long, BigDecimal> orderMap, 
    		Map<String, List<NDBInfo>> thisNdb, Map<Long, List<Long>> matidSub, SetOffDimInfo setOffDimInfo) {
        // Saves an order remainder row (setofftype C) for each demand row, with open quantity =
        // quantity − consumed. When nothing was consumed, isqtysetoff is 0 unless some supply list
        // exists under the row's own keys or its substitutes' keys. In every other case it is 1.
        // For example, demand 5 with nothing consumed, no supply under 5_split_7 and no
        // substitutes is saved with 0.
        List<FNSetOffList> lstCanSave = new ArrayList<>();	
    	for (DynamicObject odbitem : odb) {
        	BigDecimal qty = odbitem.getBigDecimal("qty");
            Long polid = odbitem.getLong("manustrategy");
        	Long oid = odbitem.getLong("id");
        	BigDecimal selfqty = orderMap.get(oid);
        	if (selfqty == null) {
        		selfqty = new BigDecimal(0);
        	}
            boolean isnew = false;
            //是否使用生产企划组冲减 
            List<String> reqDimList = setOffDimInfo.getReqDimList();
            if (reqDimList != null && reqDimList.contains("undefinefield")) {
                isnew = true;
            }
        	// Demand rows that setoffSelf skipped (zero quantity or offset A) have no consumed
        	// entry, so their whole quantity is open.
        	BigDecimal rqty = qty.subtract(selfqty);
            FNSetOffList sOff = setSetOffValue(odbitem, null, isnew);
            Long nmatid = odbitem.getLong(RPMATERIEL);
            sOff.setFmanufactureid(polid);
            sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
            sOff.setFremainqty(rqty);
            sOff.setFsalremainqty(rqty);
            sOff.setFsetofftype("C");
            sOff.setFdemandoffproset("");
            // A blank demand offset is stored as A on the remainder row.
            if("".equals(sOff.getFdemandoffset())) {
            	sOff.setFdemandoffset("A");
            }
            sOff.setFreqorg(odbitem.getLong("stockorg"));
            sOff.setFproorg(0L);
            sOff.setFokdate(odbitem.getDate(RECORDDATE));
            sOff.setFfordate(null);
            sOff.setFreqbillid(odbitem.getLong("id"));
            sOff.setFauxpropertyid(odbitem.getLong("auxproperty"));
            sOff.setFconfigid(odbitem.getLong("configid"));
            sOff.setFplanscopeid(odbitem.getLong("planscope"));
            sOff.setFprojectid(odbitem.getLong("project"));
            // qty equal to the open quantity means nothing was consumed, and the supply lookup
            // then decides the flag.
            if(qty.compareTo(rqty) == 0) {
        		sOff.setFisqtysetoff("0");
            	List<String> dimKeyListx = buildReqDimKey(odbitem, setOffDimInfo, null);
            	// A row whose demand keys come out empty is skipped here and gets no remainder
            	// row.
            	if(dimKeyListx.isEmpty()) {continue;}
            	for(String key : dimKeyListx) {
            		if(thisNdb.containsKey(key)) {
                		sOff.setFisqtysetoff("1");
                		break;
            		}
            	} 
            	// The substitute check also skips the whole row when the substitute key list is
            	// empty.
            	List<Long> lstSub = matidSub.get(nmatid);
            	if(lstSub != null) {
            		//替代物料的供方维度
            		List<String> dimKeyList = buildDimKeyByProductFamily(odbitem, setOffDimInfo, lstSub);
            		if(dimKeyList.isEmpty()) {continue;}
                	for(String key : dimKeyList) {
                		if(thisNdb.containsKey(key)) {
                    		sOff.setFisqtysetoff("1");
                    		break;
                		}
                	}
            	}
        	}
        	else {
        		// A partly or fully consumed row is always flagged 1.
        		sOff.setFisqtysetoff("1");
        	}
            lstCanSave.add(sOff);
        }
        save(lstCanSave);
        return true;
    }

    /**
     *获取所有冲减器包含的冲减设置数量
     */
    private int getCursize(DynamicObject setoffLog) {
        // Counts the settings of every tool on the log's entries, loading each tool; entries
        // without a tool add nothing. setOff2 uses the total to size each setting's share of
        // progress.
        int res = 0;
        DynamicObjectCollection logentrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
        if(logentrys == null) {
        	return 0;
        }
    	for (DynamicObject item : logentrys) {
			DynamicObject tool = item.getDynamicObject("setoffid");
			if(tool == null) {
				continue;
			}
			DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(Long.valueOf(tool.getLong("id")), "mds_setofftool");
			res += setofftool.getDynamicObjectCollection("entryentity").size();
    	}
        return res;
    }

    private List<FNSetOffList> updateExecqty(List<FNSetOffList> lstCanSave) {
        // Adjusts the rows produced by setoffSelf before saving. Rows are walked from last to
        // first, and the result is rebuilt at the front so the original order is kept. All rows of
        // one order entry take the salremainqty of that entry's last row. For each material and
        // supply date, only the last row with a positive remainder gets execqty = remainder, and
        // every row with that material and date gets the last row's remainder as hwremainqty.
        List<FNSetOffList> res = new ArrayList<>();
        //判断相同的量。预测
        Set<String> issame = new HashSet<>(500);
        //使用预测累计值
        Map<String, BigDecimal> reqtymap = new HashMap<>();
        Map<Long, BigDecimal> salqtymap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // Walking backwards makes the last row of each group the first one seen, so its values
        // win.
        for (int i = lstCanSave.size() - 1; i >= 0; i--) {
            FNSetOffList sOffList = lstCanSave.get(i);
            sb.setLength(0);
            // The material-and-date key uses the Date's text form.
            sb.append(sOffList.getFmaterialid()).append(',').append(sOffList.getFfordate());
            //同一订单行使用同一个剩余量
            if (salqtymap.containsKey(sOffList.getForderentryid())){
                // Example: an order entry with rows open 6 then 0 gives both rows 0.
                sOffList.setFsalremainqty(salqtymap.get(sOffList.getForderentryid()));
            }else{
                salqtymap.put(sOffList.getForderentryid(),sOffList.getFsalremainqty());
            }
            String samekey = sb.toString();
            // Only the group's first-seen row, the last in list order, with a positive remainder
            // gets its exec quantity replaced.
            if (sOffList.getFremainqty().compareTo(new BigDecimal(0)) > 0 && !issame.contains(samekey)){
                sOffList.setFexecqty(sOffList.getFremainqty());
            }

            // Example: rows for one material and date with remainders 3 then 0 both get
            // hwremainqty 0, and neither gets a new exec quantity.
            BigDecimal reqty = reqtymap.get(samekey);
            if (reqty == null) {
                reqtymap.put(samekey, sOffList.getFremainqty());
                sOffList.setFhwremainqty(sOffList.getFremainqty());
            } else {
                //同一个物料同一天，只能是一个值
                sOffList.setFhwremainqty(reqty);
            }
            issame.add(samekey);
            // Inserting at index 0 restores the original order.
            res.add(0,sOffList);
        }
        return res;
    }
    
    /**
     * 保存冲剩类
     * @param setoff 冲减序列
     */
    public void save(List<FNSetOffList> setoff) {
        // All saves of setoff rows go through SetOffCommonUtil.SaveFNREPORT.
        SetOffCommonUtil.SaveFNREPORT(setoff);
    }
    
    private DynamicObjectCollection getProviderRecord(Long setid, List<Long> matidlst, List<String> setOffDimList) {
        // Provider records of the setting limited to the batch materials, with the supply
        // dimension and field-set source columns.
        QFilter qFilter1 = new QFilter("setid", "=",setid);
        QFilter qFilter2 = new QFilter("materiel", "in",matidlst);
        QFilter[] qfs = { qFilter1,qFilter2 };
       	String providerSelectors = getProviderSelectors(setOffDimList);
        return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qfs);
  }
    
    private DynamicObjectCollection getProviderRecord(Long setid, List<String> setOffDimList) {
        // All provider records of the setting, with no material limit.
        QFilter qFilter1 = new QFilter("setid", "=",setid);
    	String providerSelectors = getProviderSelectors(setOffDimList);
        return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qFilter1.toArray());
  }
    
    private DynamicObjectCollection getRequestData(Long setid, List<Long> matidlst, List<String> setOffDimList) {
        // Request records of the setting for the batch materials, dated after 1900-01-01 and with
        // a positive material id.
        QFilter qFilter1 = new QFilter("setid", "=",setid);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // If the parse fails, the warning is logged and the date filter gets a null value.
            date = sdf.parse("1900-1-1");
        }
        catch(Exception ex){
        	logger.warn(ex);
        }
        qFilter1.and(new QFilter("recorddate", ">", date));
        qFilter1.and(new QFilter("materiel", ">", 0));
        QFilter qFilter2 = new QFilter("materiel", "in",matidlst);
        QFilter[] qfs = { qFilter1,qFilter2 };
        String selstring = getRequestSelectors(setOffDimList);
        
        // Ordered by sxh and then date, so setoffSelf serves demand entries in setting order and
        // earlier dates first.
        return QueryServiceHelper.query("mds_requestrecord", selstring, qfs,"sxh,recorddate");
  }

    private DynamicObjectCollection getComponentMatReq(Long setid) {
    	// Report rows with demand offset D and open quantity, the demand-side rows whose
    	// components the BOM pass expands.
    	QFilter qFilter1 = new QFilter("setid", "=", setid);
    	qFilter1.and(new QFilter("salremainqty", ">", 0));
    	qFilter1.and(new QFilter("demandoffset", "=", "D"));
    	return QueryServiceHelper.query("mds_fnreport", 
    			"materialid,reqbill,probill,probillid,reqbillid,proorg,reqorg,salremainqty,id billentryid,srcwbs", qFilter1.toArray());
    }

    private DynamicObjectCollection getComponentMatPro(Long setid) {
    	// Report rows with supply offset D, with no quantity filter.
    	QFilter qFilter1 = new QFilter("setid", "=", setid);
    	qFilter1.and(new QFilter("demandoffproset", "=", "D"));
    	return QueryServiceHelper.query("mds_fnreport", 
    			"materialid,reqbill,probill,probillid,reqbillid,proorg,reqorg,hwremainqty,id billentryid,prowbs,proproject,proconfigid", qFilter1.toArray());
    }
    
    private DynamicObjectCollection getBomSetOffData(Long setid, String stype, List<String> setOffDimList) {
    	// Reads remainder rows of the setting from mds_fnreport with aliases, so demand and supply
    	// rows expose the same names: materiel, recorddate, qty, settype, billtag, manufactureid
    	// and planbackid. The shared columns and field-set target columns follow.
    	QFilter qFilter1 = new QFilter("setid", "=", setid);
    	StringBuilder sqlfiled = new StringBuilder();
    	// R reads open order remainders: recorddate is okdate, qty is salremainqty and
    	// manufactureid is the demand strategy column.
    	if("R".equals(stype)) {
    		qFilter1.and(new QFilter("salremainqty", ">", 0));
    		qFilter1.and(new QFilter("setofftype", "=", "C"));
    		qFilter1.and(new QFilter("demandoffset", "=", "D"));
    		sqlfiled.append("materialid materiel");
    		sqlfiled.append(",id ");
    		sqlfiled.append(",okdate recorddate");
    		sqlfiled.append(",reqorg org");
    		sqlfiled.append(",forecastqty");
    		sqlfiled.append(",salremainqty qty");
    		sqlfiled.append(",billentryid planbackid");
        	sqlfiled.append(",demandoffset settype");
        	sqlfiled.append(",reqbill billtag");
        	sqlfiled.append(",reqmanufactureid manufactureid");
    	}
    	else {
    		// Other types read plan remainders: recorddate is fordate, qty is hwremainqty and
    		// manufactureid is the supply strategy column.
    		qFilter1.and(new QFilter("setofftype", "=", "D"));
    		sqlfiled.append("materialid materiel");
    		sqlfiled.append(",id ");
    		sqlfiled.append(",fordate recorddate");
    		sqlfiled.append(",proorg org");
    		sqlfiled.append(",forecastqty");
    		sqlfiled.append(",hwremainqty qty");
    		sqlfiled.append(",planentryid planbackid");
        	sqlfiled.append(",demandoffproset settype");
        	sqlfiled.append(",probill billtag");
        	sqlfiled.append(",promanufactureid manufactureid");
    	}
    	// The row id is also exposed as billentryid, which matches the keys of
    	// getAllBomExpMatinfo's map.
    	sqlfiled.append(",id billentryid");
    	sqlfiled.append(",configid");
    	sqlfiled.append(",project");
    	sqlfiled.append(",srcwbs");
    	sqlfiled.append(",planscope");
    	sqlfiled.append(",auxproperty");
    	sqlfiled.append(",proconfigid");
    	sqlfiled.append(",proproject");
    	sqlfiled.append(",prowbs");
    	sqlfiled.append(",proplanscope");
    	sqlfiled.append(",proauxproperty");
        sqlfiled.append(",billno");
        sqlfiled.append(",rowno");
        sqlfiled.append(",billtype");
        sqlfiled.append(",planid");
        sqlfiled.append(",billid");
        sqlfiled.append(",setoffverid");
        sqlfiled.append(",setid");
        sqlfiled.append(",toolid");
        sqlfiled.append(",unitid");
        sqlfiled.append(",probillid");
        sqlfiled.append(",reqbillid");
        sqlfiled.append(",orderremainqty");
        if (fieldSetList == null || fieldSetList.isEmpty()) {
        }
        else {
        	// Field-set target columns are added so that setSetOffValueByFnReportOrderData can
        	// read them by target key.
        	for(SetoffFieldSet item : fieldSetList) {
        		if(!"".equals(item.gettargetKey())) {
        			StringBuilder fset = new StringBuilder();
        			fset.append(',');
            		fset.append(item.gettargetKey());
            		// A column is added only when ",key" is not already in the list text.
            		if(sqlfiled.toString().indexOf(fset.toString()) < 0) {
            			sqlfiled.append(fset);
            		}
        		}
        	}
        }
    	return QueryServiceHelper.query("mds_fnreport", sqlfiled.toString(), qFilter1.toArray());
    }
    
    private String getProviderSelectors(List<String> setOffDimList){
    	// The set drops repeated names, such as a dimension field that is also a fixed column.
    	Set<String> selectors = new HashSet<String>(32);
    	selectors.add(BILLENTRYID);
    	selectors.add("billid");
    	selectors.add("setoffqty");
    	selectors.add("billno");
    	selectors.add("id");
    	selectors.add("qty");
    	selectors.add(RECORDDATE);
    	selectors.add(RPMATERIEL);
    	selectors.add("billrowno");
    	selectors.add("billunit");
    	selectors.add("materiel.baseunit");
    	selectors.add("setid");
    	selectors.add("toolid");
    	selectors.add("bstatus");
    	selectors.add("org");
    	selectors.add("billtype");
    	selectors.add("fcvrnnum");
    	selectors.add("manustrategy");
    	selectors.add("demandoffset");
    	selectors.add("requiretypefield");
    	selectors.add("configid");
    	selectors.add("project");
    	selectors.add("planscope");
    	selectors.add("stockorg");
    	selectors.add("auxproperty");
    	selectors.add("billtag");
    	selectors.add("wbs");
    	selectors.add("billtypetxt");
    	// Supply dimension fields are selected so that buildProDimKey can read them.
    	selectors.addAll(setOffDimList);
        if (fieldSetList == null || fieldSetList.isEmpty()) {
        }
        else {
        	// Provider-sourced field-set fields are selected so that setSetoffValueByFieldSet can
        	// copy them.
        	List<String> requestField = fieldSetList.stream().filter(v -> "mds_providerrecord".equals(v.getSourceType())).map(SetoffFieldSet::getSrcFieldKey).collect(Collectors.toList());
        	selectors.addAll(requestField);
        }
    	return String.join(",", selectors);
    }
    
    private String getRequestSelectors(List<String> setOffDimList){
    	// Demand selectors, including sxh for ordering and the demand dimension fields for
    	// buildReqDimKey.
    	Set<String> selectors = new HashSet<String>(32);
    	selectors.add(BILLENTRYID);
    	selectors.add("billid");
    	selectors.add("setoffqty");
    	selectors.add("billno");
    	selectors.add("id");
    	selectors.add("qty");
    	selectors.add("accoutqty");
    	selectors.add(RECORDDATE);
    	selectors.add(RPMATERIEL);
    	selectors.add("materiel.baseunit");
    	selectors.add("deleverydate");
    	selectors.add("billrowno");
    	selectors.add("billunit");
    	selectors.add("bstatus");
    	selectors.add("org");
    	selectors.add("billtype");
    	selectors.add("rpd");
    	selectors.add("epd");
    	selectors.add("setid");
    	selectors.add("toolid");
    	selectors.add("sxh");
    	selectors.add("billorg");
    	selectors.add("configid");
    	selectors.add("trackid");
    	selectors.add("stockorg");
    	selectors.add("manustrategy");
    	selectors.add("demandoffset");
    	selectors.add("requiretypefield");
    	selectors.add("project");
    	selectors.add("planscope");
    	selectors.add("auxproperty");
    	selectors.add("billtag");
    	selectors.add("wbs");
    	selectors.addAll(setOffDimList);
        if (fieldSetList == null || fieldSetList.isEmpty()) {
        }
        else {
        	List<String> requestField = fieldSetList.stream().filter(v -> "mds_requestrecord".equals(v.getSourceType())).map(SetoffFieldSet::getSrcFieldKey).collect(Collectors.toList());
        	selectors.addAll(requestField);
        }
    	return String.join(",", selectors);
    }

    //重置标志
    private void updateSetbill(DynamicObject setbill,String jobid,String planid) {
        // The setting is reloaded before jobid and planid are written, so the update does not rest
        // on the caller's older copy. Empty values release the claim checked at the start of
        // setOffByOneSet2.
        DynamicObject setoffset = BusinessDataServiceHelper.loadSingle(setbill.getPkValue(), "mds_setoffsetting");  
        setoffset.set("jobid", jobid);
        setoffset.set("planid", planid);
        SaveServiceHelper.update(setoffset);  
    }
    
    private Integer getChangeAheadDay(DynamicObjectCollection dbarr,String ptype,DynamicObject odbitem, Map<Long, List<MatinvInfo>> BomMat, MatinvInfo childitem, Map<String,BigDecimal> ReqUseQty, Map<String, Integer> changeAheadDayreq) {
    	// Computes extra lead days for a component line from the total quantity needed of its
    	// parent material at its date. It returns 0 when the component's offset is A, its lead
    	// time type is not B, its change lead time is not positive, or the parent quantity is not
    	// positive.
    	Integer res = 0;
    	if("A".equals(childitem.getDemandoffset())) {
    		return res;
    	}
    	if(!"B".equals(childitem.getLeadtimetype())) {
    		return res;
    	}
    	if(childitem.getChangeleadtime().intValue() <= 0) {
    		return res;
    	}
    	BigDecimal pqty = BigDecimal.ZERO;
    	if("R".equals(ptype)) {
    		pqty = odbitem.getBigDecimal("qty");
    	}
    	else {
    		pqty = odbitem.getBigDecimal("forecastqty");
    	}
    	if(pqty.compareTo(BigDecimal.ZERO) <= 0) {
    		return res;
    	}
    	Date toptime = odbitem.getDate(RECORDDATE);
    	BigDecimal qtys = BigDecimal.ZERO;
    	Long oid = odbitem.getLong(BILLENTRYID);
    	Date thisdate = toptime;
        // The start date is moved back by the lead days recorded for keys whose text contains the
        // row id and whose longno part is contained in this component's longno, then by the
        // component's days-before.
        Iterator<Map.Entry<String, Integer>> entryIts = changeAheadDayreq.entrySet().iterator();
        while (entryIts.hasNext()) {
        	Map.Entry<String, Integer> item = entryIts.next();
        	if(!"".equals(item.getKey()) && item.getKey().indexOf(oid.toString()) >= 0) {
        		String [] oidAndLongno =  item.getKey().split(";;");
        		if(oidAndLongno.length == 2 && childitem.getLongno().indexOf(oidAndLongno[1]) >= 0) {
        			thisdate = SetOffCommonUtil.cutDate(thisdate, -1*item.getValue().intValue());
        		}
        	}
        }
        //提前期天数
    	if(childitem.getDaysBefore().intValue() > 0) {
    		thisdate = SetOffCommonUtil.cutDate(thisdate, -1*childitem.getDaysBefore().intValue());
    	}
    	// The batch quantity is the amount of the parent material needed at that date across all
    	// rows.
    	qtys = getBatchQty(thisdate, childitem.getParentmatid(), dbarr, ptype, BomMat, ReqUseQty, changeAheadDayreq);
    	if(childitem.getChangebatch().compareTo(0) > 0) {
    		// Days = ceil(quantity / batch) × change lead time; for example, 25 with batch 10 and
    		// lead 2 gives 3 × 2 = 6. Without a positive batch size the change lead time is used
    		// as it is.
    		BigDecimal days = qtys.divide(BigDecimal.valueOf(childitem.getChangebatch()), 0, RoundingMode.UP).multiply(BigDecimal.valueOf(childitem.getChangeleadtime()));
    		res = days.intValue();
    	}
		else {
			res = childitem.getChangeleadtime();
		}
    	return res;
    }
    
    private BigDecimal getBatchQty(Date sametime, Long matid, DynamicObjectCollection dbarr, String ptype, Map<Long, List<MatinvInfo>> BomMat, Map<String,BigDecimal> ReqUseQty, Map<String, Integer> changeAheadDayreq) {
    	// Sums the quantity of material matid needed on date sametime across all rows. A top row
    	// of that material on exactly that date adds its full quantity. Otherwise each offset-D
    	// component of that material whose shifted date equals sametime adds component qty ×
    	// parent qty minus its recorded usage, when positive.
    	BigDecimal res = BigDecimal.ZERO;    	
    	for(DynamicObject odbitem : dbarr) {
    		Long oid = odbitem.getLong(BILLENTRYID);
    		Long topmatid = odbitem.getLong(RPMATERIEL);
    		Date toptime = odbitem.getDate(RECORDDATE);
    		BigDecimal pqty = BigDecimal.ZERO;
    		if("R".equals(ptype)) {
        		pqty = odbitem.getBigDecimal("qty");
        	}
        	else {
        		pqty = odbitem.getBigDecimal("forecastqty");
        	}
    		// A matching top row is counted once and its components are not examined.
    		if(topmatid.equals(matid) && sametime.compareTo(toptime) == 0) {
    			res = res.add(pqty);
    			continue;
    		}
            List<MatinvInfo> listBomMat = BomMat.get(oid);
            if(listBomMat != null && !listBomMat.isEmpty() && pqty.compareTo(BigDecimal.ZERO) > 0) {
                for(MatinvInfo childitem : listBomMat) {
                	Date thistime = toptime;
                	// Only components with offset D of the requested material count.
                	if(!"D".equals(childitem.getDemandoffset()) || !childitem.getMatid().equals(matid)) {
                		continue;
                	}
                	//提前期天数
                	if(childitem.getDaysBefore().intValue() > 0) {
                		thistime = SetOffCommonUtil.cutDate(thistime, -1*childitem.getDaysBefore().intValue());
                	}
                	Iterator<Map.Entry<String, Integer>> entryIts = changeAheadDayreq.entrySet().iterator();
                    while (entryIts.hasNext()) {
                    	Map.Entry<String, Integer> item = entryIts.next();
                    	if(!"".equals(item.getKey()) && item.getKey().indexOf(oid.toString()) >= 0) {
                    		String [] oidAndLongno =  item.getKey().split(";;");
                    		if(oidAndLongno.length == 2 && childitem.getLongno().indexOf(oidAndLongno[1]) >= 0) {
                    			thistime = SetOffCommonUtil.cutDate(thistime, -1*item.getValue().intValue());
                    		}
                    	}
                    }             
                    // The component's date is the parent date moved back by days-before and by
                    // recorded lead days of enclosing lines; it must equal sametime exactly.
                    if(sametime.compareTo(thistime) == 0) {
                    	BigDecimal qtys = childitem.getQty().multiply(pqty);
                    	StringBuilder skey = new StringBuilder();
                        skey.append(oid);
                        skey.append(";;");
                        skey.append(childitem.getLongno());
	            	    qtys = qtys.subtract(ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO));
	            	    if(qtys.compareTo(BigDecimal.ZERO) > 0) {
	            	    	res = res.add(qtys);
	            	    }
                    }
                }                   		
            } 		
    	}
    	return res;
    }
    
    private Integer getChangeAheadDayByMap(String longno, String oid, Map<String, Integer> changeAheadDayreq) {
    	// Sums recorded lead days for keys whose text contains oid and whose longno part is
    	// contained in longno. For example, keys 7;;1 → 2 and 7;;1.3 → 4 give 6 for longno 1.3.2
    	// of row 7.
    	Integer res = 0;
        Iterator<Map.Entry<String, Integer>> entryIts = changeAheadDayreq.entrySet().iterator();
        while (entryIts.hasNext()) {
        	Map.Entry<String, Integer> item = entryIts.next();
        	if(!"".equals(item.getKey()) && item.getKey().indexOf(oid) >= 0) {
        		String [] oidAndLongno =  item.getKey().split(";;");
        		if(oidAndLongno.length == 2 && longno.indexOf(oidAndLongno[1]) >= 0) {
        			res = res + item.getValue().intValue();
        		}
        	}
        }
    	return res;
    }
    
    private void AddtoolSpeed(DynamicObject bill, String stepname, Long datacount, Date sDate,Date eDate, String reString, String remrk, int per) {
       // Reloads the log so that the entry is appended to the latest stored version; every call is
       // a full load and save.
       bill = BusinessDataReader.loadSingle(bill.getPkValue(), bill.getDynamicObjectType());         
       DynamicObjectCollection entrys = bill.getDynamicObjectCollection("logentry");
       DynamicObjectType sType = entrys.getDynamicObjectType();
       DynamicObject entry = new DynamicObject(sType);
       // Only a positive per raises progress, and the total is capped at 100. For example, 95 plus
       // 9 stores 100, while -1 and 0 leave progress unchanged.
       if(per > 0) {
           BigDecimal bval = bill.getBigDecimal("calculatepro").add( new BigDecimal(per));
           if(bval.compareTo(new BigDecimal(100)) > 0) {
             bill.set("calculatepro", 100);
           }
           else {
             bill.set("calculatepro", bval);
           }
       }
       // A result equal to the localized failure text marks the log with execstat D, which setOff2
       // keeps at the end.
       if(ResManager.loadKDString("失败","FNSetoffByMatid_1", "mmc-mds-common", new Object[0]).equals(reString)) {
    	   bill.set("execstat", "D");	   
       }
       // Step number and seq both follow the current entry count.
       entry.set("entrystepseq", String.valueOf(entrys.size() + 1));
       entry.set("seq", entrys.size() + 1);
       entry.set("entrystepname", stepname);
       entry.set("entryprocessdata", datacount);
       entry.set("entryoperatmin", SetOffCommonUtil.calLastedTime(sDate, eDate));
       entry.set("entryresult", reString);
       // Detail text longer than 1000 characters is cut to its first 900.
       if(remrk.length() > 1000) {
    	   entry.set("entrydetailmsg", remrk.substring(0, 900));
       }
       else {
    	   entry.set("entrydetailmsg", remrk);
       }
       entrys.add(entry);
       SaveServiceHelper.save(new DynamicObject[] {bill});
   }
    
    /**
     * Loads the parent request record by id and attaches it to every component of the list. For
     * each of aux property, plan scope, project and config that is a demand dimension marked as
     * inherited, the parent's value is copied into the component's demand field. If the record is
     * not found, nothing changes.
     */
    private void SetReqMatParentInfo(List<MatinvInfo> bomMatLst, Long pid, SetOffDimInfo setOffDim) {
         //主数据及维度
         boolean isauxproperty = isKeyNotInherit("auxproperty", setOffDim, "R");
         boolean isplanscope = isKeyNotInherit("planscope", setOffDim, "R");
         boolean isproject = isKeyNotInherit("project", setOffDim, "R");
         boolean isconfigid = isKeyNotInherit("configid", setOffDim, "R");
         // 需方数据
         QFilter idFilter = new QFilter("id", "=",pid);
         String selstring = getRequestSelectors(setOffDim.getReqDimList());
         // Demand selectors are used, so the record carries the demand dimension fields that
         // buildReqDimKey later reads from it.
         DynamicObject reqRecord = QueryServiceHelper.queryOne("mds_requestrecord", selstring, idFilter.toArray());
         if(reqRecord != null) {
             for(MatinvInfo item : bomMatLst) {
             	item.setParentReqobj(reqRecord);
                 if(!isauxproperty) {
                 	item.setFauxpropertyid(reqRecord.getLong("auxproperty"));
                 }
                 if(!isplanscope) {
                 	item.setFplanscopeid(reqRecord.getLong("planscope"));
                 }
                 if(!isproject) {
                 	item.setFprojectid(reqRecord.getLong("project"));
                 }
                 if(!isconfigid) {
                 	item.setFconfigid(reqRecord.getLong("configid"));
                 }
             }
         }
   }
    
    /**
     * Attaches the given provider record to every component and copies the parent's aux property,
     * plan scope, project and config into the supply fields of dimensions marked as inherited. A
     * null record changes nothing.
     */
    private void SetProMatParentInfo(List<MatinvInfo> bomMatLst, DynamicObject proRecord, SetOffDimInfo setOffDim) {
        //主数据及维度
        boolean isauxproperty = isKeyNotInherit("auxproperty", setOffDim, "P");
        boolean isplanscope = isKeyNotInherit("planscope", setOffDim, "P");
        boolean isproject = isKeyNotInherit("project", setOffDim, "P");
        boolean isconfigid = isKeyNotInherit("configid", setOffDim, "P");
   	  	if(proRecord != null) {
            for(MatinvInfo item : bomMatLst) {
            	item.setParentProobj(proRecord);
                if(!isauxproperty) {
                	item.setFproauxpropertyid(proRecord.getLong("auxproperty"));
                }
                if(!isplanscope) {
                	item.setFproplanscopeid(proRecord.getLong("planscope"));
                }
                if(!isproject) {
                	item.setFproprojectid(proRecord.getLong("project"));
                }
                if(!isconfigid) {
                	item.setFproconfigid(proRecord.getLong("configid"));
                }
            }
        }
  }
    
    /**
     * Resolves each component's plan scope through SetOffCommonUtil.getPlanScope, which fills the
     * cache keyed "material;;org". A scope found there is written to both the demand and supply
     * plan scope fields; without one, both keep their values.
     */
    public void setPlanscope(List<MatinvInfo> bomMatLst, Long orgid, Map<String,Long> MatandPlanscope) {
        for(MatinvInfo matinvInfo : bomMatLst) {
        	SetOffCommonUtil.getPlanScope(matinvInfo.getMatid(), orgid, matinvInfo.getBomsupplyorg(), matinvInfo.getBomwarehouse(), matinvInfo.getPlanmode(), MatandPlanscope);
         	StringBuilder skey = new StringBuilder();
         	skey.append(matinvInfo.getMatid());
         	skey.append(";;");
         	skey.append(orgid);
         	Long scopid = MatandPlanscope.get(skey.toString());
        	if(scopid != null) {
        		matinvInfo.setFplanscopeid(scopid);
        		matinvInfo.setFproplanscopeid(scopid);
        	}
        }
  }  
    
    
  //维度不存在或不继承父项时返回true
  private boolean isKeyNotInherit(String propkey, SetOffDimInfo setOffDim, String pkey) {
  	// Returns false only when propkey is in the chosen dimension list (supply for P, demand
  	// otherwise) and the inherit flag at that position is true. For example, demand dimensions
  	// [materiel, planscope] with inherit flags [false, true] give false for planscope and true for
  	// project.
  	List<String> DimList = setOffDim.getReqDimList();
  	if("P".equals(pkey)) {
  		DimList = setOffDim.getProDimList();
  	}
	if(DimList != null && DimList.contains(propkey)) {
		int i = 0;
		for(String dimkey : DimList) {
			// The inherit flag is read at the dimension's position, relying on buildSetOffDimInfo
			// keeping the lists aligned.
			Boolean isinher = setOffDim.getInheritList().get(i);
			if(isinher && dimkey.equalsIgnoreCase(propkey)) {
				return false;
			}
			i++;
		}
	}
	else {
		return true;
	}
	return true;
  }
}
