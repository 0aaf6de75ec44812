/*
 * Holds one setoff row as mutable fields with defaults, read and written through plain getters and
 * setters. Numeric ids default to zero, quantities to a zero BigDecimal, and most date fields to
 * the moment the object is built, so a field reads as null only after a setter stores null. The
 * date getters return a new java.sql.Date or Timestamp built from the stored milliseconds, except
 * the one date that has no default, which is returned as stored. A separate ordered list collects
 * string-keyed value pairs that callers add, apart from the typed fields.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;

/**
 * No constructor is declared, so the implicit no-argument one runs the field initialisers; each
 * instance therefore gets its own dates, taken at creation time, and its own empty pair list.
 */
public class FNSetOffList {

	// 主键ID
	private long fid = 0;
	// 独立冲销单据编号
	private String fbillno = "";
	// 单据状态
	private String fbillstatus = "C";
	// 创建人
	private long fcreatorid = 0l;
	// 修改人
	private long fmodifierid = 0L;
	// 审核人
	private long fauditorid = 0l;
	// 单位
	private long funitid = 0L;
	// 冲销方案
	private long fplanid = 0l;
	// 冲销方案分录id
	private long fplanentryid = 0L;
	// 特征
	private long ftoolid = 0l;
	// 组织
	private long forgid = 0l;
	// 关联挂靠套件的主件物料ID
	private long fsetid = 0L;
	// 上层母件物料ID
	private long fsrcmaterialid = 0L;
	// 物料清单id
	private long fmanufactureid = 0L;
	// 上层母件特征
	private long ftrackid = 0l;
	// 定制配置码
	private long fconfigid = 0l;
	// 项目号
	private long fprojectid = 0l;
	// 上层项目任务
	private long fsrcwbsid = 0l;
	// 业务板块来源 lmc:biz_section_source_bd
	private long fplanscopeid = 0l;
	// 辅助属性
	private long fauxpropertyid = 0l;
	// 生产：定制配置码
	private long fproconfigid = 0l;
	// 生产：项目号
	private long fproprojectid = 0l;
	// 生产：项目任务
	private long fprowbsid = 0l;
	// 生产：业务板块来源 lmc:biz_section_source_bd
	private long fproplanscopeid = 0l;
	// 生产：辅助属性
	private long fproauxpropertyid = 0l;
	// 采购待冲销数量
	private BigDecimal fhwremainqty = new BigDecimal(0);
	// 销售待冲销数量
	private BigDecimal fsalremainqty = new BigDecimal(0);
	// 是否已冲销数量
	private String fisqtysetoff = "0";
	// 冲销方案版本
	private long fsetoffverid = 0L;
	// 订单行号
	private long forderseq = 0l;
	// 订单行id
	private long forderentryid = 0l;
	// 审核时间
	private Date fauditdate = new Date();
	// 修改时间
	private Date fmodifytime = new Date();
	// 创建时间
	private Date fcreatetime = new Date();
	// 最晚开需日期
	private Date fkqdate = new Date();
	// 已执行数量
	private BigDecimal fexecqty = new BigDecimal(0);
	// 订单编号
	private String forderno = "";
	// 订单ID
	private long forderid = 0l;
	// 订单行号
	private String frowno = "";
	// 物料id
	private long fmaterialid = 0l;
	// 数量
	private BigDecimal fqty = new BigDecimal(0);
	// 预测数量
	private BigDecimal fforecastqty = new BigDecimal(0);
	// 开工日期
	private Date fokdate = new Date();
	// 完工日期
	private Date ffinishdate = new Date();
	// 要货日期
	private Date ffordate = new Date();
	// 冲销数量
	private BigDecimal fsetoffqty = new BigDecimal(0);
	// 冲销日期
	private Date fsetoffdate = new Date();
	// 实需日期
	private Date freqexecdate = null;
	// 需求剩余数量
	private BigDecimal fremainqty = new BigDecimal(0);
	// 建议交货日期
	private Date fepddate = new Date();
	// 交收日期
	private Date frpddate = new Date();
	// 出货销售组织
	private long fsaleorg = 0l;
	// 已出库数量
	private BigDecimal foutstockqty = new BigDecimal(0);
	// 订单剩余数量
	private BigDecimal forderremainqty = new BigDecimal(0);
	// 订单行 单据类型id
	private long fbilltype = 0l;

	// 来源单据类型
	private long fsbilltype = 0L;
	// 发货日期(仅来源于已上架订单)
	private Date fsendgoodsdate = new Date();
	// 已上架订单来源的单据行状态
	private String forderstatus = "A";

