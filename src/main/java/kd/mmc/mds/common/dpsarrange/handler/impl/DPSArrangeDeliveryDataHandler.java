/*
 * Computes a product's shipped quantity for the current week and for the earlier part of the
 * current month, and stores both totals on the DpsArrangeBO it is given. handlerRequest reads the
 * arrange-set configuration, groups its delivery entries by bill type and turns each group into
 * one QFilter through getBillQFilter (entries OR-ed in filter mode, AND-ed in exclude mode). It then calls getDeliveryQty for each of five
 * outbound bill entities. That method adds status, audit-date and material conditions, runs the
 * query and returns one PlanDataEntity per row. The collected rows are then split by audit date
 * into the two totals.
 */
package kd.mmc.mds.common.dpsarrange.handler.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.dpsarrange.handler.AbstractDPSArrangeCalcHandler;
import kd.mmc.mds.common.dpsarrange.pojo.CalcDatePOJO;
import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;
import kd.mmc.mds.common.dpsarrange.pojo.PlanDataEntity;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * DPS待排产周发货实绩运算处理器
 */
public class DPSArrangeDeliveryDataHandler extends AbstractDPSArrangeCalcHandler {

	private static Log logger = LogFactory.getLog(DPSArrangeDeliveryDataHandler.class);

	@Override
	protected void handlerRequest(DpsArrangeBO obj) {
		Long dpsarrangesetId = obj.getDpsarrangeset();
		// Both null and zero mean that no arrange set is configured, and in that case both totals
		// are left unset on obj.
		if (dpsarrangesetId == null || dpsarrangesetId == 0L) {
			logger.warn("DPS待排产定义主键为空，本周发货运算结束。");
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dpsarrangesetId, "mds_dpsarrangeset");
		List<QFilter> saloutFilterList = new ArrayList<>(16);
		List<QFilter> otheroutFilterList = new ArrayList<>(16);
		List<QFilter> materialreqoutFilterList = new ArrayList<>(16);
		List<QFilter> transoutFilterList = new ArrayList<>(16);
		List<QFilter> transdirFilterList = new ArrayList<>(16);
		String deliveryradiogroup = dynamicObject.getString("deliveryradiogroup");
		//发货单据分录，billtype：0-销售出库单，1-其他出库单，2-领料出库单，3-分步调出单，4-直接调拨单
		DynamicObjectCollection deliveryentity = dynamicObject.getDynamicObjectCollection("deliveryentity");
		if (deliveryentity != null && !deliveryentity.isEmpty()) {
			// Grouping by billtype makes all the rules for one bill type end up in a single
			// filter.
			Map<String, List<DynamicObject>> map = deliveryentity.stream().collect(Collectors.groupingBy(p -> p.getString("billtype")));
			for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
				String key = entry.getKey();
				List<DynamicObject> value = entry.getValue();
				List<QFilter> filterList = this.getBillQFilter(deliveryradiogroup, key, value);
				if (filterList == null || filterList.isEmpty()) {
					continue;
				}
				// Only keys 0 to 4 are routed. A group with any other bill type builds a filter
				// that is then discarded.
				if ("0".equals(key)) {
					saloutFilterList.addAll(filterList);
				}
				if ("1".equals(key)) {
					otheroutFilterList.addAll(filterList);
				}
				if ("2".equals(key)) {
					materialreqoutFilterList.addAll(filterList);
				}
				if ("3".equals(key)) {
					transoutFilterList.addAll(filterList);
				}
				if ("4".equals(key)) {
					transdirFilterList.addAll(filterList);
				}
			}
		}

		List<PlanDataEntity> dataList = new ArrayList<>(16);
		String selectFields = "id, auditdate, billentry.material.masterid, billentry.qty";
		//销售出库单
		List<PlanDataEntity> saloutEntity = this.getDeliveryQty(obj, deliveryradiogroup, "saloutbill", "im_saloutbill", selectFields, saloutFilterList);
		logger.info("销售出库单过滤条件：" + saloutFilterList);
		if (saloutEntity != null && !saloutEntity.isEmpty()) {
			dataList.addAll(saloutEntity);
		}

