/*
 * Writes the calculated result dataset into the target plan's detail table and syncs it onward. It
 * first counts the rows and checks the distinct date nodes. Then, in one transaction, it deletes
 * the plan's existing detail rows, batch-inserts the result rows, saves a sync log, converts the
 * data with PlanDataToFcDataTranUtil and runs refreshproduct on the version's mds_plandata record.
 * Any exception rolls the transaction back and is rethrown.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * 同步到目标版本
 * 
 *
 */
public class SycnCalcHandler extends AbstractCalcHandler {

    private static final Log logger = LogFactory.getLog(SycnCalcHandler.class);

    /**
     * Number of rows in the result dataset, counted before the insert and shown as the total in
     * progress messages.
     */
    private int count = 0;
    /**
     * Number of rows written so far; it is raised after each batch and reported in the final
     * message.
     */
    private int successCount = 0;

    private CalcContext ctx;

    @Override
    protected String getStepName() {
        String title = ResManager.loadKDString("同步到目标版本", "SycnCalcHandler_1", "mmc-mds-common");
        return title;
    }

    @Override
    public void handlerRequest(int step, CalcContext ctx) {
        this.ctx = ctx;

        DataSet dataSet = ctx.getResultDataSet();

        Set<Date> dateSet = new HashSet<>(256);

        // Iterates a copy, so the dataset itself can still be read by the insert loop.
        for (Row row : dataSet.copy()) {

            Date fdatenode = row.getDate("fdatenode");
            boolean flag = dateSet.add(fdatenode);
            // The check runs only when a date is new, so 150 distinct dates pass and the 151st
            // stops the run before anything is deleted.
            if (flag && dateSet.size() > 150) {
                throw new KDBizException(ResManager.loadKDString("分录时间节点超过150列。", "CalculateDataSetHandler_1", "mmc-mds-common"));
            }
            count++;
        }

        DBRoute dbRoute = DBRoute.of("scm");

        // Built from the result's row meta, so the result's field names must match columns of
        // t_mds_fcdatadtlent.
        String insertSql = buildInsertSql(dataSet.getRowMeta());

        //开启事务
        try (TXHandle txHandle = TX.required()) {
            try {
                // step1 需要先清除后台表数据
                logger.info("CalculateDataSetHandler-AlgoX开始清除后台表数据");
                // Removes the target plan's old detail rows, using the id set by the
                // create-target-plan step, so a rerun replaces rows instead of adding to them.
                String clearSql = "delete from t_mds_fcdatadtlent where fid=?";
                DB.execute(dbRoute, clearSql, new Object[] {ctx.getTargetPlanId()});
                logger.info("CalculateDataSetHandler-AlgoX清除后台表数据结束");

                //step2 插入后台表数据
                logger.info("CalculateDataSetHandler-AlgoX开始插入后台表数据");
                insertToFcdatatsentry(dbRoute, dataSet, insertSql);
                logger.info("CalculateDataSetHandler-AlgoX插入后台表数据结束");

                //step3 同步到前台表
                DynamicObject version = ctx.getTargetVrds();
                // Sync log for the target version, saved inside the same transaction before its
                // key is passed to the conversion call.
                DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
                objlog.set("version", version);
                objlog.set("direction", "B");
                objlog.set("status", "C");
                objlog.set("enable", 1);
                objlog.set("creator", RequestContext.get().getCurrUserId());
                objlog.set("createtime", Calendar.getInstance().getTime());
                SaveServiceHelper.save(new DynamicObject[] {objlog});
                PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), objlog.getPkValue());
                //step4 刷新匹配需求和供应
                Object vrdsid = version.getPkValue();
                DynamicObject mds_plandata =
                        BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] {new QFilter("fcvrnnum", "=", vrdsid)});
                // The refresh runs only when an mds_plandata record exists for the version.
                if (mds_plandata != null) {
                    refreshProduct(new Long[] {mds_plandata.getLong("id")});
                }
            } catch (Exception e) {
                // Marks the whole transaction for rollback, so the delete and the inserts are
                // undone together before the exception propagates.
                txHandle.markRollback();
                throw e;
            }

            String msg2 = ResManager.loadKDString("目标版本写入完成，共%1$s行，前台表同步完成。", "SycnCalcHandler_2", "mmc-mds-common");
            logInfo(String.format(msg2, successCount));
        }
    }

    /**
     * Builds one positional insert statement; for fields fid and fmaterialid it gives "insert into
     * t_mds_fcdatadtlent (fid,fmaterialid) values (?,?)". The column order matches the parameter
     * order because both walk getFields in the same order.
     */
    private static String buildInsertSql(RowMeta rowMeta) {
        String sql = "insert into t_mds_fcdatadtlent (%s) values (%s)";

        StringBuilder fieldSql = new StringBuilder();
        StringBuilder paramsSql = new StringBuilder();

        Field[] fields = rowMeta.getFields();
        for (Field field : fields) { // build sql
            if (fieldSql.length() > 0) {
                fieldSql.append(",");
                paramsSql.append(",");
            }
            fieldSql.append(field.getName());
            paramsSql.append("?");
        }

        return String.format(sql, fieldSql, paramsSql);
    }

    private void insertToFcdatatsentry(DBRoute dbRoute, DataSet dataSet, String insertSql) {
        RowMeta meta = dataSet.getRowMeta();
        Field[] fields = meta.getFields();

        List<Object[]> paramsList = new ArrayList<>(16);
        for (Row row : dataSet) {
            List<Object> params = new ArrayList<>(16);
            for (Field field : fields) {
                params.add(row.get(field.getAlias()));
            }
            paramsList.add(params.toArray(new Object[0]));

            // Rows are sent in batches of 10000; for 25000 rows that means two full batches here
            // and 5000 rows left for the call after the loop.
            if (paramsList.size() >= 10000) {
                dBexecuteBatch(dbRoute, insertSql, paramsList);
                paramsList.clear();
            }
        }

        // Sends the last partial batch; nothing is executed when the dataset is empty.
        if (paramsList.size() > 0) {
            dBexecuteBatch(dbRoute, insertSql, paramsList);
        }

    }

    private void dBexecuteBatch(DBRoute dbRoute, String insertSql, List<Object[]> paramsList) {
        DB.executeBatch(dbRoute, insertSql, paramsList);
        // Counts by list size, so successCount is the number of rows sent, not the number the
        // database reports as affected.
        successCount += paramsList.size();

        String msg = ResManager.loadKDString("共%1$s行明细，正在写入第%2$s行。", "SycnCalcHandler_3", "mmc-mds-common");
        // The progress message is logged with the current transaction suspended, so it is kept
        // apart from the insert transaction.
        try (TXHandle txHandle = TX.notSupported()) {
            logInfo(String.format(msg, count, successCount));
        }
    }
    /**
     * 刷新匹配需求和供应
     * 
     * @param ids ID
     */
    private void refreshProduct(Long[] ids) {
        //刷新匹配需求和供应。
        if (ids == null || ids.length <= 0) {
            return;
        }
        // A failed refresh is only logged and not thrown, so the sync transaction still commits.
        OperationResult results = OperationServiceHelper.executeOperate("refreshproduct", "mds_plandata", ids, getOperateOption());
        if (!results.isSuccess()) {
            logger.error(results.getMessage());
        }
    }
    
    /**
     * 操作参数：忽略警告、交互和校验，不启用工作流
     * 
     * @return 操作参数
     */
    private OperateOption getOperateOption() {
        // All values are passed as strings: WF is set to "false" and the others to "true".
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
