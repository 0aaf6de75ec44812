/*
 * Builds the source dataset for a plan calculation from a calc-set record. It loads the record,
 * picks the source id, and reads rows either through a delivery query or through a data-config
 * fetch. Rows are cut off at the outlook date and then reshaped by the record's process mode. The
 * rows are either moved into the current year, or summed per material and unit and spread over
 * period dates taken from the cycle settings or from a forecast event. The result becomes a
 * distributed DataSetX with day conversion, an id column and zero defaults for missing standard
 * long columns. The setters must run before loadData to take effect.
 * Each row also carries its base unit's precision (fprecision, fprecisionaccount; null for a unit
 * that is not stored).
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.plancalc.algo.PlanDataSplitReduceGroupFunction;
import kd.mmc.mds.common.plancalc.ext.MdsDataDeliveryFieldExt;
import kd.mmc.mds.common.plancalc.ext.MdsDataDeliveryFieldExtDefaultImpl;
import kd.mmc.mds.common.plancalc.ext.MdsDataDeliveryFieldExtStandardImpl;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.mservice.algox.DayTransformMapFunction;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

/**
 * 交付查询设置实现
 */
public class DeliveryQuerySetDataHandler implements LoadDataHandler {

    private final Log log = LogFactory.getLog(DeliveryQuerySetDataHandler.class);

    /**
     * 取数截止日期
     */
    private Date outlookDate;
    /**
     * Primary key and entity name of the calc-set record read at the start of loadData; the entity
     * name also decides which reference on that record holds the source id.
     */
    private Object id;
    private String entityName;

    /**
     * Only the value mrp_resource_dataconf_rgt switches loadData to the data-config fetch; this
     * default and any other value use the delivery query.
     */
    private String sourceEntityName = "mds_deliveryqueryset";

    /**
     * Raw select expressions appended only on the data-config path, so each should carry its own
     * alias; extAlias names those columns and is added to the grouping keys in modes 1 and 3.
     * Neither list may be null, since loadData calls isEmpty on both.
     */
    private List<String> extFields = new ArrayList<>(0);
    private List<String> extAlias = new ArrayList<>(0);

    // 标准 long类型字段别名
    private String[] longTypeStandardAlias = new String[]{"fprodorg", "fconfigid", "fplanscope",
        "fauxpropertyid", "fprojectid"};

    /**
     * Only stores its arguments; a null outlookDate means no upper date cut-off is applied.
     */
    public DeliveryQuerySetDataHandler(Object id, String entityName, Date outlookDate) {
        super();
        this.id = id;
        this.entityName = entityName;
        this.outlookDate = outlookDate;
    }

