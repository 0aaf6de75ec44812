/*
 * Spreads each row's ffcqty over the working days of the production calendar and emits the split
 * rows through the collector. reduce first buffers the whole group and collects its distinct date
 * nodes. It then fetches the calendar of the target's createorg once, for a span that covers every
 * month present. For each row, getCalcDay picks the workdays that share its month (source cytype
 * "3") or its week-based year and WEEK_OF_YEAR. The quantity is divided per workday using the
 * unit's precision and rounding mode. When the target cytype is "1", one row is emitted per Monday
 * from getDateList, summing the daily shares that fall in the same WEEK_OF_MONTH. Otherwise one row
 * is emitted per workday. A negative quantity is split as its magnitude and made negative again on output.
 */
package kd.mmc.mds.common.plancalc.algo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 月转周(平均)-按周一插入数据
 */
public class PlanDataSpiltMonthAvgReduceGroupFunction  extends ReduceGroupFunctionWithCollector {
	private RowMeta rowMeta;
	private DynamicObject targetVrds;
	private DynamicObject sourceVrds;
	
	public PlanDataSpiltMonthAvgReduceGroupFunction(RowMeta rowMeta, DynamicObject targetVrds, long sourceVrdsId) {
		this.rowMeta = rowMeta;
		this.targetVrds = targetVrds;
		// The source record is loaded once, at construction. Only its cytype is read later.
		this.sourceVrds = BusinessDataServiceHelper.loadSingleFromCache(sourceVrdsId,"mds_vrds");
	}

