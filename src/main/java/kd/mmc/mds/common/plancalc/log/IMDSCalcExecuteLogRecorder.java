/*
 * Contract for recording a calculation run: a run log holds step entries that are updated as each
 * step finishes, plus sub-step entries addressed by index under a parent step.
 */
package kd.mmc.mds.common.plancalc.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMDSCalcExecuteLogRecorder {

	void initRunLog();

	void saveRunLog();

	void updateRunLog(String key, Object value);

	void createStepLog(int stepIdx, String stepDesc);

	int getLogIdx();

	void updateStepLog(String key, Object value);

	void createSubStepLog(int stepIdx, String stepDesc, int parentStepLevel);

	void updateSubStepLog(int stepIdx, String key, Object value);

	Date getLogStartDate();

	String getLogEntryStatus();

	DynamicObject getRunLog();

}
