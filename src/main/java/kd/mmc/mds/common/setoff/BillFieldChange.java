/*
 * Turns configured source bills into offset (setoff) records and stores them. A data-source
 * configuration points to a field-mapping definition. The definition names a source bill, a
 * destination record entity and per-field conversion rules. The public entry points load both,
 * then pick a path: sales orders go through genSaleOrderRecords, and every other source goes
 * through genCommonRecords or genCommonRecordsByPro. Each path fetches rows with getDataByFilter
 * or getDataByFilterSalorder, maps every row into a new destination object, optionally resolves
 * requirement type, manufacturing strategy and demand-offset through SetOtherProp, and
 * bulk-inserts in batches. The static helpers at the end collect material ids from offset
 * settings, so callers can build the material list passed in beforehand.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * @Description 实体字段映射配置
 */
public class BillFieldChange {

    /**
     * Entity number of MDS planning data. When it is the source, only rows with enablestatus A are
     * read and the fixed detailentity selectors are used. When the destination is also
     * mds_providerrecord, addMdsDataDefValue pre-fills each record.
     */
    private static final String MDS_DATA = "mds_data";
    /**
     * Entity number of the sales order; a source bill equal to this is routed to
     * genSaleOrderRecords instead of the common path.
     */
    private final static String SM_SALORDER = "sm_salorder";
    /** 日志**/
    private static final Log logger = LogFactory.getLog(BillFieldChange.class);

    /**
     * Only static members exist, so instances are never created.
     */
    private BillFieldChange() {

    }
    /**
     * 生成源头数据
     *
     * @param billFieldId
     *            实体字段映射Id
     * @param toolid
     *            冲销工具id
     * @param setid
     *            冲销配置id
     * @param MrpDateid
     *            需要的单据id
     * @param sxh
     *            顺序号
     * @param matidlst
     *            物料
     */
    public static void genSetoffSourceRecords(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh, List<Long> matidlst) {
    	// Convenience overload that passes null for the order ids, MDS ids and material filter
    	// map.
    	genSetoffSourceRecords(billFieldId, toolid, setid, MrpDateid, sxh, matidlst, null, null, null);
    }
    
    /**
     * Passes a null material filter map to the full overload.
     */
    public static void genSetoffSourceRecords(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh, List<Long> matidlst, Set<Long> orderidlst,Set<Long> mdsidlist) {
    	genSetoffSourceRecords(billFieldId, toolid, setid, MrpDateid, sxh, matidlst, orderidlst, mdsidlist, null);
    }
    
    /**
     * 生成源头数据
     *
     * @param billFieldId
     *            实体字段映射Id
     * @param toolid
     *            冲销工具id
     * @param setid
     *            冲销配置id
     * @param MrpDateid
     *            需要的单据id
     * @param sxh
     *            顺序号
     * @param matidlst
     *            物料
     */
    @SuppressWarnings("rawtypes")
	public static void genSetoffSourceRecords(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh, List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist,
    										  Map<String, QFilter> materialQFilter) {
    	// Reads the data-source configuration (id, billfieldtransfer, filter_tag) from cache. If
    	// the id has no configuration, the whole call does nothing and inserts nothing.
    	DynamicObject sourfield = BusinessDataServiceHelper.loadSingleFromCache(billFieldId, "mrp_resource_dataconf_rgt",
                getDataSourceSelectors());
        if (sourfield == null) {
            return;
        }
        // The configuration references a field-mapping definition by id; that definition supplies
        // source bill, destination bill and the entry rows of conversion rules.
        long billFieldTransferId = sourfield.getLong("billfieldtransfer_id");
        DynamicObject billFieldTrans = BusinessDataServiceHelper.loadSingleFromCache(billFieldTransferId,
                "mrp_billfieldtransfer", getTransferSelectors());
        if (billFieldTrans == null) {
            return;
        }
        // filter_tag holds the serialized filter condition; it is parsed later into a QFilter
        // against the source entity.
        String filter = sourfield.getString("filter_tag");
        String srcbill = billFieldTrans.getString("srcbill_id");
        String destbill = billFieldTrans.getString("destbill_id");
        // Extra conditions that are and-ed with the configured filter when the source is queried.
        List<QFilter> lQFilters=new ArrayList();
        if (SM_SALORDER.equals(srcbill)) {
        	// A 1=1 condition serves as a neutral root so further conditions can be chained with
        	// and().
        	QFilter qFilter1 = new QFilter("1","=", Integer.valueOf(1));
        	// Restricts the source to the requested materials through the mapping's materiel
        	// field. getMaterialFilter throws when the mapping has no materiel entry, so a mapping
        	// without it can never generate records.
        	qFilter1.and(getMaterialFilter(billFieldTransferId, matidlst));
        	lQFilters.add(qFilter1);
            logger.info("本次冲销时从实体字段映射中获取的过滤条件字符串:" + filter);
            // The configuration id is passed as the source id; the new calculation mode fetches
            // data by this id instead of by query.
            genSaleOrderRecords(billFieldTrans, MrpDateid, toolid, setid, sxh, destbill, filter, lQFilters, sourfield.getLong("id"), matidlst);
        } else {
        	QFilter qFilter1 = new QFilter("1","=", Integer.valueOf(1));
        	if(MDS_DATA.equals(srcbill)) {
        		// Only MDS data in enable status A is read.
        		qFilter1.and(new QFilter("enablestatus","=","A")); // （面向MDS) 生效状态
        	}
        	qFilter1.and(getMaterialFilter(billFieldTransferId, matidlst));
        	lQFilters.add(qFilter1);
            genCommonRecords(billFieldTrans, MrpDateid, toolid, setid, sxh, filter, lQFilters, sourfield.getLong("id"), matidlst);
        }
        
    }
    
    /**
     * 生成源头数据 New
     *
     * @param billFieldId
     *            实体字段映射Id
     * @param toolid
     *            冲销工具id
     * @param setid
     *            冲销配置id
     * @param MrpDateid
     *            需要的单据id
     * @param sxh
     *            顺序号
     * @param matidlst
     *            物料
     */
    @SuppressWarnings("rawtypes")
    public static void genSetoffSourceRecordsByPro(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh, 
    		List<Long> matidlst, Set<Long> proModelIds, boolean[] outFlags) {
    	// Same configuration lookup as genSetoffSourceRecords. Non-sales-order sources are handled
    	// by genCommonRecordsByPro, which also accepts rows that carry only a product model and
    	// reports mapping flags through outFlags.
    	DynamicObject sourfield = BusinessDataServiceHelper.loadSingleFromCache(billFieldId, "mrp_resource_dataconf_rgt",
                getDataSourceSelectors());
        if (sourfield == null) {
            return;
        }
        long billFieldTransferId = sourfield.getLong("billfieldtransfer_id");
        DynamicObject billFieldTrans = BusinessDataServiceHelper.loadSingleFromCache(billFieldTransferId,
                "mrp_billfieldtransfer", getTransferSelectors());
        if (billFieldTrans == null) {
            return;
        }
        String filter = sourfield.getString("filter_tag");
        String srcbill = billFieldTrans.getString("srcbill_id");
        String destbill = billFieldTrans.getString("destbill_id");
        
        List<QFilter> lQFilters=new ArrayList();
        if (SM_SALORDER.equals(srcbill)) {
        	QFilter qFilter1 = new QFilter("1","=", Integer.valueOf(1));
        	qFilter1.and(getMaterialFilter(billFieldTransferId, matidlst));
        	lQFilters.add(qFilter1);
            logger.info("本次冲销时从实体字段映射中获取的过滤条件字符串:" + filter);
            genSaleOrderRecords(billFieldTrans, MrpDateid, toolid, setid, sxh, destbill, filter, lQFilters, sourfield.getLong("id"), matidlst);
        } else {
        	QFilter qFilter1 = new QFilter("1","=", Integer.valueOf(1));
        	if(MDS_DATA.equals(srcbill)) {
        		qFilter1.and(new QFilter("enablestatus","=","A")); // （面向MDS) 生效状态
        	}
        	lQFilters.add(qFilter1);
            // proModelIds, when not null, receives the product-model ids of rows without a
            // material. outFlags, when it has at least two slots, is OR-ed with whether the
            // mapping contains requiretypefield and manustrategy.
            genCommonRecordsByPro(billFieldTrans, MrpDateid, toolid, setid, sxh, filter, lQFilters, sourfield.getLong("id"), 
            		matidlst, proModelIds, outFlags);
        }
        
    }
    
