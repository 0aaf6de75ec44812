/*
 * Makes sure an mds_data plan record exists for the target version held on the context, and
 * creates and saves one when the lookup finds none. In both cases the record's id is stored on the
 * context as the target plan id, which the sync step later uses to delete detail rows.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;

/**
 * 创建目标计划
 * 
 *
 */
public class CrateTargetPlanHandler extends AbstractCalcHandler {

    @Override
    protected String getStepName() {
        String title = ResManager.loadKDString("创建目标计划", "CrateTargetPlanHandler_1", "mmc-mds-common");
        return title;
    }

    @Override
    public void handlerRequest(int step, CalcContext ctx) {

        DynamicObject targetVrds = ctx.getTargetVrds();
        // 创建目标计划 mds_data
        DynamicObject targetPlan = BusinessDataServiceHelper.loadSingle("mds_data", createBillHeadSelected(),
                new QFilter[] {new QFilter("fcvrnnum", "=", targetVrds.getPkValue())});
        // The lookup matches fcvrnnum against the target version's key, so a rerun for the same
        // version reuses the existing plan and only logs that the step was skipped.
        if (targetPlan == null) {
            // 数据库不存在则新建
            targetPlan = createDestVrds(ctx.getLogger().getRunLog(), targetVrds);
            String msg = ResManager.loadKDString("创建成功。", "CrateTargetPlanHandler_2", "mmc-mds-common");
            logInfo(msg);
        } else {
            String msg = ResManager.loadKDString("目标计划已存在，跳过该步骤。", "CrateTargetPlanHandler_3", "mmc-mds-common");
            logInfo(msg);
        }
        // Both branches leave targetPlan non-null, so this id is always set.
        ctx.setTargetPlanId(targetPlan.getLong("id"));
    }

    /**
     * 创建计划
     * 
     * @param runLog 运行日志
     * @param vrds 目标版本
     * @return mds_data
     */
    private DynamicObject createDestVrds(DynamicObject runLog, DynamicObject vrds) {
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("mds_data");
        // The id is generated before the save, so the returned object carries its key without
        // being reloaded.
        dest.set("id", ID.genLongId());
        dest.set("fcvrnnum", vrds);
        dest.set("billstatus", "A");
        // The bill number and org come from the target version's number and creating org, while
        // the creator and modifier come from the run log.
        dest.set("billno", vrds.get("number"));
        dest.set("org", vrds.get("createorg"));
        dest.set("creator", runLog.get("creator"));
        dest.set("createtime", new Date());
        dest.set("enablestatus", "A");
        dest.set("modifier", runLog.get("modifier"));
        dest.set("modifytime", new Date());
        // The save happens here, so the plan exists in the database before the later steps run.
        SaveServiceHelper.save(new DynamicObject[] {dest});

        return dest;
    }

    /**
     * Field list for the lookup; only id is read from the result.
     */
    private String createBillHeadSelected() {
        StringBuilder sql = new StringBuilder();
        sql.append("id,fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts,");
        sql.append("billstatus, enablestatus, modifytime,modifier ");
        return sql.toString();
    }
    

}
