/*
 * Applies the negative-value handling of integration rules. When the source is an mds_corl record,
 * it reads the source versions from that record's entries and attaches a month key and each
 * material's product line to every result row. It then regroups the result by month, material and
 * producing org, and afterwards by month, product line and producing org, through two reduce
 * functions. Any other source is only logged and skipped.
 */
package kd.mmc.mds.common.plancalc.handler.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.algo.MinusHandleByMaterialReduceGroupFunction;
import kd.mmc.mds.common.plancalc.algo.MinusHandleByProductLineReduceGroupFunction;
import kd.mmc.mds.common.plancalc.handler.AbstractCalcHandler;
import kd.mmc.mds.common.plancalc.handler.CalcContext;

/**
 * 需求版本整合规则负数处理
 * 
 */
public class MinusCalcHandler extends AbstractCalcHandler {

    private static final Log logger = LogFactory.getLog(MinusCalcHandler.class);

    private CalcContext ctx;

    @Override
    protected String getStepName() {
        String title = ResManager.loadKDString("需求版本整合规则负数计算。", "MinusCalcHandler_1", "mmc-mds-common");
        return title;
    }

    @Override
    public void handlerRequest(int step, CalcContext ctx) {
        this.ctx = ctx;

        String sourceEntityType = this.ctx.getSourceEntityType();
        if ("mds_corl".equals(sourceEntityType)) {
            DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(this.ctx.getSourceId(), "mds_corl", "id,entryentity,entryentity.srcvrnnum");
            DynamicObjectCollection entryentity = corl.getDynamicObjectCollection("entryentity");
            // Distinct source version ids; when there are none, the result dataset is left
            // unchanged and nothing is logged.
            Set<Long> vrdsSet = entryentity.stream().map(m -> m.getLong("srcvrnnum.id")).collect(Collectors.toSet());
            if (!vrdsSet.isEmpty()) {
                DataSet dataSet = this.ctx.getResultDataSet();
                RowMeta rowMeta = dataSet.getRowMeta();
                // Captured before any columns are added, so the final select returns rows with the
                // original columns only.
                String[] finalSelect = rowMeta.getFieldNames();
                String appendField = "to_char(fdatenode,'yyyy-MM')";
                // Adds a year-month text column derived from fdatenode, so all days of one month
                // fall into one group below.
                dataSet = dataSet.addField(appendField, "datanode_month");

                QFilter vrdsIdFilter = new QFilter("fcvrnnum", "in", vrdsSet);
                DataSet productLineDataSet = QueryServiceHelper.queryDataSet("sourceVrdsData", "mds_data",
                        "detailentity.materialid as material,detailentity.materialid.productline as productline", new QFilter[] {vrdsIdFilter}, null);

                // Keeps one product line per material, the largest one when the source plans list
                // several.
                productLineDataSet = productLineDataSet.groupBy(new String[] {"material"}).max("productline").finish();
                // Matches result rows on fmaterialid and keeps all of their fields plus
                // productline.
                dataSet = dataSet.join(productLineDataSet).on("fmaterialid", "material").select(dataSet.getRowMeta().getFieldNames(), new String[] {"productline"}).finish();

                // Each reduce function receives the row meta of the dataset it groups, which
                // already holds datanode_month and productline.
                dataSet = dataSet.groupBy(new String[] {"datanode_month", "fmaterialid", "fprodorg"})
                        .reduceGroup(new MinusHandleByMaterialReduceGroupFunction(dataSet.getRowMeta()));
                dataSet = dataSet.groupBy(new String[] {"datanode_month", "productline", "fprodorg"}).reduceGroup(new MinusHandleByProductLineReduceGroupFunction(dataSet.getRowMeta()));
                dataSet = dataSet.select(finalSelect);
                this.ctx.setResultDataSet(dataSet);
            }
        } else {
            String title = ResManager.loadKDString("非整合规则，跳过该步骤。", "MinusCalcHandler_2", "mmc-mds-common");
            logInfo(title);
        }
    }

}
