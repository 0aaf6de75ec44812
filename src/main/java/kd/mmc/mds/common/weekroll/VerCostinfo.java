/*
 * What a shipment consumed from one forecast version: the version, its type, the matched entry id
 * (0 when none) and the quantity (0 until added to).
 */
package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;

public class VerCostinfo {
	private Long verid;
	private String vertype;
	private Long eid = 0L;
	private BigDecimal qty = BigDecimal.ZERO;

	public Long getVerid() {
		return verid;
	}

	public void setVerid(Long verid) {
		this.verid = verid;
	}

	public String getVertype() {
		return vertype;
	}

	public void setVertype(String vertype) {
		this.vertype = vertype;
	}

	public Long getEid() {
		return eid;
	}

	public void setEid(Long eid) {
		this.eid = eid;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
}