	// 需求角色(A，供应角色；B 需求角色；C 需求和供应)
	private String fdemandoffset = "B";

	// 需求单生产订单或计划订单的上游单据
	private Long freqmanufactureid = 0l;
	// 生产订单或计划订单的上游单据
	private Long fpromanufactureid = 0l;
	// 生产领料反冲需求角色
	private String fdemandoffproset = "B";

	// 生产组织
	private Long fproorg = 0L;
	// 需求组织
	private Long freqorg = 0L;

	// 冲销类型(N:计划冲销,S:扩展冲销领料,R:扩展冲销退料)
	private String fsetofftype = "";

	// 实需日期为空，使用需求单
	private String freqbill = "";
	// 实需日期为空，使用需求单
	private String fprobill = "";

	// 需求追溯单据ID
	private Long freqbillid = 0l;
	// 实需追溯单据ID
	private Long fprobillid = 0l;

	// fnd_reqbilltype 物料需求类别
	private Long freqreqtype = 0l;

	// 供应单据类型
	private Long fsupreqtype = 0l;

	// 订单行单据类型文本
	private String fbilltypetxt = "";

	// 长名称
	private String longno = "";
	// 短名称
	private String shortno = "";
	// 实际应用的子件的产品型号
	private long freqproductmodel = 0l;

	// 订单物料的产品型号
	private long fproproductmodel = 0l;

	/**
	 * Returns the stored text unchanged, including a null stored through the setter.
	 */
	public String getFreqbill() {
		return freqbill;
	}

	/**
	 * Takes any value, null included, with no trimming or check; every setter in this class
	 * behaves the same way.
	 */
	public void setFreqbill(String freqbill) {
		this.freqbill = freqbill;
	}

	public String getFprobill() {
		return fprobill;
	}

	public void setFprobill(String fprobill) {
		this.fprobill = fprobill;
	}

	/**
	 * Returns a boxed Long that starts at zero; because the setter takes a Long, a caller can
	 * store null, and unboxing the result into a long would then throw NullPointerException.
	 */
	public Long getFpromanufactureid() {
		return fpromanufactureid;
	}

	public void setFpromanufactureid(Long fpromanufactureid) {
		this.fpromanufactureid = fpromanufactureid;
	}

	/**
	 * Reads "B" until changed, the same starting value as getFdemandoffset.
	 */
	public String getFdemandoffproset() {
		return fdemandoffproset;
	}

	public void setFdemandoffproset(String fdemandoffproset) {
		this.fdemandoffproset = fdemandoffproset;
	}

	/**
	 * The codes listed in the field comment are not enforced here, so the setter keeps any string.
	 */
	public String getFsetofftype() {
		return fsetofftype;
	}

	public void setFsetofftype(String fsetofftype) {
		this.fsetofftype = fsetofftype;
	}

	/**
	 * Created once per instance and never replaced because it is final; this class only appends to
	 * it and never removes entries.
	 */
	private final List<Tuple<String, Object>> fieldSetValueList = new ArrayList<>();

	/**
	 * Appends in call order and keeps duplicates and null entries, so a key added twice appears
	 * twice in the list.
	 */
	public void addFieldSetValue(Tuple<String, Object> value) {
		fieldSetValueList.add(value);
	}

	/**
	 * Returns the live list, not a copy, so a caller that clears or edits it changes what this
	 * object holds and what later callers see.
	 */
	public List<Tuple<String, Object>> getFieldSetValueList() {
		return fieldSetValueList;
	}

	/**
	 * Reads "B" until the setter stores another role code.
	 */
	public String getFdemandoffset() {
		return fdemandoffset;
	}

	public void setFdemandoffset(String fdemandoffset) {
		this.fdemandoffset = fdemandoffset;
	}

	/**
	 * Starts as a BigDecimal built from the int 0, scale 0; a null stored through the setter comes
	 * back as null, so callers doing arithmetic must handle both.
	 */
	public BigDecimal getFsalremainqty() {
		return fsalremainqty;
	}

	public void setFsalremainqty(BigDecimal fsalremainqty) {
		this.fsalremainqty = fsalremainqty;
	}

	/**
	 * A text flag that starts at "0", not a boolean, so callers compare strings.
	 */
	public String getFisqtysetoff() {
		return fisqtysetoff;
	}

