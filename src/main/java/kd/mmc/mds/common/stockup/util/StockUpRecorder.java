/*
 * Keeps stock-up bookkeeping records keyed by a plan id and project id pair. initUpdateRecord
 * creates missing mds_stockuprecord rows from a DataSet, and updateRecord later changes one field
 * on an existing row. The two adjust-record methods add manual entries or insert-or-update system
 * entries in mds_adjustrecord. Writes are serialized through distributed locks so concurrent
 * callers do not insert or overwrite the same record twice. updateRecord changes nothing until
 * initUpdateRecord has created the row, so creation must come first.
 */
package kd.mmc.mds.common.stockup.util;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class StockUpRecorder {

	/**
	 * 更新系统记录到更新状态,把更改字段值更新到后台数据库中
	 * @param planId
	 * @param projectId
	 * @param field
	 * @param value
	 * @return
	 */
	public static boolean updateRecord(long planId, long projectId, String field, Object value) {
		// The %s placeholder is replaced by the caller's field, so only that column and the audit
		// columns are loaded and saved.
		String selectField = "%s,modifier,modifytime";

		// The lock key is "planId#projectId", e.g. 1001 and 2002 give "1001#2002", so only updates
		// on the same record wait for each other.
		String key = String.join("#", String.valueOf(planId), String.valueOf(projectId));
		DLock lock = DLock.create(key, "StockUpRecorder_update");
		lock.lock();
		try {
			QFilter filter = new QFilter("planid", "=", planId);
			filter.and("projectid", "=", projectId);
			DynamicObject stockuprecord = BusinessDataServiceHelper.loadSingle("mds_stockuprecord",
					String.format(selectField, field), new QFilter[] { filter });
			// When no record exists for the pair, the method returns false and creates nothing.
			if (stockuprecord == null) {
				return false;
			}
			Object old = stockuprecord.get(field);
			// An unchanged non-null value returns true without saving and leaves modifier and
			// modifytime as they were; a null old value always goes on to a save, even when value
			// is null too.
			if(old != null && old.equals(value)) {
				return true;
			}
			stockuprecord.set(field, value);
			stockuprecord.set("modifier", RequestContext.get().getCurrUserId());
			stockuprecord.set("modifytime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { stockuprecord });
		} finally {
			lock.unlock();
		}
		
		return true;
	}

	/**
	 * 初始化系统记录里的状态、创建人、创建时间
	 * @param dataSet 
	 */
	public static void initUpdateRecord(DataSet dataSet) {
	    
        // One fixed lock name serializes whole initialization runs, so two runs cannot both see no
        // record and insert the same pair twice.
        DLock lock = DLock.create("mds_StockUpStatus_initUpdateRecord", "StockUpRecorder_initupdate");
        lock.lock();
        try {
            RowMeta rowMeta = dataSet.getRowMeta();
            for (Row row : dataSet) {
                long planId = 0;
                long projectId = 0;
                Object srcbill = null;
                Object plancode = null;
                
                // 只有同时含有planid和projectid的行才生成记录
                if (rowMeta.getField("planid", false) != null) {
                    planId = row.getLong("planid");
                    
                    if (rowMeta.getField("projectid", false) != null) {
                        projectId = row.getLong("projectid");
                        
                        // sourcebilltype and plancode are optional columns; when they are absent,
                        // the new record leaves those fields unset.
                        if (rowMeta.getField("sourcebilltype", false) != null) {
                            srcbill = row.get("sourcebilltype");
                        }
                        if (rowMeta.getField("plancode", false) != null) {
                            plancode = row.get("plancode");
                        }
                        
                        String selectField = "id,modifier,modifytime,%s,%s";
                        String key = String.join("#", String.valueOf(planId), String.valueOf(projectId));
                        QFilter filter = new QFilter("planid", "=", planId);
                        filter.and("projectid", "=", projectId);
                        // Existing records are left unchanged, so repeated runs over the same data
                        // insert each pair only once and never refresh sourcebilltype or plancode.
                        DynamicObject stockuprecord = getRecord("mds_stockuprecord",
                                String.format(selectField, "sourcebilltype", "plancode"), filter);
                        if (stockuprecord == null) {
                            stockuprecord = new DynamicObject(EntityMetadataCache.getDataEntityType("mds_stockuprecord"));
                            stockuprecord.set("planid", planId);
                            stockuprecord.set("projectid", projectId);
                            stockuprecord.set("creator", RequestContext.get().getCurrUserId());
                            stockuprecord.set("createtime", new Date());
                            // queryindex holds the same "planId#projectId" string that
                            // updateRecord uses as its lock key and updateAdjustRecord uses as its
                            // map key.
                            stockuprecord.set("queryindex", key);
                            stockuprecord.set("billstatus", "A");
                            if (srcbill != null) {
                                stockuprecord.set("sourcebilltype", srcbill);
                            }
                            if (plancode != null) {
                                stockuprecord.set("plancode", plancode);
                            }
                            // Each new record is saved on its own inside the loop, so rows saved
                            // before a later failure stay saved.
                            SaveServiceHelper.save(new DynamicObject[] { stockuprecord });
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
	}
	
	/**
	 * 添加修改备货方案备货数量记录
	 * @param field 字段名称
	 * @param beforeAdjstus 调整前值
	 * @param afterAdjstus 调整后值
	 * @param adjustReason 调整原因
	 * @param planId 备货方案id
	 * @param projectId 备货明细id
	 */
	public static void addAdjustRecord(String field, DynamicObject beforeAdjstus, DynamicObject afterAdjstus, String adjustReason, long planId, long projectId) {
		// Always inserts a fresh row with issystem false, with no lock or lookup, so every manual
		// adjustment is kept as its own history entry.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mds_adjustrecord");
		obj.set("field", field);
		obj.set("beforeadjstus", beforeAdjstus);
		obj.set("afteradjstus", afterAdjstus);
		obj.set("adjustreason", adjustReason);
		obj.set("planid", planId);
		obj.set("projectid", projectId);
		obj.set("creator", RequestContext.get().getCurrUserId());
		obj.set("createtime", new Date());
		obj.set("billstatus", "A");
		obj.set("issystem", false);
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}
	/**
	 * 修改系统调整记录
	 * @param field 字段名称
	 * @param updateMap 更新列表map
	 */
	public static void updateAdjustRecord(String field, Map<String, Long> updateMap) {
		// One lock name serializes all system adjust updates, whatever the field.
		DLock lock = DLock.create("AdjustRecord_update", "AdjustRecord_update");
		lock.lock();
		try {
			for (Map.Entry<String, Long> entry : updateMap.entrySet()) {
				// 备货方案id#备货明细id
				String key = entry.getKey();
				if (StringUtils.isEmpty(key)) {
					continue;
				}
				// Keys must look like "planId#projectId", e.g. "1001#2002"; a key with no '#' or
				// with non-numeric parts throws and ends the loop, while empty keys are skipped
				// above.
				String[] idArr = key.split("#");
				Long planId = Long.parseLong(idArr[0]);
				Long projectId = Long.parseLong(idArr[1]);
				QFilter filter = new QFilter("planid", "=", planId);
				filter.and("projectid", "=", projectId);
				filter.and("field", "=", field);
				filter.and("issystem", "=", true);
				// At most one system entry is kept per plan, project and field; it is loaded when
				// present and otherwise built below with issystem true.
				DynamicObject adjustRecord = getRecord("mds_adjustrecord",
						"id,afteradjstus,createtime", filter);
				if (adjustRecord == null) {
					adjustRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("mds_adjustrecord"));
					adjustRecord.set("field", field);
					adjustRecord.set("beforeadjstus", null);
					adjustRecord.set("adjustreason", ResManager.loadKDString("系统计算生成","StockUpRecorder_0", "mmc-mds-common",new Object[0]));
					adjustRecord.set("planid", planId);
					adjustRecord.set("projectid", projectId);
					adjustRecord.set("creator", 1L);
					adjustRecord.set("billstatus", "A");
					adjustRecord.set("issystem", true);						
				}
				// New and existing entries both get the latest value and a fresh createtime, so
				// createtime shows the last recalculation, not the first.
				adjustRecord.set("afteradjstus", entry.getValue());
				adjustRecord.set("createtime", new Date());
				SaveServiceHelper.save(new DynamicObject[] { adjustRecord });
			}
		} finally {
			lock.unlock();
		}
	}

	
	/**
	 * 获取备货方案数量记录
	 * 
	 * @param entityName
	 * @param select
	 * @param filter
	 * @return
	 */
	private static DynamicObject getRecord(String entityName, String select, QFilter filter) {
		// Applies the single filter through loadSingle and returns null when nothing matches.
		return BusinessDataServiceHelper.loadSingle(entityName, select, new QFilter[] { filter });
	}
	
}