		//其他出库单
		List<PlanDataEntity> otheroutEntity = this.getDeliveryQty(obj, deliveryradiogroup, "otheroutbill", "im_otheroutbill", selectFields, otheroutFilterList);
		logger.info("其他出库单过滤条件：" + otheroutFilterList);
		if (otheroutEntity != null && !otheroutEntity.isEmpty()) {
			dataList.addAll(otheroutEntity);
		}

		//领料出库单
		List<PlanDataEntity> materialreqoutEntity = this.getDeliveryQty(obj, deliveryradiogroup, "materialreqoutbill", "im_materialreqoutbill", selectFields, materialreqoutFilterList);
		logger.info("领料出库单过滤条件：" + materialreqoutFilterList);
		if (materialreqoutEntity != null && !materialreqoutEntity.isEmpty()) {
			dataList.addAll(materialreqoutEntity);
		}

		//调拨管理-分步调出单
		List<PlanDataEntity> transoutEntity = this.getDeliveryQty(obj, deliveryradiogroup, "transoutbill", "im_transoutbill", selectFields, transoutFilterList);
		logger.info("分步调出单过滤条件：" + transoutFilterList);
		if (transoutEntity != null && !transoutEntity.isEmpty()) {
			dataList.addAll(transoutEntity);
		}

		//调拨管理-直接调拨单
		List<PlanDataEntity> transdirEntity = this.getDeliveryQty(obj, deliveryradiogroup, "transdirbill", "im_transdirbill", selectFields, transdirFilterList);
		logger.info("直接调拨单过滤条件：" + transdirFilterList);
		if (transdirEntity != null && !transdirEntity.isEmpty()) {
			dataList.addAll(transdirEntity);
		}

		CalcDatePOJO calcDate = obj.getCalcDate();
		Date curWeekStart = calcDate.getCurWeekStart();
		Date curWeekEnd = calcDate.getCurWeekEnd();
		Date curMonthStart = calcDate.getCurMonthStart();
		//本周发货：审核日期在本周开始至本周结束（含）之间
		BigDecimal weekdelivery = dataList.stream().filter(o -> curWeekStart.compareTo(o.getDatenode()) <= 0 && curWeekEnd.compareTo(o.getDatenode()) >= 0 )
				.map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
		obj.setWeekdelivery(weekdelivery);

