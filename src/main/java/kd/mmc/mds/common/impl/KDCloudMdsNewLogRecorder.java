/*
 * Writes execution-log rows to t_mds_dpstreelogeentry and updates the t_mds_dpsplanexec header
 * row, all through the "pur" route. Each instance is bound to one header id (parentid) and a start
 * time (inittime). An initMDSRunLog variant inserts a top-level entry, stores its id in
 * entryparentid and starts the step clock pretime. createStepLog then adds child rows under that
 * entry, numbered by getIndex, and resets pretime. updateResultLog writes the result and elapsed
 * seconds to the entry and to the header. Every write runs in its own new transaction, and
 * failures are only logged, never rethrown.
 */
package kd.mmc.mds.common.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class KDCloudMdsNewLogRecorder {

	private static final Log logger = LogFactory.getLog(KDCloudMdsNewLogRecorder.class);

	public static final DBRoute pur = new DBRoute("pur");
	public static final ORM orm = ORM.create();
	
	/**
	 * Child-row counter starting at 1. It is never reset, so numbering continues across repeated
	 * init calls on the same instance.
	 */
	private Integer index = 1;
	private Long entryparentid = 0L;
	private Long parentid = null;
	private Long inittime = null;
	/**
	 * Millisecond time of the last successful init or step. It marks the start of the next step
	 * interval and stays 0 until an init succeeds.
	 */
	private Long pretime = 0L;

	/**
	 * The parameters, in order, are header id, entry id, seq, parent entry id, tree seq,
	 * description, elapsed seconds, result and detail message.
	 */
	private String addsql = "insert into t_mds_dpstreelogeentry(fid,fentryid,fseq,fparententryid,fentrytreeseq,fentrytreename,"
			+ "fentrytreeoperatmin,fentrytreeresult,fentrytreedetailmsg) values(?,?,?,?,?,?,?,?,?)";

	private String updatesql = "update t_mds_dpstreelogeentry set fentrytreeresult = ?,fentrytreeoperatmin = ?,fentrytreedetailmsg = ? where fid = ? and fentryid = ?";
	
	private String updateMainSql = "update t_mds_dpsplanexec set fenddate = ?,fsummin = ? where fid = ?";

	/**
	 * The subtractions below treat _inittime as milliseconds from System.currentTimeMillis.
	 */
	public KDCloudMdsNewLogRecorder(Long _parentid, Long _inittime) {
		this.parentid = _parentid;
		this.inittime = _inittime;
	}

	/**
	 * Entry ids come from the ORM id generator keyed on "mds_dpsplanexec".
	 */
	public Long genLong() {
		return orm.genLongId("mds_dpsplanexec");
	}

	/**
	 * Inserts a top-level row with seq and tree seq both 3, parent entry 0 and elapsed 0. It
	 * replaces entryparentid, so later steps attach to this row.
	 */
	public void initMDSRunLog(String descinfo) {
		try (TXHandle tx = TX.requiresNew()){
			entryparentid = genLong();
			Object[] objs = new Object[] { parentid, entryparentid, 3, 0, 3, descinfo, 0, "", "" };
			DB.execute(pur,addsql, objs);
			pretime = System.currentTimeMillis();
		}catch (Exception ex) {
			logger.error("初始化物料开始时间出错" + ex.getMessage());
		}
	}
	
	/**
	 * Same as the variant above, but seq and tree seq come from the caller.
	 */
	public void initMDSRunLog(String descinfo,int seq) {
		try (TXHandle tx = TX.requiresNew()){
			entryparentid = genLong();
			Object[] objs = new Object[] { parentid, entryparentid, seq, 0, seq, descinfo, 0, "", "" };
			DB.execute(pur,addsql, objs);
			pretime = System.currentTimeMillis();
		}catch (Exception ex) {
			logger.error("初始化物料开始时间出错" + ex.getMessage());
		}
	}
	
	/**
	 * Same as the variant above, but errorInfo goes into the detail column.
	 */
	public void initMDSRunLogWithErrorInfo(String descinfo,int seq,String errorInfo) {
		try (TXHandle tx = TX.requiresNew()){
			entryparentid = genLong();
			Object[] objs = new Object[] { parentid, entryparentid, seq, 0, seq, descinfo, 0, "", errorInfo };
			DB.execute(pur,addsql, objs);
			pretime = System.currentTimeMillis();
		}catch (Exception ex) {
			logger.error("初始化物料开始时间出错" + ex.getMessage());
		}
	}

	/**
	 * Post-increment: successive calls return 1, 2, 3 and so on.
	 */
	public Integer getIndex() {
		Integer index = this.index;
		this.index = index + 1;
		return index;
	}

	public void updateResultLog(String result, String errorinfo) {
		try (TXHandle tx = TX.requiresNew()){
			Long currtime = System.currentTimeMillis();
			// Elapsed seconds since inittime, to 12 significant digits. For example, 125430 ms
			// gives 125.43.
			BigDecimal suminterval = BigDecimal.valueOf(currtime - inittime)
					.divide(BigDecimal.valueOf(1000), new MathContext(12));
			BigDecimal stepinterval = BigDecimal.valueOf(currtime - pretime)
					.divide(BigDecimal.valueOf(1000), new MathContext(12));
			// A null errorinfo is replaced by a localized message, so the detail column is not
			// written as null.
			if (errorinfo == null) {
				errorinfo = ResManager.loadKDString("错误信息为空，请联系管理员。", "KDCloudMdsNewLogRecorder_0", "mmc-mds-common", new Object[0]);
			}
			Object[] objs = new Object[] { result, stepinterval, errorinfo, parentid, entryparentid };
			
			Object[] mainobjs = new Object[] {Calendar.getInstance().getTime(), suminterval, parentid};
			// The entry row is updated first and then the header's end date and total seconds,
			// both inside the same new transaction.
			DB.execute(pur,updatesql, objs);
			DB.execute(pur,updateMainSql, mainobjs);
		}catch (Exception ex) {
			logger.error("更新物料开始时间出错" + ex.getMessage());
		}
	}
	
	public void createStepLog(boolean isParentLog,String stepDesc,String resultinfo,String exceptionInfo) {
		// The interval is measured from pretime before the transaction opens. It is seconds
		// computed the same way as in updateResultLog.
		BigDecimal interval = BigDecimal.valueOf(System.currentTimeMillis() - pretime).divide(BigDecimal.valueOf(1000),	new MathContext(12));
		try (TXHandle tx = TX.requiresNew()){
			// A parent log stores resultinfo in the result column and leaves detail empty.
			// Otherwise the result is empty and exceptionInfo goes into detail.
			if (isParentLog) {
				// Child rows always get seq 1 and hang under entryparentid. Their tree seq is the
				// next getIndex value.
				Object[] objs = new Object[] { parentid, genLong(), 1, entryparentid, getIndex(), stepDesc, interval, resultinfo, "" };
				DB.execute(pur,addsql, objs);
			}else {
				Object[] objs = new Object[] { parentid, genLong(), 1, entryparentid, getIndex(), stepDesc, interval, "", exceptionInfo};
				DB.execute(pur,addsql, objs);
			}
			// pretime advances only after a successful insert. If the insert fails, the next
			// step's interval still counts from the earlier time.
			pretime = System.currentTimeMillis();
		}catch (Exception ex) {
			logger.error("创建物料开始时间出错" + ex.getMessage());
		}
	}
}