	public void setFisqtysetoff(String fisqtysetoff) {
		this.fisqtysetoff = fisqtysetoff;
	}

	/**
	 * Primitive long getters like this one never return null and read 0 until set.
	 */
	public long getFsrcmaterialid() {
		return fsrcmaterialid;
	}

	public void setFsrcmaterialid(long fsrcmaterialid) {
		this.fsrcmaterialid = fsrcmaterialid;
	}

	public long getFmanufactureid() {
		return fmanufactureid;
	}

	public void setFmanufactureid(long fmanufactureid) {
		this.fmanufactureid = fmanufactureid;
	}

	public BigDecimal getFhwremainqty() {
		return fhwremainqty;
	}

	public void setFhwremainqty(BigDecimal fhwremainqty) {
		this.fhwremainqty = fhwremainqty;
	}

	public long getFtoolid() {
		return ftoolid;
	}

	public void setFtoolid(long ftoolid) {
		this.ftoolid = ftoolid;
	}

	public long getForgid() {
		return forgid;
	}

	public void setForgid(long forgid) {
		this.forgid = forgid;
	}

	public long getFsetid() {
		return fsetid;
	}

	public void setFsetid(long fsetid) {
		this.fsetid = fsetid;
	}

	public long getFplanentryid() {
		return fplanentryid;
	}

	public void setFplanentryid(long fplanentryid) {
		this.fplanentryid = fplanentryid;
	}

	public long getFplanid() {
		return fplanid;
	}

	public void setFplanid(long fplanid) {
		this.fplanid = fplanid;
	}

	/**
	 * Builds a new java.sql.Date on every call, so the caller gets a separate object and changing
	 * it leaves this field alone.
	 */
	public java.sql.Date getFkqdate() {
		// Guards the conversion, since getTime on null would throw; a null stored by the setter
		// comes back as null.
		if (null == fkqdate)
			return null;
		// The whole millisecond value is copied: a stored time of 10:30 keeps its time of day
		// inside the millis, even though java.sql.Date prints only the date.
		return new java.sql.Date(fkqdate.getTime());
	}

	/**
	 * Stores the caller's Date by reference, so later changes to that object show up here; passing
	 * null makes getFkqdate return null.
	 */
	public void setFkqdate(Date fkqdate) {
		this.fkqdate = fkqdate;
	}

	public BigDecimal getFexecqty() {
		return fexecqty;
	}

	public void setFexecqty(BigDecimal fexecqty) {
		this.fexecqty = fexecqty;
	}

	public BigDecimal getFremainqty() {
		return fremainqty;
	}

	public void setFremainqty(BigDecimal fremainqty) {
		this.fremainqty = fremainqty;
	}

	/**
	 * Same conversion as getFkqdate: null stays null, otherwise a fresh java.sql.Date with the
	 * same milliseconds.
	 */
	public java.sql.Date getFepddate() {
		if (null == fepddate)
			return null;
		return new java.sql.Date(fepddate.getTime());
	}

	public void setFepddate(Date fepddate) {
		this.fepddate = fepddate;
	}

	/**
	 * Converted like getFepddate; the default is the creation time, not null.
	 */
	public java.sql.Date getFrpddate() {
		if (null == frpddate)
			return null;
		return new java.sql.Date(frpddate.getTime());
	}

	public void setFrpddate(Date frpddate) {
		this.frpddate = frpddate;
	}

	public long getFsaleorg() {
		return fsaleorg;
	}

	public void setFsaleorg(long fsaleorg) {
		this.fsaleorg = fsaleorg;
	}

	public BigDecimal getFoutstockqty() {
		return foutstockqty;
	}

	public void setFoutstockqty(BigDecimal foutstockqty) {
		this.foutstockqty = foutstockqty;
	}

	public BigDecimal getForderremainqty() {
		return forderremainqty;
	}

	public void setForderremainqty(BigDecimal forderremainqty) {
		this.forderremainqty = forderremainqty;
	}

	public long getFbilltype() {
		return fbilltype;
	}

	public void setFbilltype(long fbilltype) {
		this.fbilltype = fbilltype;
	}

	/**
	 * Converted like the other date getters; a null comes back only after a null was set.
	 */
	public java.sql.Date getFsendgoodsdate() {
		if (null == fsendgoodsdate)
			return null;
		return new java.sql.Date(fsendgoodsdate.getTime());
	}

	public void setFsendgoodsdate(Date fsendgoodsdate) {
		this.fsendgoodsdate = fsendgoodsdate;
	}