    @Override
    public DataSetX loadData(JobSession session) {
        DynamicObject calcSet = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
        Object sourcenameId = 0L;
        // Rolling-plan and S&OP calc schemes point at their source through sourcename, every other
        // entity through forecast; the chosen reference must be filled in on the record.
        if ("mds_rplancal".equals(entityName) || "mds_sopcalcscheme".equals(entityName)) {
            sourcenameId = calcSet.getDynamicObject("sourcename").getPkValue();
        } else {
            sourcenameId = calcSet.getDynamicObject("forecast").getPkValue();
        }

        DataSet dataSet = null;
        if ("mrp_resource_dataconf_rgt".equals(getSourceEntityName())) {
            dataSet = getDataSetByDataConfig(sourcenameId);
        } else {
            dataSet = getDataSetByDelivery(sourcenameId);
        }

        if (dataSet == null) {
            throw new KDBizException("query source data error.");
        }

        // If reading processmode fails, the error is only logged and the mode stays empty, which
        // skips all date reshaping below.
        String processMode = "";
        try {
            processMode = calcSet.getString("processmode");
        } catch (Exception ex) {
            log.error(ex);
        }

        // 输入日期 过滤掉大于输入日期的数据
        if (outlookDate != null) { // 需要考虑空日期的情况
            // Keeps rows dated on or before the outlook date, inclusive; rows with a null
            // fdatenode are dropped as well.
            dataSet = dataSet.filter(new FilterFunction() {

                @Override
                public boolean test(Row row) {
                    Date fdatenode = row.getDate("fdatenode");
                    return (fdatenode != null && fdatenode.compareTo(outlookDate) <= 0);
                }
            });
        }

        Calendar c = Calendar.getInstance();
        // Mode 0 keeps each row's month and day but replaces the year with the current one, so a
        // row dated March 15 of an earlier year becomes March 15 of this year; rows are not
        // summed.
        if ("0".equals(processMode)) {
            // 统一转为当年的日期 日期相加还可能出现闰年2.29 不考虑了
            dataSet = dataSet.updateField("fdatenode",
                "Date(" + c.get(Calendar.YEAR) + ",Month(fdatenode),Day(fdatenode))");

        } else if ("1".equals(processMode) || "3".equals(processMode)) {
            List<Date> periodDates = new ArrayList<>(16);

            // Mode 1 derives period start dates from the record's cycle, periods and fcstartdate;
            // an empty list is not rejected here.
            if ("1".equals(processMode)) {
                // 按版本周期参数生成周期的起止时间
                periodDates = getDates(calcSet, c);

            } else if ("3".equals(processMode)) {
                // 按事件定义的周期
                DynamicObject hisevent = calcSet.getDynamicObject("hisevent");
                DynamicObject fcevent = calcSet.getDynamicObject("fcevent");
                // Mode 3 needs both events: the history event limits which rows are kept, the
                // forecast event supplies the dates the totals are spread over.
                if (hisevent == null) {
                    throw new KDBizException(ResManager.loadKDString("历史事件未定义。", "DeliveryQuerySetDataHandler_0", "mmc-mds-common", new Object[0]));
                }
                if (fcevent == null) {
                    throw new KDBizException(ResManager.loadKDString("预测事件未定义。", "DeliveryQuerySetDataHandler_1", "mmc-mds-common", new Object[0]));
                }

                // 按照历史事件对历史数据做数据过滤
                dataSet = filterHisData(dataSet, hisevent);

                // 计算日期-从预测事件中取得
                fcevent = BusinessDataServiceHelper.loadSingle(fcevent.getPkValue(), "mds_event");
                // The forecast event is reloaded in full to read its dates; every date from its
                // start to its end becomes a period date, and an empty range is rejected.
                Date startdate = fcevent.getDate("startdate");
                Date enddate = fcevent.getDate("enddate");
                periodDates = DateUtil.getBetweenDates(startdate, enddate);
                if (periodDates.isEmpty()) {
                    throw new KDBizException(
                        ResManager.loadKDString("预测日期有误，请检查预测事件未定义。", "DeliveryQuerySetDataHandler_2", "mmc-mds-common", new Object[0]));
                }
            }

            final List<Date> dateList = periodDates;

            // 汇总
            List<String> groupByFields = new ArrayList<>();
            // Grouping keys are material, base unit and any extension aliases, so each combination
            // collapses to one row.
            groupByFields.add("fmaterialid");
            groupByFields.add("fbaseunitid");

            // 扩展汇总字段
            if (!extAlias.isEmpty()) {
                groupByFields.addAll(extAlias);
            }

            // Sums ffcqty and keeps the latest fdatenode per group, e.g. rows of 10 and 5 for the
            // same material and unit become one row of 15.
            dataSet = dataSet.groupBy(groupByFields.toArray(new String[0])).sum("ffcqty").max("fdatenode").finish();

            RowMeta rowMeta = dataSet.getRowMeta();

            // The grouped row meta and the full period list are handed to the split function,
            // which the reduce step then applies to the summed rows.
            PlanDataSplitReduceGroupFunction reduceGroupFunction = new PlanDataSplitReduceGroupFunction(rowMeta, null);
            reduceGroupFunction.setGlobalDateList(dateList);// 总计划周期日期
            dataSet = dataSet.reduceGroup(reduceGroupFunction);
        }

        // 基本单位精度，配额按它舍入
        DataSet units = QueryServiceHelper.queryDataSet("baseUnitPrecision", "bd_measureunits", "id,precision as fprecision,precisionaccount as fprecisionaccount", null, null);
        dataSet = dataSet.leftJoin(units).on("fbaseunitid", "id").select(dataSet.getRowMeta().getFieldNames(), new String[] {"fprecision", "fprecisionaccount"}).finish();

        DataSetInput dataSetInput = new DataSetInput(dataSet);
        // From here the data is a distributed DataSetX built from the in-memory DataSet, and
        // fdatenode is then passed through DayTransformMapFunction.
        DataSetX dataSetX = session.fromInput(dataSetInput);
        dataSetX =
            dataSetX.map(new DayTransformMapFunction(dataSetX.getRowMeta(), "fdatenode"));

        // 追加默认字段
        RowMeta rowMeta = dataSetX.getRowMeta();
        // Every row gets id 0. The check below uses the meta captured before this call and adds
        // each standard long alias with value 0 only if the source did not already supply it, so
        // later steps can rely on these columns.
        dataSetX = dataSetX.addFields(new Field[]{new Field("id", DataType.LongType)}, new Object[]{0L});
        for (String defaultField : longTypeStandardAlias) {
            if (rowMeta.getFieldIndex(defaultField, false) < 0) {
                dataSetX = dataSetX.addFields(new Field[]{new Field(defaultField, DataType.LongType)},
                    new Object[]{0L});
            }
        }

        return dataSetX;
    }

