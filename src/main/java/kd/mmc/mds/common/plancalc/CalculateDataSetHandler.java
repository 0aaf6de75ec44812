/*
 * Runs a plan calculation on the AlgoX engine and stores the summed quantities as detail rows of
 * the version's mds_data record. calculate loads the scheme and decides which extension fields
 * travel with each row. It builds a source DataSetX, moves date nodes into week or month buckets
 * by the target version's cycle type, and may group and apply quota. With changeWay "1" it also
 * unions the version's existing rows. writeToPreVersion then groups again, assigns entry ids and
 * commits the session. It either hands the result to ctx or replaces the rows in
 * t_mds_fcdatadtlent inside one transaction. For a split-control source this whole pipeline runs
 * once per split entry, each run with its own session and target version.
 */
package kd.mmc.mds.common.plancalc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.ext.MdsDataDeliveryFieldExt;
import kd.mmc.mds.common.plancalc.ext.MdsDataDeliveryFieldExtDefaultImpl;
import kd.mmc.mds.common.plancalc.ext.MdsDataRelFnFieldExt;
import kd.mmc.mds.common.plancalc.ext.MdsDataRelFnFieldExtDefaultImpl;
import kd.mmc.mds.common.plancalc.handler.CalcContext;
import kd.mmc.mds.common.plancalc.quota.QuotaDataHandler;
import kd.mmc.mds.common.plancalc.source.SourceDataSetBuilder;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.mservice.algox.AddEntryidMapFunction;
import kd.mmc.mds.mservice.algox.MonthTransformMapFunction;
import kd.mmc.mds.mservice.algox.WeekTransformMapFunction;

public class CalculateDataSetHandler {
    private final Log log = LogFactory.getLog(CalculateDataSetHandler.class);
    /**
     * Every delete and batch insert in this class goes through this "pur" route.
     */
    private final DBRoute pur = new DBRoute("pur");

    /**
     * Base columns the source query already reads; calc fields in this list are left out of
     * addFields so they are not joined a second time as extension fields.
     */
    private final String[] selectFields = {"id","materialid","datenode","fcqty","prodorg","baseunit","precisionaccount","precision"};
    /**
     * Shared switch for writeToPreVersion: when it is set, the committed result goes into the
     * context and nothing is written to the database.
     */
    private CalcContext ctx = null;

    public CalcContext getCtx() {
        return ctx;
    }