	/**
	 * Reads "A" until set.
	 */
	public String getForderstatus() {
		return forderstatus;
	}

	public void setForderstatus(String forderstatus) {
		this.forderstatus = forderstatus;
	}

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public String getFbillno() {
		return fbillno;
	}

	public void setFbillno(String fbillno) {
		this.fbillno = fbillno;
	}

	/**
	 * Reads "C" until set.
	 */
	public String getFbillstatus() {
		return fbillstatus;
	}

	public void setFbillstatus(String fbillstatus) {
		this.fbillstatus = fbillstatus;
	}

	public long getFcreatorid() {
		return fcreatorid;
	}

	public void setFcreatorid(long fcreatorid) {
		this.fcreatorid = fcreatorid;
	}

	public long getFmodifierid() {
		return fmodifierid;
	}

	public void setFmodifierid(long fmodifierid) {
		this.fmodifierid = fmodifierid;
	}

	public long getFauditorid() {
		return fauditorid;
	}

	public void setFauditorid(long fauditorid) {
		this.fauditorid = fauditorid;
	}

	/**
	 * Builds a Timestamp rather than a java.sql.Date, with the same null passthrough as the date
	 * getters.
	 */
	public Timestamp getFauditdate() {
		if (null == fauditdate)
			return null;
		// For example, a stored audit time of 14:05:30.250 comes back with all of its
		// milliseconds.
		return new Timestamp(fauditdate.getTime());
	}

	public void setFauditdate(Date fauditdate) {
		this.fauditdate = fauditdate;
	}

	/**
	 * Converted to a Timestamp the same way as getFauditdate.
	 */
	public Timestamp getFmodifytime() {
		if (null == fmodifytime)
			return null;
		return new Timestamp(fmodifytime.getTime());
	}

	public void setFmodifytime(Date fmodifytime) {
		this.fmodifytime = fmodifytime;
	}

	/**
	 * Also a fresh Timestamp on each call; the default is the moment the object was built.
	 */
	public Timestamp getFcreatetime() {
		if (null == fcreatetime)
			return null;
		return new Timestamp(fcreatetime.getTime());
	}

	public void setFcreatetime(Date fcreatetime) {
		this.fcreatetime = fcreatetime;
	}

	public String getForderno() {
		return forderno;
	}

	public void setForderno(String forderno) {
		this.forderno = forderno;
	}

	public long getForderid() {
		return forderid;
	}

	public void setForderid(long forderid) {
		this.forderid = forderid;
	}

	public String getFrowno() {
		return frowno;
	}

	public void setFrowno(String frowno) {
		this.frowno = frowno;
	}

	public long getFmaterialid() {
		return fmaterialid;
	}

	public void setFmaterialid(long fmaterialid) {
		this.fmaterialid = fmaterialid;
	}

	public BigDecimal getFqty() {
		return fqty;
	}

	public void setFqty(BigDecimal fqty) {
		this.fqty = fqty;
	}

	/**
	 * Same null check and java.sql.Date conversion as the other date getters.
	 */
	public java.sql.Date getFokdate() {
		if (null == fokdate)
			return null;
		return new java.sql.Date(fokdate.getTime());
	}

	public void setFokdate(Date fokdate) {
		this.fokdate = fokdate;
	}

	/**
	 * Converted like getFokdate.
	 */
	public java.sql.Date getFfinishdate() {
		if (null == ffinishdate)
			return null;
		return new java.sql.Date(ffinishdate.getTime());
	}

	public void setFfinishdate(Date ffinishdate) {
		this.ffinishdate = ffinishdate;
	}

	/**
	 * Converted like getFokdate.
	 */
	public java.sql.Date getFfordate() {
		if (null == ffordate)
			return null;
		return new java.sql.Date(ffordate.getTime());
	}

	public void setFfordate(Date ffordate) {
		this.ffordate = ffordate;
	}

	public BigDecimal getFsetoffqty() {
		return fsetoffqty;
	}

	public void setFsetoffqty(BigDecimal fsetoffqty) {
		this.fsetoffqty = fsetoffqty;
	}

	/**
	 * Converted like the other date getters; the default is the creation time.
	 */
	public java.sql.Date getFsetoffdate() {
		if (null == fsetoffdate)
			return null;
		return new java.sql.Date(fsetoffdate.getTime());
	}

	public void setFsetoffdate(Date fsetoffdate) {
		this.fsetoffdate = fsetoffdate;
	}

	public long getFsetoffverid() {
		return fsetoffverid;
	}

