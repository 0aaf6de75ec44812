/*
 * The window of one set-off order: period type, days (or periods) ahead of and after the need
 * date, and the order type.
 */
package kd.mmc.mds.common.setoff.infoclass;

public class Seqinfo {
    private String qtype;
    private long aheads;
    private long tails;
    private String ordertype;

    public String getQtype() {
        return qtype;
    }

    public void setQtype(String qtype) {
        this.qtype = qtype;
    }

    public long getAheads() {
        return aheads;
    }

    public void setAheads(long aheads) {
        this.aheads = aheads;
    }

    public long getTails() {
        return tails;
    }

    public void setTails(long tails) {
        this.tails = tails;
    }

    public String getOrdertype() {
        return ordertype;
    }

    public void setOrdertype(String ordertype) {
        this.ordertype = ordertype;
    }
}
