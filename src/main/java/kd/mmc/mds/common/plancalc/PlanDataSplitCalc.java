/*
 * Rebuilds the detail rows of the demand data bill for a target version from the demand data of a
 * source version, splitting quantities with one of two reduce-group functions chosen by
 * operationKey. Source rows are read by a query whose field list is extended, through an alias
 * map, with calc fields missing from the fixed list. Those rows are reduced, then regrouped in an
 * AlgoX job that sums ffcqty per material, unit, org, date node and extra aliases, and stamps each
 * row with the target bill id and an entry id. One transaction then deletes the target's old
 * detail rows, batch-inserts the new ones with raw SQL, saves a sync log, transfers the data to
 * plan data and refreshes products.
 */
package kd.mmc.mds.common.plancalc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plancalc.algo.PlanDataSpiltMonthAvgReduceGroupFunction;
import kd.mmc.mds.common.plancalc.algo.PlanDataSplitMonth2WeekReduceGroupFunction;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.mservice.algox.AddEntryidMapFunction;

/**
 * 专用于将拆分后的数据写入需求数据
 */
public class PlanDataSplitCalc {

    public static final Log logger = LogFactory.getLog(PlanDataSplitCalc.class);

    /**
     * If no bill points to the target version, one is created and saved right away, outside the
     * transaction opened later in this method.
     */
    public void doSplit(long sourceVrdsId, long targetVrdsId, String operationKey){

        DynamicObject targetVrds = BusinessDataServiceHelper.loadSingleFromCache(targetVrdsId, "mds_vrds");
        DynamicObject targetPlan = BusinessDataServiceHelper.loadSingle("mds_data", createBillHeadSelected(),
                new QFilter[] { new QFilter("fcvrnnum", "=", targetVrds.getPkValue()) });
        if(targetPlan == null){
            targetPlan = createDestVrds(targetVrds);
        }

        // Maps calc field names to query aliases for the version type; only entries whose key is
        // in addFields are used below.
        Map<String, String> backFieldRelAlias =  PlanDataFieldsSetter.getBackFieldRelAlias(targetVrds.getString("vertype"));
        // 待计算的所有字段
        List<String> calcFields = PlanDataFieldsSetter.getCalcFields(targetVrds.getString("vertype"));
        // Matching is by plain field name, so if calc fields are "fcqty" and "x", only "x" ends up
        // in addFields.
        List<String> selectFieldsList = Arrays.asList(selectFields);
        // 数据集未包含的字段
        List<String> addFields = calcFields.stream().filter(f -> !selectFieldsList.contains(f))
                .collect(Collectors.toList());

        // 增广字段源字段 表名+字段名 as 别名
        List<String> extFields = backFieldRelAlias.entrySet().stream().filter(f -> addFields.contains(f.getKey()))
                .map(o -> " detailentity.".concat(o.getKey()).concat(" as ")
                        .concat(o.getValue()))
                .collect(Collectors.toList());

        // 增广字段别名
        List<String> extAlias = backFieldRelAlias.entrySet().stream().filter(f -> addFields.contains(f.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());

        QFilter qFilter = new QFilter("fcvrnnum", "=", sourceVrdsId);
        // The aliases fmaterialid, fbaseunitid, fprodorg, fdatenode and ffcqty are the names the
        // grouping and sum below refer to.
        String sql =
                "id,detailentity.materialid as fmaterialid,detailentity.baseunit as fbaseunitid,detailentity.datenode as fdatenode,detailentity.fcqty as ffcqty,detailentity.prodorg as fprodorg,detailentity.baseunit.precision as fprecision,detailentity.baseunit.precisionaccount as fprecisionaccount";
        // Each extension field is appended as "detailentity.<key> as <alias>"; a key "x" with
        // alias "fx" adds ", detailentity.x as fx".
        if (extFields != null && !extFields.isEmpty()) {
            String extFieldSql = String.join(",", extFields);
            sql = sql.concat(",").concat(extFieldSql);
        }
        DataSet sourceDataSet = QueryServiceHelper.queryDataSet("sourceVrdsData", "mds_data", sql,
                new QFilter[]{qFilter}, null);
        DataSet queryDataSet = sourceDataSet;
        // Only the exact key "avgspilt" picks the month-average function, which also receives the
        // target version and source id; any other key, including null, uses the month-to-week
        // function.
        if("avgspilt".equals(operationKey)){
            sourceDataSet = sourceDataSet.reduceGroup(new PlanDataSpiltMonthAvgReduceGroupFunction(sourceDataSet.getRowMeta(), targetVrds, sourceVrdsId));
        }else{
            sourceDataSet = sourceDataSet.reduceGroup(new PlanDataSplitMonth2WeekReduceGroupFunction(sourceDataSet.getRowMeta()));
        }

        JobSession session = AlgoX.createSession("SOPlandataSplitOpJobSession",
                "SOPlandataSplitOpJobSessionTitle");

        DataSetInput dataSetInput = new DataSetInput(sourceDataSet,sourceDataSet.getRowMeta());
        DataSetX dataSetX = session.fromInput(dataSetInput);

        // The group keys are the four fixed aliases followed by the extension aliases, so rows
        // that differ only in columns outside this list are merged and their quantities summed.
        List<String> fixedField = Arrays.asList("fmaterialid", "fbaseunitid", "fprodorg", "fdatenode");
        List<String> writeFields = new ArrayList<String>(16);
        writeFields.addAll(fixedField);
        writeFields.addAll(extAlias);

        Grouper grouper = dataSetX.groupBy(writeFields.toArray(new String[0]));

        dataSetX = grouper.sum("ffcqty");
        Field[] fields = {new Field( "fid", DataType.LongType), new Field( "fentryid", DataType.LongType)};
        // Every row gets fid set to the target bill id; fentryid starts at 0 and its name is
        // passed to AddEntryidMapFunction on the next step.
        Object[] objects = new Object[] {targetPlan.getLong("id"), 0L};

        dataSetX = dataSetX.addFields(fields, objects);

        dataSetX = dataSetX.map(new AddEntryidMapFunction(dataSetX.getRowMeta(),"fentryid"));

        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        // The output id is kept so the result can be read back from the session once it has been
        // committed.
        String outputId = output.getId();

        dataSetX.output(output);

        try {
            // Waits up to 30 minutes. Any exception is rethrown unchanged, so nothing reaches the
            // tables below.
            session.commit(30, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw e;
        } finally {
            sourceDataSet.close();
            queryDataSet.close();
        }

        DataSet dataSet = session.readDataSet(outputId);

        DBRoute dbRoute = DBRoute.of("scm");
        // The column list comes straight from the result's field names, so every output field must
        // exist as a column of t_mds_fcdatadtlent.
        String insertSql = buildInsertSql(dataSet.getRowMeta());

        // markRollback in the catch undoes the delete, the inserts and the saved log together, and
        // the exception is then rethrown.
        try (TXHandle txHandle = TX.required()) {
            try {
                logger.info("CalculateDataSetHandler-AlgoX开始清除后台表数据");
                // 清除原数据
                String clearSql = "delete from t_mds_fcdatadtlent where fid=?";
                // All existing detail rows of the target bill are removed first, so a rerun
                // replaces the rows instead of adding to them.
                DB.execute(dbRoute, clearSql, new Object[]{targetPlan.getLong("id")});
                logger.info("CalculateDataSetHandler-AlgoX清除后台表数据结束");
                logger.info("CalculateDataSetHandler-AlgoX开始插入后台表数据");
                // 将数据集输出写入后台表
                insertToFcdatatsentry(dbRoute, dataSet, insertSql);
                logger.info("CalculateDataSetHandler-AlgoX插入后台表数据结束");

                //写入需求数据
                DynamicObject version = targetVrds;
                DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
                // 记录日志
                objlog.set("version", version);
                objlog.set("direction", "B");
                objlog.set("status", "C");
                objlog.set("enable", 1);
                objlog.set("creator", RequestContext.get().getCurrUserId());
                objlog.set("createtime", Calendar.getInstance().getTime());
                SaveServiceHelper.save(new DynamicObject[]{objlog});
                // Runs only after the log has been saved, and receives the version number and the
                // log's primary key.
                PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"),objlog.getPkValue());
                Object vrdsid = version.getPkValue();
                //刷新生产物料
                DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] { new QFilter("fcvrnnum", "=", vrdsid) });
                // The refresh runs only when a plan data bill exists for the version; a failed
                // refresh is only logged and does not roll back.
                if(mds_plandata != null){
                    refreshProduct(new Long[]{mds_plandata.getLong("id")});
                }
            } catch (Exception e1) {
                txHandle.markRollback();
                throw e1;
            } finally {
                dataSet.close();
            }
        }
    }

