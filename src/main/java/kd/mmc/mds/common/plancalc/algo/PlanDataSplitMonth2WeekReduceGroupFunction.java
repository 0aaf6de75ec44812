/*
 * Splits each row's ffcqty evenly over four Monday dates taken from its date node and emits one
 * row per Monday through the collector. No calendar is used, and each row is handled on its own.
 * The unit's precision and rounding mode fix each share, and the last Monday takes the remainder
 * so the parts add up to the original amount. A negative quantity is split as its magnitude and
 * made negative again on output.
 */
package kd.mmc.mds.common.plancalc.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 月转周-按周一插入数据
 */
public class PlanDataSplitMonth2WeekReduceGroupFunction  extends ReduceGroupFunctionWithCollector {
	private RowMeta rowMeta;

	public PlanDataSplitMonth2WeekReduceGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public void reduce(Iterator<Row> it, Collector collector) {
		int dateIndex = rowMeta.getFieldIndex("fdatenode");
		int qtyIndex = rowMeta.getFieldIndex("ffcqty");
		while (it.hasNext()) {
			Row row = it.next();
			Date fdatenode = row.getDate("fdatenode");
			Long fbaseunitid = row.getLong("fbaseunitid");
			List<Date> dateList = calcDateList(row, fdatenode);
			// getDateList always returns four dates, so periods is always 4.
			BigDecimal periods = BigDecimal.valueOf(dateList.size());
			BigDecimal qty = row.getBigDecimal("ffcqty");
			boolean isMinus = false;
			if (BigDecimal.ZERO.compareTo(qty) > 0) {
				isMinus = true;
				qty = BigDecimal.ZERO.subtract(qty);
			}

			int precision=2;
			String precisionaccount = "1";
			// If the unit cannot be loaded, the defaults are precision 2 and HALF_UP;
			// precisionaccount "2" truncates and "3" rounds up.
			DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(fbaseunitid, "bd_measureunits");
			if(unit!=null) {
				precision = unit.getInt("precision");
				precisionaccount = unit.getString("precisionaccount");
			}
			RoundingMode roundingMode = RoundingMode.HALF_UP;
			if ("2".equals(precisionaccount)) {
				roundingMode = RoundingMode.DOWN;
			} else if ("3".equals(precisionaccount)) {
				roundingMode = RoundingMode.UP;
			}
			// For example, 10.01 / 4 at precision 2 with HALF_UP gives 2.50. The first three rows
			// get 2.50 and the last gets 2.51.
			BigDecimal newQty = qty.divide(periods, precision, roundingMode);
			BigDecimal balance = qty;
			for (int i = 0; i < dateList.size(); i++) {
				// Each share is capped at what remains, and the last Monday takes the whole
				// remainder.
				if (BigDecimal.ZERO.compareTo(balance) > 0) {
					newQty = BigDecimal.ZERO;
				} else if (newQty.compareTo(balance) > 0) {
					newQty = balance;
				} else if (i == dateList.size() - 1) {
					newQty = balance;
				}
				balance = balance.subtract(newQty);
				Object[] newRow = copyRow(row);
				newRow[dateIndex] = dateList.get(i);
				newRow[qtyIndex] = newQty;
				if (isMinus) {
					newRow[qtyIndex] = BigDecimal.ZERO.subtract(newQty);
				}
				collector.collect(newRow);
			}
		}

	}

	// 计算各周周一的日期
	private List<Date> calcDateList(Row row, Date fdatenode) {
		List<Date> dateList = new ArrayList<>(16);
		// The row argument is not used; the result is whatever getDateList builds.
		dateList = getDateList(fdatenode);
		return dateList;
	}
	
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
	
	private List<Date> getDateList(Date fdatenode) {
		List<Date> dateList = new ArrayList<>(16);
		Calendar c = Calendar.getInstance();
		c.setTime(fdatenode);
		int curMonth = c.get(Calendar.MONTH);
		c.set(Calendar.DATE, 1);//设置成第一天
		c.getTime();// recomputes, so the Monday below is taken in the week of the 1st
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);//设置为该周周一
		int newMonth = c.get(Calendar.MONTH);
		// Unlike the average version, a Monday in the previous month is skipped rather than kept.
		// The four dates therefore start at the first Monday inside the month; for example, a
		// month starting on a Wednesday begins at the 6th.
		if(curMonth!=newMonth) {
			c.add(Calendar.DATE, 7);//往后推7天
		}
		for (int i = 0; i < 4; i++) {
			dateList.add(c.getTime());
			c.add(Calendar.DATE, 7);//往后推7天
		}
		return dateList;
	}

}