	@Override
	public void reduce(Iterator<Row> it, Collector collector) {
		int dateIndex = rowMeta.getFieldIndex("fdatenode");
		int qtyIndex = rowMeta.getFieldIndex("ffcqty");
		String sourceCytype = sourceVrds.getString("cytype");
		long createorg = targetVrds.getLong("createorg.id");
		List<Date> entrys = new ArrayList<>(100);
		List<Row> rowList = new ArrayList<>(100);
		while (it.hasNext()) {
			Row row = it.next();
			Date fdatenode = row.getDate("fdatenode");
			if (!entrys.contains(fdatenode)) {
				entrys.add(fdatenode);
			}
			// The group is walked twice, once for the dates and once for splitting, so each row is
			// kept as its persisted copy.
			AbstractRow persist = ((AbstractRow) row).persist();
			rowList.add(persist);
		}
		// Sorting makes the first and last entries the earliest and latest dates, which fixes the
		// span of calendar to fetch.
		entrys.sort(Date::compareTo);
		//获取工作日历
		List<Date> workCalendar = getWorkCalendar(createorg, entrys);
		for (Row row : rowList) {
			Date fdatenode = row.getDate("fdatenode");
			Long fbaseunitid = row.getLong("fbaseunitid");
			List<Date> calcDay = getCalcDay(workCalendar, fdatenode, sourceCytype);
			//从周一分摊的日期
			List<Date> dateList = calcDateList(row, fdatenode);
			BigDecimal periods = BigDecimal.valueOf(calcDay.size());
			// With no workdays there is nothing to divide by, so the group fails with a business
			// exception.
			if(periods.compareTo(BigDecimal.ZERO)==0) {
				throw new KDBizException(ResManager.loadKDString("可计算的生产日期为空。", "PlanDataSpiltMonthAvgReduceGroupFunction_0", "mmc-mds-common", new Object[0]));
			}
			BigDecimal qty = row.getBigDecimal("ffcqty");
			boolean isMinus = false;
			if (BigDecimal.ZERO.compareTo(qty) > 0) {
				isMinus = true;
				qty = BigDecimal.ZERO.subtract(qty);
			}

			// If the unit cannot be loaded, the defaults are precision 2 and HALF_UP rounding.
			int precision=2;
			String precisionaccount = "1";
			DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(fbaseunitid, "bd_measureunits");
			if(unit!=null) {
				precision = unit.getInt("precision");
				precisionaccount = unit.getString("precisionaccount");
			}
			// A "1" target keeps two extra decimal places on the daily share. These are dropped
			// again when each weekly sum is rounded to precision-2.
			if ("1".equals(targetVrds.getString("cytype"))) {
				precision+=2;
			}
			RoundingMode roundingMode = RoundingMode.HALF_UP;
			// precisionaccount "2" truncates and "3" rounds up. Any other value rounds half-up.
			if ("2".equals(precisionaccount)) {
				roundingMode = RoundingMode.DOWN;
			} else if ("3".equals(precisionaccount)) {
				roundingMode = RoundingMode.UP;
			}
			// For example, 100 over 22 workdays at precision 2+2 with HALF_UP gives a daily share
			// of 4.5455.
			BigDecimal newQty = qty.divide(periods, precision, roundingMode);
			BigDecimal balance = qty;
			if ("1".equals(targetVrds.getString("cytype"))) {
				Calendar calendar = Calendar.getInstance();
				for (int i = 0; i < dateList.size(); i++) {
					Date date = dateList.get(i);
					calendar.setTime(date);
					// If the Monday falls in a different month from fdatenode, as the leading
					// Monday from getDateList can, the calendar stays on the month's 1st. The week
					// number then comes from the 1st rather than from the Monday.
					int month = calendar.get(Calendar.MONTH);
					calendar.setTime(fdatenode);
					calendar.set(Calendar.DATE, 1);
					int month_now = calendar.get(Calendar.MONTH);
					if(month==month_now) {
						calendar.setTime(date);
					}
					// The WEEK_OF_MONTH of the Monday (or of the month's 1st).
					int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
					//拿到上周或者下周的日期进行拆分(数量需要按天数分摊到月度下)
					BigDecimal weekAllQty = BigDecimal.ZERO;
					// The weekly amount is the daily share times the number of workdays with the
					// same WEEK_OF_MONTH. For example, 5 workdays × 4.5455 = 22.7275, which rounds
					// to 22.73 at precision 2.
					for (int j = 0; j < calcDay.size(); j++) {
						Date date1 = calcDay.get(j);
						calendar.setTime(date1);
						int weekOfMonth_day = calendar.get(Calendar.WEEK_OF_MONTH);
						if(weekOfMonth==weekOfMonth_day) {
							weekAllQty=weekAllQty.add(newQty);
						}
					}
					//自然月的周修正为量修正的位数
					weekAllQty=weekAllQty.setScale(precision-2, roundingMode);
					// Each weekly amount is capped at what remains, and the last Monday takes the
					// whole remainder. This way the emitted amounts add up to qty whenever the
					// weekly sums do not already use it all.
					if (BigDecimal.ZERO.compareTo(balance) > 0) {
						weekAllQty = BigDecimal.ZERO;
					} else if (weekAllQty.compareTo(balance) > 0) {
						//不能超过剩余总量
						weekAllQty = balance;
					} else if (i == dateList.size() - 1) {
						//最后一条剩余的全给他
						weekAllQty = balance;
					}
					balance = balance.subtract(weekAllQty);
					Object[] newRow = copyRow(row);
					newRow[dateIndex] = dateList.get(i);
					newRow[qtyIndex] = weekAllQty;
					if (isMinus) {
						newRow[qtyIndex] = BigDecimal.ZERO.subtract(weekAllQty);
					}
					collector.collect(newRow);
				}
			}else {
				// Here the daily share itself is emitted once per workday, with the same capping
				// and the same remainder going to the last day.
				for (int i = 0; i < calcDay.size(); i++) {
					if (BigDecimal.ZERO.compareTo(balance) > 0) {
						newQty = BigDecimal.ZERO;
					} else if (newQty.compareTo(balance) > 0) {
						newQty = balance;
					} else if (i == calcDay.size() - 1) {
						newQty = balance;
					}
					balance = balance.subtract(newQty);
					Object[] newRow = copyRow(row);
					newRow[dateIndex] = calcDay.get(i);
					newRow[qtyIndex] = newQty;
					if (isMinus) {
						newRow[qtyIndex] = BigDecimal.ZERO.subtract(newQty);
					}
					collector.collect(newRow);
				}
			}
		}

	}
	
	/**
	 * Keeps the workdays in the same year and month as fdatenode when the source cytype is "3".
	 * Otherwise it keeps the workdays whose week-based year and WEEK_OF_YEAR match, so a week that
	 * crosses a month or year boundary still finds days in either month.
	 */
	private List<Date> getCalcDay(List<Date> workCalendar, Date fdatenode, String sourceCytype) {
		List<Date> weekCalcDates = new ArrayList<>(32);
		Calendar c = Calendar.getInstance();
		c.setTime(fdatenode);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// WEEK_OF_YEAR follows the default locale's first day of week and minimal days, as
		// java.util.Calendar does.
		int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
		int weekYear = c.getWeekYear();
		for (Date date : workCalendar) {
			c.setTime(date);
			if("3".equals(sourceCytype)) {
				//被拆分的是月
				int year_now = c.get(Calendar.YEAR);
				int month_now = c.get(Calendar.MONTH);
				if(year==year_now && month==month_now) {
					weekCalcDates.add(date);
				}
				continue;
			}
			int weekOfYear_now = c.get(Calendar.WEEK_OF_YEAR);
			if(weekYear==c.getWeekYear() && weekOfYear==weekOfYear_now) {
				weekCalcDates.add(date);
			}
		}
		return weekCalcDates;
	}

