/*
 * One item's DPS arrange request: the arrange set, the dates of the run, the item with its PBOM
 * and MBOM materials, and the delivered quantities the handlers set.
 */
package kd.mmc.mds.common.dpsarrange.pojo;

import java.math.BigDecimal;
import java.util.Set;

public class DpsArrangeBO {
	private Long dpsarrangeset;
	private CalcDatePOJO calcDate;
	private Long mitem;
	private Long pbom;
	private Set<Long> mbomSet;
	private BigDecimal weekdelivery;
	private BigDecimal weekdelivered;

	public Long getDpsarrangeset() {
		return dpsarrangeset;
	}

	public void setDpsarrangeset(Long dpsarrangeset) {
		this.dpsarrangeset = dpsarrangeset;
	}

	public CalcDatePOJO getCalcDate() {
		return calcDate;
	}

	public void setCalcDate(CalcDatePOJO calcDate) {
		this.calcDate = calcDate;
	}

	public Long getMitem() {
		return mitem;
	}

	public void setMitem(Long mitem) {
		this.mitem = mitem;
	}

	public Long getPbom() {
		return pbom;
	}

	public void setPbom(Long pbom) {
		this.pbom = pbom;
	}

	public Set<Long> getMbomSet() {
		return mbomSet;
	}

	public void setMbomSet(Set<Long> mbomSet) {
		this.mbomSet = mbomSet;
	}

	public BigDecimal getWeekdelivery() {
		return weekdelivery;
	}

	public void setWeekdelivery(BigDecimal weekdelivery) {
		this.weekdelivery = weekdelivery;
	}

	public BigDecimal getWeekdelivered() {
		return weekdelivered;
	}

	public void setWeekdelivered(BigDecimal weekdelivered) {
		this.weekdelivered = weekdelivered;
	}
}
