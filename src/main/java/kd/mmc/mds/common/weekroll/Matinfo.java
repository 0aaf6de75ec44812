/*
 * One node of a week roll: a shipment or forecast quantity of a material (or product model) at a
 * date. Nodes sort by product model when set, else material, then date; equality is identity,
 * since lists remove a node by identity.
 */
package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Date;

public class Matinfo implements Comparable<Matinfo> {
	private static final Comparator<Matinfo> ORDER = Comparator
			.comparing((Matinfo m) -> m.productmodelid > 0 ? Long.valueOf(m.productmodelid) : m.matid,
					Comparator.nullsFirst(Comparator.<Long>naturalOrder()))
			.thenComparing(m -> m.ndate, Comparator.nullsFirst(Comparator.<Date>naturalOrder()));

	private Long eid = 0L;
	private Long matid;
	private long productmodelid;
	private Long orgid;
	private Long unitid;
	private Long verid;
	private Date ndate;
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal rmqty = BigDecimal.ZERO;
	private boolean isoldnode;
	private boolean iscutnode;
	private boolean ismain;

	public Long getEid() {
		return eid;
	}

	public void setEid(Long eid) {
		this.eid = eid;
	}

	public Long getMatid() {
		return matid;
	}

	public void setMatid(Long matid) {
		this.matid = matid;
	}

	public long getProductmodelid() {
		return productmodelid;
	}

	public void setProductmodelid(long productmodelid) {
		this.productmodelid = productmodelid;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public Long getUnitid() {
		return unitid;
	}

	public void setUnitid(Long unitid) {
		this.unitid = unitid;
	}

	public Long getVerid() {
		return verid;
	}

	public void setVerid(Long verid) {
		this.verid = verid;
	}

	/** The date as a JDBC timestamp, for writing fdatenode. */
	public Timestamp getNdate2() {
		return ndate == null ? null : new Timestamp(ndate.getTime());
	}

	public Date getNdate() {
		return ndate;
	}

	public void setNdate(Date ndate) {
		this.ndate = ndate;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getRmqty() {
		return rmqty;
	}

	public void setRmqty(BigDecimal rmqty) {
		this.rmqty = rmqty;
	}

	public boolean isIsoldnode() {
		return isoldnode;
	}

	public void setIsoldnode(boolean isoldnode) {
		this.isoldnode = isoldnode;
	}

	public boolean isIscutnode() {
		return iscutnode;
	}

	public void setIscutnode(boolean iscutnode) {
		this.iscutnode = iscutnode;
	}

	public void setIsmain(boolean ismain) {
		this.ismain = ismain;
	}

	@Override
	public int compareTo(Matinfo o) {
		return ORDER.compare(this, o);
	}
}