	/**
	 * Asks for the calendar from the day before the first month's 1st to a week after the last
	 * month's final day. Every month of the group, and a last week running into the next month, is
	 * covered, so the workdays for every row are in range.
	 */
	private List<Date> getWorkCalendar(long createorg, List<Date> entrys) {
		//取出自然月的开始结束时间
		Calendar c = Calendar.getInstance();
		if(!entrys.isEmpty()) {
			c.setTime(entrys.get(0));
			c.set(Calendar.DATE, 1);//设置成第一天
			c.add(Calendar.DATE, -1);//往前推一天
			Date firstDay = c.getTime();
			c.setTime(entrys.get(entrys.size()-1));
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));//设置成最后一天
			c.add(Calendar.DATE, +7);//往后推一周
			Date lastDay = c.getTime();
			//获取生产日历
			JSONObject productCalendarDataByOrgId = CalendarHelper.getProductCalendarDataByOrgId(createorg, firstDay, lastDay);
			// A failed calendar lookup stops the reduce with the message the helper returned.
			if(!productCalendarDataByOrgId.getBoolean("issuccessful")) {
				throw new KDBizException(productCalendarDataByOrgId.getString("msg"));
			}
			List<Date> workDay = getWorkDay(productCalendarDataByOrgId);
			return workDay;
		}else {
			throw new KDBizException("date isEmpty");
		}
	}
	/**
	 * 从日历中获取工作日
	 * @param productCalendarDataByOrgId
	 * @return
	 */
	private List<Date> getWorkDay(JSONObject productCalendarDataByOrgId) {
		List<Date> dates = new ArrayList<>(32);
		// Only the first calendar in the data array is read. Its workdateentry maps yyyy-MM-dd
		// strings to flags, and entries flagged "1" are kept as workdays.
		JSONObject defCal = productCalendarDataByOrgId.getJSONArray("data").getJSONObject(0);
		Map<String, Object> entryMap = defCal.getJSONObject("workdateentry").getInnerMap();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (Map.Entry<String, Object> entry : entryMap.entrySet()) {
			if("1".equals(entry.getValue())) {
				//如果为工作日
				Date date = normalize(sdf, entry.getKey());
				dates.add(date);
			}
		}
		return dates;
	}
	
	/**
	 * An unparsable date string gives the current time instead of an exception.
	 */
	public static Date normalize(SimpleDateFormat sdf,String dateStr) {
		try {
			Date date = sdf.parse(dateStr);
			return date;
		} catch (ParseException e) {
			return new Date();
		}
	}

	// 计算各周周一的日期
	private List<Date> calcDateList(Row row, Date fdatenode) {
		List<Date> dateList = new ArrayList<>(16);
		// The row argument is not used; the result is whatever getDateList builds.
		dateList = getDateList(fdatenode);
		return dateList;
	}
	
	/**
	 * Copies every column; the callers then overwrite only the date and the quantity.
	 */
	private Object[] copyRow(Row row) {
		Object[] newRow = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			newRow[i] = row.get(i);
		}
		return newRow;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
	
	/**
	 * Finds the Monday of the week, in the default locale, that contains the month's 1st. If that
	 * Monday lies in the previous month, it is kept as an extra first entry, giving five Mondays;
	 * otherwise there are four. For example, a month starting on a Wednesday yields the Monday
	 * before it plus the next four Mondays.
	 */
	private List<Date> getDateList(Date fdatenode) {
		List<Date> dateList = new ArrayList<>(16);
		Calendar c = Calendar.getInstance();
		c.setTime(fdatenode);
		int curMonth = c.get(Calendar.MONTH);
		c.set(Calendar.DATE, 1);//设置成第一天
		c.getTime();// recomputes, so the Monday below is taken in the week of the 1st
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);//设置为该周周一
		int newMonth = c.get(Calendar.MONTH);
		if(curMonth!=newMonth) {
			dateList.add(c.getTime());
			c.add(Calendar.DATE, 7);//往后推7天
		}
		for (int i = 0; i < 4; i++) {
			dateList.add(c.getTime());
			c.add(Calendar.DATE, 7);//往后推7天
		}
		return dateList;
	}

}