	public void setFsetoffverid(long fsetoffverid) {
		this.fsetoffverid = fsetoffverid;
	}

	public long getForderseq() {
		return forderseq;
	}

	public void setForderseq(long forderseq) {
		this.forderseq = forderseq;
	}

	public long getForderentryid() {
		return forderentryid;
	}

	public void setForderentryid(long forderentryid) {
		this.forderentryid = forderentryid;
	}

	public BigDecimal getFforecastqty() {
		return fforecastqty;
	}

	public void setFforecastqty(BigDecimal fforecastqty) {
		this.fforecastqty = fforecastqty;
	}

	public long getFunitid() {
		return funitid;
	}

	public void setFunitid(long funitid) {
		this.funitid = funitid;
	}

	public long getFtrackid() {
		return ftrackid;
	}

	public void setFtrackid(long ftrackid) {
		this.ftrackid = ftrackid;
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

	/**
	 * A boxed Long like getFpromanufactureid, so it can return null after a null was set.
	 */
	public Long getFreqmanufactureid() {
		return freqmanufactureid;
	}

	public void setFreqmanufactureid(Long freqmanufactureid) {
		this.freqmanufactureid = freqmanufactureid;
	}

	/**
	 * Boxed and starting at zero; unboxing after a null set throws NullPointerException.
	 */
	public Long getFproorg() {
		return fproorg;
	}

	public void setFproorg(Long fproorg) {
		this.fproorg = fproorg;
	}

	/**
	 * Same boxed behaviour as getFproorg.
	 */
	public Long getFreqorg() {
		return freqorg;
	}

	public void setFreqorg(Long freqorg) {
		this.freqorg = freqorg;
	}

	/**
	 * Unlike the other date getters, this returns the stored java.util.Date itself with no
	 * conversion, and it starts as null, not the creation time, so callers must check for null.
	 */
	public Date getFreqexecdate() {
		return freqexecdate;
	}

	/**
	 * Stores the reference as given, so a later change to the caller's Date also changes what
	 * getFreqexecdate returns.
	 */
	public void setFreqexecdate(Date freqexecdate) {
		this.freqexecdate = freqexecdate;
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

	/**
	 * Boxed, starting at zero, and nullable through the setter.
	 */
	public Long getFreqbillid() {
		return freqbillid;
	}

	public void setFreqbillid(Long freqbillid) {
		this.freqbillid = freqbillid;
	}

	public Long getFprobillid() {
		return fprobillid;
	}

	public void setFprobillid(Long fprobillid) {
		this.fprobillid = fprobillid;
	}

	public long getFsrcwbsid() {
		return fsrcwbsid;
	}

	public void setFsrcwbsid(long fsrcwbsid) {
		this.fsrcwbsid = fsrcwbsid;
	}

	public long getFprowbsid() {
		return fprowbsid;
	}

	public void setFprowbsid(long fprowbsid) {
		this.fprowbsid = fprowbsid;
	}

	/**
	 * Boxed like getFsupreqtype, so null is possible after a null set.
	 */
	public Long getFreqreqtype() {
		return freqreqtype;
	}

	public void setFreqreqtype(Long freqreqtype) {
		this.freqreqtype = freqreqtype;
	}

	public Long getFsupreqtype() {
		return fsupreqtype;
	}

	public void setFsupreqtype(Long fsupreqtype) {
		this.fsupreqtype = fsupreqtype;
	}

	/**
	 * A primitive long, unlike the boxed getFsupreqtype, so it reads 0 rather than null until set.
	 */
	public long getFsbilltype() {
		return fsbilltype;
	}

	public void setFsbilltype(long fsbilltype) {
		this.fsbilltype = fsbilltype;
	}

	public String getFbilltypetxt() {
		return fbilltypetxt;
	}

	public void setFbilltypetxt(String fbilltypetxt) {
		this.fbilltypetxt = fbilltypetxt;
	}

	/**
	 * A primitive long that reads 0 until set.
	 */
	public long getFreqproductmodel() {
		return freqproductmodel;
	}

	public void setFreqproductmodel(long freqproductmodel) {
		this.freqproductmodel = freqproductmodel;
	}

	/**
	 * A primitive long, like getFreqproductmodel, that reads 0 until set.
	 */
	public long getFproproductmodel() {
		return fproproductmodel;
	}

	public void setFproproductmodel(long fproproductmodel) {
		this.fproproductmodel = fproproductmodel;
	}
}
