/*
 * Splits each input row's quantity across a list of dates and emits one row per date. Each emitted
 * row keeps every input field except the date and the quantity. The date list comes either from
 * one shared list given to setGlobalDateList, or from a cycle type for each row: five days from a
 * week start, the weekdays of a month, or only the row's own date. Each share is rounded to the
 * precision and rounding rule of the row's base unit. The last date takes whatever is left, so the
 * shares add up to the original quantity.
 */
package kd.mmc.mds.common.plancalc.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

public class PlanDataSplitReduceGroupFunction extends ReduceGroupFunctionWithCollector {

    /**
     * Serves as the input layout the field indexes are read from and as the output layout that
     * getResultRowMeta returns, since split rows keep every input column.
     */
    private RowMeta rowMeta;
    private String cytype; // 用于多行分摊的日期生成：1:周；3:月
    /**
     * When set, this one list is used for every row and the cycle type is ignored.
     */
    private List<Date> globalDateList;

    public PlanDataSplitReduceGroupFunction(RowMeta rowMeta, String cytype) {
        this.rowMeta = rowMeta;
        this.cytype = cytype; // 用于多行分摊的日期生成：1:周；3:月
    }

    public void setGlobalDateList(List<Date> globalDateList) {
        this.globalDateList = globalDateList;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        int dateIndex = rowMeta.getFieldIndex("fdatenode");
        int qtyIndex = rowMeta.getFieldIndex("ffcqty");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Date fdatenode = row.getDate("fdatenode");
            Long fbaseunitid = row.getLong("fbaseunitid");
            List<Date> dateList = calcDateList(row, fdatenode);
            BigDecimal periods = BigDecimal.valueOf(dateList.size());
            BigDecimal qty = row.getBigDecimal("ffcqty");
            boolean isMinus = false;
            // A negative quantity is split as a positive value and the sign is put back on each
            // output row, so rounding behaves the same in both directions.
            if (BigDecimal.ZERO.compareTo(qty) > 0) {
                isMinus = true;
                qty = BigDecimal.ZERO.subtract(qty);
            }
            int precision = 2;
            String precisionaccount = "1";
            // Without a unit record, the defaults of 2 decimals and HALF_UP rounding apply.
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(fbaseunitid, "bd_measureunits");
            if (unit != null) {
                precision = unit.getInt("precision");
                precisionaccount = unit.getString("precisionaccount");
            }
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            if ("2".equals(precisionaccount)) {
                roundingMode = RoundingMode.DOWN;
            } else if ("3".equals(precisionaccount)) {
                roundingMode = RoundingMode.UP;
            }
            // An empty date list makes periods zero, and this division then throws
            // ArithmeticException.
            BigDecimal newQty = qty.divide(periods, precision, roundingMode);
            BigDecimal balance = qty;
            // Example: 10 over 3 dates at 2 decimals with UP rounding gives 3.34 and 3.34, then
            // the last share is clamped to the 3.32 left; with HALF_UP it gives 3.33, 3.33 and the
            // remainder 3.34. Once the balance reaches zero, later dates get zero because newQty
            // is clamped to it.
            for (int i = 0; i < dateList.size(); i++) {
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

    private List<Date> calcDateList(Row row, Date fdatenode) {
        List<Date> dateList = new ArrayList<>(16);
        if (globalDateList == null) {
            String curcytype = cytype;
            // An empty cycle type from the constructor falls back to the row's own curcytype
            // column, so rows in one group may use different cycles.
            if (StringUtils.isEmpty(curcytype)) {
                curcytype = row.getString("curcytype");
            }
            dateList = getDateList(fdatenode, curcytype);
        } else {
            dateList = globalDateList;
        }
        return dateList;
    }

    /**
     * Copies by position, so the row must have the field count of rowMeta.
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

    private List<Date> getDateList(Date fdatenode, String cytype) {
        List<Date> dateList = new ArrayList<>(16);
        // Five consecutive days from the week start that DateUtil returns, with no weekend
        // filtering here.
        if ("1".equals(cytype)) {
            fdatenode = DateUtil.getTheWeekStart(fdatenode, 2);
            Calendar startc = Calendar.getInstance();
            startc.setTime(fdatenode);
            for (int i = 0; i < 5; i++) {
                dateList.add(startc.getTime());
                startc.add(Calendar.DAY_OF_YEAR, 1);
            }
        } else if ("3".equals(cytype)) {
            Date start = DateUtil.getMonthOffset(fdatenode, "Mbeg");
            Date end = DateUtil.getMonthOffset(fdatenode, "Mend");
            dateList = DateUtil.getBetweenDates(start, end);
            Calendar calendar = Calendar.getInstance();
             // Drops Saturdays and Sundays; the single Calendar is reused inside the filter, which
             // works because the stream is sequential.
             dateList = dateList.stream()
                    .filter(o->{
                        calendar.setTime(o);
                        int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);
                        if (dayofweek == Calendar.SUNDAY || dayofweek == Calendar.SATURDAY) return false;
                        return true;
                    })
                    .collect(Collectors.toList());
        } else {
            // Any other cycle type leaves the row unsplit on its own date.
            dateList.add(fdatenode);
        }
        return dateList;
    }
}
