/*
 * Runs one rolling-plan job stored in mds_weekroll. It backs up or restores each listed version's
 * forecast detail rows, then reads shipment quantities from configured source bills and loads the
 * versions' forecast rows. It reconciles shipments against forecast per material or product model
 * and date node, writes the result into t_mds_fcdatadtlent, and then moves plan data to history.
 * Every stage writes a log entry and a progress step through AddtoolSpeed. stopexec is checked
 * between stages so a run can end early. The date caches mapdate and mapNodedate are plain
 * HashMaps shared by every call on one instance.
 */
package kd.mmc.mds.common.weekroll;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.setoff.FormulaExec;
import kd.mmc.mds.common.setoff.ProductModelSplitService;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

public class WeekrollMain {
	private static final String CON_STATUS = "accstatus";
	private static final String CALCULATEPRO = "calculatepro";
	/**
	 * Shared zero that every BigDecimal sum in this class starts from and compares against;
	 * BigDecimal is immutable, so sharing one instance is harmless.
	 */
	private static final BigDecimal zerob = new BigDecimal(0);
	/**
	 * Memo from a date to the Monday returned by SetOffCommonUtil.getDateWeekMonday, filled by
	 * GetWeekTypeCurdate. It lives as long as the instance, so the same date is converted once
	 * across all stages of a run.
	 */
	private Map<Date, Date> mapdate = new HashMap<>(10000);
	/**
	 * Memo keyed by the week-start offset from LoadVerAndWeekStart; each inner map holds date to
	 * SetOffCommonUtil.cutDate results and is filled by GetWeekNodedate.
	 */
	private Map<Integer, Map<Date, Date>> mapNodedate = new HashMap<>(10);

