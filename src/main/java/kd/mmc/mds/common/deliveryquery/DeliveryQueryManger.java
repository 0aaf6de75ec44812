/*
 * Turns a delivery query scheme record into one merged dataset of delivery rows. A factory loads
 * the scheme and builds one mapper per enabled data-source entry. Each mapper holds the entity to
 * query, its filters, a map from output field to source expression, and a quantity percentage.
 * queryDeliverySet runs one ORM query per mapper with the same output columns and scales the
 * quantity. It then merges all results in an AlgoX job session, tags each row with the scheme id,
 * and reads the merged output back.
 */
package kd.mmc.mds.common.deliveryquery;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.deliveryquery.algo.CalQtyByProptMapFunction;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillConst;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillMapper;

public class DeliveryQueryManger {

	/**
	 * Primary key of the scheme. It is written into the deliveryqueryset column of every output
	 * row.
	 */
	Object setId;

	DynamicObject setObj;

	/**
	 * One mapper per enabled source entry whose resource is set; the whole list has passed
	 * checkDeliveryQuerySet before a factory returns.
	 */
	List<DeliveryBillMapper> billMappers;

	/**
	 * Private, so every instance goes through a factory and has validated mappers.
	 */
	private DeliveryQueryManger() {
	};

	/**
	 * A null id fails at once; if the cache lookup finds nothing, createByDynamicObject rejects
	 * the null object.
	 */
	public static DeliveryQueryManger create(Object setId) throws KDBizException {
		if (setId == null) {
			throw new KDBizException(ResManager.loadKDString("发货查询方案版本为空。", "DeliveryQueryManger_0", "mmc-mds-common", new Object[0]));
		}
		DynamicObject setObj = BusinessDataServiceHelper.loadSingleFromCache(setId, "mds_deliveryqueryset");
		return createByDynamicObject(setObj);
	}

	public static DeliveryQueryManger createByDynamicObject(DynamicObject setObj) throws KDBizException {
		if (setObj == null) {
			throw new KDBizException(ResManager.loadKDString("发货查询方案为空。", "DeliveryQueryManger_1", "mmc-mds-common", new Object[0]));
		}
		DeliveryQueryManger manger = new DeliveryQueryManger();
		manger.setObj = setObj;
		// setId must be set before buildDeliveryBillMappers, because that method stamps it on
		// every mapper.
		manger.setId = setObj.getPkValue();
		manger.billMappers = manger.buildDeliveryBillMappers();
		StringBuilder errMsg = new StringBuilder();
		// The validator appends its messages to errMsg, which becomes the exception text when the
		// check fails.
		if (!DeliveryQueryValidationUtil.checkDeliveryQuerySet(manger.billMappers, errMsg)) {
			throw new KDBizException(errMsg.toString());
		}
		return manger;
	}

	private ORM orm = ORM.create();

	/**
	 * 构建发货单单据查询器集合
	 */
	private List<DeliveryBillMapper> buildDeliveryBillMappers() {
		// The object given to createByDynamicObject is used as it is, edited or not yet saved;
		// only a missing one is loaded from the cache by id.
		if (this.setObj == null) {
			this.setObj = BusinessDataServiceHelper.loadSingleFromCache(setId, "mds_deliveryqueryset");
		}

		if (this.setObj == null) {
			throw new KDBizException(ResManager.loadKDString("发货查询方案未找到，请检查配置。", "DeliveryQueryManger_2", "mmc-mds-common", new Object[0]));
		}
		DynamicObjectCollection resourceentry = setObj.getDynamicObjectCollection("resourceentry");

		if (resourceentry == null) {
			throw new KDBizException(ResManager.loadKDString("“发货查询方案”无发货数据源，请检查配置。", "DeliveryQueryManger_3", "mmc-mds-common", new Object[0]));
		}

		// Only entries with use checked take part; an empty result is rejected below.
		List<DynamicObject> useResourceentry = resourceentry.stream().filter(s -> s.getBoolean("use"))
				.collect(Collectors.toList());

		if (useResourceentry.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("“发货查询方案”发货数据源未启用，请检查配置。", "DeliveryQueryManger_4", "mmc-mds-common", new Object[0]));
		}