    public void setCtx(CalcContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 计算
     * @param id
     * @param entityName
     * @param changeWay 1:仅更新增加
     * @param isquota
     */
    public void calculate(Object id, String entityName,String changeWay,boolean isquota) {
        // Each branch below follows the same order: load the source, bucket the dates, then quota
        // grouping or projection, then the optional union, then the write. The write deletes every
        // detail row of the target mds_data before inserting, so the union is the only way earlier
        // rows survive.
        log.info("CalculateDataSetHandler-AlgoX计算开始");
        // 获取当前计划数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id,entityName);
        // 计划对象：物料、产品型号
        String planobject = dynamicObject.getString("predversion.planobject");
        // An empty plan object is treated as material, so the productmodel_p removal below applies
        // to it.
        if(planobject.isEmpty()){
            planobject = "material";
        }

        // AlgoX会话
        JobSession session = AlgoX.createSession("MdsCalculateJobSession", "MdsCalculateJobSessionTitle");
        // 查询来源数据
        log.info("CalculateDataSetHandler-AlgoX来源数据查询");
        // 卷滚的情况特殊处理，需要取绑定的场景计算字段
        String verType = "0"; //0:场景，1：滚动
        // verType selects the field sets from PlanDataFieldsSetter. sourceName names the scheme
        // property that points at the split-control record, and only the rolling and forecast
        // schemes set it.
        String sourceName = "";
        if("mds_rplancal".equals(entityName)){
            verType = "1";
            sourceName = "sourcename";
        }else if("mds_forecastcalplan".equals(entityName)){
            // 预测需求方案
            sourceName = "forecast";
        }else if ("mds_sopcalcscheme".equals(entityName)) {
            // SOP订单交付日期方案
            verType = "3";
        }
        // 获取表体需要有关联的字段
        Map<String, String> backFieldRelAlias = PlanDataFieldsSetter.getBackFieldRelAlias(verType);
        // 获取Mdsdata 字段
        List<String> calcFields = PlanDataFieldsSetter.getCalcFields(verType);

        // Both "material" and "A" count as the material plan object.
        if("material".equals(planobject) || "A".equals(planobject)){
            // 计划对象是物料时，去掉产品型号字段
            calcFields.remove("productmodel_p");
        }

        List<String> selectFieldsList = Arrays.asList(selectFields);
        // The same record is loaded again here only to read sourcetype.
        DynamicObject setDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id,entityName);
        String sourcetype = setDynamicObject.getString("sourcetype");
        // addFields holds the calc fields the base query lacks. For example, calcFields
        // [materialid, fcqty, x] gives addFields [x].
        List<String> addFields = calcFields.stream().filter(f->!selectFieldsList.contains(f)).collect(Collectors.toList());
        // For offset and delivery sources the helpers clear addFields and refill it from
        // plugin-supplied aliases, so the calc-field list above no longer counts.
        if("mds_setoffsetting".equals(sourcetype)){
            // 抵消设置拆分字段设置
            setoffFieldSetting(verType,addFields);
        }
        if("mds_deliveryqueryset".equals(sourcetype)){
            // 交付日期查询设置拆分字段设置
            setDeliveryFieldSetting(verType,addFields);
        }
        // 与FNAME关联的字段
        List<String> extFields = backFieldRelAlias.entrySet().stream().filter(f->addFields.contains(f.getKey())).map(o -> " detailentity." +o.getKey()+" as "+o.getValue())
            .collect(Collectors.toList());
        // extFields and extAlias come from the same entries under the same filter, so position i
        // of each refers to one field. extFields is the query fragment "detailentity.k as alias",
        // and extAlias is the column name carried through grouping and the insert.
        List<String> extAlias = backFieldRelAlias.entrySet().stream().filter(f->addFields.contains(f.getKey())).map(Map.Entry::getValue)
            .collect(Collectors.toList());
        // 拆分计划里会根据设置的来源版本，生成AlgoX数据sourcedataset,并在里面过滤出这个拆分分录中对应的来源版本的数据
        if("mds_splitcorl".equals(sourcetype)){
            // In the split branch extAlias starts out empty, so extension columns are not grouped,
            // selected or written, although extFields still goes to the source loader.
            extAlias = new ArrayList<>(1);
            DynamicObject sourcename = dynamicObject.getDynamicObject(sourceName);
            // The split-control record is found through the id of the scheme's source property,
            // and its entry rows drive the loop below.
            DynamicObject mds_splitcorl = BusinessDataServiceHelper.loadSingle(sourcename.getLong("id"), "mds_splitcorl");
            // 获取拆分来源方案的拆分分录
            DynamicObjectCollection entryentity = mds_splitcorl.getDynamicObjectCollection("entryentity");
            // Each split entry reloads the source in a new session, keeps only its own target
            // version's rows and writes them into that version's mds_data.
            for(DynamicObject row : entryentity){
                // 对每一行数据进行一个AlgoX去插入到数据中，目标版本不一样
                JobSession sessionSplit = AlgoX.createSession("MdsCalculateSplitJobSession", "MdsCalculateSplitJobSessionTitle");
                DataSetX dataSetX = SourceDataSetBuilder.load(sessionSplit, id, entityName,extFields,extAlias);
                // 根据拆分来源方案获取对应目标版本的数据,并过滤出来
                DynamicObject targetVersion = row.getDynamicObject("srcvrnnum");
                Long targetVersionId = targetVersion.getLong("id");
                // The source rows carry ftarget_version_id, and only rows matching this entry's
                // srcvrnnum pass the filter.
                dataSetX = dataSetX.filter("ftarget_version_id =" + targetVersionId);

                // The full target version is loaded because cytype and dayofweek may not be on the
                // reference object.
                targetVersion = BusinessDataServiceHelper.loadSingle(targetVersion.getPkValue(), targetVersion.getDynamicObjectType().getName());
                // 计算结果表数据ID
                DynamicObject mdsData = QueryServiceHelper.queryOne("mds_data", "id", new QFilter[] {new QFilter("fcvrnnum", "=", targetVersion.getPkValue())});
                // 正常不会出现
                if(mdsData == null){
                    // The write needs the mds_data id as fid, so a target version without an
                    // mds_data record stops the whole calculation.
                    throw new KDBizException(ResManager.loadKDString("目标版本对应数据为空。","CalculateDataSetHandler_0", "mmc-mds-common", new Object[0]));
                }
                // 对目标版本这部分按照当前时间粒度以及周次组装日期分组
                String cycletype = targetVersion.getString("cytype");
                // cytype "1" rewrites fdatenode to its week bucket and "3" to its month bucket,
                // and both mappers take dayofweek. Any other value keeps the dates as they are.
                if("1".equals(cycletype)){
                    // 按周汇总
                    String dayofweek = targetVersion.getString("dayofweek");
                    log.info("CalculateDataSetHandler-AlgoX周汇聚");
                    dataSetX =dataSetX.map(new WeekTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
                }else if("3".equals(cycletype)){
                    // 按月汇总
                    String dayofweek = targetVersion.getString("dayofweek");
                    log.info("CalculateDataSetHandler-AlgoX月汇聚");
                    dataSetX =dataSetX.map(new MonthTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
                }
                // 其他周期类型不做日期转换
                // 按照需要的字段进行分组，对数量求和
                if(isquota){
                    log.info("CalculateDataSetHandler-AlgoX配额");
                    // 执行配额逻辑
                    List<String> fixedQuotaField = Arrays.asList("fmaterialid","fbaseunitid","fprecision","fprecisionaccount","fdatenode");
                    List<String> quotaFields = new ArrayList<>(16);
                    quotaFields.addAll(fixedQuotaField);
                    quotaFields.addAll(extAlias);
                    // Grouping keeps only the group keys, the summed ffcqty and the largest id.
                    // fprodorg is lost here, so it is added back below with the constant 0L before
                    // the quota step.
                    Grouper grouper = dataSetX.groupBy(quotaFields.toArray(new String[0]));
                    dataSetX = grouper.sum("ffcqty")
                        .max("id");
                    // 补充fprodorg字段，先放0做占位
                    dataSetX = dataSetX.addFields(new Field[] {
                            new Field("fprodorg",DataType.LongType)},new Object[]{0L});

                    // 加载配额数据
                    DataSetX quoDataSetX = QuotaDataHandler.loadMaterialQuotaDataSetX(sessionSplit);
                    // The quota step receives the extension aliases so that they stay part of the
                    // row key.
                    dataSetX = QuotaDataHandler.calculateQuotaData(dataSetX, quoDataSetX, dynamicObject, extAlias);
                }else {
                    // 不考虑配额时，只取需要的字段即可，不做分组
                    List<String> fixedField = Arrays.asList("id","fmaterialid","fbaseunitid","fdatenode","ffcqty","fprodorg");
                    List<String> listField = new ArrayList<>(16);
                    listField.addAll(fixedField);
                    listField.addAll(extAlias);
                    // Without quota nothing is grouped here, because writeToPreVersion groups
                    // anyway. This column order matches the query in getPredversionDataSetX, which
                    // the union relies on.
                    dataSetX = dataSetX.select(listField.toArray(new String[0]));
                }
                // changeWay "1" adds the target version's current rows, so their quantities are
                // summed with the new ones instead of being replaced. They are read without
                // extension columns, as the rows of this branch carry none.
                if("1".equals(changeWay)){
                    // 加载计划版本数据并合并
                    log.info("CalculateDataSetHandler-AlgoX仅更新增加");
                    dataSetX = getPredversionDataSetX(sessionSplit, dataSetX, targetVersion,new ArrayList<>(1));
                }
                // 将数据写入到计划版本预测汇总的数据中
                writeToPreVersion(sessionSplit, dataSetX, mdsData.getLong("id"),extAlias);
            }
        }else{
            // Without split control there is one session, and the target version is the scheme's
            // own predversion.
            DataSetX dataSetX = SourceDataSetBuilder.load(session, id, entityName,extFields,extAlias);
            // 对目标版本这部分按照当前时间粒度以及周次组装日期分组
            DynamicObject targetVersion = dynamicObject.getDynamicObject("predversion");
            targetVersion = BusinessDataServiceHelper.loadSingle(targetVersion.getPkValue(), targetVersion.getDynamicObjectType().getName());
            // 计算结果表数据ID
            DynamicObject mdsData = QueryServiceHelper.queryOne("mds_data", "id", new QFilter[] {new QFilter("fcvrnnum", "=", targetVersion.getPkValue())});
            // 正常不会出现
            if(mdsData == null){
                throw new KDBizException(ResManager.loadKDString("目标版本对应数据为空。","CalculateDataSetHandler_0", "mmc-mds-common", new Object[0]));
            }
            // The cycle conversion, quota and union steps repeat the split branch for the single
            // target version.
            String cycletype = targetVersion.getString("cytype");
            if("1".equals(cycletype)){
                // 按周汇总
                String dayofweek = targetVersion.getString("dayofweek");
                log.info("CalculateDataSetHandler-AlgoX周汇聚");
                dataSetX =dataSetX.map(new WeekTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
            }else if("3".equals(cycletype)){
                // 按月汇总
                String dayofweek = targetVersion.getString("dayofweek");
                log.info("CalculateDataSetHandler-AlgoX月汇聚");
                dataSetX =dataSetX.map(new MonthTransformMapFunction(dataSetX.getRowMeta(), "fdatenode", dayofweek));
            }
            // 其他周期类型不做日期转换
            // 按照需要的字段进行分组，对数量求和
            if(isquota){
                log.info("CalculateDataSetHandler-AlgoX配额");
                // 执行配额逻辑
                List<String> fixedQuotaField = Arrays.asList("fmaterialid","fbaseunitid","fprecision","fprecisionaccount","fdatenode");
                List<String> quotaFields = new ArrayList<>(16);
                quotaFields.addAll(fixedQuotaField);
                quotaFields.addAll(extAlias);
                Grouper grouper = dataSetX.groupBy(quotaFields.toArray(new String[0]));
                dataSetX = grouper.sum("ffcqty")
                    .max("id");
                // 补充fprodorg字段，先放0做占位
                dataSetX = dataSetX.addFields(new Field[] {
                    new Field("fprodorg",DataType.LongType)},new Object[]{0L});

                // 加载配额数据
                DataSetX quoDataSetX = QuotaDataHandler.loadMaterialQuotaDataSetX(session);
                dataSetX = QuotaDataHandler.calculateQuotaData(dataSetX, quoDataSetX, dynamicObject, extAlias);
            }else {
                // 不考虑配额时，只取需要的字段即可，不做分组
                List<String> fixedField = Arrays.asList("id","fmaterialid","fbaseunitid","fdatenode","ffcqty","fprodorg");
                List<String> listField = new ArrayList<>(16);
                listField.addAll(fixedField);
                listField.addAll(extAlias);
                dataSetX = dataSetX.select(listField.toArray(new String[0]));
            }
            if("1".equals(changeWay)){
                // 加载计划版本数据并合并
                log.info("CalculateDataSetHandler-AlgoX仅更新增加");
                dataSetX = getPredversionDataSetX(session, dataSetX, targetVersion,extFields);
            }
            // 将数据写入到计划版本预测汇总的数据中
            writeToPreVersion(session, dataSetX, mdsData.getLong("id"),extAlias);
        }

        // Both branches end here; a failure in any split entry raises an exception and skips the
        // entries after it.
        log.info("CalculateDataSetHandler-AlgoX计算结束");
    }

    private void setoffFieldSetting(String verType, List<String> addFields) {
        // addFields is refilled in place, and the caller's list is what later limits extFields and
        // extAlias.
        addFields.clear();
        // 首先获取关系的关联字段
        Map<String, String> mdsDataRelFn = new HashMap<>(16);
        PluginProxy<MdsDataRelFnFieldExt> pluginProxy = PluginProxy.create(new MdsDataRelFnFieldExtDefaultImpl(), MdsDataRelFnFieldExt.class, "MDS_PLANCALC_MDSDATARELFN_EXT", null);
        // The plugin results may be null or hold null maps, and both are skipped; a later map
        // overwrites the same key from an earlier one.
        List<Map<String, String>> results = pluginProxy.callReplaceIfPresent(MdsDataRelFnFieldExt::getMdsDataRelFnExtMap);

        if (results != null && !results.isEmpty()) {
            for (Map<String, String> map : results) {
                if (map != null) {
                    mdsDataRelFn.putAll(map);
                }
            }
        }
        // 获取对应的字段
        Map<String, String> fieldRelAliasFields = PlanDataFieldsSetter.getBackFieldRelAlias(verType);
        // 行转列修改字段
        Map<String,String> extAliasRelFields = fieldRelAliasFields.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue,Map.Entry::getKey));
        // Only the keys of the plugin maps matter here: each key that is a known alias brings back
        // its field, and unknown keys are dropped.
        for (String alias : mdsDataRelFn.keySet()){
            String field = extAliasRelFields.get(alias);
            if(StringUtils.isNotEmpty(field)){
                addFields.add(field);
            }
        }
    }

    private void setDeliveryFieldSetting(String verType, List<String> addFields) {
        // This mirrors setoffFieldSetting, but uses the delivery extension point.
        addFields.clear();
        // 首先获取关系的关联字段
        Map<String, String> mdsDataDelivery = new HashMap<>(16);
        PluginProxy<MdsDataDeliveryFieldExt> pluginProxy = PluginProxy.create(new MdsDataDeliveryFieldExtDefaultImpl(), MdsDataDeliveryFieldExt.class, "MDS_PLANCALC_MDSDATADELIVERY_EXT", null);
        List<Map<String, String>> results = pluginProxy.callReplaceIfPresent(MdsDataDeliveryFieldExt::getMdsDataDeliveryExtMap);
        // 固定字段对应业务字段，硬编码
        Map<String, String> mdsDataFieldMap = new HashMap<>(16);
        mdsDataFieldMap.put("fmaterialid","materiel");
        mdsDataFieldMap.put("fbaseunitid","unit");
        mdsDataFieldMap.put("fdatenode","deliverydate");
        mdsDataFieldMap.put("ffcqty","qty");
        if (results != null && !results.isEmpty()) {
            for (Map<String, String> map : results) {
                if (map != null) {
                    mdsDataDelivery.putAll(map);
                }
            }
        }
        // 获取对应的字段
        Map<String, String> fieldDeliveryAliasFields = PlanDataFieldsSetter.getBackFieldRelAlias(verType);
        // 行转列修改字段
        Map<String,String> extAliasRelFields = fieldDeliveryAliasFields.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue,Map.Entry::getKey));
        for (String alias : mdsDataDelivery.keySet()){
            String field = extAliasRelFields.get(alias);
            // A delivery alias becomes an extension field only when it maps to a known field and
            // is not one of the four fixed columns.
            if(StringUtils.isNotEmpty(field) && !mdsDataFieldMap.containsKey(alias)){
                addFields.add(field);
            }
        }
    }

    /**
     * 将结果数据转换写入表
     * @param session
     * @param dataSetX
     * @param preVersionDataId
     * @param extAlias
     */
    public void writeToPreVersion(JobSession session,DataSetX dataSetX, Long preVersionDataId,List<String> extAlias){
        // Only the fixed keys, the extension aliases and the summed ffcqty survive the grouping;
        // id and the precision columns are dropped.
        log.info("CalculateDataSetHandler-AlgoX入库开始");
        // 按照fmaterialid、fbaseunitid、fprodorg、fdatenode及扩展字段分组，对ffcqty求和
        List<String> fixedField = Arrays.asList("fmaterialid","fbaseunitid","fprodorg","fdatenode");
        List<String> writeFields = new ArrayList<>(16);
        writeFields.addAll(fixedField);
        writeFields.addAll(extAlias);
        Grouper grouper = dataSetX.groupBy(writeFields.toArray(new String[0]));
        dataSetX = grouper.sum("ffcqty");
        // 添加fid 和 fentryid字段
        Field [] fields = {new Field("fid",DataType.LongType),new Field("fentryid",DataType.LongType)};
        Object [] objects = {preVersionDataId,0L};
        // fid links every detail row to the mds_data record. fentryid starts at 0 and is filled in
        // by the next map.
        dataSetX = dataSetX.addFields(fields,objects);
        // 生成分录主键fentryid
        dataSetX = dataSetX.map(new AddEntryidMapFunction(dataSetX.getRowMeta(),"fentryid"));
        // 将分组好的数据写入到输出（临时）表中
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String outputId = output.getId();
        // The output is only registered here; the data exists only after the session commits and
        // is then read back through outputId.
        dataSetX.output(output);

        try {
            // The commit runs the whole AlgoX job and waits up to 30 minutes; any failure is
            // passed on to the caller.
            session.commit(30, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw e;
        }
        DataSet dataSet = session.readDataSet(outputId);
        // With a context set, the caller gets the result dataset and no column limit or database
        // write applies.
        if(ctx != null){
            ctx.setResultDataSet(dataSet);
            return;
        }

        // 统计不同时间节点的数量，超过150列则报错
        int columnSize = dataSet.copy().count("fdatenode", true);
        if (columnSize > 150) {
            dataSet.close();
            throw new KDBizException(ResManager.loadKDString("分录时间节点超过150列。", "CalculateDataSetHandler_1", "mmc-mds-common", new Object[0]));
        }
        // 构建Insert Into语句
        String insertSql = buildInsertSql(dataSet.getRowMeta());

        // 开启事务
        try (TXHandle txHandle = TX.required()) {
            try {
                // The delete and the inserts share one transaction. Any Throwable marks a
                // rollback, so the previous rows of this fid stay in place.
                log.info("CalculateDataSetHandler-AlgoX开始清除后台表数据");

                // 删除语句
                String clearSql = "delete from t_mds_fcdatadtlent where fid=?";
                // Every existing detail row of this mds_data record is removed first, which makes
                // the write a full replacement.
                DB.execute(pur, clearSql, new Object[]{preVersionDataId});
                log.info("CalculateDataSetHandler-AlgoX清除后台表数据结束");
                log.info("CalculateDataSetHandler-AlgoX开始插入后台表数据");
                // 入库
                insertToFcdatatsentry(dataSet, insertSql);
                log.info("CalculateDataSetHandler-AlgoX插入后台表数据结束");
            } catch (Throwable e1) {
                // 回滚事务
                txHandle.markRollback();
                throw e1;
            } finally {
                dataSet.close();
            }
        }
    }

    /**
     * 获取需要合并的数据集
     * 查询当前计划版本数据，与计算结果数据集合并
     * @param session
     * @param dataSetX
     * @param dynamicObject 目标版本
     * @param extFields
     * @return
     */
    public DataSetX getPredversionDataSetX(JobSession session,DataSetX dataSetX,DynamicObject dynamicObject,List<String> extFields){
        // The rows of the version being written: the scheme's predversion, or a split entry's target.
        Object predversionId = dynamicObject.getPkValue();
        // 过滤等于当前计划版本的数据
        QFilter qFilterPre = new QFilter("fcvrnnum","=",predversionId);
        // Rows with material 0 or no date node are skipped because they cannot form a valid group
        // key.
        qFilterPre.and(new QFilter("detailentity.materialid","!=", 0L));
        qFilterPre.and(new QFilter("detailentity.datenode","is not null", null));
        // The aliases match the pipeline's column names; id is read first so the layout lines up
        // with the non-quota projection.
        String sql = "id,detailentity.materialid as fmaterialid,detailentity.baseunit as fbaseunitid,detailentity.datenode as fdatenode,detailentity.fcqty as ffcqty,detailentity.prodorg as fprodorg";
        if(extFields != null && !extFields.isEmpty()) {
            // Extension fragments are appended in extFields order, which keeps them aligned with
            // extAlias.
            String extFieldSql = String.join(",", extFields);
            sql = sql.concat(",").concat(extFieldSql);
        }
        DataSet predversionDataSet = QueryServiceHelper.queryDataSet("predversionData", "mds_data", sql,
                new QFilter[] {qFilterPre},null);
        DataSetInput dataSetInput = new DataSetInput(predversionDataSet, predversionDataSet.getRowMeta());
        // The read DataSet is wrapped as input of the given session so it can be unioned inside
        // the same job.
        DataSetX predversionDatasetx = session.fromInput(dataSetInput);
        // The union is positional, so both sides need the same column count and types in the same
        // order.
        dataSetX = predversionDatasetx.union(dataSetX);
        return dataSetX;
    }

    /**
     * A row meta with fields fid and fentryid gives "insert into t_mds_fcdatadtlent (fid,fentryid)
     * values (?,?)".
     */
    private static String buildInsertSql(RowMeta rowMeta) {
        String sql = "insert into t_mds_fcdatadtlent (%s) values (%s)";
        StringBuilder fieldSql = new StringBuilder();
        StringBuilder paramsSql = new StringBuilder();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (fieldSql.length() > 0){
                fieldSql.append(",");
                paramsSql.append(",");
            }
            fieldSql.append(field.getName());
            paramsSql.append("?");
        }
        return String.format(sql, fieldSql, paramsSql);
    }

    private void insertToFcdatatsentry(DataSet dataSet, String insertSql) {
        RowMeta meta = dataSet.getRowMeta();
        Field[] fields = meta.getFields();
        List<Object[]> paramsList = new ArrayList<>(16);
        // Values are read by each field's alias, in the same order as the field names in the
        // insert statement.
        for (Row row : dataSet) {
            List<Object> params = new ArrayList<>(16);
            for (Field field : fields) {
                params.add(row.get(field.getAlias()));
            }
            paramsList.add(params.toArray(new Object[0]));
            // 每1万次提交一次
            if (paramsList.size()>=10000){
                dBexecuteBatch(pur, insertSql, paramsList);
                paramsList.clear();
            }
        }
        // 提交剩余的语句
        if (paramsList.size() > 0) {
            DB.executeBatch(pur, insertSql, paramsList);
        }
    }

    private void dBexecuteBatch(DBRoute pur, String insertSql, List<Object[]> paramsList) {
        // A plain delegate to DB.executeBatch on the route passed in.
        DB.executeBatch(pur, insertSql, paramsList);
    }
}
