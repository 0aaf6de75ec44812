/*
 * Records a calculation run in a run log object and its execlogeentry entries, and saves it
 * through SaveServiceHelper. initRunLog must run first. createStepLog then sets the current entry,
 * which updateStepLog, getLogIdx and getLogEntryStatus act on, and it also sets the start time
 * used to measure elapsed seconds. Sub-step entries go to a separate list that is indexed by
 * creation order.
 */
package kd.mmc.mds.common.plancalc.log;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class KDCloudSOPCalcLogRecorder implements IMDSCalcExecuteLogRecorder {

	private ORM orm;
	private DynamicObject runLog;
	private DynamicObject entryLogInfo;
	private long currenttime;
	/**
	 * Default entity name, replaced by the run log's own entity type name when a run log is given;
	 * step entries are created under this name plus ".execlogeentry".
	 */
	private String logEntityNum = "mds_planexec";

	/**
	 * Sub-step entries live only in this list; this class never adds them to the run log's entry
	 * collection.
	 */
	private ArrayList<DynamicObject> subs = new ArrayList<DynamicObject>();

	private static final Log logger = LogFactory.getLog(KDCloudSOPCalcLogRecorder.class);

	public KDCloudSOPCalcLogRecorder(ORM orm, DynamicObject runLog) {
		this.orm = orm;
		this.runLog = runLog;
		this.currenttime = System.currentTimeMillis();
		if (runLog != null) {
			this.logEntityNum = runLog.getDataEntityType().getName();
		}
	}

	public void initRunLog() {
		// An unsaved log is saved as it is; an existing log first loses its earlier step entries,
		// so a rerun starts with an empty list.
		if (runLog.getString("id") == null) {
			SaveServiceHelper.save(new DynamicObject[] { this.runLog });// 保存主表
		} else {
			runLog.getDynamicObjectCollection("execlogeentry").clear();
			SaveServiceHelper.save(new DynamicObject[] { this.runLog });// 保存主表
		}
	}

	public void saveRunLog() {
		SaveServiceHelper.save(new DynamicObject[] { this.runLog });// 保存主表
	}

	public void updateRunLog(String key, Object value) {
		this.runLog.set(key, value);
	}

	public void createStepLog(int stepIdx, String stepDesc) {
		this.currenttime = System.currentTimeMillis();
		this.entryLogInfo = orm.newDynamicObject(logEntityNum+".execlogeentry");
		entryLogInfo.setParent(this.runLog);
		entryLogInfo.set("seq", stepIdx);
		entryLogInfo.set("entrystepseq", String.valueOf(stepIdx));

		entryLogInfo.set("entrystepname", stepDesc);
		entryLogInfo.set("entryoperatmin", BigDecimal.ZERO);
		this.runLog.getDynamicObjectCollection("execlogeentry").add(entryLogInfo);
	}

	public int getLogIdx() {
		return this.entryLogInfo.getInt("seq");
	}

	public void updateStepLog(String key, Object value) {
		long endtime = System.currentTimeMillis();
		// Elapsed milliseconds since createStepLog, divided by 1000 to 12 significant digits; for
		// example 2500 ms gives 2.5 seconds, stored in entryoperatmin.
		BigDecimal seconds = BigDecimal.valueOf(endtime - this.currenttime).divide(BigDecimal.valueOf(1000),
				new MathContext(12));
		this.entryLogInfo.set("entryoperatmin", seconds);

		this.entryLogInfo.set(key, value);
	}

	public void createSubStepLog(int stepIdx, String stepDesc, int parentStepLevel) {
		DynamicObject logInfo = orm.newDynamicObject(logEntityNum+".execlogeentry");
		logInfo.setParent(this.runLog);
		logInfo.set("entrystepseq", String.valueOf(parentStepLevel) + "-" + String.valueOf(stepIdx));
		logInfo.set("entrystepname", stepDesc);
		logInfo.set("entryprocessdata", 0);
		this.subs.add(logInfo);
	}

	public void updateSubStepLog(int stepIdx, String key, Object value) {
		// stepIdx here is the position in creation order, starting at 0, not the stepIdx passed to
		// createSubStepLog; an index out of range throws IndexOutOfBoundsException.
		DynamicObject logInfo = this.subs.get(stepIdx);
		logInfo.set(key, value);
	}

	@Override
	public Date getLogStartDate() {
		
		return this.runLog.getDate("startdate");
	}

	@Override
	public String getLogEntryStatus() {
		return this.entryLogInfo.getString("entryresult");
	}

	@Override
	public DynamicObject getRunLog() {
		return this.runLog;
	}
}
