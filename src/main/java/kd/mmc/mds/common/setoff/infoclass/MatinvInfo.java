/*
 * Mutable getter/setter holder for one material's set-off attributes: material, parent and top
 * ids, organisation and strategy ids, BOM fields, quantities, lead-time settings, dimension ids
 * and two linked DynamicObject rows. Every field starts at a non-null default: 0, 0L, an empty
 * string, false, BigDecimal.ZERO, or "A" for the demand offset. The two DynamicObject references
 * are the exception and start null. Setters store what they receive without checks, apart from
 * setDemandoffset, so a caller can still put null into any boxed or reference field.
 */
package kd.mmc.mds.common.setoff.infoclass;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class MatinvInfo {
    /**
     * The Long ids here default to 0L, so an unset id reads as 0 rather than null.
     */
    private Long parentmatid = 0L;
    private Long objid = 0L;
    private Long matid = 0L;
    private Long Stockorgid = 0L;
    private Long Manustrategyid = 0L;

    /**
     * Returns false until setIstakefather is called; the backing field is declared further down.
     */
    public boolean isIstakefather() {
        return istakefather;
    }

    public Long getBomsupplyorg() {
        return bomsupplyorg;
    }

    public void setBomsupplyorg(Long bomsupplyorg) {
        this.bomsupplyorg = bomsupplyorg;
    }

    public Long getBomwarehouse() {
        return bomwarehouse;
    }

    public void setBomwarehouse(Long bomwarehouse) {
        this.bomwarehouse = bomwarehouse;
    }

    public void setIstakefather(boolean istakefather) {
        this.istakefather = istakefather;
    }

    private boolean istakefather=false;
    /**
     * bomsupplyorg and bomwarehouse also default to 0L, so an unset value reads as id 0.
     */
    private Long bomsupplyorg = 0L;
    private Long bomwarehouse = 0L;
    /**
     * The eight dimension ids below are primitive long, so unlike the Long fields they can't hold
     * null and unset ones read as 0. They come in two groups of four, the second with a pro
     * prefix, each with its own getter and setter.
     */
    private long fconfigid = 0L;
    private long fprojectid = 0L;
    private long fplanscopeid = 0L;
    private long fauxpropertyid = 0L;
    private long fproconfigid = 0L;
    private long fproprojectid = 0L;
    private long fproplanscopeid = 0L;
    private long fproauxpropertyid = 0L;
    /**
     * Both linked rows start null and have no default object, so readers must check for null
     * before use.
     */
    private DynamicObject parentReqobj=null;
    private DynamicObject parentProobj=null;
    private String demandoffset = "A";//需求冲减算法
    private BigDecimal qty = BigDecimal.ZERO;//需求数量
    /**
     * These six fields have no access modifier, so other classes in this package can read and
     * write them directly without the setters.
     */
    String bomno = "";
    String bomlevel = "";
    /**
     * Both default to BigDecimal.ZERO. BigDecimal is immutable, so the getters can hand out the
     * shared constant without it being changed.
     */
    BigDecimal usefz = BigDecimal.ZERO;
    BigDecimal usefm = BigDecimal.ZERO;
    Long topmat = 0L;
    String longno = "";
    private String shortno = "";
    private Long bomid = 0L;
    private Long  reqtypeid=0L;
    private Long planinfoid = 0L;//计划策略id
    private Long planmatid = 0L;//计划策略物料id
    private Long invinfoid = 0L;//库存策略id
    private String leadtimetype = "";//提前期类型
    /**
     * The lead-time fields are boxed Integer with default 0. A setter call with null is stored as
     * is, and a caller unboxing that value would throw NullPointerException.
     */
    private Integer fixedleadtime = 0;//固定提前期
    private Integer changebatch = 0;//变量提前期批量
    private Integer changeleadtime = 0;//变量提前期
    private Integer daysBefore = 0;

    public Integer getDaysBefore() {
        return daysBefore;
    }

    public void setDaysBefore(Integer daysBefore) {
        this.daysBefore = daysBefore;
    }
    public Long getBomid() {
        return bomid;
    }

    public void setBomid(Long bomid) {
        this.bomid = bomid;
    }
    /**
     * Starts as an empty string, not null.
     */
    private String planmode="";

    public Long getObjid() {
        return objid;
    }

    public Long getManustrategyid() {
        return Manustrategyid;
    }

    public String getDemandoffset() {
        return demandoffset;
    }

    public void setObjid(Long objid) {
        this.objid = objid;
    }

    public void setManustrategyid(Long manustrategyid) {
        Manustrategyid = manustrategyid;
    }

    /**
     * An empty string is ignored and keeps the previous value, which is "A" until first set. Null
     * passes the check, since "".equals(null) is false, so null replaces the value.
     */
    public void setDemandoffset(String demandoffset) {
        if (!"".equals(demandoffset))
            this.demandoffset = demandoffset;
    }

    public Long getMatid() {
        return matid;
    }

    public void setMatid(Long matid) {
        this.matid = matid;
    }

    public Long getStockorgid() {
        return Stockorgid;
    }

    public void setStockorgid(Long stockorgid) {
        Stockorgid = stockorgid;
    }

    public Long getParentmatid() {
        return parentmatid;
    }

    public void setParentmatid(Long parentmatid) {
        this.parentmatid = parentmatid;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * Stores the reference as given, including null; the ZERO default holds only until the first
     * call.
     */
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getReqtypeid() {
        return reqtypeid;
    }

    public void setReqtypeid(Long reqtypeid) {
        this.reqtypeid = reqtypeid;
    }

    public String getLeadtimetype() {
        return leadtimetype;
    }

    public void setLeadtimetype(String leadtimetype) {
        this.leadtimetype = leadtimetype;
    }

    public Integer getFixedleadtime() {
        return fixedleadtime;
    }

    public void setFixedleadtime(Integer fixedleadtime) {
        this.fixedleadtime = fixedleadtime;
    }

    public Integer getChangeleadtime() {
        return changeleadtime;
    }

    public void setChangeleadtime(Integer changeleadtime) {
        this.changeleadtime = changeleadtime;
    }

    public Long getPlaninfoid() {
        return planinfoid;
    }

    public void setPlaninfoid(Long planinfoid) {
        this.planinfoid = planinfoid;
    }

    public Long getInvinfoid() {
        return invinfoid;
    }

    public void setInvinfoid(Long invinfoid) {
        this.invinfoid = invinfoid;
    }

    public Long getPlanmatid() {
        return planmatid;
    }

    public void setPlanmatid(Long planmatid) {
        this.planmatid = planmatid;
    }

    public Integer getChangebatch() {
        return changebatch;
    }

    public void setChangebatch(Integer changebatch) {
        this.changebatch = changebatch;
    }

    public String getBomno() {
        return bomno;
    }

    public void setBomno(String bomno) {
        this.bomno = bomno;
    }

    public String getBomlevel() {
        return bomlevel;
    }

    public void setBomlevel(String bomlevel) {
        this.bomlevel = bomlevel;
    }

    public BigDecimal getUsefz() {
        return usefz;
    }

    public void setUsefz(BigDecimal usefz) {
        this.usefz = usefz;
    }

    public BigDecimal getUsefm() {
        return usefm;
    }

    public void setUsefm(BigDecimal usefm) {
        this.usefm = usefm;
    }

    public Long getTopmat() {
        return topmat;
    }

    public void setTopmat(Long topmat) {
        this.topmat = topmat;
    }

    public String getLongno() {
        return longno;
    }

    public void setLongno(String longno) {
        this.longno = longno;
    }

    public String getShortno() {
        return shortno;
    }

    public void setShortno(String shortno) {
        this.shortno = shortno;
    }

    public long getFconfigid() {
        return fconfigid;
    }

    public void setFconfigid(long fconfigid) {
        this.fconfigid = fconfigid;
    }

    public long getFprojectid() {
        return fprojectid;
    }

    public void setFprojectid(long fprojectid) {
        this.fprojectid = fprojectid;
    }

    public long getFplanscopeid() {
        return fplanscopeid;
    }

    public void setFplanscopeid(long fplanscopeid) {
        this.fplanscopeid = fplanscopeid;
    }

    public long getFauxpropertyid() {
        return fauxpropertyid;
    }

    public void setFauxpropertyid(long fauxpropertyid) {
        this.fauxpropertyid = fauxpropertyid;
    }

    public DynamicObject getParentReqobj() {
        return parentReqobj;
    }

    public void setParentReqobj(DynamicObject parentReqobj) {
        this.parentReqobj = parentReqobj;
    }

    public DynamicObject getParentProobj() {
        return parentProobj;
    }

    public void setParentProobj(DynamicObject parentProobj) {
        this.parentProobj = parentProobj;
    }

    public long getFproconfigid() {
        return fproconfigid;
    }

    public void setFproconfigid(long fproconfigid) {
        this.fproconfigid = fproconfigid;
    }

    public long getFproprojectid() {
        return fproprojectid;
    }

    public void setFproprojectid(long fproprojectid) {
        this.fproprojectid = fproprojectid;
    }

    public long getFproplanscopeid() {
        return fproplanscopeid;
    }

    public void setFproplanscopeid(long fproplanscopeid) {
        this.fproplanscopeid = fproplanscopeid;
    }

    public long getFproauxpropertyid() {
        return fproauxpropertyid;
    }

    public void setFproauxpropertyid(long fproauxpropertyid) {
        this.fproauxpropertyid = fproauxpropertyid;
    }

    public String getPlanmode() {
        return planmode;
    }

    public void setPlanmode(String planmode) {
        this.planmode = planmode;
    }
}