		List<DeliveryBillMapper> mappers = new LinkedList<>();
		for (DynamicObject entry : useResourceentry) {
			DynamicObject source = entry.getDynamicObject("resource");
			if (source != null) {
				DeliveryBillMapper mapper = buildDeliveryBillMapper(entry);
				mapper.setDeliveryquerysetId(setId);
				mappers.add(mapper);
			}
		}
		return mappers;
	}

	/**
	 * 构建发货单单据查询器，将单个发货数据源分录中的配置解析出来
	 * 
	 * @param entry
	 */
	private DeliveryBillMapper buildDeliveryBillMapper(DynamicObject entry) {
		DeliveryBillMapper mapper = new DeliveryBillMapper();

		DynamicObject source = entry.getDynamicObject("resource");
		String deliverytype = entry.getString("deliverytype"); // 发货类型
		BigDecimal propt = entry.getBigDecimal("propt");

		// The entry holds only a reference, so the full data-source config is loaded to reach its
		// filter and field-transfer settings.
		source = BusinessDataServiceHelper.loadSingleFromCache(source.getPkValue(), "mrp_resource_dataconf_rgt");

		DynamicObject billfieldtransfer = source.getDynamicObject("billfieldtransfer");// 字段转换
		billfieldtransfer = BusinessDataServiceHelper.loadSingleFromCache(billfieldtransfer.getPkValue(),
				"mrp_billfieldtransfer");
		DynamicObjectCollection entryentity = billfieldtransfer.getDynamicObjectCollection("entryentity");

		String filter = source.getString("filter_tag"); // 单据过滤条件
		String entryFilter = entry.getString("datafs_tag"); // 单据分录过滤条件

		String sourceNumber = source.getString("number"); // 业务对象 单据标识
		String sourceName = source.getString("name"); // 业务对象名称 单据名

		String entityNumber = billfieldtransfer.getDynamicObject("srcbill").getString("number");// 订单实体
		Object srcbillId = billfieldtransfer.getDynamicObject("srcbill").getPkValue();// 订单实体
		Map<String, String> destRelSrcMap = new HashMap<>(16);
		Map<String, String> destRelConvertTypeMap = new HashMap<>(16);
		for (DynamicObject fieldConf : entryentity) {
			String sourcefieldflag = fieldConf.getString("sourcefieldflag");
			String destfieldflag = fieldConf.getString("destfieldflag");
			String converttype = fieldConf.getString("converttype"); // 转换类型
			String calculateexc = fieldConf.getString("calculateexc"); // 计算公式
			// Type "0" maps the destination field straight to a source field path; any other type
			// puts the calculation expression into the select list instead.
			if ("0".equals(converttype)) {
				destRelSrcMap.put(destfieldflag, sourcefieldflag);
			} else {
				destRelSrcMap.put(destfieldflag, calculateexc);
			}
			destRelConvertTypeMap.put(destfieldflag, converttype);
		}
		String materialSrc = destRelSrcMap.get("materiel");
		String baseunitSrc = destRelSrcMap.get("unit");
		if (baseunitSrc == null && materialSrc != null) {
			// For example, material mapped to "material" and no unit mapping gives unit
			// "material.baseunit".
			destRelSrcMap.put("unit", materialSrc + ".baseunit"); // 如果字段映射时未映射基本单位，则强制设置为物料.基本单位
		}
		mapper.setSourceNumber(sourceNumber);
		mapper.setSourceName(sourceName);
		mapper.setDestRelSrcMap(destRelSrcMap);
		mapper.setDestRelConvertTypeMap(destRelConvertTypeMap);
		mapper.setFilters_tag(filter);
		mapper.setEntryfilters_tag(entryFilter);
		mapper.setEntityNumber(entityNumber);
		mapper.setDeliverytype(deliverytype);
		mapper.setBilltype(srcbillId);
		mapper.setPropt(propt);
		return mapper;
	}

	/**
	 * 查询发货数据，返回跨源dataset
	 * 
	 * @param materialIds
	 */
	public DataSet queryDeliverySet(Set<Long> materialIds) {
		JobSession session = AlgoX.createSession("DeliveryQueryManger", "DeliveryQueryManger");

		List<DataSetInput> dataSetInputs = new LinkedList<>();
		for (DeliveryBillMapper mapper : billMappers) {
			String entityNumber = mapper.getEntityNumber();

			String filters_tag = mapper.getFilters_tag();
			String entryFilters_tag = mapper.getEntryfilters_tag(); // 行过滤

			Object billtype = mapper.getBilltype();
			String deliverytype = mapper.getDeliverytype();
			BigDecimal propt = mapper.getPropt();

			Map<String, String> destRelSrcMap = mapper.getDestRelSrcMap(); // 映射字段
			// 分录过滤
			QFilter entryFilters = buildEntryFilter(entryFilters_tag, entityNumber);
			// 基础过滤
			QFilter filters = buildFilter(filters_tag, entityNumber);
			// 拼select
			String selectFields = buildSelect(destRelSrcMap);

			// 物料过滤
			QFilter materialFilters;
			// A null set means every material: rows only need a non-null material. A given set
			// restricts rows to those ids.
			if (materialIds != null) {
				String materialSrc = destRelSrcMap.get("materiel");
				materialFilters = new QFilter(materialSrc, "in", materialIds);
			} else {
				String materialSrc = destRelSrcMap.get("materiel");
				materialFilters = new QFilter(materialSrc, "is not null", null);
			}

			// The return value of and() is not kept, so the material and entry conditions rely on
			// and() extending filters itself.
			if (filters != null) {
				filters.and(materialFilters);
			} else {
				filters = materialFilters;
			}

			if (entryFilters != null) {
				filters.and(entryFilters);
			}
			DataSet dataSet = queryEntityDataSet(entityNumber, filters, selectFields);
			// Both values are added as quoted string constants, so every row of this source
			// carries its bill type id and delivery type.
			dataSet = dataSet.addFields(new String[] { "'" + billtype + "'", "'" + deliverytype + "'" },
					new String[] { "billtype", "deliverytype" });

			// propt is a percentage. For example, 80 gives a factor of 0.8 for the qty column.
			// Dividing by 100 always ends, so divide() without a scale cannot throw for
			// non-terminating results.
			dataSet = dataSet.map(new CalQtyByProptMapFunction(dataSet.getRowMeta(), "qty", propt.divide(new BigDecimal(100))));
			dataSetInputs.add(new DataSetInput(dataSet));
		}

		// The inputs are combined as one AlgoX input. This works because buildSelect gives every
		// source the same aliased column set.
		DataSetX dataSetX = session.fromInput(dataSetInputs.toArray(new DataSetInput[0]));

		Field rundateField = new Field("rundate", DataType.DateType);
		Field deliveryquerysetField = new Field("deliveryqueryset", DataType.LongType);
		// rundate is added empty, and deliveryqueryset holds this scheme's id for every row.
		dataSetX = dataSetX.addFields(new Field[] { rundateField, deliveryquerysetField },
				new Object[] { null, setId });

		// The output id is kept so the result can be read back after the job commits.
		DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
		String outputId = output.getId();
		dataSetX.output(output);

		try {
			// Blocks until the job finishes or ten minutes pass; any failure is rethrown
			// unchanged.
			session.commit(10, TimeUnit.MINUTES);
		} catch (Exception e) {
			throw e;
		}
		DataSet dataset = session.readDataSet(outputId);

		return dataset;
	}

	/**
	 * 从实体上查询
	 */
	private DataSet queryEntityDataSet(String entityNumber, QFilter filters, String selectFields) {
		// All branch queries share the one ORM instance and the same algo key.
		return orm.queryDataSet("DeliveryQueryHelper", entityNumber, selectFields, new QFilter[] { filters });
	}

	/**
	 * 实现默认全部的物料
	 */
	public DataSet queryDeliverySet() {
		// Passing null selects every row whose mapped material is not null.
		return queryDeliverySet(null);
	}

	/**
	 * 构建查询字段
	 * 
	 * @param destRelSrcMap
	 */
	private String buildSelect(Map<String, String> destRelSrcMap) {
		// Every field in selectFieldSet is always selected, in that set's iteration order. A field
		// with no mapping is written as "null as field". For example, materiel mapped to
		// "material" gives "material as materiel".
		Set<String> requiredSet = DeliveryBillConst.selectFieldSet;

		StringBuilder buildSelectprop = new StringBuilder();
		for (String field : requiredSet) {
			if (buildSelectprop.length() > 0) {
				buildSelectprop.append(" , ");
			}
			String sourcefieldflag = destRelSrcMap.get(field);
			buildSelectprop.append(sourcefieldflag).append(" as ").append(field).append(" ");
		}
		return buildSelectprop.toString();
	}

	/**
	 * 构建基本查询，附带数据权限
	 * 
	 * @param filter
	 * @param entityNumber
	 */
	private QFilter buildFilter(String filter, String entityNumber) {
		FilterCondition filterCondition = new FilterCondition();
		// A blank string leaves an empty condition, so only what the builder adds itself remains.
		// Otherwise the stored JSON is parsed.
		if (!StringUtils.isBlank(filter)) {
			filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
		}

		// The raw filter string is also kept on the condition alongside its parsed form.
		filterCondition.setFilter(filter);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);

		FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		QFilter filters = fb.getQFilter();

		return filters;
	}

	/**
	 * 构建分录过滤条件
	 * 
	 * @param filter
	 * @param entityNumber
	 */
	private QFilter buildEntryFilter(String filter, String entityNumber) {
		// A blank entry filter yields null, and queryDeliverySet then adds no entry condition.
		if (!StringUtils.isNotBlank(filter)) {
			return null;
		}
		// The entry filter is stored as a CRCondition in JSON, and only its inner filter condition
		// is applied to the entity.
		CRCondition crCondition = SerializationUtils.fromJsonString(filter, CRCondition.class);
		FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
				crCondition.getFilterCondition());
		fb.buildFilter();
		return fb.getQFilter();
	}

}
