/*
 * Checks the target version in the calculation context before the calculation runs, and writes the
 * result to the step log. handlerRequest copies the context and its check-status flag into fields.
 * validateTargetStatus then tests the version itself and the first mds_data record linked to it,
 * stops at the first rule that fails and appends that rule's message to a shared buffer. The
 * outcome goes to logError or logInfo and nothing is thrown, so a failed check shows up only as a
 * log entry.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 验证数据
 *
 * <p>
 *     验证待版数据。如目标计划已失效、目标计划已禁用等
 * </p>
 *
 */
public class ValidateCalcHandler extends AbstractCalcHandler {

    /**
     * Refreshed from the context on every request; when true, a linked plan whose billstatus is
     * "A" also fails validation.
     */
    private boolean needCheckStatus = false;

    private CalcContext ctx;

    @Override
    protected String getStepName() {
        String title = ResManager.loadKDString("验证数据", "ValidateCalcHandler_1",
                "mmc-mds-common", new Object[0]);
        return title;
    }

    @Override
    public void handlerRequest(int step, CalcContext ctx) {
        this.ctx = ctx;
        this.needCheckStatus = this.ctx.isNeedCheckStatus();

        StringBuilder errMsg = new StringBuilder();
        // errMsg never holds more than one message, because validateTargetStatus returns on the
        // first failure.
        boolean validate = validateTargetStatus(this.ctx.getTargetVrds(), errMsg);
        if (!validate) {
            logError(errMsg.toString());
        } else {
            String title = ResManager.loadKDString("数据校验成功。",
                    "ValidateCalcHandler_2", "mmc-mds-common", new Object[0]);
            logInfo(title);
        }
    }

    private boolean validateTargetStatus(DynamicObject vrds, StringBuilder errMsg) {
        Date losedate = vrds.getDate("losedate");
        // A null lose date means the version never expires; otherwise DateUtil.comp, compared
        // against the current moment, decides whether it has lapsed.
        if (losedate != null && !DateUtil.comp(losedate, new Date())) {
            errMsg.append(String.format(ResManager.loadKDString("版本“%s”已失效。",
                    "BaseCalcRunningTask_24", "mmc-mds-formplugin",
                    new Object[0]), vrds.getString("name")));
            return false;
        }

        if ("0".equals(vrds.getString("enable"))) {
            errMsg.append(String.format(ResManager.loadKDString("版本“%s”已被禁用。",
                    "BaseCalcRunningTask_25", "mmc-mds-formplugin",
                    new Object[0]), vrds.getString("name")));
            return false;
        }
        boolean right=true;
        Object pkValue = vrds.getPkValue();
        QFilter versionFilter = new QFilter("fcvrnnum", "=", pkValue);
        // Only one mds_data row is read for this version through fcvrnnum; if there is none, all
        // plan checks are skipped and the version passes.
        DynamicObject dataIn = QueryServiceHelper.queryOne("mds_data", "id,enablestatus, invaldate,billstatus", new QFilter[] { versionFilter });
        
        if(dataIn!=null) {
        	Date invaldate = dataIn.getDate("invaldate");
        	String enablestatus = dataIn.getString("enablestatus");
        	if (invaldate != null && !DateUtil.comp(invaldate, new Date())) {
                errMsg.append(String.format(ResManager.loadKDString("目标计划“%s”已失效。",
                        "SOPCalcRunningTask_1", "mmc-mds-common", new Object[0]), vrds.getString("name")));
                return false;
            }
        	// Checks run in the order expiry, status "B", then pending confirmation, so a plan
        	// that is both expired and disabled reports only the expiry.
        	if ("B".equals(enablestatus)) {
                errMsg.append(String.format(ResManager.loadKDString("目标计划“%s”已禁用。",
                        "SOPCalcRunningTask_2", "mmc-mds-common", new Object[0]), vrds.getString("name")));
                return false;
            }
        	String billstatus = dataIn.getString("billstatus");
            if (needCheckStatus && "A".equals(billstatus)) {
                errMsg.append(String.format(ResManager.loadKDString("来源计划版本“%s”为待确认，请检查。",
                        "SOPCalcRunningTask_3", "mmc-mds-common", new Object[0]), vrds.getString("name")));
                return false;
            }
        }
        // right is never reassigned, so reaching this line always means success.
        return right;
    }

}