	/**
	 * 
	 * @param weekrollid
	 * @param runatonce  true 还原
	 * @return
	 */
	public boolean execWeekRoll(Long weekrollid, Boolean runatonce) {
		// runStartDate keeps the start of the whole run for the final summin value, while startdate
		// is reset before each stage so every log entry measures only its own stage.
		Date runStartDate = new Date();
		Date startdate = new Date();

		// loadSingle returns null when no record has this id, and the run cannot continue without
		// its settings, so this throws instead of logging.
		DynamicObject weekrollset = BusinessDataServiceHelper.loadSingle(weekrollid, "mds_weekroll");
		if (weekrollset == null) {
			throw new KDBizException(ResManager.loadKDString("获取滚动计划设置失败。", "WeekrollMain_0", "mmc-mds-common"));
		}
		// Status, stime and progress are reset before any work, and the log entries of a previous
		// run are cleared so this run's step numbers start again at 1.
		weekrollset.set("stime", startdate);
		weekrollset.set(CON_STATUS, "B");
		weekrollset.set("execstatus", "E");
		weekrollset.set(CALCULATEPRO, 0);
		DynamicObjectCollection logentry = weekrollset.getDynamicObjectCollection("logentry");
		logentry.clear();
		// Saved at once so the reset status and empty log are stored before the long stages start;
		// AddtoolSpeed saves the same object again after each step.
		SaveServiceHelper.save(new DynamicObject[] { weekrollset });

		// entryentityg lists the versions to roll. With none, a failure entry with per -1 is
		// logged; AddtoolSpeed turns that into progress 0 and execstatus B.
		DynamicObjectCollection verlst = weekrollset.getDynamicObjectCollection("entryentityg");
		if (verlst == null || verlst.isEmpty()) {
			AddtoolSpeed(weekrollset, ResManager.loadKDString("获取滚动计划版本数据。", "WeekrollMain_1", "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					ResManager.loadKDString("未设置滚动计划版本。", "WeekrollMain_3", "mmc-mds-common"), -1);
			return false;
		}

		// Version id to t_mds_fcdata fid. backupVerData writes the fid into backup rows and
		// addMatAtyToDb needs it as the header id of every inserted detail row.
		Map<Long, Long> verAndIdMap = LoadVerAndIdMap();
		if (verAndIdMap == null || verAndIdMap.isEmpty()) {
			AddtoolSpeed(weekrollset, ResManager.loadKDString("获取预测版本数据", "WeekrollMain_4", "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					ResManager.loadKDString("未设置预测版本。", "WeekrollMain_5", "mmc-mds-common"), -1);
			return false;
		}
		// vernumber is reassigned at the top of each loop pass, so the catch block below can name
		// the version that was being processed when the exception happened.
		String vernumber = "";
		StringBuilder errsb = new StringBuilder();
		Long bkcount = 0L;
		String runtype = ResManager.loadKDString("备份", "WeekrollMain_6", "mmc-mds-common");
		// runatonce true selects restore (returnVerData) instead of backup; runtype only changes
		// the wording of the log entries.
		if (runatonce) {
			runtype = ResManager.loadKDString("还原", "WeekrollMain_7", "mmc-mds-common");
		}
		try {
			// Versions are handled in list order and the loop returns on the first missing
			// version. Versions earlier in the list have by then already been backed up or
			// restored.
			for (DynamicObject veritem : verlst) {
				vernumber = veritem.getString("verid.number");
				Long itemverid = veritem.getLong("verid.id");

				// The same filter on fcvrnnum is used for both mds_plandata and mds_data; a
				// version missing from either is treated as deleted and ends the run with false.
				QFilter qFilter = new QFilter("fcvrnnum", "=", itemverid);
				DynamicObject plandata = QueryServiceHelper.queryOne("mds_plandata", "id", new QFilter[] { qFilter });
				if (plandata == null) {
					AddtoolSpeed(weekrollset,
							String.format(ResManager.loadKDString("%s滚动计划版本数据。", "WeekrollMain_40", "mmc-mds-common"),
									runtype),
							0L, startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
							String.format(ResManager.loadKDString("%s预测版本已删除。", "WeekrollMain_42", "mmc-mds-common"),
									vernumber),
							10);
					return false;
				}
				DynamicObject fcdata = QueryServiceHelper.queryOne("mds_data", "id", new QFilter[] { qFilter });
				if (fcdata == null) {
					AddtoolSpeed(weekrollset,
							String.format(ResManager.loadKDString("%s滚动计划版本数据。", "WeekrollMain_40", "mmc-mds-common"),
									runtype),
							0L, startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
							String.format(ResManager.loadKDString("%s预测版本已删除。", "WeekrollMain_42", "mmc-mds-common"),
									vernumber),
							10);
					return false;
				}

				// Header id of the version's forecast data. The restore branch passes it on to
				// backupVerData when no backup exists yet.
				Long itemfid = verAndIdMap.get(itemverid);
				if (runatonce) {
					// 判断是否转存过，如果未转存直接还原
					bkcount += returnVerData(itemverid, weekrollid, itemfid);
				} else {
					// bkcount sums the row counts each version reports, so the success entry shows
					// the total over all versions.
					bkcount += backupVerData(itemverid, weekrollid, itemfid);
				}
			}
			// When stopexec sees the job stopped, the method returns true without setting etime,
			// progress 100 or the final status; the same applies after every later stage.
			if (stopexec(weekrollid)) {
				return true;
			}
		} catch (Exception e) {
			// The message is prefixed with the version number captured in vernumber; per 10 still
			// adds progress although the step failed.
			errsb.append(vernumber).append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"))
					.append(e.getMessage());
			AddtoolSpeed(weekrollset,
					String.format(ResManager.loadKDString("%s滚动计划版本数据。", "WeekrollMain_40", "mmc-mds-common"), runtype),
					0L, startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					errsb.toString(), 10);
			return false;
		}
		errsb.append(runtype);
		// bkcount is formatted into the localized pattern as its first argument.
		String msg = String.format(ResManager.loadKDString("数据%1$s条。", "WeekrollMain_231", "mmc-mds-common"), bkcount);
		errsb.append(msg);
		AddtoolSpeed(weekrollset,
				String.format(ResManager.loadKDString("%s滚动计划版本数据。", "WeekrollMain_40", "mmc-mds-common"), runtype),
				bkcount, startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
				errsb.toString(), 10);

		// 获取制造发货取数
		startdate = new Date();
		errsb = new StringBuilder();
		// entryentitys holds the shipment data-source settings; each row is turned into shipment
		// records by genCommonRecords through LoadCommonData.
		DynamicObjectCollection setlst = weekrollset.getDynamicObjectCollection("entryentitys");
		if (setlst == null || setlst.isEmpty()) {
			AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据。", "WeekrollMain_15", "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					ResManager.loadKDString("未设置发货取数数据。", "WeekrollMain_16", "mmc-mds-common"), -1);
			return false;
		}
		List<Matinfo> somat = new ArrayList<>(10000);
		try {
			// LoadCommonData already merges rows of equal material and date across settings; the
			// sort then puts the list into Matinfo's own ordering.
			somat = LoadCommonData(setlst);
			Collections.sort(somat);
			if (stopexec(weekrollid)) {
				return true;
			}
		} catch (Exception e) {
			errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"))
					.append(e.getMessage());
			AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据。", "WeekrollMain_15", "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					errsb.toString(), -1);
			return false;
		}
		msg = String.format(ResManager.loadKDString("发货物料数据%1$s条。", "WeekrollMain_232", "mmc-mds-common"),
				somat.size());
		AddtoolSpeed(weekrollset, ResManager.loadKDString("获取发货取数数据。", "WeekrollMain_15", "mmc-mds-common"),
				(long) somat.size(), startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
				msg, 10);

		// Only rewrites somat when one of the listed versions plans by product model; otherwise
		// the list comes back unchanged.
		somat = aggregateSomatByProductModel(somat, verlst);

		// 加载总的物料版本
		startdate = new Date();
		errsb = new StringBuilder();
		List<Matinfo> vermat = new ArrayList<>(10000);
		Set<Long> VerAllMat = new HashSet<>(50000);

		int vercount = 0;
		try {
			// LoadVer returns imported rows (isoldnode true) followed by forecast detail rows;
			// runatonce is accepted but not read by LoadVer.
			vermat = LoadVer(verlst, runatonce);
			// When any forecast row carries a product model, VerAllMat becomes null, so
			// buildAggMap keeps every shipment row. Otherwise shipments are limited to materials
			// that occur in the versions.
			boolean hasPmVer = vermat.stream().anyMatch(m -> m.getProductmodelid() > 0);
			VerAllMat = hasPmVer ? null : addVerAllMat(vermat);
			vercount = vermat.size();
			// Sorting matters for accDataAggOnly, which takes the version type and week start from
			// vermat.get(0).
			Collections.sort(vermat);
			if (stopexec(weekrollid)) {
				return true;
			}
		} catch (Exception e) {
			errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"))
					.append(e.getMessage());
			AddtoolSpeed(weekrollset, ResManager.loadKDString("获取滚动计划版本数据。", "WeekrollMain_1", "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					errsb.toString(), -1);
			return false;
		}

		// vercount was taken before the sort; sorting does not change the size.
		msg = String.format(ResManager.loadKDString("滚动计划版本物料数据%1$s条。", "WeekrollMain_233", "mmc-mds-common"), vercount);

		AddtoolSpeed(weekrollset, ResManager.loadKDString("获取滚动计划版本数据。", "WeekrollMain_1", "mmc-mds-common"),
				(long) vercount, startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
				msg, 20);

		// 运算
		startdate = new Date();
		errsb = new StringBuilder();
		List<Matinfo> accdata = new ArrayList<>(10000);
		String runtp = "";
		try {

			// Returns only the forecast nodes whose quantity was set, cleared or newly created;
			// writeBackToDb decides per node whether to update or insert.
			accdata = accDataAggOnly(somat, vermat, VerAllMat);

			if (stopexec(weekrollid)) {
				return true;
			}
		} catch (Exception e) {
			errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common")).append(runtp)
					.append(e.getMessage());
			AddtoolSpeed(weekrollset, ResManager.loadKDString("进行滚动计划运算。", "WeekrollMain_20", "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					errsb.toString(), -1);
			return false;
		}
		msg = String.format(ResManager.loadKDString("运算数据%1$s条。", "WeekrollMain_234", "mmc-mds-common"), accdata.size());

		// The calculation step logs 0 as processed count; the node count is only in the message
		// text.
		AddtoolSpeed(weekrollset, ResManager.loadKDString("进行滚动计划运算。", "WeekrollMain_20", "mmc-mds-common"), 0L, startdate,
				new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), msg, 20);

		// 写回数据
		startdate = new Date();
		errsb = new StringBuilder();
		try {
			// Writes all computed quantities in one pass; updates run before inserts, as
			// writeBackToDb shows.
			writeBackToDb(accdata, verAndIdMap);
			if (stopexec(weekrollid)) {
				return true;
			}
		} catch (Exception e) {
			errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common"))
					.append(e.getMessage());
			AddtoolSpeed(weekrollset, ResManager.loadKDString("更新滚动计划版本数据。", "WeekrollMain_22", "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
					errsb.toString(), -1);
			return false;
		}

		msg = String.format(ResManager.loadKDString("更新数据 %1$s条。", "WeekrollMain_235", "mmc-mds-common"), accdata.size());

		AddtoolSpeed(weekrollset, ResManager.loadKDString("更新滚动计划版本数据。", "WeekrollMain_22", "mmc-mds-common"),
				(long) accdata.size(), startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"),
				msg, 20);

		startdate = new Date();
		errsb = new StringBuilder();
		// A single version with vertype 1 switches both the success and failure entries of the
		// sync step to the demand wording and resource key.
		boolean isDemandVer = false;
		for (DynamicObject veritem : verlst) {
			if ("1".equals(veritem.getString("verid.vertype"))) {
				isDemandVer = true;
				break;
			}
		}
		String syncVerMsgKey = isDemandVer ? "WeekrollMain_45" : "WeekrollMain_26";
		try {
			for (DynamicObject veritem : verlst) {
				// Versions are checked and moved one by one. A version with more than 150 distinct
				// date nodes throws after earlier versions were already moved to history.
				int verDateNodeCount = VerDateNodeCount(veritem.getLong("verid.id"));
				if (verDateNodeCount > 150) {
					String errMsg = String.format(
							ResManager.loadKDString("滚动计划版本‘%s’时间节点超过150个", "WeekrollMain_44", "mmc-mds-common"),
							veritem.getString("verid.number"));
					errsb.append(errMsg);
					// The thrown message is the same text as errsb, which is why the catch
					// rebuilds errsb instead of appending to it.
					throw new KDBizException(errsb.toString());
				}
				// Boolean.TRUE is passed through to MDSHistoryDataHelper unchanged; what it
				// selects is decided there.
				MDSHistoryDataHelper.movePlanData2HisData(veritem.getLong("verid.id"), Boolean.TRUE);
			}
			if (stopexec(weekrollid)) {
				return true;
			}
		} catch (Exception e) {
			// Fresh builder so the node-limit text, which is also the exception message, appears
			// only once.
			errsb = new StringBuilder();
			errsb.append(ResManager.loadKDString("失败原因:", "WeekrollMain_10", "mmc-mds-common")).append(e.getMessage());
			if (isDemandVer) {
				AddtoolSpeed(weekrollset, ResManager.loadKDString("同步需求版本数据。", syncVerMsgKey, "mmc-mds-common"), 0L,
						startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
						errsb.toString(), 10);
			} else {
				AddtoolSpeed(weekrollset, ResManager.loadKDString("同步预测版本数据。", syncVerMsgKey, "mmc-mds-common"), 0L,
						startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
						errsb.toString(), 10);
			}
			return false;
		}
		if (isDemandVer) {
			AddtoolSpeed(weekrollset, ResManager.loadKDString("同步需求版本数据。", syncVerMsgKey, "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), "", 10);
		} else {
			AddtoolSpeed(weekrollset, ResManager.loadKDString("同步预测版本数据。", syncVerMsgKey, "mmc-mds-common"), 0L,
					startdate, new Date(), ResManager.loadKDString("成功", "WeekrollMain_14", "mmc-mds-common"), "", 10);
		}
		// setval holds the job's run settings as JSON. Values longer than 10 characters are
		// parsed; shorter ones are treated as absent and the status goes straight to D.
		String setstr = weekrollset.getString("setval");
		if (setstr.length() > 10) {
			try {
				JSONObject parseObject = JSONArray.parseObject(setstr);
				// Only runningtype "0" moves accstatus to D; other running types leave it at B, as
				// set at the start.
				if ("0".equals(parseObject.getString("runningtype"))) {
					weekrollset.set(CON_STATUS, "D");
				}
				if (stopexec(weekrollid)) {
					return true;
				}
			} catch (Exception e) {
				// A parse failure is logged but does not stop the run; the final fields are still
				// set and saved below.
				AddtoolSpeed(weekrollset, ResManager.loadKDString("设置滚动计划状态。", "WeekrollMain_27", "mmc-mds-common"), 0L,
						startdate, new Date(), ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common"),
						e.getMessage(), 10);
			}
		} else {
			weekrollset.set(CON_STATUS, "D");
		}
		// Final state is written only on this path, after all stages succeeded and no stop was
		// seen; summin spans from runStartDate, the whole run.
		weekrollset.set("etime", new Date());
		weekrollset.set(CALCULATEPRO, 100);
		weekrollset.set("execstatus", "D");
		weekrollset.set("summin", SetOffCommonUtil.calLastedTime(runStartDate, new Date()));

		SaveServiceHelper.save(new DynamicObject[] { weekrollset });
		return true;
	}

	/**
	 * 按版本类型聚合发货与预测数据后进行运算：周类型按周节点聚合，月类型按月节点聚合
	 *
	 * @param somat      发货物料数据
	 * @param vermat     滚动计划版本物料数据
	 * @param VerAllMat  参与运算的物料集合
	 */
	private List<Matinfo> accDataAggOnly(List<Matinfo> somat, List<Matinfo> vermat, Set<Long> VerAllMat) {
		// ==================== 阶段一：版本数据聚合 ====================
		Map<Long, String> loadVerAndType = LoadVerAndType();
		// Both maps cover every row of t_mds_vrds, not just the versions in this run.
		Map<Long, Integer> loadVerAndWeekStart = LoadVerAndWeekStart();

		// 从第一个版本记录获取统一配置
		String firstVerType = "0";
		// Defaults for an empty forecast list: type "0" keeps each shipment's own date as its
		// node, and the week start is the Monday offset 0.
		Integer firstWeekStart = 1;
		if (!vermat.isEmpty()) {
			// The first forecast row after sorting decides node granularity and week start for all
			// versions together, so mixed version types are aggregated by the first one's rules.
			Matinfo firstVer = vermat.get(0);
			firstVerType = loadVerAndType.get(firstVer.getVerid());
			firstWeekStart = loadVerAndWeekStart.get(firstVer.getVerid());
		}

		// 构建发货数据聚合映射表
		Map<String, Matinfo> soAggMap = buildAggMap(somat, firstVerType, firstWeekStart, VerAllMat, false);
		// 构建预测数据聚合映射表
		Map<String, Matinfo> verAggMap = buildAggMap(vermat, firstVerType, firstWeekStart, null, true);

		// 补充预测中有、发货中没有的零值节点
		fillMissingSoNodes(soAggMap, verAggMap);
		// 从预测数据补充发货节点的组织信息
		assignSoOrgFromForecast(soAggMap, verAggMap);

		// 聚合结果排序后遍历
		List<Matinfo> soAggList = new ArrayList<>(soAggMap.values());
		// soAggList holds every node id and date from both sides because fillMissingSoNodes added
		// zero shipment nodes, so the loop below also visits forecast-only nodes.
		List<Matinfo> verAggList = new ArrayList<>(verAggMap.values());
		// The loop resets remainQty whenever the id changes, so it relies on this sort keeping all
		// nodes of one id adjacent and in date order.
		Collections.sort(soAggList);
		Collections.sort(verAggList);

		// ==================== 阶段二：混合式运算 ====================
		// 工作副本：运算中逐条消耗预测明细
		List<Matinfo> vermatCopy = new ArrayList<>(vermat);
		// 输出队列：存放所有需要回写数据库的 Matinfo 节点（三种操作产生的最终结果）
		List<Matinfo> updateList = new ArrayList<>();

		// Nodes dated on or after expireDate count as current or future and take the larger of
		// shipment and forecast. Earlier nodes count as past and consume forecast instead.
		Date currentDate = SetOffCommonUtil.formatDate(new Date());
		Date expireDate = currentDate;
		if ("1".equals(firstVerType)) {
			// Weekly versions compare against the Monday of the current week, so the whole current
			// week counts as current even after its Monday has passed.
			expireDate = GetWeekTypeCurdate(currentDate, "1");
		}else if("3".equals(firstVerType)){

			// Monthly versions compare against the period start that getStarDate returns for "C",
			// the same call buildAggMap uses for monthly nodes.
			expireDate = SetOffCommonUtil.getStarDate(currentDate,"C");
		}
		// remainQty carries forecast left over at past nodes forward to the next node of the same
		// id; it never crosses to another id.
		BigDecimal remainQty = zerob;
		Long prevMatId = null;
		// 记录提前版本消化量：key="verid_matid", value=已消化的总数量
		Map<String, BigDecimal> advanceUsedMap = new HashMap<>();

		for (Matinfo soItem : soAggList) {
			// Effective id: the product model when there is one, otherwise the material. Example:
			// material 501 under product model 77 is handled as 77.
			Long soMatId = soItem.getProductmodelid() > 0 ? soItem.getProductmodelid() : soItem.getMatid();

			if (!soMatId.equals(prevMatId)) {
				remainQty = zerob;
				prevMatId = soMatId;
			}

			Date soDate = soItem.getNdate();
			// Same key format as buildAggMap, so it finds this node's entry in both maps.
			String aggKey = soMatId + "_" + soDate.getTime();

			// The key rebuilt from soItem always matches its own entry, so the zero fallback is
			// never taken for nodes coming from soAggMap.
			BigDecimal soAggQty = soAggMap.containsKey(aggKey) ? soAggMap.get(aggKey).getQty() : zerob;
			Matinfo verAggItem = verAggMap.get(aggKey);
			BigDecimal verAggQty = verAggItem != null
					? verAggItem.getQty().add(remainQty) : remainQty;
			// Example: shipped 100, forecast 60, carried 10 gives diffQty 30, a shortage. Shipped
			// 40 against forecast 70 gives -30, a surplus.
			BigDecimal diffQty = soAggQty.subtract(verAggQty);

			// Shortage branch: a current node is raised to the larger value, while a past node
			// borrows the shortfall from later forecast nodes of the same id.
			if (diffQty.compareTo(zerob) > 0) {
				if (soDate.compareTo(expireDate) >= 0) {
					updateVerToMaxQty(vermatCopy, soMatId, soDate, soAggQty, remainQty, verAggMap, updateList);
					// The carried amount was folded into the current node, so it must not be
					// applied again to the next node.
					remainQty = zerob; // 本分支确认新值，重置 remainQty
				} else {
					// The return value of consumeAdvanceVer is not used. The borrowed amounts show
					// up later through the verAggMap entries it lowers.
					consumeAdvanceVer(vermatCopy, soMatId, soDate, diffQty, soAggQty, verAggMap, advanceUsedMap,updateList);
					remainQty = zerob; // the carry went into diffQty, so it is used up here
				}
			} else {
				// No shortage at a current node is handled like the shortage case: the node still
				// takes the maximum of shipment and forecast plus carry.
				if (soDate.compareTo(expireDate) >= 0) {
					updateVerToMaxQty(vermatCopy, soMatId, soDate, soAggQty, remainQty, verAggMap, updateList);
					remainQty = zerob; // 本分支确认新值，重置 remainQty
				} else {
					// 预测多于发货的部分结转到下一节点
					remainQty = diffQty.negate();
					if (soAggQty.compareTo(zerob) > 0) {
						// With shipments at this past node, the forecast details are trimmed down
						// to the shipped amount by consumeSameNodeVer.
						consumeSameNodeVer(vermatCopy, soMatId, soDate, soAggQty, advanceUsedMap,updateList);
					} else {
						// A past node with forecast but no shipment: all its forecast details are
						// set to zero and queued for write-back.
						if (verAggItem != null && verAggItem.getQty().compareTo(zerob) > 0) {
							Iterator<Matinfo> clearIter = vermatCopy.iterator();
							while (clearIter.hasNext()) {
								Matinfo verItem = clearIter.next();
								if (verItem.getNdate() == null) continue;
								Long verItemEffId = verItem.getProductmodelid() > 0 ? verItem.getProductmodelid() : verItem.getMatid();
								if (verItemEffId.equals(soMatId) && verItem.getNdate().compareTo(soDate) == 0) {
									verItem.setQty(zerob);
									verItem.setRmqty(zerob);
									// 删除后重新放入，确保更新以最后一次为准
									updateList.remove(verItem);
									updateList.add(verItem);
									// Removed from the working copy so later passes in the loop
									// cannot change this cleared node again.
									clearIter.remove();
								}
							}
						}
					}
				}
			}
		}

		// updateList can contain both existing detail rows and new nodes without an entry id;
		// writeBackToDb sorts them into updates and inserts.
		return updateList;
	}

	/**
	 * 构建聚合映射表：将 Matinfo 列表按 物料ID + 聚合日期 分组累加 qty/rmqty
	 * key = (productmodelid > 0 ? productmodelid : matid) + "_" + 聚合日期.getTime()
	 *
	 * @param matList        待聚合的物料数据
	 * @param verType        版本类型（"1"=周, "3"=月）
	 * @param weekStart      周起始日
	 * @param filterMatSet   物料过滤集合（null=不过滤，发货侧传入VerAllMat）
	 * @param keepVerid      聚合记录是否保留verid字段（预测侧需要，发货侧不需要）
	 * @return 聚合后的映射表
	 */
	private Map<String, Matinfo> buildAggMap(List<Matinfo> matList, String verType, Integer weekStart,
											 Set<Long> filterMatSet, boolean keepVerid) {
		// Key is effective id plus "_" plus node date millis. Several forecast versions of one id
		// and node share a key and are summed together.
		Map<String, Matinfo> aggMap = new HashMap<>();
		for (Matinfo item : matList) {
			// Rows without a date are dropped here, so they never take part in the reconciliation.
			if (item.getNdate() == null) continue;
			Long matId = item.getMatid();
			Long aggId = item.getProductmodelid() > 0 ? item.getProductmodelid() : matId;
			// A row passes the filter if either its material or its product model is in the set. A
			// null set, used for forecast rows, keeps everything.
			if (filterMatSet != null && !filterMatSet.contains(matId) && !filterMatSet.contains(aggId)) continue;
			Date nodeDate;
			// Weekly nodes come from the Monday of the row's date passed through GetWeekNodedate.
			// Monthly nodes come from getMonConvDate of the period start with weekStart. Other
			// types keep the raw date.
			if ("1".equals(verType)) {
				// 周：按周一及周起始日取节点
				nodeDate = GetWeekNodedate(GetWeekTypeCurdate(item.getNdate(), "1"), weekStart);
			} else if ("3".equals(verType)) {
				// 月：按月初及周起始日换算节点
				nodeDate = SetOffCommonUtil.getMonConvDate(SetOffCommonUtil.getStarDate(item.getNdate(), "C"), weekStart);
			} else {
				nodeDate = item.getNdate();
			}

			String key = aggId + "_" + nodeDate.getTime();
			Matinfo agg = aggMap.get(key);
			if (agg == null) {
				agg = new Matinfo();
				// Both arms store matId, since aggId equals matId when there is no product model;
				// the product model itself is kept in its own field.
				agg.setMatid(item.getProductmodelid() > 0 ? matId : aggId);
				agg.setProductmodelid(item.getProductmodelid());
				// Organization, unit and, for forecast, verid are taken from the first row of each
				// group; later rows only add quantities.
				agg.setOrgid(item.getOrgid());
				agg.setNdate(nodeDate);
				agg.setQty(zerob);
				agg.setRmqty(zerob);
				agg.setUnitid(item.getUnitid());
				if (keepVerid) {
					agg.setVerid(item.getVerid());
				}
				aggMap.put(key, agg);
			}
			// Both qty and rmqty are summed, so an aggregate holds the totals of all rows that
			// fell into its node.
			agg.setQty(agg.getQty().add(item.getQty()));
			agg.setRmqty(agg.getRmqty().add(item.getRmqty()));
		}
		return aggMap;
	}

	/**
	 * 补充预测中有、发货中没有的零值节点，使发货侧key集合是预测侧的超集
	 *
	 * @param soAggMap  发货聚合映射表
	 * @param verAggMap 预测聚合映射表
	 */
	private void fillMissingSoNodes(Map<String, Matinfo> soAggMap, Map<String, Matinfo> verAggMap) {
		// After this, every forecast key is also a shipment key, which the main loop needs to
		// visit nodes that were forecast but not shipped.
		for (Map.Entry<String, Matinfo> verEntry : verAggMap.entrySet()) {
			String verKey = verEntry.getKey();
			Matinfo verAggItem = verEntry.getValue();
			// The zero node copies the forecast aggregate's ids and date, so its rebuilt key in
			// the main loop is exactly verKey.
			if (!soAggMap.containsKey(verKey)) {
				// 发货无此节点，补零值
				Matinfo zeroSo = new Matinfo();
				// Fields are copied one by one rather than reusing the forecast object, so later
				// changes to shipment nodes never touch verAggMap entries.
				zeroSo.setMatid(verAggItem.getMatid());
				zeroSo.setProductmodelid(verAggItem.getProductmodelid());
				zeroSo.setNdate(verAggItem.getNdate());
				zeroSo.setQty(zerob);
				zeroSo.setRmqty(zerob);
				zeroSo.setUnitid(verAggItem.getUnitid());
				zeroSo.setOrgid(verAggItem.getOrgid());
				soAggMap.put(verKey, zeroSo);
			} else {
				// 发货有此节点，组织和单位以预测侧为准
				Matinfo matinfo = soAggMap.get(verKey);
				// For nodes present on both sides, organization and unit are overwritten with the
				// forecast's values.
				matinfo.setOrgid(verAggItem.getOrgid());
				matinfo.setUnitid(verAggItem.getUnitid());
			}
		}
	}

	/**
	 * 从预测聚合数据补充发货节点的组织信息
	 *
	 * @param soAggMap  发货聚合映射表
	 * @param verAggMap 预测聚合映射表
	 */
	private void assignSoOrgFromForecast(Map<String, Matinfo> soAggMap, Map<String, Matinfo> verAggMap) {
		// Effective id to one positive organization taken from the forecast aggregates.
		Map<Long, Long> matOrgMap = new HashMap<>();
		for (Matinfo verItem : verAggMap.values()) {
			Long effId = verItem.getProductmodelid() > 0 ? verItem.getProductmodelid() : verItem.getMatid();
			// The first qualifying aggregate wins. HashMap iteration order is unspecified, so with
			// several organizations per id any one of them may be chosen.
			if (!matOrgMap.containsKey(effId) && verItem.getOrgid() != null && verItem.getOrgid() > 0) {
				matOrgMap.put(effId, verItem.getOrgid());
			}
		}
		// Also reaches shipment nodes whose date has no forecast, which fillMissingSoNodes left
		// with the shipment's own organization.
		for (Matinfo soItem : soAggMap.values()) {
			Long effId = soItem.getProductmodelid() > 0 ? soItem.getProductmodelid() : soItem.getMatid();
			Long orgId = matOrgMap.get(effId);
			// Ids without a forecast organization keep whatever organization they already have.
			if (orgId != null && orgId > 0) {
				soItem.setOrgid(orgId);
			}
		}
	}

	/**
	 * 有效节点分支：在预测数据中查找同物料同聚合日期节点，若已存在则取max，若不存在则新建预测节点
	 * <p>
	 * 多个预测明细指向同一节点时，只有首次命中叠加 remainQty，后续命中只取 max(当前值, soAggQty)。
	 * 未找到同节点时取 max(soAggQty, remainQty) 新建预测节点。
	 *
	 * @param vermatCopy 预测数据工作副本
	 * @param soMatId    发货物料/产品型号ID
	 * @param soDate    有效节点聚合日期
	 * @param soAggQty  本节点发货聚合数量
	 * @param remainQty 上一节点结转的预测剩余数量
	 * @param verAggMap 预测聚合映射表（用于新建节点时获取物料基础信息）
	 */
	private void updateVerToMaxQty(List<Matinfo> vermatCopy, Long soMatId, Date soDate,
								   BigDecimal soAggQty, BigDecimal remainQty,
								   Map<String, Matinfo> verAggMap, List<Matinfo> updateList) {
		// soAggQty 和 remainQty 都不大于 0 时无需处理
		if (soAggQty.compareTo(zerob) <= 0 && remainQty.compareTo(zerob) <= 0) {
			// Example: shipped 0 and carry 0 means nothing to raise, so no node is touched or
			// created.
			return;
		}
		// remainApplied makes sure the carried amount is added to only one of several details
		// sharing this node.
		boolean sameNodeFound = false;
		boolean remainApplied = false;
		Iterator<Matinfo> sameIter = vermatCopy.iterator();
		while (sameIter.hasNext()) {
			Matinfo verItem = sameIter.next();
			if (verItem.getNdate() == null) continue;
			Long verItemEffId = verItem.getProductmodelid() > 0 ? verItem.getProductmodelid() : verItem.getMatid();
			// Matches forecast details by effective id and node date. The dates are compared as
			// full Date values, so they must equal the aggregated node date exactly.
			if (verItemEffId.equals(soMatId) && verItem.getNdate().compareTo(soDate) == 0) {
				// Example: details 30 and 20, carry 10, shipped 45. The first becomes max(45, 40)
				// = 45 and the second max(45, 20) = 45, so each matching detail is set on its own.
				BigDecimal originalQty = verItem.getQty();
				// 首次命中时加 remainQty，后续命中只取 max 不重复加
				BigDecimal effectiveOriginal = remainApplied ? originalQty : originalQty.add(remainQty);
				remainApplied = true;
				// 先重置为 soAggQty，再被 max 覆盖为最终值
				verItem.setQty(soAggQty);
				verItem.setRmqty(soAggQty);
				BigDecimal finalQty = verItem.getQty().max(effectiveOriginal);
				verItem.setQty(finalQty);
				verItem.setRmqty(finalQty);
				// 先删旧引用（按身份），再加新引用，确保更新以最后一次为准
				updateList.remove(verItem);
				// Queued for write-back. The item was removed first, so it appears only once in
				// updateList.
				updateList.add(verItem);
				// Removed from the working copy so no later step can change this node again.
				sameIter.remove();
				sameNodeFound = true;
			}
		}
		if (!sameNodeFound) {
			// Example: shipped 0 and carry 25 give a new node of 25; the carry alone can create a
			// node.
			BigDecimal newQty = soAggQty.max(remainQty);
			if (newQty.compareTo(zerob) <= 0) {
				return;
			}
			// 从预测侧获取物料基础信息，新建预测节点存入 updateList
			Long templateVerid = null;
			// The template is the first forecast aggregate with the same effective id. Without one
			// there is no version to attach to, so nothing is created.
			Long templateUnitid = null;
			Long templateMatid = null;
			Long templateProductModelId = 0L;
			for (Matinfo aggItem : verAggMap.values()) {
				Long aggItemId = aggItem.getProductmodelid() > 0 ? aggItem.getProductmodelid() : aggItem.getMatid();
				if (soMatId.equals(aggItemId)) {
					templateVerid = aggItem.getVerid();
					templateUnitid = aggItem.getUnitid();
					templateMatid = aggItem.getMatid();
					templateProductModelId = aggItem.getProductmodelid();
					break;
				}
			}
			if (templateVerid != null && templateVerid > 0) {
				// The new node has no entry id set here and no organization. writeBackToDb chooses
				// between insert and update by the entry id.
				Matinfo newVerItem = new Matinfo();
				newVerItem.setVerid(templateVerid);
				newVerItem.setMatid(templateMatid);
				newVerItem.setProductmodelid(templateProductModelId);
				newVerItem.setNdate(soDate);
				newVerItem.setQty(newQty);
				newVerItem.setRmqty(newQty);
				newVerItem.setUnitid(templateUnitid);
				updateList.add(newVerItem);
			}
		}
	}

	/**
	 * 提前版本消化分支：在预测数据中查找同物料未来版本节点，消化差异为0为止。
	 * 之后将本节点预测数量设为发货数量，本节点无预测时新建预测节点。
	 *
	 * @param vermatCopy  预测数据工作副本（遍历时修改qty，同步扣减verAggMap中对应节点）
	 * @param soMatId     发货物料/产品型号ID
	 * @param soDate      有效节点聚合日期
	 * @param diffQty     发货与预测的差异（发货-预测>0）
	 * @param soAggQty    本节点发货聚合数量
	 * @param verAggMap   预测聚合映射表
	 * @param advanceUsedMap 消化量记录：key="verid_matid", value=已消化的总数量
	 * @return 剩余差异量：>0表示未来版本不足以消化，0表示已消化完
	 */
	private BigDecimal consumeAdvanceVer(List<Matinfo> vermatCopy, Long soMatId, Date soDate,
										 BigDecimal diffQty, BigDecimal soAggQty,
										 Map<String, Matinfo> verAggMap,
										 Map<String, BigDecimal> advanceUsedMap,
										 List<Matinfo> updateList) {
		// Walks the working copy in list order and borrows the shortage from later forecast
		// details of the same id until it is covered.
		Iterator<Matinfo> verIter = vermatCopy.iterator();
		while (verIter.hasNext()) {
			Matinfo verItem = verIter.next();
			if (verItem.getNdate() == null) continue;
			Long verItemEffId = verItem.getProductmodelid() > 0 ? verItem.getProductmodelid() : verItem.getMatid();
			// Only details strictly after soDate qualify; the node itself and earlier ones are
			// skipped.
			if (!verItemEffId.equals(soMatId) || verItem.getNdate().compareTo(soDate) <= 0) continue;

			BigDecimal verItemQty = verItem.getQty();
			// 记录消化：key="verid_matid", value=本次消化量
			String advKey = verItem.getVerid() + "_" + verItem.getMatid();
			// The matching aggregate key is rebuilt so the borrowed amount can be taken off that
			// later node's aggregate too.
			Long verItemAggId = verItem.getProductmodelid() > 0 ? verItem.getProductmodelid() : verItem.getMatid();
			String verAggKey = verItemAggId + "_" + verItem.getNdate().getTime();
			// Lowering verAggMap matters: when the main loop reaches that later node, its forecast
			// sum already excludes what was borrowed here.
			Matinfo verMapItem = verAggMap.get(verAggKey);
			// Example: shortage 50 and later details 30 then 40. The first is emptied, leaving 20;
			// the second drops to 20 and the walk stops.
			if (verItemQty.compareTo(diffQty) < 0) {
				advanceUsedMap.merge(advKey, verItemQty, BigDecimal::add);
				diffQty = diffQty.subtract(verItemQty);
				verItem.setQty(zerob);
				verItem.setRmqty(zerob);
				if (verMapItem != null) {
					verMapItem.setQty(verMapItem.getQty().subtract(verItemQty));
					verMapItem.setRmqty(verMapItem.getRmqty().subtract(verItemQty));
				}
				// Borrowed details stay in the working copy with their lowered quantity, so later
				// nodes can still borrow from or match them.
				updateList.remove(verItem);
				updateList.add(verItem);
			} else {
				// The shortage fits in this detail, so only diffQty is taken and the walk ends.
				advanceUsedMap.merge(advKey, diffQty, BigDecimal::add);
				verItem.setQty(verItemQty.subtract(diffQty));
				verItem.setRmqty(verItemQty.subtract(diffQty));
				if (verMapItem != null) {
					verMapItem.setQty(verMapItem.getQty().subtract(diffQty));
					verMapItem.setRmqty(verMapItem.getRmqty().subtract(diffQty));
				}
				updateList.remove(verItem);
				updateList.add(verItem);
				diffQty = zerob;
				break;
			}
		}

		// 无论是否消化完，检查本节点是否已有同节点预测
		boolean sameNodeFound = false;
		// Whether or not the shortage was covered, every detail at this node is set to the shipped
		// quantity.
		Iterator<Matinfo> sameIter = vermatCopy.iterator();
		while (sameIter.hasNext()) {
			Matinfo verItem = sameIter.next();
			if (verItem.getNdate() == null) continue;
			Long verItemEffId = verItem.getProductmodelid() > 0 ? verItem.getProductmodelid() : verItem.getMatid();
			if (verItemEffId.equals(soMatId) && verItem.getNdate().compareTo(soDate) == 0) {
				// 本节点已有预测，直接设值回写
				verItem.setQty(soAggQty);
				// Set to soAggQty only; unlike updateVerToMaxQty there is no max and no carried
				// amount here.
				verItem.setRmqty(soAggQty);
				// 先删旧引用（按身份），再加新引用，确保更新以最后一次为准
				updateList.remove(verItem);
				updateList.add(verItem);
				// Removed from the working copy so the node is final for this run.
				sameIter.remove();
				sameNodeFound = true;
			}
		}
		// A new node is created only if shipments are positive and some forecast aggregate exists
		// for the id to supply version, unit and organization.
		if (!sameNodeFound && soAggQty.compareTo(zerob) > 0) {
			// 本节点无预测，新建预测节点存入 updateList
			Long templateVerid = null;
			Long templateUnitid = null;
			Long templateMatid = null;
			Long templateProductModelId = 0L;
			Long templateOrgId = 0L;
			for (Matinfo aggItem : verAggMap.values()) {
				Long aggItemId = aggItem.getProductmodelid() > 0 ? aggItem.getProductmodelid() : aggItem.getMatid();
				if (soMatId.equals(aggItemId)) {
					templateVerid = aggItem.getVerid();
					templateUnitid = aggItem.getUnitid();
					templateMatid = aggItem.getMatid();
					templateProductModelId = aggItem.getProductmodelid();
					templateOrgId = aggItem.getOrgid();
					break;
				}
			}
			if (templateVerid != null && templateVerid > 0) {
				Matinfo newVerItem = new Matinfo();
				newVerItem.setVerid(templateVerid);
				newVerItem.setMatid(templateMatid);
				newVerItem.setProductmodelid(templateProductModelId);
				newVerItem.setNdate(soDate);
				newVerItem.setQty(soAggQty);
				newVerItem.setRmqty(soAggQty);
				newVerItem.setUnitid(templateUnitid);
				newVerItem.setOrgid(templateOrgId);
				updateList.add(newVerItem);
			}
		}
		// Remaining shortage after borrowing; zero when the later nodes covered it.
		return diffQty;
	}

	/**
	 * 同节点匹配分支：在预测数据中查找同物料同聚合日期节点，消耗至差异为0为止。
	 *
	 * @param vermatCopy  预测数据工作副本（遍历时修改qty）
	 * @param soMatId     发货物料/产品型号ID
	 * @param soDate      有效节点聚合日期
	 * @param soAggQty    发货聚合数量（作为匹配上限，逐条消耗预测量）
	 * @param advanceUsedMap 消化量记录：key="verid_matid", value=已消化的总数量
	 */
	private void consumeSameNodeVer(List<Matinfo> vermatCopy, Long soMatId, Date soDate,
									BigDecimal soAggQty,
									Map<String, BigDecimal> advanceUsedMap,
									List<Matinfo> updateList) {
		// soAggQty is the budget for this node. Each detail of the same id and date either fits
		// and is kept, or is cut down to what remains of the budget.
		Iterator<Matinfo> verIter = vermatCopy.iterator();
		while (verIter.hasNext()) {
			Matinfo verItem = verIter.next();
			// Details without a date can never match a node and are skipped.
			if (verItem.getNdate() == null) continue;
			Long verItemEffId = verItem.getProductmodelid() > 0 ? verItem.getProductmodelid() : verItem.getMatid();
			if (verItemEffId.equals(soMatId) && verItem.getNdate().compareTo(soDate) == 0) {
				BigDecimal verItemQty = verItem.getQty();
				// 条件1：预测节点数量<=当前发货数据节点数量 → 消耗该预测，继续下一节点
				if (verItemQty.compareTo(soAggQty) <= 0) {
					// Example: budget 50 and details 20 then 40. The first fits and leaves 30; the
					// second is cut to 30 and the cut-off 10 is recorded.
					soAggQty = soAggQty.subtract(verItemQty);
					// A detail that fits keeps its quantity and is only queued for write-back.
					updateList.remove(verItem);
					updateList.add(verItem);
					// Removed from the copy so the detail is not matched again.
					verIter.remove();
				} else {
					// 条件2：预测节点数量>当前发货数据节点数量，且汇总发货数据数量>0
					if (soAggQty.compareTo(zerob) > 0) {
						// Once the budget reaches zero, further larger details at this node are
						// left untouched in the copy.
						verItem.setQty(soAggQty);
						verItem.setRmqty(soAggQty);
						// 记录超出发货数量的部分
						BigDecimal excessQty = verItemQty.subtract(soAggQty);
						// Excess is recorded per version and material, the same key format that
						// consumeAdvanceVer uses.
						String advKey = verItem.getVerid() + "_" + verItem.getMatid();
						advanceUsedMap.merge(advKey, excessQty, BigDecimal::add);
						soAggQty = zerob;
						updateList.remove(verItem);
						updateList.add(verItem);
						verIter.remove();
					}
				}
			}
		}
	}

	/**
	 * Older reconciliation over individual forecast rows instead of aggregated nodes. It returns
	 * every row it changed, together with newly created rows.
	 */
	private List<Matinfo> accData(List<Matinfo> somat, List<Matinfo> vermat, Set<Long> VerAllMat) {
		// reSet and eidlst track, by entry id, which rows are already in the result, so a row is
		// added only once.
		List<Matinfo> reSet = new ArrayList<>(50000);
		// 增加封板数据 生成新的版本记录
		List<Long> eidlst = new ArrayList<>();
		// Imported rows with a positive quantity are put into the result first.
		for (Matinfo oldmatitem : vermat) {
			// 有数量的封板数据
			if (oldmatitem.getQty().compareTo(zerob) > 0 && oldmatitem.isIsoldnode() && !eidlst.contains(oldmatitem.getEid())) {
				reSet.add(oldmatitem);
				eidlst.add(oldmatitem.getEid());
			}
		}

		Set<Long> updateeidlst = new HashSet<>(1000);

		Map<Long, String> loadVerAndType = LoadVerAndType();
		Map<Long, Integer> loadVerAndWeekStart = LoadVerAndWeekStart();
		// 处理封板数据 将封板节点的数量汇总到之后的节点
		for (Matinfo pmatinfo : vermat) {
			// 查找 封板数据 更新版本
			Date cDate = SetOffCommonUtil.formatDate(new Date());
			// Rows of versions with type "0" take no part in moving quantities between nodes.
			String vertype = loadVerAndType.get(pmatinfo.getVerid());
			if ("0".equals(vertype)) {
				continue;
			}
			// xvcurdate is the Monday of the current week passed through cutDate with -7;
			// xvstartdate is that date after applying the version's week start.
			Date xvcurdate = SetOffCommonUtil.cutDate(GetWeekTypeCurdate(cDate, "1"), -7);
			Integer iweekstart = loadVerAndWeekStart.get(pmatinfo.getVerid());
			Date xvstartdate = GetWeekNodedate(xvcurdate, iweekstart);

			// Only rows dated at one of those two dates move their quantity to a later node.
			if (xvstartdate.compareTo(pmatinfo.getNdate()) != 0 && xvcurdate.compareTo(pmatinfo.getNdate()) != 0) {
				continue;
			}

			Long pmid = pmatinfo.getMatid();
			Long pvid = pmatinfo.getVerid();
			// The first later row of the same material and version in list order receives the
			// whole quantity. The source row is then zeroed and also written back.
			for (Matinfo cmatinfo : vermat) {
				if (cmatinfo.getNdate().compareTo(xvstartdate) <= 0) {
					continue;
				}
				if (!cmatinfo.getMatid().equals(pmid)) {
					continue;
				}
				if (!cmatinfo.getVerid().equals(pvid)) {
					continue;
				}

				cmatinfo.setQty(cmatinfo.getQty().add(pmatinfo.getQty()));
				cmatinfo.setRmqty(cmatinfo.getRmqty().add(pmatinfo.getRmqty()));
				if (!eidlst.contains(cmatinfo.getEid())) {
					reSet.add(cmatinfo);
					eidlst.add(cmatinfo.getEid());
				}
				break;
			}
			pmatinfo.setQty(zerob);
			pmatinfo.setRmqty(zerob);
			if (!eidlst.contains(pmatinfo.getEid())) {
				reSet.add(pmatinfo);
				eidlst.add(pmatinfo.getEid());
			}
		}

		// 处理总的发货数据
		for (Matinfo matinfo : somat) {

			Long pid = matinfo.getMatid();
			// Shipments of materials not present in the versions are skipped entirely.
			if (!VerAllMat.contains(pid)) {
				continue;
			}
			// 各版本消耗统计
			Map<Long, VerCostinfo> matverqty = new HashMap<>(200);

			Date pDate = matinfo.getNdate();
			// 检索匹配日期
			// 首先判断是否有有效节点
			Long mainverid = 0L;
			Long tmpeid = 0L;
			Long tmpmatid = 0L;
			// vermat is expected in material order: once a different material follows a processed
			// one, the scan stops.
			for (Matinfo cmatinfo : vermat) {
				Long ceid = cmatinfo.getEid();

				Long cid = cmatinfo.getMatid();
				Long cverid = cmatinfo.getVerid();
				String cvertype = loadVerAndType.get(cverid);
				// 数据已处理完毕
				if (tmpmatid.compareTo(0L) > 0 && !tmpmatid.equals(cid)) {
					break;
				}

				Date cwDate = matinfo.getNdate();
				Date cwsDate = cwDate;
				// For weekly versions the shipment date is turned into its Monday and the
				// week-start node, which are compared with the forecast row dates.
				if ("1".equals(cvertype)) {
					cwDate = GetWeekTypeCurdate(matinfo.getNdate(), cvertype);
					Integer iweekstart = loadVerAndWeekStart.get(cverid);
					cwsDate = GetWeekNodedate(cwDate, iweekstart);
				}

				// The first row of the shipment's material registers its version with a zero
				// total, so the later update pass knows which version to write to.
				if (pid.equals(cid) && matverqty.isEmpty() && cverid > 0) {
					VerCostinfo costinfo = new VerCostinfo();
					costinfo.setVerid(cverid);
					costinfo.setVertype(cvertype);
					matverqty.put(cverid, costinfo);
				}

				// Rows of other materials and rows before the shipment's Monday are skipped.
				if (!pid.equals(cid) || cmatinfo.getNdate().compareTo(cwDate) < 0) {
					continue;
				}
				tmpmatid = cid;
				BigDecimal prqty = matinfo.getRmqty();
				// A fully consumed shipment stops the scan.
				if (prqty.compareTo(zerob) == 0) {
					break;
				}
				// 数量小于0 不处理数量 用于分配 只处理相同版本 以分配正数的的版本为准
				if (prqty.compareTo(zerob) < 0 && !mainverid.equals(cverid)) {
					// Negative shipment quantities only adjust rows of the version that already
					// took positive quantity at a cut node.
					continue;
				}
				if (!eidlst.contains(ceid)) {
					reSet.add(cmatinfo);
					eidlst.add(ceid);
				}
				// Rows at the shipment's own node are marked as cut nodes. Their remaining
				// quantity is taken against the shipment, and the amount used is credited to their
				// version.
				if (cmatinfo.getNdate().compareTo(cwDate) == 0 || cmatinfo.getNdate().compareTo(cwsDate) == 0) {
					cmatinfo.setIscutnode(true);
					mainverid = cmatinfo.getVerid();
					if (tmpeid.compareTo(0L) == 0) {
						tmpeid = cmatinfo.getEid();
					}
					matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
					if (cmatinfo.getRmqty().compareTo(prqty) >= 0) {
						VerCostinfo costinfo = matverqty.get(cverid);
						if (costinfo == null) {
							costinfo = new VerCostinfo();
						}
						costinfo.setVerid(cverid);
						costinfo.setVertype(cvertype);
						costinfo.setEid(ceid);
						costinfo.setQty(costinfo.getQty().add(prqty));
						matverqty.put(cverid, costinfo);
					} else {
						VerCostinfo costinfo = matverqty.get(cverid);
						if (costinfo == null) {
							costinfo = new VerCostinfo();
						}
						costinfo.setVerid(cverid);
						costinfo.setVertype(cvertype);
						costinfo.setEid(ceid);
						costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
						matverqty.put(cverid, costinfo);
					}
					cmatinfo.setRmqty(zerob);

				} else {
					// A negative remainder lowers this row by subtracting the negative value, then
					// ends the scan.
					if (prqty.compareTo(zerob) < 0) {
						cmatinfo.setQty(cmatinfo.getQty().subtract(matinfo.getRmqty()));
						cmatinfo.setRmqty(cmatinfo.getQty());
						matinfo.setRmqty(zerob);
						break;
					} else {
						// The shipment exceeds this row: the row is emptied and the rest moves on.
						// Otherwise the row keeps what is left and the scan ends.
						if (prqty.compareTo(cmatinfo.getRmqty()) > 0) {
							VerCostinfo costinfo = matverqty.get(cverid);
							if (costinfo == null) {
								costinfo = new VerCostinfo();
							}
							costinfo.setVerid(cverid);
							costinfo.setVertype(cvertype);
							costinfo.setQty(costinfo.getQty().add(cmatinfo.getRmqty()));
							matverqty.put(cverid, costinfo);
							matinfo.setRmqty(prqty.subtract(cmatinfo.getRmqty()));
							cmatinfo.setQty(zerob);
							cmatinfo.setRmqty(zerob);
						} else {
							VerCostinfo costinfo = matverqty.get(cverid);
							if (costinfo == null) {
								costinfo = new VerCostinfo();
							}
							costinfo.setVerid(cverid);
							costinfo.setVertype(cvertype);
							costinfo.setQty(costinfo.getQty().add(prqty));
							matverqty.put(cverid, costinfo);
							cmatinfo.setRmqty(cmatinfo.getRmqty().subtract(prqty));
							cmatinfo.setQty(cmatinfo.getRmqty());
							matinfo.setRmqty(zerob);
							break;
						}
					}
				}

			}

			// 更新各版本数量
			BigDecimal thismtrqty = matinfo.getRmqty();
			// thismtrqty is the unconsumed remainder. It is added once to the first node written,
			// which is then flagged as main.
			Iterator<Map.Entry<Long, VerCostinfo>> matverqtyitem = matverqty.entrySet().iterator();
			while (matverqtyitem.hasNext()) {
				Map.Entry<Long, VerCostinfo> entry = matverqtyitem.next();
				VerCostinfo item = entry.getValue();
				// A shipment that consumed nothing at all: its full quantity is written to its own
				// node of the version, and the loop stops after that version.
				if (matinfo.getRmqty().compareTo(matinfo.getQty()) == 0 && matinfo.getQty().compareTo(zerob) > 0) {

					// Versions without a matched entry id are written by date: an existing result
					// row at the node is increased, or a new row is created.
					if (item.getEid().compareTo(0L) <= 0) {
						Date xvcurdate = pDate;
						Date xvcursdate = pDate;
						String cvertype = loadVerAndType.get(item.getVerid());
						if ("1".equals(cvertype)) {
							xvcurdate = GetWeekTypeCurdate(pDate, cvertype);
							Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
							xvcursdate = GetWeekNodedate(xvcurdate, iweekstart);
						}

						boolean isfinditemx = false;
						// 查找当前周节点是否有对应版本数据
						for (Matinfo updaeitem : reSet) {
							if ((updaeitem.getNdate().compareTo(xvcurdate) != 0) && (updaeitem.getNdate().compareTo(xvcursdate) != 0)) {
								continue;
							}
							if (!updaeitem.getVerid().equals(item.getVerid())) {
								continue;
							}
							if (!updaeitem.getMatid().equals(pid)) {
								continue;
							}
							// 日期、物料、版本 都相同情况下 累加数量
							updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
							isfinditemx = true;

						}
						if (!isfinditemx) {
							Matinfo newinfo = new Matinfo();
							reSet.add(newinfo);
							newinfo.setVerid(item.getVerid());
							newinfo.setMatid(pid);
							newinfo.setNdate(xvcursdate);
							newinfo.setQty(matinfo.getQty());
							newinfo.setUnitid(matinfo.getUnitid());
						}
					} else {
						for (Matinfo updaeitemx : reSet) {
							if (updaeitemx.getEid().equals(item.getEid())) {
								updaeitemx.setQty(matinfo.getQty());
							}
						}
					}
					break;
				}
				// Versions that consumed nothing are skipped in the normal path.
				if (item.getQty().compareTo(zerob) <= 0) {
					continue;
				}
				if (item.getEid().compareTo(0L) <= 0) {
					Date vcurdate = pDate;
					Date vcursdate = pDate;
					String cvertype = loadVerAndType.get(item.getVerid());
					if ("1".equals(cvertype)) {
						vcurdate = GetWeekTypeCurdate(pDate, cvertype);
						Integer iweekstart = loadVerAndWeekStart.get(item.getVerid());
						vcursdate = GetWeekNodedate(vcurdate, iweekstart);
					}
					boolean isfinditem = false;
					// 查找当前周节点是否有对应版本数据
					for (Matinfo updaeitem : reSet) {
						if ((updaeitem.getNdate().compareTo(vcurdate) != 0) && (updaeitem.getNdate().compareTo(vcursdate) != 0)) {
							continue;
						}

						if (!updaeitem.getVerid().equals(item.getVerid())) {
							continue;
						}

						if (!updaeitem.getMatid().equals(pid)) {
							continue;
						}

						// 日期、物料、版本 都相同情况下 累加数量
						updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
						isfinditem = true;

					}
					// No row at this node yet, so one is created. It carries the consumed amount
					// plus any remainder not yet placed.
					if (!isfinditem) {
						Matinfo newinfo = new Matinfo();
						reSet.add(newinfo);
						newinfo.setVerid(item.getVerid());
						newinfo.setMatid(pid);
						newinfo.setNdate(vcursdate);
						newinfo.setQty(item.getQty());
						newinfo.setUnitid(matinfo.getUnitid());
						if (thismtrqty.compareTo(zerob) > 0) {
							newinfo.setQty(newinfo.getQty().add(thismtrqty));
							newinfo.setIsmain(true);
							thismtrqty = zerob;
						}
					}
				} else {
					// Versions with an entry id update that row directly.
					for (Matinfo updaeitem : reSet) {
						if (updaeitem.getEid().equals(item.getEid())) {

							// A weekly cut node already written for this shipment loop is
							// increased instead of overwritten, so several shipments in the same
							// week add up.
							if (updaeitem.isIscutnode() && ("1".equals(item.getVertype())) && updateeidlst.contains(item.getEid())) {
								// 切割节点已更新过时只进行累加数量
								updaeitem.setQty(updaeitem.getQty().add(item.getQty()));
							} else {
								updaeitem.setQty(item.getQty());
							}
							// Remembers that this entry was written, for the weekly cut-node rule
							// above.
							updateeidlst.add(item.getEid());
							if (thismtrqty.compareTo(zerob) > 0) {
								updaeitem.setIsmain(true);
								updaeitem.setQty(updaeitem.getQty().add(thismtrqty));
								thismtrqty = zerob;
							}
							break;
						}

					}

				}

			}
		}

		return reSet;
	}

	// 提升性能多次使用的获取时间方法
	private Date GetWeekTypeCurdate(Date thisdate, String datetype) {
		// Types "0" and null leave the date unchanged; every other type maps the date to its
		// week's Monday.
		if (datetype == null || "0".equals(datetype)) {
			return thisdate;
		}
		// Date keys compare by millis, so the same day with different times is cached as separate
		// entries.
		Date getdate = mapdate.get(thisdate);
		if (getdate == null) {
			getdate = SetOffCommonUtil.getDateWeekMonday(thisdate, 2);
			mapdate.put(thisdate, getdate);
		}
		return getdate;
	}

	/**
	 * The tag is a week-start code from LoadVerAndWeekStart; 0 is Monday.
	 */
	private Date GetWeekNodedate(Date thisdate, Integer weekStart) {
		// Tag 0 needs no shift, so nothing is computed or cached for it.
		if (weekStart == 0) {
			return thisdate;
		}
		// The inner map for a tag is created on first use; later calls with the same tag and date
		// reuse the stored cutDate result.
		Map<Date, Date> tagmap = mapNodedate.get(weekStart);
		Date getdate;
		if (tagmap != null) {
			getdate = tagmap.get(thisdate);
			if (getdate == null) {
				getdate = SetOffCommonUtil.cutDate(thisdate, weekStart);
				tagmap.put(thisdate, getdate);
			}

		} else {
			getdate = SetOffCommonUtil.cutDate(thisdate, weekStart);
			tagmap = new HashMap<>(10000);

			tagmap.put(thisdate, getdate);
			mapNodedate.put(weekStart, tagmap);
		}
		return getdate;
	}

	/**
	 * Builds child material to parent list from product-family rows of BOM type MBOM.
	 */
	private Map<Long, List<Long>> getProductSub() {
		String selstring = "materielitem,materielpbom";
		QFilter qFilter1 = new QFilter("bomtype", "=", "MBOM");
		QFilter[] qfs = { qFilter1 };
		DynamicObjectCollection proItem = QueryServiceHelper.query("mds_productfamily", selstring, qfs);
		HashMap<Long, List<Long>> proMap = new HashMap<>();
		for (DynamicObject item : proItem) {
			Long cid = item.getLong("materielitem");
			Long pid = item.getLong("materielpbom");
			if (proMap.containsKey(cid)) {
				List<Long> list = proMap.get(cid);
				// A parent is listed once per child even if several rows repeat the pair.
				if (!list.contains(pid)) {
					list.add(pid);
				}

			} else {
				List<Long> list = new ArrayList<>();
				list.add(pid);
				proMap.put(cid, list);
			}
		}
		return proMap;
	}

	private void writeBackToDb(List<Matinfo> accdata, Map<Long, Long> verAndIdMap) {
		// 更新原来的数据
		String updateSeqSql = "update t_mds_fcdatadtlent set FFCQTY = ? where fentryid = ? ";
		// Only the quantity column of existing detail rows is updated, keyed by fentryid.
		List<Object[]> updateSeqList = new ArrayList<>(10000);
		int seq = 1;
		// 待新增数据
		List<Matinfo> adddata = new ArrayList<>();
		for (Matinfo matinfo : accdata) {
			// 跳过占位节点
			if (matinfo.getEid().compareTo(-999L) <= 0) {
				// Entry ids at or below -999 mark placeholder nodes such as those from
				// addMaxDateNode; they are never written.
				continue;
			}

			// 待新增数据
			if (matinfo.getEid().compareTo(0L) == 0 || matinfo.isIsoldnode()) {
				// Rows without an entry id, and imported rows whose id comes from
				// T_MDS_RECEIVEDATA rather than the detail table, become inserts instead of
				// updates.
				adddata.add(matinfo);
				continue;
			}

			Object[] param = new Object[] { matinfo.getQty(), matinfo.getEid() };
			updateSeqList.add(param);

			// seq counts update rows only, so the batch is sent every 10000 updates; the remainder
			// is sent after the loop.
			if (seq % 10000 == 0) {
				dbExecuteBatch(updateSeqSql, updateSeqList);
				updateSeqList.clear();
			}

			seq++;

		}

		// Leftover updates are sent before the inserts run in addMatAtyToDb.
		if (!updateSeqList.isEmpty()) {
			dbExecuteBatch(updateSeqSql, updateSeqList);
		}

		// 再进行新增数据
		addMatAtyToDb(adddata, verAndIdMap);
	}

	private void addMatAtyToDb(List<Matinfo> adddata, Map<Long, Long> verAndIdMap) {
		// 再进行新增数据
		long[] ids = ORM.create().genLongIds("mds_data", adddata.size());
		// One id is allocated per candidate row. ids[index] only advances for rows actually
		// written, so skipped rows leave unused ids at the end.
		List<Object[]> addParamsList = new ArrayList<>(1000);
		int index = 0;
		// Each insert sets fseq to 0 and stores the product model, or 0 when the row has none.
		String addsql = "insert into t_mds_fcdatadtlent(fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty,fbaseunitid,fprodorg,fproductmodel_p) "
				+ "values(?,?,?,?,?,?,?,?,?) ";

		for (Matinfo matinfo : adddata) {

			Long fid = verAndIdMap.get(matinfo.getVerid());
			// Rows whose version has no t_mds_fcdata header cannot be attached and are dropped.
			if (fid == null) {
				continue;
			}
			// Negative quantities are never inserted.
			if (matinfo.getQty().compareTo(zerob) < 0) {
				continue;
			}
			// 数量为0的非封板节点不新增
			if (matinfo.getQty().compareTo(zerob) == 0 && !matinfo.isIsoldnode()) {
				// A zero quantity is inserted only for imported rows, so an imported node that was
				// cleared still gets a detail row.
				continue;
			}
			// The date comes from getNdate2, not getNdate as in the calculation.
			Object[] param = new Object[] { fid, ids[index], 0, matinfo.getMatid(), matinfo.getNdate2(), matinfo.getQty(),
					matinfo.getUnitid(), matinfo.getOrgid(), matinfo.getProductmodelid() > 0 ? matinfo.getProductmodelid() : 0L };
			addParamsList.add(param);

			// Because index is checked before it is increased, the first row is sent as a batch of
			// one; after that a batch goes out every 1000 rows.
			if (index % 1000 == 0) {
				dbExecuteBatch(addsql, addParamsList);
				addParamsList.clear();
			}
			index++;
		}

		if (!addParamsList.isEmpty()) {
			dbExecuteBatch(addsql, addParamsList);

		}

	}

	private void dbExecuteBatch(String sql, List<Object[]> paramsList) {
		// Every read and write in this class runs against the scm route.
		DB.executeBatch(DBRoute.of("scm"), sql, paramsList);

	}

	/**
	 * 判断是否被手动中止
	 * 
	 * @param weekrollid
	 * @return
	 */
	private boolean stopexec(Long weekrollid) {
		// Reloads the record from the database on every check, so a status saved by another
		// process during the run is seen at the next stage boundary.
		DynamicObject weekrollset = BusinessDataServiceHelper.loadSingle(weekrollid, "mds_weekroll");
		// Only execstatus C counts as stopped; all other values let the run continue.
		if ("C".equals(weekrollset.getString("execstatus"))) {
			return true;
		}
		return false;
	}

	private Map<Long, Long> LoadVerAndIdMap() {
		// 获取版本与预测数据ID的对应关系
		Map<Long, Long> ids = new HashMap<>(5000);
		// Reads all rows of t_mds_fcdata without a filter. When one version has several headers,
		// the last row read wins.
		String sqlbd = " select ffcvrnnum,fid from t_mds_fcdata  ";

		// Any query error is rethrown as KDBizException carrying only the original message.
		try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx", DBRoute.of("scm"), sqlbd)) {
			while (ds.hasNext()) {
				Row rs = ds.next();
				ids.put(rs.getLong(0), rs.getLong(1));
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return ids;
	}

	private Map<Long, String> LoadVerAndType() {
		// 获取版本与周期类型的对应关系
		Map<Long, String> ids = new HashMap<>(5000);
		// fcytype per version is the type code that GetWeekTypeCurdate and buildAggMap compare
		// against "0", "1" and "3".
		String sqlbd = " select fid,fcytype from t_mds_vrds ";
		try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx", DBRoute.of("scm"), sqlbd)) {
			while (ds.hasNext()) {
				Row rs = ds.next();
				ids.put(rs.getLong(0), rs.getString(1));
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return ids;
	}

	private Map<Long, Integer> LoadVerAndWeekStart() {
		// 获取版本与周起始日的对应关系
		Map<Long, Integer> ids = new HashMap<>(5000);
		// Turns each version's fdayofweek code into the integer that GetWeekNodedate and
		// getMonConvDate take.
		String sqlbd = " select fid,fdayofweek from t_mds_vrds ";
		try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxx", DBRoute.of("scm"), sqlbd)) {
			// Declared outside the loop, but every switch branch assigns it, so no value carries
			// over between rows.
			Integer iWeekStart = 0;
			while (ds.hasNext()) {
				Row rs = ds.next();
				// Upper-casing makes the match case-insensitive. Example: "wed" maps to 2.
				String datetype = rs.getString(1).toUpperCase();
				switch (datetype) {
					case "TUE":
						iWeekStart = 1;
						break;
					case "WED":
						iWeekStart = 2;
						break;
					case "THU":
						iWeekStart = 3;
						break;
					case "FRI":
						iWeekStart = 4;
						break;
					case "SAT":
						iWeekStart = 5;
						break;
					case "SUN":
						iWeekStart = 6;
						break;
					// The three M codes get 7 to 9, after the weekday codes 1 to 6.
					case "MBEG":
						iWeekStart = 7;
						break;
					case "MMID":
						iWeekStart = 8;
						break;
					case "MEND":
						iWeekStart = 9;
						break;
					// Any other code, Monday included, maps to 0, which GetWeekNodedate returns
					// unchanged.
					default:
						iWeekStart = 0;// MONDAY
						break;
				}
				ids.put(rs.getLong(0), iWeekStart);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return ids;
	}

	/**
	 * 加载预测版本计划对象信息（productmodel/mat/empty）
	 * @return Map<verid, planobject>
	 */
	private Map<Long, String> LoadVerAndPlanObject() {
		// Plan object per version; aggregateSomatByProductModel looks for the value
		// "productmodel".
		Map<Long, String> result = new HashMap<>(5000);
		String sqlbd = " select fid,fplanobject from t_mds_vrds ";
		try (DataSet ds = DB.queryDataSet("mdsweekrollloadverplanobj", DBRoute.of("scm"), sqlbd)) {
			while (ds.hasNext()) {
				Row rs = ds.next();
				String planobject = rs.getString(1);
				// A null plan object is stored as an empty string, so lookups for known versions
				// never return null.
				result.put(rs.getLong(0), planobject == null ? "" : planobject);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return result;
	}

	/**
	 * 当预测版本计划对象为产品型号（planobject=productmodel）时：
	 * 1. 批量查询发货物料到产品型号映射
	 * 2. 将somat按产品型号+天汇总
	 * 3. 无产品型号的物料保留原行不合并
	 * 4. 非产品型号预测版本原样返回
	 *
	 * @param somat 待处理的发货数据
	 * @param verlst 滚动计划版本集合
	 * @return 处理后的somat（合并后的为产品型号行，不合并的为原物料行）
	 */
	private List<Matinfo> aggregateSomatByProductModel(List<Matinfo> somat, DynamicObjectCollection verlst) {
		// Plan objects are loaded for all versions, but only versions listed in this job are
		// checked below.
		Map<Long, String> planObjectMap = LoadVerAndPlanObject();
		// 判断是否有产品型号预测版本
		boolean hasProductModelVer = false;
		// One product-model version is enough to regroup all shipments, whichever versions they
		// later meet.
		for (DynamicObject veritem : verlst) {
			Long verid = veritem.getLong("verid.id");
			String planobject = planObjectMap.get(verid);
			if ("productmodel".equals(planobject)) {
				hasProductModelVer = true;
				break;
			}
		}
		if (!hasProductModelVer) {
			return somat;
		}

		// 批量查询物料到产品型号映射（一次批量查询，避免N+1）
		Set<Long> matIdSet = new HashSet<>(somat.size());
		// Material ids are collected into a set so that the product model lookup below is a single
		// call.
		for (Matinfo item : somat) {
			matIdSet.add(item.getMatid());
		}
		Map<Long, Long> matToProductModelMap = ProductModelSplitService.getMaterialToProductModelMapFromMaterial(matIdSet);

		// 填充productmodelid
		for (Matinfo item : somat) {
			// The product model id is written into the original somat objects, so the unmapped
			// rows returned below also carry it when one was found.
			Long pmId = matToProductModelMap.get(item.getMatid());
			if (pmId != null && pmId > 0) {
				item.setProductmodelid(pmId);
			}
		}

		// 按productmodelid+天分组汇总
		Map<String, Matinfo> aggMap = new LinkedHashMap<>();
		List<Matinfo> unMappedList = new ArrayList<>(); // 无产品型号的物料直接收集

		for (Matinfo item : somat) {
			// Materials without a product model stay as their own rows and are appended after the
			// grouped rows.
			if (item.getProductmodelid() <= 0) {
				unMappedList.add(item);
				continue;
			}
			// 按产品型号+天分组
			String key = item.getProductmodelid() + "_" + item.getNdate().getTime();
			// Groups by product model and the exact shipment date. Example: two materials of
			// product model 77 shipped on the same day, 10 and 15, become one row of 25.
			if (aggMap.containsKey(key)) {
				Matinfo agg = aggMap.get(key);
				agg.setQty(agg.getQty().add(item.getQty()));
				// rmqty is reset to the new total, so any earlier partial consumption held in the
				// source rows is not carried over.
				agg.setRmqty(agg.getQty()); // rmqty同步为qty
			} else {
				Matinfo agg = new Matinfo();
				agg.setNdate(item.getNdate());
				// The grouped row keeps the first material, version and entry id seen; quantities
				// of later materials are only added.
				agg.setMatid(item.getMatid()); // 保留第一个物料ID
				agg.setProductmodelid(item.getProductmodelid());
				agg.setQty(item.getQty());
				agg.setRmqty(item.getQty());
				agg.setUnitid(item.getUnitid());
				agg.setOrgid(item.getOrgid());
				agg.setVerid(item.getVerid());
				agg.setEid(item.getEid());
				aggMap.put(key, agg);
			}
		}

		// 返回：聚合行 + 无产品型号行
		List<Matinfo> result = new ArrayList<>(aggMap.values());
		// The grouped rows keep their first-seen order, followed by the unmapped rows.
		result.addAll(unMappedList);
		return result;
	}

	private int VerDateNodeCount(Long verid) {
		int icount = 0;
		StringBuilder sqlbd = new StringBuilder();

		// Counts the distinct fdatenode values of the version's detail rows by grouping them in a
		// subquery.
		sqlbd.append(" select count(*) aa from (");
		sqlbd.append("select b.fdatenode from  t_mds_fcdata a inner join  t_mds_fcdatadtlent b on a.fid=b.fid ");
		sqlbd.append(" where a.ffcvrnnum= ");
		sqlbd.append(verid);
		// The version id is a Long appended into the SQL as a number.
		sqlbd.append(" group by b.fdatenode  order by b.fdatenode) tt ");

		try (DataSet ds = DB.queryDataSet("mdsweekrollloadverxxcount", DBRoute.of("scm"), sqlbd.toString())) {
			while (ds.hasNext()) {
				Row rs = ds.next();
				// The count query returns one row; reading in a loop just keeps its value.
				icount = rs.getInteger(0);

			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return icount;
	}

	private List<Matinfo> LoadVer(DynamicObjectCollection lstVer, Boolean runatonce) {
		// 加载两类版本数据
		Set<String> ids = new HashSet<>(20);
		// Version ids become the text of an IN list; execWeekRoll has already made sure the list
		// is not empty.
		for (DynamicObject veritem : lstVer) {
			ids.add(veritem.getString("verid.id"));
		}
		StringBuilder sqlbd = new StringBuilder();

		List<Matinfo> detailRows = new ArrayList<>(50000);
		List<Matinfo> importedRows = new ArrayList<>(50000);

		// 增加两个数据分别为 加载历史标识 和手动导入标识
		Set<String> mdsmidverlist = new HashSet<>(10000);
		Set<String> mdsmidverdatelist = new HashSet<>(10000);

		// 加载MDS数据
		sqlbd = new StringBuilder();
		// Column order matters: setMatinfo and the key logic read eid, material, date, quantity,
		// version, unit, org, product model and plan object by position 0 to 8.
		sqlbd.append("select b.fentryid xx,b.fmaterialid yy,b.fdatenode zz,b.FFCQTY tt,a.ffcvrnnum kk,b.fbaseunitid mm,b.fprodorg,b.fproductmodel_p,c.fplanobject from  t_mds_fcdata a inner join ");
		sqlbd.append(" t_mds_vrds c on  a.ffcvrnnum=c.fid inner join ");
		sqlbd.append(" t_mds_fcdatadtlent b on a.fid=b.fid where a.ffcvrnnum in (");
		sqlbd.append(String.join(",", ids));

		sqlbd.append(") order by c.fnumber,b.fmaterialid,b.fdatenode ");
		try (DataSet ds = DB.queryDataSet("mdsweekrollloadver", DBRoute.of("scm"), sqlbd.toString())) {
			while (ds.hasNext()) {
				Row rs = ds.next();
				// Product-model versions key their rows by the product model id; all others use
				// the material id.
				boolean isPm1 = "productmodel".equals(rs.getString(8)) && rs.getLong(7) > 0;
				String matOrPmId1 = isPm1 ? rs.getString(7) : rs.getString(1);
				StringBuilder tmpsb = new StringBuilder();
				tmpsb.append(matOrPmId1);
				tmpsb.append("@@@");
				tmpsb.append(rs.getString(4));
				// Records every id and version pair present in the detail table; imported rows are
				// only accepted for these pairs.
				mdsmidverlist.add(tmpsb.toString());
				tmpsb.append("@@@");
				tmpsb.append(rs.getString(2));
				// Key is id@@@version@@@date as text. The first detail row for a key wins and
				// later duplicates are dropped.
				if (mdsmidverdatelist.contains(tmpsb.toString())) {
					continue;
				}

				mdsmidverdatelist.add(tmpsb.toString());
				// Detail rows get isoldnode false, so writeBackToDb updates them by entry id.
				Matinfo item1 = setMatinfo(rs, false);
				if (isPm1) {
					item1.setProductmodelid(rs.getLong(7));
				}
				detailRows.add(item1);

			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}

		// 加载手动导入数据
		sqlbd = new StringBuilder();
		// Imported rows use the same column positions. Their first column is the T_MDS_RECEIVEDATA
		// fid rather than a detail entry id.
		sqlbd.append(
				"select b.fid xx,b.fmaterialid yy,b.ftargetdate zz,b.fqty tt,b.ffcvrnnum kk,b.fbaseunitid mm,b.fprodorg,b.fproductmodel_p,c.fplanobject from T_MDS_RECEIVEDATA b");
		sqlbd.append(" inner join t_mds_vrds c on  b.ffcvrnnum=c.fid  ");
		sqlbd.append("  where b.ffcvrnnum in (");
		sqlbd.append(String.join(",", ids));
		sqlbd.append(") order by c.fnumber ");

		try (DataSet ds = DB.queryDataSet("mdsweekrollloadver", DBRoute.of("scm"), sqlbd.toString())) {
			while (ds.hasNext()) {
				Row rs = ds.next();
				boolean isPm2 = "productmodel".equals(rs.getString(8)) && rs.getLong(7) > 0;
				String matOrPmId2 = isPm2 ? rs.getString(7) : rs.getString(1);
				StringBuilder tmpsb = new StringBuilder();
				tmpsb.append(matOrPmId2);

				tmpsb.append("@@@");
				tmpsb.append(rs.getString(4));

				// Imported rows for an id and version that have no detail rows are ignored.
				if (!mdsmidverlist.contains(tmpsb.toString())) {
					continue;
				}

				tmpsb.append("@@@");
				tmpsb.append(rs.getString(2));

				// A date that the detail table already has for the same id and version takes
				// precedence over the imported row.
				if (mdsmidverdatelist.contains(tmpsb.toString())) {
					continue;
				}

				mdsmidverdatelist.add(tmpsb.toString());

				// Imported rows get isoldnode true, which makes writeBackToDb insert them as new
				// detail rows.
				Matinfo item2 = setMatinfo(rs, true);
				if (isPm2) {
					item2.setProductmodelid(rs.getLong(7));
				}
				importedRows.add(item2);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		// 都保存顺序已经不重要

		importedRows.addAll(detailRows);
		// Imported rows come first, then detail rows; callers sort the list afterwards.
		return importedRows;
	}

	private Matinfo setMatinfo(Row rs, Boolean isold) {
		Matinfo item = new Matinfo();
		item.setEid(rs.getLong(0));
		item.setMatid(rs.getLong(1));
		item.setNdate(rs.getDate(2));
		item.setQty(rs.getBigDecimal(3));
		// The remaining quantity starts equal to the quantity; the calculation lowers it as
		// shipments consume it.
		item.setRmqty(item.getQty());
		item.setVerid(rs.getLong(4));
		// isold marks rows that came from T_MDS_RECEIVEDATA.
		item.setIsoldnode(isold);
		item.setUnitid(rs.getLong(5));
		item.setOrgid(rs.getLong(6));
		return item;
	}

	private Set<Long> addVerAllMat(List<Matinfo> lstnode) {
		Set<Long> idSet = new HashSet<>(50000);
		for(Matinfo item : lstnode) {
			// Collects raw material ids only, which is why execWeekRoll skips this set when
			// product models are involved.
			idSet.add(item.getMatid());
		}
		return idSet;
	}

	/**
	 * Prepends one placeholder per material and version pair, with entry id -999 and a far-future
	 * date, ahead of the given rows.
	 */
	private List<Matinfo> addMaxDateNode(List<Matinfo> lstnode) {
		List<String> matandverid = new ArrayList<>(50000);
		StringBuilder sBuilder = new StringBuilder();
		List<Matinfo> res = new ArrayList<>(100000);
		
		for (Matinfo item : lstnode) {
			sBuilder = new StringBuilder();
			sBuilder.append(item.getMatid());
			sBuilder.append("@@@");
			sBuilder.append(item.getVerid());
			// Pairs are tracked in a List, so each membership check scans all pairs seen so far.
			if (matandverid.contains(sBuilder.toString())) {
				continue;
			}
			matandverid.add(sBuilder.toString());

			Matinfo maxinfo = new Matinfo();
			maxinfo.setEid(-999L);
			maxinfo.setMatid(item.getMatid());
			maxinfo.setNdate(SetOffCommonUtil.stringToDate("2299-01-01"));
			maxinfo.setVerid(item.getVerid());
			res.add(maxinfo);
		}
		// Placeholders come first, then the original rows in their given order.
		res.addAll(lstnode);
		return res;
	}

	/**
	 * 加载制造发货数据
	 *
	 * @param lstSet
	 * @return
	 */
	private List<Matinfo> LoadCommonData(DynamicObjectCollection lstSet) {
		// ---查询数据
		List<Matinfo> records = new ArrayList<>(10000);
		// Each shipment setting yields its own records. The first list is taken as is and later
		// ones are merged into it.
		for (DynamicObject setitem : lstSet) {
			List<Matinfo> itemdata = genCommonRecords(setitem);
			if (records.isEmpty()) {
				records.addAll(itemdata);
				continue;
			}
			// mergeData adds into and returns the same list, so records keeps growing across
			// settings.
			records = mergeData(records, itemdata);
		}

		return records;
	}

	private List<Matinfo> mergeData(List<Matinfo> mainlst, List<Matinfo> sublst) {
		// Every sub row scans the main list, so the work grows with the product of both sizes.
		for (Matinfo subitem : sublst) {
			boolean finitem = false;
			for (Matinfo mainitem : mainlst) {
				// Rows merge only on equal material and exactly equal date. Example: material 9 on
				// the same date with 5 and 7 becomes 12, and rmqty is reset to 12.
				if (subitem.getMatid().equals(mainitem.getMatid())
						&& subitem.getNdate().compareTo(mainitem.getNdate()) == 0) {
					// 相同物料相同日期合并
					mainitem.setQty(mainitem.getQty().add(subitem.getQty()));
					mainitem.setRmqty(mainitem.getQty());
					finitem = true;
					break;
				}
			}
			// Unmatched sub rows are appended, so later sub rows can merge into them.
			if (!finitem) {
				mainlst.add(subitem);
			}
		}
		return mainlst;
	}

	private String getDataSourceSelectors() {
		// 实体字段映射
		Set<String> selectors = new HashSet<>();
		// A HashSet decides the column order. Callers read the result by field name, never by
		// position.
		selectors.add("id");
		selectors.add("billfieldtransfer");
		selectors.add("filter_tag");
		return String.join(",", selectors);
	}

	private String getTransferSelectors() {
		// 实体字段映射
		Set<String> selectors = new HashSet<>();
		selectors.add("id");
		selectors.add("filter_tag");
		selectors.add("destbill.id");
		selectors.add("srcbill.id");
		selectors.add("entryentity.destfieldflag");
		selectors.add("entryentity.sourcefieldflag");
		selectors.add("entryentity.converttype");
		selectors.add("entryentity.calculateexc");
		selectors.add("entryentity.calculatetext");
		// Includes the mapping entry fields that genCommonRecords and getOtherBillSearchField read
		// per row.
		return String.join(",", selectors);
	}

	/**
	 * Restores a version's detail rows from the backup taken for this job; without a backup it
	 * takes one and restores nothing.
	 */
	private Long returnVerData(Long verid, Long wrid, Long fid) {
		// 还原备份数据

		StringBuilder cBuilder = new StringBuilder();
		// Backup rows whose header no longer exists are purged first, so they cannot be counted or
		// restored.
		cBuilder.append(" delete from T_MDS_FCDATADTLENTBK where fid not in(select fid from t_mds_fcdata);");
		DB.execute(DBRoute.of("scm"), cBuilder.toString());

		cBuilder = new StringBuilder();
		cBuilder.append("select count(*) from  t_mds_fcdatadtlentbk where fverid=? and fweekrollid=?;");
		// Counts the backup rows for this version and job; 0 when the query returns no row.
		Long backupCount = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] { verid, wrid }, rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0L;
		});
		if (backupCount.compareTo(0L) == 0) {
			// With no backup yet, the current data is backed up and 0 is reported, since nothing
			// was restored.
			backupVerData(verid, wrid, fid);
			return 0L;
		}

		// 存在备份数据
		// 原数据保存被更新

		cBuilder = new StringBuilder();
		// Before restoring, detail rows without a header are purged, then the version's current
		// detail rows and its imported rows are deleted.
		cBuilder.append(" delete from t_mds_fcdatadtlent where fid not in(select fid from t_mds_fcdata);");
		DB.execute(DBRoute.of("scm"), cBuilder.toString());

		cBuilder = new StringBuilder();
		cBuilder.append(
				"delete from t_mds_fcdatadtlent where fid in( select fid from t_mds_fcdata where ffcvrnnum =? ); ");
		DB.execute(DBRoute.of("scm"), cBuilder.toString(), new Object[] { verid });

		cBuilder = new StringBuilder();
		cBuilder.append("delete from T_MDS_RECEIVEDATA  where ffcvrnnum =? ; ");
		DB.execute(DBRoute.of("scm"), cBuilder.toString(), new Object[] { verid });

		// 开始还原
		StringBuilder sBuilder = new StringBuilder();
		// Copies the backup rows back with their stored fid and fentryid, so restored rows keep
		// the ids written at backup time.
		sBuilder.append("Insert into  t_mds_fcdatadtlent(");

		sBuilder.append(" fid,");
		sBuilder.append("fentryid,");
		sBuilder.append("fseq,");
		sBuilder.append("fmaterialid,");
		sBuilder.append("fcycletyped,");
		sBuilder.append("fdatenode,");
		sBuilder.append("ffcqty,");
		sBuilder.append("fnowqty,");
		sBuilder.append("fqtysrc,");
		sBuilder.append("fplangp,");
		sBuilder.append("fwriteoffnum,");
		sBuilder.append("fprodorg,");
		sBuilder.append("fbaseunitid,");
		sBuilder.append("fremark)");

		sBuilder.append(" select ");
		sBuilder.append(" fid,");
		sBuilder.append("fentryid,");
		sBuilder.append("fseq,");
		sBuilder.append("fmaterialid,");
		sBuilder.append("fcycletyped,");
		sBuilder.append("fdatenode,");
		sBuilder.append("ffcqty,");
		sBuilder.append("fnowqty,");
		sBuilder.append("fqtysrc,");
		sBuilder.append("fplangp,");
		sBuilder.append("fwriteoffnum,");
		sBuilder.append("fprodorg,");
		sBuilder.append("fbaseunitid,");
		sBuilder.append("fremark");

		sBuilder.append(" from t_mds_fcdatadtlentbk  ");
		sBuilder.append(" where fverid=? and fweekrollid=?; ");
		DB.execute(DBRoute.of("scm"), sBuilder.toString(), new Object[] { verid, wrid });

		// Returns the number of backup rows found, which execWeekRoll adds to its total.
		return backupCount;
	}

	/**
	 * 备份版本数据
	 * 
	 * @param verid
	 * @return
	 */
	private Long backupVerData(Long verid, Long wrid, Long fid) {
		// Backup rows without a header are purged so they cannot block a new backup through the
		// count below.
		StringBuilder cBuilder = new StringBuilder();
		cBuilder.append(" delete from T_MDS_FCDATADTLENTBK where fid not in(select fid from t_mds_fcdata);");
		DB.execute(DBRoute.of("scm"), cBuilder.toString());

		cBuilder = new StringBuilder();
		cBuilder.append("  select count(*) from T_MDS_FCDATADTLENTBK where fweekrollid=? and fverid=?");
		Integer backupCount = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] { wrid, verid }, rs -> {
			if (rs.next()) {
				return rs.getInt(1);
			}

			return 0;
		});

		// An existing backup for this job and version is kept as is, and 0 is reported, so a
		// backup is taken only once until it is removed.
		if (backupCount > 0) {
			return 0L;
		}

		cBuilder = new StringBuilder();
		// Detail rows without a header are purged before they are counted.
		cBuilder.append(" delete from t_mds_fcdatadtlent where fid not in(select fid from t_mds_fcdata);");
		DB.execute(DBRoute.of("scm"), cBuilder.toString());

		cBuilder = new StringBuilder();
		cBuilder.append(" select count(*) from t_mds_fcdata a inner join ");
		cBuilder.append(" t_mds_fcdatadtlent b on a.fid=b.fid ");
		cBuilder.append(" where a.ffcvrnnum=?; ");
		// detailCount sizes the id allocation for detail rows and receiveCount the one for imported
		// rows; both are raw counts taken before duplicates are skipped.
		Integer detailCount = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] { verid }, rs -> {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		});
		cBuilder = new StringBuilder();
		cBuilder.append(" select count(*) from T_MDS_RECEIVEDATA b where b.ffcvrnnum=? ");

		Integer receiveCount = DB.query(DBRoute.of("scm"), cBuilder.toString(), new Object[] { verid }, rs -> {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		});

		Set<Long> mdsmidlist = new HashSet<>(10000);
		// Shared across both passes: a material and date taken from the detail rows blocks an
		// imported row for the same pair.
		Set<String> hassame = new HashSet<>(100000);
		// Backup rows store the version header fid, a new entry id, fseq 0, fplangp 0, the job id
		// and the version id.
		final String addsql = "insert into T_MDS_FCDATADTLENTBK(fid,fentryid,fseq,fmaterialid,fdatenode,ffcqty,fplangp,fweekrollid,fverid,fbaseunitid) "
				+ "values(?,?,?,?,?,?,?,?,?,?) ";
		if (detailCount > 0) {
			long[] ids = ORM.create().genLongIds("mds_data", detailCount);
			List<Object[]> addParamsList = new ArrayList<>(10000);

			try (DataSet ds = DB.queryDataSet("backfcdatadtlent", DBRoute.of("scm"), getSelectFcdataSql(verid))) {
				int index = 0;
				while (ds.hasNext()) {
					Row rs = ds.next();
					// 备份数据
					BigDecimal xqty = rs.getBigDecimal(2);
					// Every detail material is remembered, including duplicates skipped below, so
					// imported rows can be restricted to these materials.
					mdsmidlist.add(rs.getLong(0));
					// Dedupes by material and date; the first row read wins.
					String sameString = getSameString(rs);
					if (hassame.contains(sameString)) {
						continue;
					}
					hassame.add(sameString);
					Object[] param = new Object[] { fid, ids[index], 0, rs.getLong(0), rs.getDate(1), xqty, 0, wrid,
							verid, rs.getLong(3) };
					addParamsList.add(param);

					// Checked before index is increased: the first row goes out alone, then every
					// 10000 rows.
					if (index % 10000 == 0) {
						dbExecuteBatch(addsql, addParamsList);
						addParamsList.clear();
					}
					index++;
				}
				if (!addParamsList.isEmpty()) {
					dbExecuteBatch(addsql, addParamsList);

				}
			}
		}
		// 备份手动导入的数据

		if (receiveCount > 0) {

			// Imported rows get their own id block, sized by receiveCount.
			long[] ids = ORM.create().genLongIds("mds_data", receiveCount);
			List<Object[]> addParamsList = new ArrayList<>(10000);
			try (DataSet ds = DB.queryDataSet("backRECEIVEDATA", DBRoute.of("scm"), getSelectReceiveSql(verid))) {
				int index = 0;
				while (ds.hasNext()) {
					Row rs = ds.next();
					// Imported rows for materials absent from the detail rows are not backed up.
					if (!mdsmidlist.contains(rs.getLong(0))) {
						continue;
					}
					BigDecimal xqty = rs.getBigDecimal(2);

					String sameString = getSameString(rs);
					if (hassame.contains(sameString)) {
						continue;
					}
					hassame.add(sameString);
					Object[] param = new Object[] { fid, ids[index], 0, rs.getLong(0), rs.getDate(1), xqty, 0, wrid,
							verid, rs.getLong(3) };
					addParamsList.add(param);

					if (index % 10000 == 0) {
						dbExecuteBatch(addsql, addParamsList);
						addParamsList.clear();
					}
					index++;
				}
				if (!addParamsList.isEmpty()) {
					dbExecuteBatch(addsql, addParamsList);

				}

			}

		}

		// Reports the counts taken before filtering, so duplicates and skipped imported rows are
		// included in the total.
		return detailCount.longValue() + receiveCount.longValue();
	}

	/**
	 * Key of material id and date text, read from columns 0 and 1 of either select query.
	 */
	private String getSameString(Row rs) {
		StringBuilder samestr = new StringBuilder();
		samestr.append(rs.getLong(0));
		samestr.append("@@@");
		samestr.append(rs.getDate(1));
		return samestr.toString();
	}

	/**
	 * Columns are material, date, quantity and unit, matching the positions read in backupVerData
	 * and getSameString.
	 */
	private String getSelectReceiveSql(Long verid) {
		StringBuilder cBuilder = new StringBuilder();
		cBuilder.append("select ");
		cBuilder.append("b.fmaterialid,");
		cBuilder.append("b.ftargetdate,");
		cBuilder.append("b.fqty,");
		cBuilder.append("b.fbaseunitid ");
		cBuilder.append(" from T_MDS_RECEIVEDATA b where b.ffcvrnnum= ");
		cBuilder.append(verid);
		cBuilder.append(';');
		return cBuilder.toString();
	}

	/**
	 * Same column order as getSelectReceiveSql, so one loop shape serves both backup passes.
	 */
	private String getSelectFcdataSql(Long verid) {
		StringBuilder cBuilder = new StringBuilder();
		cBuilder.append("select ");
		cBuilder.append("b.fmaterialid,");
		cBuilder.append("b.fdatenode,");
		cBuilder.append("b.ffcqty,");
		cBuilder.append("b.fbaseunitid ");
		cBuilder.append(" from t_mds_fcdata a inner join ");
		cBuilder.append(" t_mds_fcdatadtlent b on a.fid=b.fid ");
		cBuilder.append(" where  a.ffcvrnnum=");
		cBuilder.append(verid);
		cBuilder.append(';');
		return cBuilder.toString();
	}

	/**
	 * 记录执行步骤日志并更新进度
	 * 
	 * @param bill
	 * @param per
	 */
	private void AddtoolSpeed(DynamicObject bill, String stepname, Long datacount, Date sDate, Date eDate,
			String reString, String remrk, int per) {

		// Every step adds one log entry to logentry and saves the whole bill, so progress is
		// stored after each step.
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("logentry");
		DynamicObjectType sType = entrys.getDynamicObjectType();

		DynamicObject entry = new DynamicObject(sType);
		// 计算
		if (per > 0) {
			// A positive per adds to calculatepro, capped at 100. Example: 90 plus 20 gives 100. A
			// per of zero or less resets progress to 0.
			BigDecimal bval = bill.getBigDecimal(CALCULATEPRO).add(new BigDecimal(per));
			if (bval.compareTo(new BigDecimal(100)) > 0) {
				bill.set(CALCULATEPRO, 100);
			} else {
				bill.set(CALCULATEPRO, bval);
			}
		} else {
			bill.set(CALCULATEPRO, 0);
		}
		// Failure is recognized by comparing reString with the same localized text the callers
		// pass, so both must come from the same resource key.
		if (ResManager.loadKDString("失败", "WeekrollMain_2", "mmc-mds-common").equals(reString)) {
			bill.set("execstatus", "B");
		}

		// Step number and seq follow the current entry count, so numbering restarts after
		// execWeekRoll clears the log.
		entry.set("entrystepseq", String.valueOf(entrys.size() + 1));
		entry.set("seq", entrys.size() + 1);
		entry.set("entrystepname", stepname);
		entry.set("entryprocessdata", datacount);
		entry.set("entryoperatmin", SetOffCommonUtil.calLastedTime(sDate, eDate));
		entry.set("entryresult", reString);
		// Remarks over 1000 characters are stored cut to their first 900.
		if (remrk.length() > 1000) {
			entry.set("entrydetailmsg", remrk.substring(0, 900));
		} else {
			entry.set("entrydetailmsg", remrk);
		}

		entrys.add(entry);
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	private List<Matinfo> genCommonRecords(DynamicObject setitem) {
		StringBuilder errsb = new StringBuilder();
		// setid.id points at an mrp_resource_dataconf_rgt record holding the filter and the
		// field-transfer id.
		QFilter qfilter = new QFilter("id", "=", setitem.getLong("setid.id"));

		DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", getDataSourceSelectors(),
				new QFilter[] { qfilter });
		// One message, built in advance, serves both the missing-configuration and the
		// missing-mapping errors.
		errsb.append(setitem.getString("setid.number"));
		errsb.append(ResManager.loadKDString("字段设置错误。", "WeekrollMain_28", "mmc-mds-common"));
		if (sourfield == null) {
			throw new KDBizException(errsb.toString());
		}
		qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
		DynamicObjectCollection billfield = QueryServiceHelper.query("mrp_billfieldtransfer", getTransferSelectors(),
				new QFilter[] { qfilter });
		if (billfield == null || billfield.isEmpty()) {
			throw new KDBizException(errsb.toString());
		}
		// 检查日期 物料 数量 的映射
		boolean dflag = false;
		// The mapping must target recorddate, materiel and qty; throwError reports the first one
		// missing.
		boolean mflag = false;
		boolean qflag = false;
		for (DynamicObject item : billfield) {
			if ("recorddate".equals(item.getString("entryentity.destfieldflag"))) {
				dflag = true;
			}
			if ("materiel".equals(item.getString("entryentity.destfieldflag"))) {
				mflag = true;
			}
			if ("qty".equals(item.getString("entryentity.destfieldflag"))) {
				qflag = true;
			}
		}
		throwError(dflag, mflag, qflag);
		// The source entity is read from the first mapping row only; all rows are assumed to share
		// it.
		String sourcebill = billfield.get(0).getString("srcbill.id");
		String filter = sourfield.getString("filter_tag");

		List<Matinfo> items = new ArrayList<>(50000);
		String ftag = "";
		// Reads every source row that matches the setting's filter, fetching only the fields the
		// mappings need.
		try (DataSet ds = getDataByFilter(billfield, sourcebill, filter, null)) {
			while (ds.hasNext()) {
				Row src_data = ds.next();
				Matinfo matitem = new Matinfo();
				// The source row id becomes the record's entry id.
				matitem.setEid(src_data.getLong("id"));
				for (DynamicObject item : billfield) {
					// converttype "0" reads sourcefieldflag directly and "4" reads the column
					// named in calculateexc; other types either run a formula or read calculateexc
					// as a column name.
					String contype = item.getString("entryentity.converttype");
					String stag = item.getString("entryentity.destfieldflag");
					// Any conversion error ends the whole load, naming the field label in ftag and
					// the source row id.
					try {
						// 直接值
						if ("0".equals(contype)) {
							switch (stag) {
								case "recorddate":
									ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
									matitem.setNdate(src_data.getDate(item.getString("entryentity.sourcefieldflag")));
									break;
								case "materiel":
									ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
									matitem.setMatid(src_data.getLong(item.getString("entryentity.sourcefieldflag")));
									break;
								case "qty":
									// In this branch ftag is not changed for quantity, so an error
									// here reports the label of the last field set.
									matitem.setQty(src_data.getBigDecimal(item.getString("entryentity.sourcefieldflag")));
									matitem.setRmqty(matitem.getQty());
									break;
								default:
									break;
							}
						} else if ("4".equals(contype)) {
							switch (stag) {
								case "recorddate":
									ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
									matitem.setNdate(src_data.getDate(item.getString("entryentity.calculateexc")));
									break;
								case "materiel":
									ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
									matitem.setMatid(src_data.getLong(item.getString("entryentity.calculateexc")));
									if (matitem.getMatid() == null) {
										throw new KDBizException(
												ResManager.loadKDString("物料ID值为空。", "WeekrollMain_34", "mmc-mds-common"));
									}
									break;
								case "qty":
									ftag = ResManager.loadKDString("数量", "WeekrollMain_35", "mmc-mds-common");
									matitem.setQty(src_data.getBigDecimal(item.getString("entryentity.calculateexc")));
									matitem.setRmqty(matitem.getQty());
									break;
								default:
									break;
							}
						} else {
							String exestr = item.getString("entryentity.calculateexc");
							// A formula in exec mode is evaluated against the row; only a non-null
							// result for recorddate is used.
							if (FormulaExec.IsexecMode(exestr)) {
								ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
								Object execval = FormulaExec.exec(exestr, src_data);
								if (execval != null && "recorddate".equals(stag)) {
									matitem.setNdate((Date) execval);
								}

							} else {
								// 公式解析 字段
								switch (stag) {
									case "recorddate":
										ftag = ResManager.loadKDString("记录日期", "WeekrollMain_32", "mmc-mds-common");
										matitem.setNdate(src_data.getDate(item.getString("entryentity.calculateexc")));
										break;
									case "materiel":
										ftag = ResManager.loadKDString("物料", "WeekrollMain_33", "mmc-mds-common");
										matitem.setMatid(src_data.getLong(item.getString("entryentity.calculateexc")));
										if (matitem.getMatid() == null) {
											throw new KDBizException(ResManager.loadKDString("物料ID值为空。",
													"WeekrollMain_34", "mmc-mds-common"));
										}
										break;
									case "qty":
										ftag = ResManager.loadKDString("数量", "WeekrollMain_35", "mmc-mds-common");
										// The quantity column name is worked out from the
										// expression, since getOtherBillSearchField selects
										// formula columns under an alias.
										String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, stag);
										matitem.setQty(src_data.getBigDecimal(execfiledName));
										matitem.setRmqty(matitem.getQty());
										break;
									default:
										break;
								}
							}
						}

					} catch (Exception e) {
						String errMsg = String.format(ResManager.loadKDString("发货取数%1$s字段单据ID(%2$s)转换失败,%3$s", "WeekrollMain_43", "mmc-mds-common"), ftag,
								src_data.getString("id"), e.getMessage());
						errsb.append(errMsg);
						throw new KDBizException(errsb.toString());
					}
				}
				// Every source row yields a record, even if a mapping left a field unset.
				items.add(matitem);

			}
		} catch (Exception e) {
			// The outer catch rethrows with only the message, so the detailed text from the inner
			// catch reaches the caller unchanged.
			throw new KDBizException(e.getMessage());
		}
		return items;
	}

	/**
	 * 抛出错误
	 * 
	 * @param dflag
	 * @param mflag
	 * @param qflag
	 */
	private void throwError(boolean dflag, boolean mflag, boolean qflag) {
		// Checked in the order date, material, quantity; only the first missing mapping is
		// reported.
		if (!dflag) {
			throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体销售记录日期字段的映射信息。", "WeekrollMain_29", "mmc-mds-common"));
		}
		if (!mflag) {
			throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体物料字段的映射信息。", "WeekrollMain_30", "mmc-mds-common"));
		}
		if (!qflag) {
			throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体数量的映射信息。", "WeekrollMain_31", "mmc-mds-common"));
		}
	}

	/**
	 * 根据单据映射和条件过滤
	 * 
	 * @param billfield
	 * @param entityNumber
	 * @param filter
	 * @param addqfs
	 * @return
	 */
	private DataSet getDataByFilter(DynamicObjectCollection billfield, String entityNumber, String filter,
			List<QFilter> addqfs) {
		// 通过指定一个实体，结合过滤条件，查询出对应的单据数据，通过dataset返回
		FilterCondition filterCondition = new FilterCondition();
		// An empty filter leaves a default FilterCondition; otherwise the stored JSON is
		// deserialized into it.
		if (!StringUtils.isBlank(filter)) {
			filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
		}

		filterCondition.setFilter(filter);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		// FilterBuilder turns the condition into a QFilter for the entity; time and user services
		// are set before buildFilter is called.
		FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
		TimeService timeService = new TimeService();
		fb.setTimeService(timeService);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		QFilter filters = fb.getQFilter();
		String selfield = getOtherBillSearchField(billfield, mainType);
		// Field lists shorter than ten characters are rejected. Example: "id,qty" has six
		// characters and fails.
		if (selfield.length() < 10) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("%s获取发货取数查询条件失败。", "WeekrollMain_41", "mmc-mds-common"), entityNumber));
		}

		DataSet coll;
		// With a list of extra filters, the built filter is appended to the caller's list and all
		// of them are applied; this class always passes null.
		if (addqfs == null) {
			coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield,
					new QFilter[] { filters }, null);
		} else {
			addqfs.add(filters);
			QFilter[] qfs = new QFilter[addqfs.size()];
			addqfs.toArray(qfs);
			coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield, qfs, null);
		}

		return coll;
	}

	private String getOtherBillSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
		// 设计其他单据查询字段
		Set<String> reSet = new HashSet<>();

		// "id" is always selected so genCommonRecords can read the row id.
		reSet.add("id");
		for (DynamicObject item : billfieldentry) {
			String contype = item.getString("entryentity.converttype");
			// 获取目标销售单和源单字段映射关系

			// 判断当前转换类型
			if ("0".equals(contype)) {
				// Direct mappings select the source field; type "4" selects the column named in
				// calculateexc.
				reSet.add(item.getString("entryentity.sourcefieldflag"));
			} else if ("4".equals(contype)) {
				reSet.add(item.getString("entryentity.calculateexc"));
			} else {
				// 含运算符的表达式取别名；长度>20的按字段名子串匹配；否则按字段名直接取
				Set<String> allfiled = getBillAllField(mainType);
				// The entity's field set is rebuilt for every formula mapping row.
				String exestr = item.getString("entryentity.calculateexc");
				// Expressions with + - * / are selected as one computed column with an alias built
				// by getAsString.
				if (exestr.indexOf('+') >= 0 || exestr.indexOf('-') >= 0 || exestr.indexOf('*') >= 0
						|| exestr.indexOf('/') >= 0) {
					reSet.add(getAsString(exestr, item.getString("entryentity.destfieldflag")));
					continue;
				}
				// Expressions longer than 20 characters select every entity field whose name
				// occurs inside them; shorter ones are selected only when they are an exact field
				// name.
				if (exestr.length() > 20) {
					for (String itemfield : allfiled) {
						if (exestr.indexOf(itemfield) >= 0) {
							reSet.add(itemfield);
						}
					}
				} else {
					if (allfiled.contains(exestr)) {
						reSet.add(exestr);
					}
				}
			}
		}
		// A HashSet removes duplicates, so the same field mapped twice is selected once.
		return String.join(",", reSet);
	}

	private String getAsString(String exestr, String destflag) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(exestr);
		sBuilder.append(" as tmpexe");
		sBuilder.append(destflag);
		// Example: expression "qty*2" with target "qty" gives "qty*2 as tmpexeqty".
		return sBuilder.toString();
	}

	private Set<String> getBillAllField(MainEntityType mainType) {
		Set<String> reSet = new HashSet<>();
		// 获取取数单据所有字段
		Map<String, IDataEntityProperty> fields = mainType.getAllFields();

		// Only the first 500 fields are looked at; the counter is increased before the alias
		// check, so skipped fields also count.
		Iterator<Map.Entry<String, IDataEntityProperty>> fits = fields.entrySet().iterator();
		int i = 0;
		while (fits.hasNext()) {
			Map.Entry<String, IDataEntityProperty> entry = fits.next();
			IDataEntityProperty entity = entry.getValue();
			String key = entry.getKey();
			String alias = entity.getAlias();
			i++;
			if (i > 500) {
				break;
			}

			// Fields with an empty alias are left out of the field set.
			if (alias == null || "".equals(alias)) {
				continue;
			}

			// Header fields are added under their plain key.
			if (!(entity.getParent() instanceof EntryType)) {
				reSet.add(key);
				continue;
			}

			// 只保留单字段和一级单据体字段
			if (entity.getParent() instanceof EntryType) {
				String pname = entity.getParent().getName();
				// Entry fields are added with their entry prefix, together with that entry's id
				// and seq.
				reSet.addAll(addDefKey(pname, key));
			}
		}
		return reSet;
	}

	private Set<String> addDefKey(String pname, String key) {
		Set<String> reSet = new HashSet<>();
		// An empty entry name yields no keys.
		if ("".equals(pname)) {
			return reSet;
		}
		String idkey = pname + ".id";
		reSet.add(idkey);
		String seqkey = pname + ".seq";
		reSet.add(seqkey);
		String skey = pname + "." + key;
		reSet.add(skey);
		// Example: entry "entryentity" and key "qty" give entryentity.id, entryentity.seq and
		// entryentity.qty.
		return reSet;
	}
}
