/*
 * One delivered quantity of a material at a date node.
 */
package kd.mmc.mds.common.dpsarrange.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A plain holder of a material id, a date node and an fcqty quantity, each set through a setter;
 * the date node and quantity also have getters.
 */
public class PlanDataEntity {
	private Long materialid;
	private Date datenode;
	private BigDecimal fcqty;

	public void setMaterialid(Long materialid) {
		this.materialid = materialid;
	}

	public Date getDatenode() {
		return datenode;
	}

	public void setDatenode(Date datenode) {
		this.datenode = datenode;
	}

	public BigDecimal getFcqty() {
		return fcqty;
	}

	public void setFcqty(BigDecimal fcqty) {
		this.fcqty = fcqty;
	}
}