    /**
     * 取数逻辑-交付查询取数
     */
    private static DataSet getDataSetByDelivery(Object sourcenameId) {
        // The map is alias to source expression; each entry becomes "expression as alias", so the
        // result's columns are exactly the map's keys, in HashMap order.
        Map<String, String> mdsDataRelFn = setDeliveryFieldSetting();

        // 查询交付数据
        DeliveryQueryManger deliveryQueryManger = DeliveryQueryManger.create(sourcenameId);
        // queryDeliverySet is called with null, so no extra condition reaches the delivery query;
        // rows without a date node are removed after the select.
        DataSet dataSet = deliveryQueryManger.queryDeliverySet(null);
        String selectFields = mdsDataRelFn.entrySet().stream()
            .map(entry -> entry.getValue() + " as " + entry.getKey())
            .collect(Collectors.joining(","));

        dataSet = dataSet.select(selectFields)
            .filter("fdatenode is not null");
        return dataSet;
    }

    private DataSet getDataSetByDataConfig(Object sourceNameId) {
        // 取数逻辑-配置接收数据源单据取数
        DataSet dataSet = new DataFetcher().getDataSet((Long)sourceNameId);
        // Fixed mapping of the four columns every later step reads: material, base unit, date node
        // and quantity.
        Map<String, String> mdsDataFieldMap = new HashMap<>(8);
        mdsDataFieldMap.put("fmaterialid", "detailentity.materialid");
        mdsDataFieldMap.put("fbaseunitid", "detailentity.baseunit");
        mdsDataFieldMap.put("fdatenode", "detailentity.datenode");
        mdsDataFieldMap.put("ffcqty", "detailentity.fcqty");

        String selectFields = mdsDataFieldMap.entrySet().stream()
            .map(entry -> entry.getValue() + " as " + entry.getKey())
            .collect(Collectors.joining(","));
        // Extension expressions are joined verbatim after the fixed columns.
        if (!extFields.isEmpty()) {
            String selectExtFields = String.join(",", extFields);
            selectFields = String.join(",", selectFields, selectExtFields);
        }

        dataSet = dataSet.select(selectFields)
            .filter("fdatenode is not null");
        return dataSet;
    }

    /**
     * 设置交付取数字段映射
     */
    private static Map<String, String> setDeliveryFieldSetting() {
        // Both proxies target the same extension point with different fallback implementations.
        // Results are merged default first and standard second, so on a duplicate alias the
        // standard mapping wins.
        Map<String, String> mdsDataDelivery = new HashMap<String, String>(16);

        PluginProxy<MdsDataDeliveryFieldExt> pluginProxyStandard =
            PluginProxy.create(new MdsDataDeliveryFieldExtStandardImpl(),
                MdsDataDeliveryFieldExt.class,
                "MDS_PLANCALC_MDSDATADELIVERY_EXT", null);

        PluginProxy<MdsDataDeliveryFieldExt> pluginProxy = PluginProxy.create(new MdsDataDeliveryFieldExtDefaultImpl(),
            MdsDataDeliveryFieldExt.class,
            "MDS_PLANCALC_MDSDATADELIVERY_EXT", null);

        List<Map<String, String>> results =
            pluginProxy.callReplaceIfPresent(MdsDataDeliveryFieldExt::getMdsDataDeliveryExtMap);

        List<Map<String, String>> standardresults =
            pluginProxyStandard.callReplaceIfPresent(MdsDataDeliveryFieldExt::getMdsDataDeliveryExtMap);

        // Null result lists and null maps are skipped, so a plugin may contribute nothing.
        if (results != null && !results.isEmpty()) {
            for (Map<String, String> map : results) {
                if (map != null) {
                    mdsDataDelivery.putAll(map);
                }
            }
        }
        if (standardresults != null && !standardresults.isEmpty()) {
            for (Map<String, String> map : standardresults) {
                if (map != null) {
                    mdsDataDelivery.putAll(map);
                }
            }
        }

        return mdsDataDelivery;
    }

