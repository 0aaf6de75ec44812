/*
 * The dates of a DPS arrange run: start and end of the current week, start of the current month.
 */
package kd.mmc.mds.common.dpsarrange.pojo;

import java.util.Date;

public class CalcDatePOJO {
	private Date curWeekStart;
	private Date curWeekEnd;
	private Date curMonthStart;

	public Date getCurWeekStart() {
		return curWeekStart;
	}

	public void setCurWeekStart(Date curWeekStart) {
		this.curWeekStart = curWeekStart;
	}

	public Date getCurWeekEnd() {
		return curWeekEnd;
	}

	public void setCurWeekEnd(Date curWeekEnd) {
		this.curWeekEnd = curWeekEnd;
	}

	public Date getCurMonthStart() {
		return curMonthStart;
	}

	public void setCurMonthStart(Date curMonthStart) {
		this.curMonthStart = curMonthStart;
	}
}