    /**
     * The id is generated before saving, so the caller can use getLong("id") as fid straight away;
     * billno copies the version number and org copies its createorg.
     */
    private DynamicObject createDestVrds(DynamicObject vrds) {
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("mds_data");
        dest.set("id", ID.genLongId());
        dest.set("fcvrnnum", vrds);
        dest.set("billstatus", "A");
        dest.set("billno", vrds.get("number"));
        dest.set("org", vrds.get("createorg"));
        dest.set("creator", RequestContext.get().getCurrUserId());
        dest.set("createtime", new Date());
        dest.set("enablestatus", "A");
        dest.set("modifier", RequestContext.get().getCurrUserId());
        dest.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { dest });
        return dest;
    }

    private String createBillHeadSelected(){
        StringBuilder sql = new StringBuilder();
        sql.append("id,fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts,");
        sql.append("billstatus, enablestatus, modifytime,modifier ");
        return sql.toString();
    }

    /**
     * Calc fields not named here are pulled in through the alias map in doSplit.
     */
    private final String[] selectFields = { "id", "materialid", "datenode", "fcqty", "prodorg","baseunit", "precisionaccount", "precision" };

    /**
     * 刷新生产物料
     * */
    private void refreshProduct(Long[] ids) {
        // A null or empty array does nothing.
        if (ids != null && ids.length > 0) {
            OperationResult results = OperationServiceHelper.executeOperate("refreshproduct", "mds_plandata", ids,
                    this.getOperateOption());
            if (!results.isSuccess()) {
                logger.error(results.getMessage());
            }
        }
    }

    /**
     * 构建插入sql
     *
     * @param rowMeta 行数据
     * @return sql
     */
    private String buildInsertSql(RowMeta rowMeta) {
        // For fields a and b this yields "insert into t_mds_fcdatadtlent (a,b) values (?,?)".
        String sql = "insert into t_mds_fcdatadtlent (%s) values (%s)";
        StringBuilder fieldSql = new StringBuilder();
        StringBuilder paramsSql = new StringBuilder();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (fieldSql.length() > 0) {
                fieldSql.append(",");
                paramsSql.append(",");
            }
            // Columns use each field's name while the insert values are read by alias; both walk
            // the same field array, so the positions line up.
            fieldSql.append(field.getName());
            paramsSql.append("?");
        }
        return String.format(sql, fieldSql, paramsSql);
    }

    /**
     * 将数据集输出写入需求后台表
     */
    private void insertToFcdatatsentry(DBRoute dbRoute, DataSet dataSet, String insertSql) {
        RowMeta meta = dataSet.getRowMeta();
        Field[] fields = meta.getFields();
        // 批量sql大小设置为1w，根据实际情况
        List<Object[]> paramsList = new ArrayList<Object[]>(16);

        // Rows are sent in batches of 10000; 25000 rows go as 10000, 10000 and then the remaining
        // 5000 after the loop.
        for (Row row : dataSet) {
            List<Object> params = new ArrayList<Object>(16);

            for (Field field : fields) {
                params.add(row.get(field.getAlias()));
            }

            paramsList.add(params.toArray(new Object[0]));
            if (paramsList.size() >= 10000) {
                dBexecuteBatch(dbRoute, insertSql, paramsList);
                paramsList.clear();
            }
        }

        // Flushes the final partial batch, which is empty only when the row count is an exact
        // multiple of 10000.
        if (paramsList.size() > 0) {
            dBexecuteBatch(dbRoute, insertSql, paramsList);
        }

    }

    private void dBexecuteBatch(final DBRoute dbRoute, final String insertSql, final List<Object[]> paramsList) {
        DB.executeBatch(dbRoute, insertSql, paramsList);
    }


    /**
     * Every flag is passed as a string, and the same option object is built fresh for each refresh
     * call.
     */
    private OperateOption getOperateOption() {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("ishasright", "true");
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }
}