		//本月已发货：审核日期在本月初（含）至本周开始之前
		BigDecimal weekdelivered = dataList.stream().filter(o -> curMonthStart.compareTo(o.getDatenode()) <= 0 && curWeekStart.compareTo(o.getDatenode()) > 0 )
				.map(PlanDataEntity::getFcqty).reduce(BigDecimal.ZERO, BigDecimal::add);
		obj.setWeekdelivered(weekdelivered);
	}

	private List<PlanDataEntity> getDeliveryQty(DpsArrangeBO obj, String deliveryGroup, String algoKey, String entityName, String selectFields, List<QFilter> filterList) {
		if (filterList == null) {
			return null;
		}
		// In filter mode ("2"), a bill type with no configured entries contributes nothing. In any
		// other mode, an empty list counts every approved bill of the entity in the date range.
		if (filterList.isEmpty() && "2".equals(deliveryGroup)) {
			return null;
		}
		List<PlanDataEntity> dataEntities = new ArrayList<>(16);
		// Only bills in status C are read. The audit range runs from the month start, or the week
		// start when the week begins in the previous month, to the week end, so one query feeds
		// both totals the caller computes.
		filterList.add(new QFilter("billstatus", "=", "C"));
		CalcDatePOJO calcDate = obj.getCalcDate();
		Date curMonthStart = calcDate.getCurMonthStart();
		Date curWeekStart = calcDate.getCurWeekStart();
		Date curWeekEnd = calcDate.getCurWeekEnd();
		filterList.add(new QFilter("auditdate", ">=", curWeekStart.before(curMonthStart) ? curWeekStart : curMonthStart));
		filterList.add(new QFilter("auditdate", "<=", curWeekEnd));
		Long mitem = obj.getMitem();
		Long pbom = obj.getPbom();
		Set<Long> mbomSet = obj.getMbomSet();
		// When the item is the PBOM itself, shipments are counted across all MBOM materials in
		// mbomSet. An empty set returns null for this bill type.
		if (Objects.equals(mitem, pbom)) {
			if (mbomSet == null || mbomSet.isEmpty()) {
				logger.warn("当该物料编码为PBOM，产品族对应MBOM物料为空，发货数量运算结束。");
				return null;
			}
			filterList.add(new QFilter("billentry.material.masterid", "in", mbomSet));
			logger.info("预测计划Mbom物料：" + mbomSet);
		} else {
			filterList.add(new QFilter("billentry.material.masterid", "=", mitem));
			logger.info("预测计划物料：" + mitem);
		}
		// Each matching bill entry yields one row, ordered by id, so a single bill can contribute
		// several PlanDataEntity objects.
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filterList.toArray(new QFilter[filterList.size()]), "id");
		try {
			for (Row row : dataSet) {
				Long materialid = row.getLong("billentry.material.masterid");
				Date datenode = row.getDate("auditdate");
				BigDecimal fcqty = row.getBigDecimal("billentry.qty");
				PlanDataEntity dataEntity = new PlanDataEntity();
				dataEntity.setMaterialid(materialid);
				dataEntity.setDatenode(datenode);
				dataEntity.setFcqty(fcqty);
				dataEntities.add(dataEntity);
			}
		} finally {
			dataSet.close();
		}
		return dataEntities;
	}

	/**
	 * Returns a one-element list holding one sub-filter per entry, OR-ed in filter mode and AND-ed
	 * in exclude mode, or null when there are no entries.
	 */
	private List<QFilter> getBillQFilter(String deliveryradiogroup, String billtype, List<DynamicObject> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		List<QFilter> filterList = new ArrayList<>(16);
		//deliveryradiogroup：2-筛选，3-排除
		QFilter deliveryQFilter = null;
		for (DynamicObject dynamicObject : list) {
			// The 1=1 seed lets filter mode AND only the fields an entry sets. An entry with no
			// fields set, or any entry when deliveryradiogroup is neither 2 nor 3, therefore
			// matches every bill.
			QFilter filter = new QFilter("1","=", 1);
			DynamicObject biztype = dynamicObject.getDynamicObject("biztype");
			DynamicObject invscheme = dynamicObject.getDynamicObject("invscheme");
			String transtype = dynamicObject.getString("transtype");
			if ("2".equals(deliveryradiogroup)) {
				if (biztype != null) {
					filter.and(new QFilter("biztype.id", "=", biztype.getPkValue()));
				}
				if (invscheme != null) {
					filter.and(new QFilter("invscheme.id", "=", invscheme.getPkValue()));
				}
				// transtype is applied only to bill types 3 and 4; for other types a configured
				// value is ignored.
				if (MDSUtils.isNotEmpty(transtype) && ("3".equals(billtype) || "4".equals(billtype))) {
					filter.and(new QFilter("transtype", "=", transtype));
				}
			}
			//排除
			else if ("3".equals(deliveryradiogroup)) {
				// Exclude mode seeds with 1!=1 and ORs a not-equal condition for each set field,
				// so an entry matches bills that differ in any one of its values. An entry with no
				// values set matches nothing.
				filter = new QFilter("1", "!=", 1);
				if (biztype != null) {
					filter.or(new QFilter("biztype.id", "!=", biztype.getPkValue()));
				}
				if (invscheme != null) {
					filter.or(new QFilter("invscheme.id", "!=", invscheme.getPkValue()));
				}
				if (MDSUtils.isNotEmpty(transtype) && ("3".equals(billtype) || "4".equals(billtype))) {
					filter.or(new QFilter("transtype", "!=", transtype));
				}
			}
			// Filter-mode entries are joined with OR onto the first entry's filter (biztype=A OR
			// biztype=B); exclude-mode entries with AND, so a bill must differ from every entry.
			if (deliveryQFilter == null) {
				deliveryQFilter = filter;
			} else if ("3".equals(deliveryradiogroup)) {
				deliveryQFilter.and(filter);
			} else {
				deliveryQFilter.or(filter);
			}
		}
		if (deliveryQFilter != null) {
			filterList.add(deliveryQFilter);
		}
		return filterList;
	}
}