    public static void genSetoffSourceRecordsByPro(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh, 
    		List<Long> matidlst, Set<Long> proModelIds) {
    	// Overload without outFlags; genCommonRecordsByPro skips the flag update when outFlags is
    	// null.
    	genSetoffSourceRecordsByPro(billFieldId, toolid, setid, MrpDateid, sxh, matidlst, proModelIds, null);
    }
    
    public static void genSetoffSourceRecordsByPro(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh, 
    		List<Long> matidlst) {
    	// Overload without product-model collection or flags.
    	genSetoffSourceRecordsByPro(billFieldId, toolid, setid, MrpDateid, sxh, matidlst, null, null);
    }

    /**
     * Returns an open DataSet of source rows that the caller must close. Old mode: the filter JSON
     * is turned into a QFilter, selectors are built from the mapping, a cached dataset is tried
     * first when Mrpdateid is positive, and otherwise a direct query runs. New mode: rows come
     * from DataSourceFetchDataUtil by sourceId, and neither the filter nor addqfs is applied.
     */
    @SuppressWarnings("unchecked")
	private static DataSet getDataByFilter(DynamicObjectCollection billfield, String entityNumber, Long Mrpdateid, String filter, List<QFilter> addqfs, Long sourceId, List<Long> matidlst, boolean isnewcalc) {
        DataSet coll = null;    	
        String selfield = "";
        QFilter filters=null;
        // In new mode selfield stays empty and filters stays null, because neither is needed for
        // the model-based fetch.
        if(isnewcalc == false) { // 是否新版冲销计算 (false -> 旧版 true -> 新版)
            FilterCondition filterCondition = new FilterCondition();
            // A blank filter keeps an empty FilterCondition, so the built QFilter carries no
            // configured restriction.
            if (!StringUtils.isBlank(filter)) {
                filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            }
            // The raw filter string is stored on the condition as well, after deserialization.
            filterCondition.setFilter(filter);
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
            FilterBuilder fb=new FilterBuilder(mainType,filterCondition);
            // FilterBuilder gets time and user services before buildFilter, and getQFilter is read
            // only after the build.
            TimeService timeService =new TimeService();
            fb.setTimeService(timeService);
            UserService userService =new UserService();
            fb.setUserService(userService);
            fb.buildFilter(false);
            filters =fb.getQFilter(); 
            // MDS data uses the fixed detailentity selector set; other bills use the generic
            // selector builder. Both add the fields that the mapping rules need.
            if(MDS_DATA.equals(entityNumber)) {
            	selfield=getMdsDataSelectors(billfield, mainType);
            }else {
            	selfield=getOtherBillSearchField(billfield, mainType);
            }
        }
        // With no extra filters only the configured filter is used. Mrpdateid is unboxed here, so
        // it must not be null.
        if (addqfs == null) {
        	if(Mrpdateid > 0 && isnewcalc == false) {
        		coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield, new QFilter[] { filters });
        	}
        	// A null result from the cache means no cached data; the source is then queried
        	// directly.
        	if (coll == null) {
        		if(isnewcalc == true) { // 是否新版冲销计算 (false -> 旧版 true -> 新版)
                	coll = DataSourceFetchDataUtil.getDataSetByModel(sourceId, null, null);
                }else {
                	coll =QueryServiceHelper.queryDataSet("getDataByFilterMDS",
                            entityNumber, selfield, new QFilter[] { filters }, null);
                }
            }
        } else {
        	if(isnewcalc == false) { // 是否新版冲销计算 (false -> 旧版 true -> 新版)
	            // The configured filter is appended to the caller's list, so that list grows by
	            // one element on every call.
	            addqfs.add(filters);
	            QFilter[] qfs = new QFilter[addqfs.size()];
	            addqfs.toArray(qfs);
	            // A positive Mrpdateid selects the cached dataset for that id; zero or negative
	            // always queries.
	            if (Mrpdateid.compareTo(0L) > 0) {
	                coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield, qfs);
	            }
	            if (coll == null) {
	                coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield, qfs, null);
	            }
        	}else {
        		coll = DataSourceFetchDataUtil.getDataSetByModel(sourceId, null, null);
        	}
        }

        return coll;
    }

    /**
     * Sales order counterpart of getDataByFilter. addqfs must be non-null in old mode because the
     * built filter is appended to it. The selectors come from getSearchField. New mode again
     * fetches by source id and ignores filters.
     */
    @SuppressWarnings("unchecked")
	private static DataSet getDataByFilterSalorder(DynamicObjectCollection billfieldentry, Long Mrpdateid, String filter, List<QFilter> addqfs, long sourceid, List<Long> matidlst, boolean isnewcalc){
        DataSet coll=null;
        if(isnewcalc == false) { // 是否新版冲销计算 (false -> 旧版 true -> 新版)
        	 String entityNumber = SM_SALORDER;
             FilterCondition filterCondition = new FilterCondition();
             if (!StringUtils.isBlank(filter)) {
                 filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
             }
             filterCondition.setFilter(filter);
             MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
             FilterBuilder fb=new FilterBuilder(mainType, filterCondition);
             TimeService timeService =new TimeService();
             fb.setTimeService(timeService);
             UserService userService =new UserService();
             fb.setUserService(userService);
             fb.buildFilter(false);
             QFilter filters = fb.getQFilter();
             addqfs.add(filters);
             QFilter[] qfs = new QFilter[addqfs.size()];
             addqfs.toArray(qfs);
             // Logs the final configured QFilter so the effective restriction can be checked per
             // run.
             logger.info("本次冲销产生的最终过滤条件的FILTER:"+filters);
             String selfield=getSearchField(billfieldentry, mainType);
             if (Mrpdateid.compareTo(0L) > 0) {
                 coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield, qfs);
             }
             if (coll == null) {
                 coll = QueryServiceHelper.queryDataSet("getDataByFilterSalorder", entityNumber, selfield, qfs, null);
             }
        }else {
        	coll = DataSourceFetchDataUtil.getDataSetByModel(sourceid, null, null);
        }

        return coll;
    }

    /**
     * Builds the "field in materials" condition from the mapping entries whose destination is
     * materiel. Converttype 0 uses the source field path, and any other type uses calculateexc as
     * the field path. If several entries map materiel, the last one wins. The billFieldId
     * parameter receives the mapping (transfer) id.
     */
    private static QFilter getMaterialFilter(Long billFieldId, List<Long> matidlst) {
        String contype ;
        QFilter res =null;
        QFilter billfieldFilter = new QFilter("id", "=", billFieldId);
        // The query flattens the entry rows, so each returned object is one entry and its fields
        // are read with the entryentity prefix.
        DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer",
                getTransferSelectors(), new QFilter[] { billfieldFilter });
        boolean hasmatkey=false;
        for (DynamicObject fieldEntry : billfieldentry ) {
        	contype = fieldEntry.getString("entryentity.converttype");
            if ("materiel".equals(fieldEntry.getString("entryentity.destfieldflag"))) {
                hasmatkey = true;
                if ("0".equals(contype)) {
                    res= new QFilter(fieldEntry.getString("entryentity.sourcefieldflag"), "in", matidlst);
                } else {
                    res= new QFilter(fieldEntry.getString("entryentity.calculateexc"), "in", matidlst);
                }
            }
        }
        // No materiel mapping means no material restriction can be built, so the run stops with a
        // business error.
        if (!hasmatkey) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置物料字段的映射信息。",
            		"BillFieldChange_0", "mmc-mds-common", new Object[0]));
        }
        return res;
    }
    /**
     * 获取需求单据记录
     *
     * @param billFieldTrans
     *            实体字段映射对象
     * @param MrpDateid
     *            需求单据单号
     * @param toolid
     *            冲销工具
     * @param setid
     *            冲销配置
     * @param sxh
     *            获取顺序号
     * @param filter
     *            过滤条件
     * @param qfs
     *            过滤条件
     * @param sourceId
     *            取数来源id
     * @param matidlst
     *            物料列表
     */
    @SuppressWarnings("unchecked")
	private static void genCommonRecords(DynamicObject billFieldTrans, Long MrpDateid, Long toolid, Long setid, Integer sxh, String filter, List<QFilter> qfs, Long sourceId, List<Long> matidlst) {
        // Generates records for any non-sales-order source. It first scans the mapping for the
        // flags it needs, then streams the source rows, maps each row into a new destination
        // record, fills defaults, filters by material and quantity, and inserts in batches.
        String sourcebill= billFieldTrans.getString("srcbill_id");
        String destbill=billFieldTrans.getString("destbill_id");
        boolean hasrecorddate = false;
        String materialField=null;
        String contype;
        boolean hasrequiretypefield = false;
        boolean hasManufield = false;
        boolean hasdemandoffset = false;
        DynamicObjectCollection billfieldentry = billFieldTrans.getDynamicObjectCollection("entryentity");
        // Detects which destination fields the mapping covers; these flags later decide defaults
        // and whether SetOtherProp runs.
        for (DynamicObject item : billfieldentry) {
            if ("recorddate".equals(item.getString("destfieldflag"))) {
                hasrecorddate = true;
            }
            if ("requiretypefield".equals(item.getString("destfieldflag"))) {
            	hasrequiretypefield =true;
            }
            if ("manustrategy".equals(item.getString("destfieldflag"))) {
            	hasManufield =true;
        	}
            if ("demandoffset".equals(item.getString("destfieldflag"))) {
            	hasdemandoffset =true;
        	}
            if ("materiel".equals(item.getString("destfieldflag"))) {
                contype=item.getString("converttype");
                if ("0".equals(contype)) {
                    materialField=item.getString("sourcefieldflag");
                }else {
                	materialField=item.getString("calculateexc");
                }
            }
        }
        // Every destination record needs a record date, so the mapping must contain a recorddate
        // rule.
        if (!hasrecorddate) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体为供方记录表和需方记录表的记录日期字段的映射信息。",
            		"BillFieldChange_1", "mmc-mds-common", new Object[0]));
        }
        List<DynamicObject> dynSet =new ArrayList<>();
        boolean degbugerr=true;
        // The offset setting decides between the old query-based mapping and the new model-based
        // mapping for the whole run.
        DynamicObject setting = QueryServiceHelper.queryOne("mds_setoffsetting", "isnewcalc", new QFilter[] { new QFilter("id","=",setid) });
        boolean isnewcalc = setting.getBoolean("isnewcalc");
        // try-with-resources closes the DataSet. Any exception inside, including the business
        // errors thrown below, is rethrown as a KDBizException that carries only the message.
        // Batches passed to insertData before the failure are not reverted by this method.
        try (DataSet ds = getDataByFilter(billfieldentry, sourcebill, MrpDateid, filter, qfs, sourceId, matidlst, isnewcalc)) {
        	// Materials that already have one zero-quantity supplier record; later zero-quantity
        	// rows for the same material are skipped.
        	Set<Long> mathaszero =new HashSet<>(10005);
            while (ds.hasNext()) {
            	Row srcData = ds.next();			
               	DynamicObject recordData=getNewDynamicObject(destbill);
                // Each source row gets a fresh id from the destination entity's id generator.
                recordData.set("id", genLongId(destbill));
                
                // 新版冲销计算果以目标字段 = 源头字段
                if(isnewcalc == true) {
                	// In new mode a destination field is copied from the source column of the same
                	// name, but only if the destination entity declares that property.
                	for (DynamicObject item : billfieldentry) {
                		if(recordData.containsProperty(item.getString("destfieldflag"))) {
                			recordData.set(item.getString("destfieldflag"), srcData.get(item.getString("destfieldflag")));
                		}
					}
                }
                else {
                	// MDS-to-supplier records get fixed defaults first; setRecordConfigInfo runs
                	// afterwards, so configured mappings override those defaults.
                	if(MDS_DATA.equals(sourcebill)&&"mds_providerrecord".equals(destbill)) {
                        addMdsDataDefValue(recordData, srcData);
                    }
                    //除去计划需求映射过来的字段，其它的通过配置获取
                    setRecordConfigInfo(recordData, srcData, billfieldentry);
                }
                
                // defineconfig 1 makes the record date pass through SetOffCommonUtil.getConfigDate
                // before the null check.
                String configtype =recordData.getString("defineconfig");
                if ("1".equals(configtype)) {
                    recordData.set("recorddate", SetOffCommonUtil.getConfigDate(recordData.getDate("recorddate")));
                }
                // One row without a record date stops the whole run.
                if (recordData.getDate("recorddate") == null) {
                    throw new KDBizException(ResManager.loadKDString("请给对应实体字段映射信息中的记录日期字段设置正确的日期字段的映射值",
                    		"BillFieldChange_2", "mmc-mds-common", new Object[0]));
                }
                // Only requester records get the sequence number and an offset quantity equal to
                // qty. A failure here is logged once per run (degbugerr) and the row is still
                // kept.
                try {
                	 if ("mds_requestrecord".equals(destbill)) {
                     	recordData.set("sxh", sxh);
                     	recordData.set("setoffqty", recordData.getBigDecimal("qty"));
                 	}
				} catch (Exception e1) {
					if(degbugerr) {
						logger.error("genCommonRecords() catch异常2",e1);
						degbugerr=false;
					}
					
				}
                
                // Links the record to the tool, setting and mapping that produced it, and stamps
                // creator, time, status and source bill tag.
                recordData.set("toolid", toolid);
                recordData.set("setid", setid);
                recordData.set("transferid", billFieldTrans.getLong("id"));
                recordData.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                recordData.set("createtime", new Date());
                recordData.set("billstatus", 'A');
                recordData.set("billtag", sourcebill);
                // When demandoffset is mapped but comes back empty, it defaults to A. SetOtherProp
                // is then skipped, so this is the only default applied.
                if(hasdemandoffset&& "".equals(recordData.getString("demandoffset"))) {
                	recordData.set("demandoffset","A"); //供方影响需方为：是 (插入为否，方便处理)
                }
                // A zero or negative org falls back to the current request org; stockorg is
                // handled the same way below.
                if(recordData.getLong("org") <= 0) {
                	recordData.set("org",RequestContext.get().getOrgId());
                }
                if(recordData.getLong("stockorg") <= 0) {
                	recordData.set("stockorg",RequestContext.get().getOrgId());
                }
                // Keeps only rows with a positive material and a non-negative qty. For supplier
                // records the first zero-qty row per material is kept; for other destinations
                // zero-qty rows are always dropped. Example: supplier rows for material 7 with qty
                // 0, 0, 5 keep the first and third.
                if(recordData.getLong("materiel") > 0 && recordData.getBigDecimal("qty").compareTo(new BigDecimal(0)) >= 0) {
                	if (recordData.getBigDecimal("qty").compareTo(new BigDecimal(0))==0) {
                		if ("mds_providerrecord".equals(destbill) && !mathaszero.contains(recordData.getLong("materiel"))) {
                			mathaszero.add(recordData.getLong("materiel"));
                		}else {
                			 continue;
                		}                  	
                    }
                    dynSet.add(recordData);
                    // The batch is flushed once it exceeds 10000 entries, so each full batch holds
                    // 10001 records. SetOtherProp runs on it first unless demandoffset is mapped,
                    // and a new list starts.
                    if (dynSet.size() > 10000) {
                    	if(!hasdemandoffset) {
                    		SetOtherProp(dynSet, hasrequiretypefield, hasManufield);
                    	}
                        DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
                        insertData(dynObj);
                        dynSet = new ArrayList<>(10005);
                    }
                }
                
            }
        } catch (Exception e) {
            // Wraps any failure, including ORM errors during batch inserts, in a business
            // exception.
            throw new KDBizException(e.getMessage());
        }
        // The remaining partial batch is completed and inserted after the loop; this also runs
        // when no rows were read.
        if(!hasdemandoffset) {
        	SetOtherProp(dynSet, hasrequiretypefield, hasManufield);
    	}
        DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
        insertData(dynObj);
    }
    
    
    /**
     * 获取需求单据记录
     *
     * @param billFieldTrans
     *            实体字段映射对象
     * @param MrpDateid
     *            需求单据单号
     * @param toolid
     *            冲销工具
     * @param setid
     *            冲销配置
     * @param sxh
     *            获取顺序号
     * @param filter
     *            过滤条件
     * @param qfs
     *            过滤条件
     * @param sourceId
     *            取数来源id
     * @param matidlst
     *            物料列表
     */
    @SuppressWarnings("unchecked")
	private static void genCommonRecordsByPro(DynamicObject billFieldTrans, Long MrpDateid, Long toolid, Long setid, Integer sxh, 
    		String filter, List<QFilter> qfs, Long sourceId, List<Long> matidlst, Set<Long> proModelIds, boolean[] outFlags) {
        // Product-model variant of genCommonRecords. It also accepts rows that have only a product
        // model, adds those model ids to proModelIds, OR-s the mapping flags into outFlags, and
        // does not drop repeated zero-quantity rows.
        String sourcebill= billFieldTrans.getString("srcbill_id");
        String destbill=billFieldTrans.getString("destbill_id");
        boolean hasrecorddate = false;
        String materialField=null;
        boolean hasrequiretypefield = false;
        boolean hasManufield = false;
        boolean hasdemandoffset = false;
        DynamicObjectCollection billfieldentry = billFieldTrans.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : billfieldentry) {
            if ("recorddate".equals(item.getString("destfieldflag"))) {
                hasrecorddate = true;
            }
            if ("requiretypefield".equals(item.getString("destfieldflag"))) {
            	hasrequiretypefield =true;
            }
            if ("manustrategy".equals(item.getString("destfieldflag"))) {
            	hasManufield =true;
        	}
            if ("demandoffset".equals(item.getString("destfieldflag"))) {
            	hasdemandoffset =true;
        	}
        }
        
        // OR-ing lets one flags array accumulate across several calls: once any mapping had the
        // field, the slot stays true.
        if(outFlags != null && outFlags.length >= 2) {
        	outFlags[0] = outFlags[0] || hasrequiretypefield;
        	outFlags[1] = outFlags[1] || hasManufield;
        }
        
        if (!hasrecorddate) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体为供方记录表和需方记录表的记录日期字段的映射信息。",
            		"BillFieldChange_1", "mmc-mds-common", new Object[0]));
        }
        List<DynamicObject> dynSet =new ArrayList<>();
        boolean degbugerr=true;
        DynamicObject setting = QueryServiceHelper.queryOne("mds_setoffsetting", "isnewcalc,isnewpmcalc", new QFilter[] { new QFilter("id","=",setid) });
        boolean isnewcalc = setting.getBoolean("isnewcalc");
        boolean isnewpmcalc = setting.getBoolean("isnewpmcalc");
        // Same fetch and close contract as in genCommonRecords.
        try (DataSet ds = getDataByFilter(billfieldentry, sourcebill, MrpDateid, filter, qfs, sourceId, matidlst, isnewcalc)) {
        	Set<Long> mathaszero =new HashSet<>(10005);
            while (ds.hasNext()) {
            	Row srcData = ds.next();			
               	DynamicObject recordData=getNewDynamicObject(destbill);
                recordData.set("id", genLongId(destbill));
                
                // 新版冲销计算果以目标字段 = 源头字段
                if(isnewcalc == true) {
                	for (DynamicObject item : billfieldentry) {
                		if(recordData.containsProperty(item.getString("destfieldflag"))) {
                			recordData.set(item.getString("destfieldflag"), srcData.get(item.getString("destfieldflag")));
                		}
					}
                }
                else {
                	if(MDS_DATA.equals(sourcebill)&&"mds_providerrecord".equals(destbill)) {
                        addMdsDataDefValue(recordData, srcData);
                    }
                    //除去计划需求映射过来的字段，其它的通过配置获取
                    setRecordConfigInfo(recordData, srcData, billfieldentry);
                }
                
                String configtype =recordData.getString("defineconfig");
                if ("1".equals(configtype)) {
                    recordData.set("recorddate", SetOffCommonUtil.getConfigDate(recordData.getDate("recorddate")));
                }
                if (recordData.getDate("recorddate") == null) {
                    throw new KDBizException(ResManager.loadKDString("请给对应实体字段映射信息中的记录日期字段设置正确的日期字段的映射值",
                    		"BillFieldChange_2", "mmc-mds-common", new Object[0]));
                }
                try {
                	 if ("mds_requestrecord".equals(destbill)) {
                     	recordData.set("sxh", sxh);
                     	recordData.set("setoffqty", recordData.getBigDecimal("qty"));
                 	}
				} catch (Exception e1) {
					if(degbugerr) {
						logger.error("genCommonRecords() catch异常2",e1);
						degbugerr=false;
					}
					
				}
                
                recordData.set("toolid", toolid);
                recordData.set("setid", setid);
                recordData.set("transferid", billFieldTrans.getLong("id"));
                recordData.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                recordData.set("createtime", new Date());
                recordData.set("billstatus", 'A');
                recordData.set("billtag", sourcebill);
                if(hasdemandoffset && "".equals(recordData.getString("demandoffset"))) {
                	recordData.set("demandoffset","A"); //供方影响需方为：是 (插入为否，方便处理)
                }
                if(recordData.getLong("org") <= 0) {
                	recordData.set("org",RequestContext.get().getOrgId());
                }
                if(recordData.getLong("stockorg") <= 0) {
                	recordData.set("stockorg",RequestContext.get().getOrgId());
                }
                
                // A row is kept when it has a positive material or a positive product model and a
                // non-negative qty. Zero-qty rows are all kept here; mathaszero only records the
                // first zero-qty material for supplier records.
                if((recordData.getLong("materiel") > 0 || recordData.getLong("productmodel") > 0) && recordData.getBigDecimal("qty").compareTo(new BigDecimal(0)) >= 0) {
                	if(recordData.getLong("materiel") > 0) {
                		if (recordData.getBigDecimal("qty").compareTo(new BigDecimal(0)) == 0
                				&& "mds_providerrecord".equals(destbill) && !mathaszero.contains(recordData.getLong("materiel"))) {
                			mathaszero.add(recordData.getLong("materiel"));
                        }
                	} else {
                		// Product-model ids are collected only from rows without a material, and
                		// only when the caller passed a set.
                		if(proModelIds != null) {
                			long pmId = recordData.getLong("productmodel");
                    		if (pmId > 0) {
                    			proModelIds.add(pmId);
                    		}
                		}
                	}
                    
                    dynSet.add(recordData);
                    // Same batching as genCommonRecords: a flush after 10001 records, with
                    // SetOtherProp first unless demandoffset is mapped.
                    if (dynSet.size() > 10000) {
                    	if(!hasdemandoffset) {
                    		SetOtherProp(dynSet, hasrequiretypefield, hasManufield);
                    	}
                        DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
                        insertData(dynObj);
                        dynSet = new ArrayList<>(10005);
                    }
                }
                
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        if(!hasdemandoffset) {
        	SetOtherProp(dynSet, hasrequiretypefield, hasManufield);
    	}
        
        DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
        insertData(dynObj);
    }

    
    /**
     * Applies each mapping entry to one record. Converttype 0 copies the named source field. Types
     * 3 and 4 read the column aliased to the destination name, which getAllConfigCondition
     * selected as "calculateexc as dest". Any other type evaluates calculateexc with FormulaExec
     * when it is in exec mode, and otherwise reads the aliased column.
     */
    private static void setRecordConfigInfo(DynamicObject recordData, Row srcData, DynamicObjectCollection billfieldentry) {
    	
    	String contype;
        Object execval;
        StringBuilder infostr = null;
        
        for (DynamicObject item : billfieldentry ) {
        	contype = item.getString("converttype");
        	try {
        		// Entries run in mapping order, so a later entry for the same destination field
        		// overwrites an earlier one.
        		if ("0".equals(contype)) {
                    recordData.set(item.getString("destfieldflag"), srcData.get(item.getString("sourcefieldflag")));
                }
                else if ("4".equals(contype)||"3".equals(contype)) {
                    recordData.set(item.getString("destfieldflag"), srcData.get(item.getString("destfieldflag")));
                }else {
                	String exestr=item.getString("calculateexc");
                    //按配置的条件转换的字段
                    if (FormulaExec.IsexecMode(exestr)) {
                      execval = FormulaExec.exec(exestr, srcData); //按规则执行
                      // A null formula result leaves the field as it was, for example a default
                      // from addMdsDataDefValue.
                      if (execval != null) {
                          recordData.set(item.getString("destfieldflag"), execval);
                      }
                    }
                    else {
                        recordData.set(item.getString("destfieldflag"), srcData.get(item.getString("destfieldflag")));
                    }
                }
        	} catch(Exception e) {
        		infostr = new StringBuilder();
        		infostr.append("Setoff field ").append(item.getString("destfieldflag")).append(" configinfo set error:");
        		logger.error(infostr.toString(), e);
        		throw new KDBizException(infostr.append(e.getMessage()).toString());
        	}
        	
        }
		
    }
    /**
     * Fills requiretypefield, manustrategy and demandoffset for one batch. Mapped values are
     * grouped by material and source entry row. A mapped requirement type is used first, then the
     * requirement type of a mapped strategy. Materials with neither, when the mapping has no
     * strategy field, get a strategy looked up per stock org and material. demandoffset always
     * starts at B and takes the value configured on the resolved requirement type.
     */
    public static void SetOtherProp(List<DynamicObject> dynSet, boolean hasreqfield, boolean hasmanufield){
    	long curorgId=RequestContext.get().getOrgId();
    	// Only requirement types with status C and enable 1 are loaded; others never supply a
    	// demandoffset.
    	QFilter qf =new QFilter("status","=", "C");
    	qf.and(new QFilter("enable","=","1"));
    	DynamicObjectCollection requiretype = QueryServiceHelper.query("bd_requiretype", "id,demandoffset", qf.toArray());
    	Map<Long,String> reqanddem =new HashMap<>(requiretype.size()); //需求类型 id:供方影响需方
    	for (DynamicObject item : requiretype){
    		// A requirement type with an empty demandoffset counts as A.
    		if("".equals(item.getString("demandoffset"))) {
    			reqanddem.put(item.getLong("id"),"A");
    		}else {
    			reqanddem.put(item.getLong("id"), item.getString("demandoffset"));
    		}
    	}
    	Long reqtypeid;  //需求类型
    	Long manid;  //生产策略
    	Long matid; //物料ID
    	Long entid; //源头行ID或主时 为0
    	Long reqid; //需求类型
    	StringBuilder matkey;
    	Map<String,Long> matandreq =new HashMap<>(64);
    	Map<String,Long> matandman =new HashMap<>(64);
    	for (DynamicObject item : dynSet){
    		reqtypeid=item.getLong("requiretypefield"); //需求类型
    		entid=item.getLong("billentryid");
    		matid=item.getLong("materiel");
    		if( matid> 0 && item.getBigDecimal("qty").compareTo(new BigDecimal(0)) >= 0) {
    			matkey=new StringBuilder();
    			// The key joins material and entry id, e.g. material 1001 and entry 2002 give
    			// "1001;;2002". Records sharing a key share the last mapped value.
    			matkey.append(matid).append(";;").append(entid);
    			// Only positive ids are recorded, so zero means no mapped value in the lookups
    			// below.
    			if(reqtypeid > 0) {
        			matandreq.put(matkey.toString(), reqtypeid);
    			}
    			manid=item.getLong("manustrategy"); //生产策略
    			if(manid > 0) {
    				matandman.put(matkey.toString(), manid);
    			}
        	}
    	}
    	Map<Long,Long> manandreq =new HashMap<>(64);
    	if(!matandman.isEmpty()) {
    		// One query resolves the requirement type of every mapped strategy.
    		DynamicObjectCollection manustrategyquery = QueryServiceHelper.query("bd_manustrategy", "id,requiretype", new QFilter[]{new QFilter("id","in",matandman.values())});
        	for (DynamicObject item : manustrategyquery) {
        		manandreq.put(item.getLong("id"),item.getLong("requiretype"));
        	}
    	}
    	Map<Long, Set<Long>> stockorg2MatidsMap = new HashMap<>(4);
    	Set<DynamicObject> tempItems =new HashSet<>(4);
    	for (DynamicObject item : dynSet){
    		// Every record in the batch starts with demandoffset B, including records skipped by
    		// the material and qty test.
    		item.set("demandoffset","B"); //供方影响需方 B否
    		matid=item.getLong("materiel");
    		entid=item.getLong("billentryid");
    		if( matid> 0 && item.getBigDecimal("qty").compareTo(new BigDecimal(0)) >= 0) {
    			matkey=new StringBuilder();
    			matkey.append(matid).append(";;").append(entid);
    			reqid=matandreq.getOrDefault(matkey.toString(),0L);
    			manid=matandman.getOrDefault(matkey.toString(),0L);
    			// A mapped requirement type wins. manustrategy is then set to the mapped strategy,
    			// or 0 when none was mapped.
    			if(reqid > 0) {
                	item.set("requiretypefield",reqid);
                	String dem = reqanddem.get(item.getLong("requiretypefield"));
                	if (dem != null) {
                		item.set("demandoffset", dem);
                	}
                	item.set("manustrategy",manid);
                }else {
                	// Deferred only when no strategy was mapped and the mapping has no
                	// manustrategy field at all; these records are resolved together after the
                	// loop.
                	if( manid <= 0 && !hasmanufield) {  //匹配不完全的放最后统一来匹配(密集)
                		// Records without a stock org are grouped under the current org.
                		long stockorgid=item.getLong("stockorg") > 0 ? item.getLong("stockorg") : curorgId;
                		Set<Long> matIds = stockorg2MatidsMap.computeIfAbsent(stockorgid, k -> new HashSet<>(4));
                		matIds.add(matid);
                		tempItems.add(item);
                	}else {
                		item.set("manustrategy",manid);
                		Long reqtmp=manandreq.get(manid);
                		if(reqtmp != null) {
                			item.set("requiretypefield",reqtmp);
                			String dem = reqanddem.get(reqtmp);
                        	if (dem != null) {
                        		item.set("demandoffset", dem);
                        	}
                		}
                	}
                }
    		}
    	}
		// One batched lookup for all deferred records. The result is keyed "stockorg#material",
		// e.g. "100#7".
		Map<String, DynamicObject> manustrategyNewMap =SetOffCommonUtil.getManustrategyNew(stockorg2MatidsMap);
		for (DynamicObject item : tempItems) {
    		// Deferred records without a match keep demandoffset B and their current strategy and
    		// requirement type.
    		item.set("demandoffset","B"); //供方影响需方 B否
    		matid=item.getLong("materiel");
    		entid=item.getLong("billentryid");
			matkey=new StringBuilder();
			matkey.append(matid).append(";;").append(entid);
			long stockorgid=item.getLong("stockorg") > 0 ? item.getLong("stockorg") : curorgId;
			DynamicObject manustrategyNew = manustrategyNewMap.get(stockorgid + "#" + matid);
			if(manustrategyNew != null) {
				matandman.put(matkey.toString(),manustrategyNew.getLong("manustrategy"));
				item.set("manustrategy",manustrategyNew.getLong("manustrategy"));
				Long reqidtmp=manustrategyNew.getLong("requiretype");
    			matandreq.put(matkey.toString(),reqidtmp);
    			item.set("requiretypefield",reqidtmp);
				String dem = reqanddem.get(reqidtmp);
				if (dem != null) {
					item.set("demandoffset", dem);
				}
			}
		}
		
    }

    /**
     *
     * @Description 供需冲销中计划需求记录的默认值,除传入id外,其它需要特殊处理一下
     * @param recordData
     * @param data
     */
    private static void addMdsDataDefValue(DynamicObject recordData,Row data){
        // Fixed MDS-to-supplier defaults: qty from the detail forecast quantity, bill and entry
        // ids and numbers, material, org, unit, version number and row sequence.
        recordData.set("qty", data.get("detailentity.fcqty"));
        recordData.set("bno", data.getString("billno"));
        recordData.set("billid", data.getLong("id"));
        recordData.set("billentryid", data.getLong("detailentity.id"));
        recordData.set("materiel", data.getLong("detailentity.materialid"));
        recordData.set("billno", data.getString("billno"));
        recordData.set("org", data.getLong("org"));
        recordData.set("bstatus", "A");
        recordData.set("billunit", data.getLong("detailentity.baseunit"));
        recordData.set("billtag", MDS_DATA);
        recordData.set("fcvrnnum", data.getLong("fcvrnnum"));
        recordData.set("billrowno", data.getLong("detailentity.seq"));
        // The offset quantity starts from the detail write-off number; the requester-only step in
        // the callers never overwrites it, because the destination here is the supplier record.
        recordData.set("setoffqty", data.get("detailentity.writeoffnum"));
        // A localized bill type name is stored with each record.
        recordData.set("billtypetxt", ResManager.loadKDString("预测、需求计划处理","BillFieldChange_3" , "mmc-mds-common", new Object[0]));
    }

    /**
     * 获取销售单据记录
     *
     * @param billFieldTrans
     * @param MrpDateid
     * @param toolid
     * @param setid
     * @param sxh
     * @param destbill
     * @param filter
     * @param qfsadd
     * @param sourceid 取数来源id
     * @param matidlst 物料列表
     */
    @SuppressWarnings("unchecked")
	private static void genSaleOrderRecords(DynamicObject billFieldTrans, Long MrpDateid, Long toolid, Long setid, Integer sxh, String destbill, String filter, List<QFilter> qfsadd, long sourceid, List<Long> matidlst) {
        // Generates records from sales orders. Only entries with a positive material and qty are
        // read, and the caller's filters are added. Old mode sets fixed fields before the
        // configured mappings; new mode copies same-named columns. Every fetched row becomes a
        // record; there is no per-row material or quantity test here.
        DynamicObjectCollection billfieldentry = billFieldTrans.getDynamicObjectCollection("entryentity");
        boolean hasrecorddate = false;
        boolean hasrequiretypefield = false;
        boolean hasManufield = false;
        boolean hasdemandoffset = false;
        for (DynamicObject fieldEntry : billfieldentry) {
            if ("recorddate".equals(fieldEntry.getString("destfieldflag"))) {
                hasrecorddate = true;
            }
            if ("requiretypefield".equals(fieldEntry.getString("destfieldflag"))) {
            	hasrequiretypefield =true;
            }
            if ("manustrategy".equals(fieldEntry.getString("destfieldflag"))) {
            	hasManufield =true;
        	}
            if ("demandoffset".equals(fieldEntry.getString("destfieldflag"))) {
            	hasdemandoffset =true;
        	}
        }
        if (!hasrecorddate) {
            throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体为供方记录表和需方记录表的记录日期字段的映射信息。",
            		"BillFieldChange_1", "mmc-mds-common", new Object[0]));
        }
        //销售订单,物料大于0, 数量大于0
        QFilter qFilter1 = new QFilter("billentry.materialmasterid", ">",Integer.valueOf(0));
        qFilter1.and(new QFilter("billentry.qty",">",Integer.valueOf(0)));
        List<QFilter> lQFilters=new ArrayList();
        lQFilters.add(qFilter1);
        // Caller conditions, including the material filter, are added after the base restriction.
        if (qfsadd != null) {
             for (QFilter qitem : qfsadd) {
                 lQFilters.add(qitem);
             }
        }
        DynamicObject setting = QueryServiceHelper.queryOne("mds_setoffsetting", "isnewcalc", new QFilter[] { new QFilter("id","=",setid) });
        List<DynamicObject> dynSet =new ArrayList<>(1000);
        boolean degbugerr=true;
        boolean isnewcalc = setting.getBoolean("isnewcalc");
        try (DataSet ds = getDataByFilterSalorder(billfieldentry, MrpDateid, filter, lQFilters, sourceid, matidlst, isnewcalc)) {
            while (ds.hasNext()) {
            	Row saleorder = ds.next();
            	RequestContext request=RequestContext.get();            	
               	DynamicObject recordData=getNewDynamicObject(destbill);
                // Unlike the common path, the sequence number is set for every destination.
                recordData.set("sxh", sxh);
                // org is always the current request org; a configured mapping of org applied later
                // can still replace it.
                recordData.set("org",RequestContext.get().getOrgId());
                recordData.set("transferid", billFieldTrans.getLong("id"));
                recordData.set("creator", Long.valueOf(request.getUserId()));
                recordData.set("createtime", new Date());
                recordData.set("billtag", SM_SALORDER);
                recordData.set("toolid", toolid);
                recordData.set("setid", setid);
                recordData.set("billstatus", 'A');
                
                String billno=saleorder.getString("billno");
                recordData.set("id", genLongId(destbill));
                
                // 新版冲销计算果以目标字段 = 源头字段
                if(isnewcalc == true) {
                	for (DynamicObject item : billfieldentry) {
                		if(recordData.containsProperty(item.getString("destfieldflag"))) {
                			recordData.set(item.getString("destfieldflag"), saleorder.get(item.getString("destfieldflag")));
                		}
					}
                }
                else {
                	BigDecimal invqty=saleorder.getBigDecimal("billentry.invqty");
                    recordData.set("billno", billno);
                    recordData.set("bno", billno);
                    recordData.set("billid", saleorder.getLong("id"));
                    recordData.set("billrowno", saleorder.get("billentry.seq"));
                    recordData.set("billentryid", saleorder.get("billentry.id"));
                    recordData.set("billtype", saleorder.getLong("billtype"));
                    recordData.set("bstatus", saleorder.get("closestatus"));
                    // Open quantity is ordered minus invqty, e.g. qty 100 and invqty 30 give 70.
                    recordData.set("qty", saleorder.getBigDecimal("billentry.qty").subtract(invqty));
                    recordData.set("materiel", saleorder.getLong("billentry.materialmasterid"));
                    recordData.set("billunit", saleorder.getLong("billentry.unit"));
                    // accoutqty keeps invqty, and setoffqty starts at the full ordered quantity.
                    recordData.set("accoutqty", saleorder.get("billentry.invqty"));  // 已核销数量
                    recordData.set("setoffqty", saleorder.getBigDecimal("billentry.qty"));  // 已冲销数量
                    // These entry columns may be absent from the selected fields. A failure is
                    // logged once per run and the row goes on without them.
                    try {
						recordData.set("epd", saleorder.get("billentry.hihn_hihn_epd")); // 客户要求日期
						recordData.set("rpd", saleorder.get("billentry.hihn_rpd")); // 客户确认日期
					} catch (Exception e1) {
						if(degbugerr) {
							logger.error("genSaleOrderRecords() catch异常1",e1);
							degbugerr=false;
						}
						
					}
                    
                    // Configured mappings run last, so they override the fixed sales order values
                    // set above.
                    setRecordConfigInfo(recordData, saleorder, billfieldentry);		
                }
                
                if(recordData.getLong("stockorg") <= 0) {
                	recordData.set("stockorg",RequestContext.get().getOrgId());
                }
                String configtype=recordData.getString("defineconfig");
                if ("1".equals(configtype)) {
                	recordData.set("recorddate", SetOffCommonUtil.getConfigDate(recordData.getDate("recorddate")));
                }
                // The error names the sales order number whose row lacks a record date.
                if (recordData.getDate("recorddate") == null) {
                	throw new KDBizException(String.format(ResManager.loadKDString("'%s':请给对应实体字段映射信息中的记录日期字段设置正确的日期字段的映射值。",
                			"BillFieldChange_5", "mmc-mds-common", new Object[0]), billno));
                }
                if(hasdemandoffset && "".equals(recordData.getString("demandoffset"))) {
                	recordData.set("demandoffset","A"); //供方影响需方为：是 (插入为否，方便处理)
                }
                dynSet.add(recordData);
                // Same batching as the common path: flush after 10001 records, with SetOtherProp
                // first unless demandoffset is mapped.
                if (dynSet.size() > 10000) {
                	if(!hasdemandoffset) {
                		SetOtherProp(dynSet, hasrequiretypefield, hasManufield);
                	}
                	DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
                    insertData(dynObj);
                    dynSet = new ArrayList<>(10005);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        if(!hasdemandoffset) {
    		SetOtherProp(dynSet, hasrequiretypefield, hasManufield);
    	}
       	DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
        insertData(dynObj);
    }

    /**
     * 获取查询字段
     *
     * @param billfieldentry
     * @param mainType
     * @return
     */
    private static String getSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
        // Fixed sales order columns that genSaleOrderRecords reads directly, plus the columns the
        // mapping needs. The HashSet removes duplicates, so column order is not fixed.
        Set<String> reSet = new HashSet<>(30);
        reSet.add("id");
        reSet.add("closestatus");
        reSet.add("org");
        reSet.add("billno");
        reSet.add("biztime");
        reSet.add("billtype");
        reSet.add("billentry.qty");
        reSet.add("billentry.id");
        reSet.add("billentry.unit");
        reSet.add("billentry.materialmasterid");
        reSet.add("billentry.seq");
        reSet.add("billentry.deliverydate");
        reSet.add("billentry.invqty");
        reSet.add("billentry.invbaseqty");
        // Passing the fixed set lets getAllConfigCondition skip fields that are already selected.
        reSet.addAll(getAllConfigCondition(billfieldentry, mainType,  reSet));
        return String.join(",", reSet);
    }
    
    /**
     * Builds an aliased selector, e.g. "billentry.qty*2" and "qty" give "billentry.qty*2 as qty",
     * so the value can be read under the destination name.
     */
    private static String getDestFlagString(String exestr, String deststr) {
    	StringBuilder sBuilder = new StringBuilder();
    	sBuilder.append(exestr).append(" as ").append(deststr);
    	return sBuilder.toString();
    }
    
    /**
     * 获取查询字段
     *
     * @param billfieldentry
     * @param mainType
     * @return
     */
    private static String getOtherBillSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
    	// Always selects id. Adds the material and entry columns for the sales outbound bill,
    	// delivery notice and mds_fnreport, then the columns the mapping needs.
    	Set<String> reSet = new HashSet<>();
    	String srcbill = mainType.getName();
    	reSet.add("id");
    	if("im_saloutbill".equals(srcbill)){
    		reSet.add("billentry.material.masterid");
    		reSet.add("billentry.id");
    	}else if("sm_delivernotice".equals(srcbill)){ // 发货通知单
    		reSet.add("billentry.materialmasterid");
    		reSet.add("billentry.id");
    	}else if("mds_fnreport".equals(srcbill)) {
    		reSet.add("materialid");
    	}
    	reSet.addAll(getAllConfigCondition(billfieldentry, mainType,  reSet));
        return String.join(",", reSet);
    }

    /**
     * 得到单据所有映射字段
     * @param mainType
     * @return
     */
    private static Set<String> getBillAllField(MainEntityType mainType){
        // Collects every queryable field path of the entity. Fields on an entry become
        // "entry.key", and the entry's id and seq are added; header fields are added by key.
        // Fields without an alias or with an unnamed parent entry are skipped. For example, field
        // qty on entry billentry yields billentry.id, billentry.seq and billentry.qty.
        String key =null;
        String alias;
        String pname;
        String idkey;
        String seqkey;
        String skey;
        IDataEntityProperty entity;
        int i=0;
        Set<String> reSet = new HashSet<>();
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> fits = fields.entrySet().iterator();
        while (fits.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = fits.next();
            entity = entry.getValue();
            key = entry.getKey();
            alias =entity.getAlias();
            // Stops after 500 metadata entries, counting skipped ones, so entities with more
            // fields are only partly covered.
            if(++i >500) {
               break;
            }
            if (alias == null || "".equals(alias)){
                continue;
            }
            if(entity.getParent() instanceof EntryType) {
                pname=entity.getParent().getName();
                if ("".equals(pname)) {
                    continue;
                }
                idkey = pname + ".id";
                reSet.add(idkey);
                seqkey = pname + ".seq";
                reSet.add(seqkey);
                skey = pname + "." + key;
                reSet.add(skey);
            }else {
                reSet.add(key);
            }
        }
        return reSet;
    }



    /**
     * 获取查询字段
     *
     * @param billfieldentry
     * @param mainType
     * @return
     */
    private static String getMdsDataSelectors(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
    
        // Fixed MDS data columns that addMdsDataDefValue reads, plus the columns the mapping
        // needs.
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("billno");
        selectors.add("detailentity.fcqty");
        selectors.add("detailentity.id");
        selectors.add("detailentity.materialid");
        selectors.add("org");
        selectors.add("detailentity.baseunit");
        selectors.add("fcvrnnum");
        selectors.add("detailentity.seq");
        selectors.add("detailentity.writeoffnum");
        selectors.add("detailentity.datenode");
        selectors.addAll(getAllConfigCondition(billfieldentry, mainType,  selectors));
        return String.join(",", selectors);
    }



    /**
     * 按映射配置获取查询字段
     * @param billfieldentry
     * @return
     */
    private static Set<String> getAllConfigCondition(DynamicObjectCollection billfieldentry, MainEntityType mainType, Set<String> hasselectors){
        // Builds the extra selectors each mapping rule needs. Type 0 selects the source field.
        // Type 2 selects what GetValueByConditions builds. Types 3 and 4 select "calculateexc as
        // dest". Any other type is handled by getifCondition. Fields already in hasselectors are
        // skipped; type 0 is checked by source path and the others by destination name.
        Set<String> selectors = new HashSet<>();
        String contype;
        String desstr;
        String skey;
        String fieldString;
        for (DynamicObject item : billfieldentry ) {
            contype = item.getString("converttype");
            desstr=item.getString("destfieldflag");
            //直接映射字段
            if ("0".equals(contype)) {
                skey = item.getString("sourcefieldflag");
                if(!hasselectors.contains(skey)) {
                    selectors.add(skey);
                }
            }else if ("2".equals(contype)) {
                if(!hasselectors.contains(desstr)) {
                    fieldString = GetValueByConditions.getFieldString(mainType, item, null);
                    selectors.add(fieldString);
                }
            }else if ("4".equals(contype)||"3".equals(contype)) {
                if(!hasselectors.contains(desstr)) {
                    selectors.add(getDestFlagString(item.getString("calculateexc"), item.getString("destfieldflag")));
                }
            }else {
                //按配置的条件转换的字段
                if(!hasselectors.contains(desstr)) {
                    selectors.addAll(getifCondition(mainType, item));
                }                
            }
        }
        return selectors;
    }

    /**
     * 条件转换中的查询字段
     * @param mainType
     * @param item
     * @return
     */
    private static Set<String> getifCondition(MainEntityType mainType, DynamicObject item){
    	// Chooses selectors for a conditional rule. An expression with + - * or / is selected
    	// whole under the destination alias. An expression longer than 20 characters selects every
    	// known field path that occurs in it as a substring, so a formula can read them. A shorter
    	// one is aliased only if it exactly matches a known field path.
    	Set<String> selectors = new HashSet<>();
        Set<String> allfiled =getBillAllField(mainType);
        String exestr=item.getString("calculateexc");
    	if( exestr.indexOf('+')>=0 || exestr.indexOf('-')>=0 || exestr.indexOf('*')>=0 || exestr.indexOf('/')>=0) {
            // +-*/
    		selectors.add(getDestFlagString(exestr, item.getString("destfieldflag")));
        }else if (exestr.length() > 20){
        	
            //if len> 20 then to translate CR_Calculateexc['Field1', 'Field2']
            for (String itemfield:allfiled) {
                // A plain substring match, so a short path such as id is picked whenever it
                // appears anywhere in the expression.
                if(exestr.indexOf(itemfield) >= 0) {
                	selectors.add(itemfield);
                }
            }
        }else {
        	if (allfiled.contains(exestr)) {
        		selectors.add(getDestFlagString(exestr, item.getString("destfieldflag")));
            }
        }
    	return selectors;
    }

    /**
     * 实体字段映射时用的数据主键
     * @return
     */
    private static String getTransferSelectors() {
        // Selectors for loading a mapping definition with its entry rules; both the cached load
        // and the flattened query in getMaterialFilter use them.
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("filter_tag");
        selectors.add("destbill.id");
        selectors.add("srcbill.id");
        selectors.add("entryentity.destfieldflag");
        selectors.add("entryentity.sourcefieldflag");
        selectors.add("entryentity.converttype");
        selectors.add("entryentity.calculateexc_tag");
        selectors.add("entryentity.calculateexc");
        selectors.add("entryentity.calculatetext");
        return String.join(",", selectors);
    }

    /**
     * 实体字段映射配置查询字段
     * @return
     */
    private static String getDataSourceSelectors(){
        // Selectors for a data-source configuration: its id, the referenced mapping and the
        // serialized filter.
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("billfieldtransfer");
        selectors.add("filter_tag");
        return String.join(",", selectors);
    }

    /**
     * Creates an empty object of the destination entity for each source row.
     */
    private static DynamicObject getNewDynamicObject(String entityNumber){
        return ORM.create().newDynamicObject(entityNumber);
    }

    private static Long genLongId(String entityNumber){
        return ORM.create().genLongId(entityNumber);
    }

    /**
     * Bulk-inserts one batch of destination records through the ORM.
     */
    private static void insertData(DynamicObject[] recordData){
        ORM.create().insert(recordData);
    }


    /**
     * Collects material ids from every supplier entry of an offset setting. Each entry's data
     * source is fetched by model. In product-model mode, rows that carry only a model are expanded
     * to materials through the effective ratios.
     */
    public static Set<Long> getSetoffProMat(DynamicObject setoffset, boolean isNewPmCalc) {
    	Set<Long> matids = new HashSet<Long>();
		//1、找出所有供方
		DynamicObjectCollection  gentrys = setoffset.getDynamicObjectCollection("entryentityg");
		for(DynamicObject gitem: gentrys) {
			Long setid =gitem.getDynamicObject("providersetid").getLong("id");
			DataSet coll = DataSourceFetchDataUtil.getDataSetByModel(setid,null, null);
			String[] fieldNames = coll.getRowMeta().getFieldNames();
			List<String> fieldNameList = Arrays.asList(fieldNames);
			boolean hasMateriel = fieldNameList.contains("materiel");
			Set<Long> entryMatids = new HashSet<Long>();
			if (isNewPmCalc){
				//供方提取的物料，如果有型号，需要通过型号表展开为物料
				boolean hasProductModel = fieldNameList.contains("productmodel");
				// In product-model mode at least one of materiel or productmodel must exist; the
				// dataset is closed before throwing.
				if (!hasMateriel && !hasProductModel) {
					coll.close();
					throw new KDBizException(ResManager.loadKDString("供方取数设置中物料和产品型号字段都不存在",
							"BillFieldChange_15", "mmc-mds-common", new Object[0]));
				}
				Set<Long> pmIds = new HashSet<>();
				for (Row row : coll) {
					// When a materiel column exists it is used for every row, and productmodel is
					// ignored.
					if (hasMateriel) {
						entryMatids.add(row.getLong("materiel"));
					} else {
						long pmId = row.getLong("productmodel");
						if (pmId > 0) {
							pmIds.add(pmId);
						}
					}
				}
				coll.close();
				// 根据型号表展开为物料
				if (!pmIds.isEmpty()) {
					Map<Long, LinkedHashMap<Long, BigDecimal>> ratioMap =
							ProductModelSplitService.getEffectiveRatios(pmIds);
					// Each ratio map is keyed by material id, so only the keys are used and the
					// ratios are dropped.
					for (LinkedHashMap<Long, BigDecimal> matRatios : ratioMap.values()) {
						entryMatids.addAll(matRatios.keySet());
					}
				}
			} else {
				if(!hasMateriel) {
					coll.close();
					throw new KDBizException("materiel is not exsit");
				}
				for (Row row : coll) {
					entryMatids.add(row.getLong("materiel"));
				}
				coll.close();
			}
			//生产策略条件过滤掉物料
			DynamicObjectCollection strategyRows = gitem.getDynamicObjectCollection("manustrategysup");
			// The strategy filter applies to this entry's materials only.
			if(!strategyRows.isEmpty()){
				Set<Long> polids=new HashSet<Long>(1000);
				for (DynamicObject item : strategyRows ) {
					// Strategy ids come from the multi-basedata rows of the entry.
					polids.add((Long)item.get("fbasedataid_id")); //生产策略
				}
				Set<Long> policymatidlst =SetOffCommonUtil.getManustrategMatidlst(polids);
				entryMatids.retainAll(policymatidlst);
			}
			matids.addAll(entryMatids);
		}
		
		return matids;
	}
    
    /**
     * Requester-side counterpart of getSetoffProMat. Each requester entry's data source must
     * expose a materiel column, and the collected ids are narrowed by that entry's manufacturing
     * strategies.
     */
    public static Set<Long> getSetoffReqMat(DynamicObject setoffset) {
    	Set<Long> matids = new HashSet<Long>();
		//1、找出所有需方
		DynamicObjectCollection  sentrys = setoffset.getDynamicObjectCollection("entryentitys");
		for(DynamicObject sitem: sentrys) {
			Long setid =sitem.getDynamicObject("salesetid").getLong("id");
			DataSet coll = DataSourceFetchDataUtil.getDataSetByModel(setid,null, null);
			String[] fieldNames = coll.getRowMeta().getFieldNames();
			List<String> fieldNameList = Arrays.asList(fieldNames);
			if(!fieldNameList.contains("materiel")) {
				coll.close();
				throw new KDBizException("materiel is not exsit");
			}
			Set<Long> entryMatids = new HashSet<Long>();
			for (Row row : coll) {
				entryMatids.add(row.getLong("materiel"));
			}
			coll.close();
			//生产策略条件过滤掉物料
			DynamicObjectCollection strategyRows = sitem.getDynamicObjectCollection("manustrategy");
			if(!strategyRows.isEmpty()){
				Set<Long> polids=new HashSet<Long>(1000);
				for (DynamicObject item : strategyRows ) {
					polids.add((Long)item.get("fbasedataid_id")); //生产策略
				}
				Set<Long> policymatidlst =SetOffCommonUtil.getManustrategMatidlst(polids);
				// As on the supplier side, retainAll narrows only this entry's materials.
				entryMatids.retainAll(policymatidlst);
			}
			matids.addAll(entryMatids);
		}
		
		return matids;
	}
    
    @SuppressWarnings("unused")
	private static Set<Long> getBillFieldTransferMatid(Long setid) {
    	Set<Long> matids = new HashSet<Long>();
        DynamicObject sourfield = BusinessDataServiceHelper.loadSingleFromCache(setid, "mrp_resource_dataconf_rgt",
                getDataSourceSelectors());
        // A missing configuration or mapping yields an empty set instead of an error.
        if (sourfield == null) {
            return matids;
        }
        long billFieldTransferId = sourfield.getLong("billfieldtransfer_id");
        DynamicObject billFieldTrans = BusinessDataServiceHelper.loadSingleFromCache(billFieldTransferId,
                "mrp_billfieldtransfer", getTransferSelectors());
        if (billFieldTrans == null) {
            return matids;
        }
        String filter = sourfield.getString("filter_tag");
        String srcbill = billFieldTrans.getString("srcbill_id");
        FilterCondition filterCondition = new FilterCondition();
        if (!StringUtils.isBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        filterCondition.setFilter(filter);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(srcbill);
        FilterBuilder fb=new FilterBuilder(mainType,filterCondition);  
        TimeService timeService =new TimeService();
        fb.setTimeService(timeService);
        UserService userService =new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        QFilter filters =fb.getQFilter();
        
        DynamicObjectCollection billfieldentry = billFieldTrans.getDynamicObjectCollection("entryentity");
        String selfield = "";
        String contype;
        String dfield;
        for (DynamicObject item : billfieldentry) {
        	dfield=item.getString("destfieldflag");
        	if(!"materiel".equalsIgnoreCase(dfield)) continue;
        	
        	contype=item.getString("converttype");
        	if ("0".equals(contype)) {
        		selfield=item.getString("sourcefieldflag");
            }else{
            	selfield=item.getString("calculateexc");	
            }
        	// The material column is aliased as matid so the row loop below can read it under a
        	// fixed name.
        	selfield = selfield + " as matid";
        	break;
        }
        // No materiel mapping leaves selfield empty; no query runs and the set stays empty.
        if(!"".equals(selfield)) {
        	DataSet queryDataSet = QueryServiceHelper.queryDataSet("getBillFieldTransferMatid", srcbill, selfield, filters.toArray(), null);
        	for (Row row : queryDataSet) {
				matids.add(row.getLong("matid"));
			}
        	queryDataSet.close();
        }
    	return matids;
	}
    
}