    /**
     * 过滤历史事件时间范围内的数据
     */
    private static DataSet filterHisData(DataSet dataSet, DynamicObject hisevent) {

        // Reloads the event to read its dates. The start bound is inclusive, and a missing start
        // date leaves the lower bound at 0; a missing end date leaves no upper bound. One day is
        // added to the end date so rows on the end date itself pass: an end date at midnight
        // admits rows up to just before the next midnight.
        hisevent = BusinessDataServiceHelper.loadSingle(hisevent.getPkValue(), "mds_event");
        Date hisstartdate = hisevent.getDate("startdate");
        Date hisenddate = hisevent.getDate("enddate");

        // 有可能只填写了开始日期或者结束日期，或者两者都有
        long hisstartTimeMillis = 0;
        if (hisstartdate != null) {
            hisstartTimeMillis = hisstartdate.getTime();
        }
        long hisendTimeMillis = Long.MAX_VALUE;
        if (hisenddate != null) {
            hisendTimeMillis = hisenddate.getTime();
            hisendTimeMillis += 24 * 60 * 60 * 1000;
        }

        // 匿名类中只能引用实际上为final的变量
        long finalHisstartTimeMillis = hisstartTimeMillis;
        long finalHisendTimeMillis = hisendTimeMillis;
        dataSet = dataSet.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // Rows without a date node never pass.
                Date fdatenode = row.getDate("fdatenode");
                if (fdatenode != null) {
                    long timeMillis = fdatenode.getTime();
                    return timeMillis >= finalHisstartTimeMillis
                        && timeMillis < finalHisendTimeMillis;
                }
                return false;
            }
        });
        return dataSet;
    }

    /**
     * 设置周期日期
     *
     * @param calcSet
     * @param c
     * @return 各周期的起始日期
     */
    private static List<Date> getDates(DynamicObject calcSet, Calendar c) {
        // Builds consecutive period start dates at midnight. Cycle 0 aligns the start to the
        // Monday of its week and steps by week; cycle 1 aligns to the month start and steps by
        // month; any other value keeps the date and steps by week. For example, cycle 1, periods 3
        // and a mid-May start give the first of May, June and July. Periods of 0 or less give an
        // empty list.
        String cycle = calcSet.getString("cycle");
        int periods = calcSet.getInt("periods"); // 周期
        Date fcstartdate = calcSet.getDate("fcstartdate");
        // c is the Calendar created in loadData, so a missing start date means the current moment.
        if (fcstartdate == null) {// 如果没有设置 预测起始日期 就取当天
            fcstartdate = c.getTime();
        }
        int calendarField = Calendar.WEEK_OF_YEAR;
        if ("0".equals(cycle)) {
            fcstartdate = DateUtil.getTheWeekStart(fcstartdate, Calendar.MONDAY);
        } else if ("1".equals(cycle)) {
            fcstartdate = DateUtil.getMonthOffset(fcstartdate, "Mbeg");
            calendarField = Calendar.MONTH;
        }

        Calendar startc = Calendar.getInstance();
        startc.setTime(fcstartdate);
        startc.set(Calendar.HOUR_OF_DAY, 0);
        startc.set(Calendar.MINUTE, 0);
        startc.set(Calendar.SECOND, 0);
        startc.set(Calendar.MILLISECOND, 0);
        List<Date> dateList = new ArrayList<>(16);
        for (int i = 0; i < periods; i++) {
            dateList.add(startc.getTime());
            startc.add(calendarField, 1);
        }
        return dateList;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public void setExtFields(List<String> extFields) {
        this.extFields = extFields;
    }

    public void setExtAlias(List<String> extAlias) {
        this.extAlias = extAlias;
    }
}
