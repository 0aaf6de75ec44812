/*
 * Builds plan-calculation input from a split-mapping record whose entries each name a source
 * version, a percentage and an optional filter condition. For every entry, the matching mds_data
 * rows up to the outlook date are queried. Their quantity is scaled by the percentage and tagged
 * with the mapping's target version and with the cycle type (curcytype) of the version read. All
 * entries are then unioned into one dataset. When splitDay is set before loadData, the union is
 * passed through PlanDataSplitReduceGroupFunction, and the result is wrapped as a DataSetX.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.entity.SplitRuleEntry;
import kd.mmc.mds.common.plancalc.algo.PlanDataSplitReduceGroupFunction;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;

/**
 * 拆分映射关系数据源加载
 *
 */
public class SplitCorlLoadDataHandler implements LoadDataHandler {
    private final Log log = LogFactory.getLog(SplitCorlLoadDataHandler.class);
    /**
     * Constructor inputs are fixed for the handler's life. extFields are raw select expressions
     * against mds_data and may be null; extAlias are the column names they produce and must not be
     * null.
     */
    private final Object sourcenameId;
    private final Date outlookDate;
    private final List<String> extFields;
    private final List<String> extAlias;
    /**
     * Defaults to false, so no per-day splitting happens unless the setter is called.
     */
    private boolean splitDay;

    public SplitCorlLoadDataHandler(Object sourcenameId,
                                    Date outlookDate, List<String> extFields, List<String> extAlias) {
        this.sourcenameId = sourcenameId;
        this.outlookDate = outlookDate;
        this.extFields = extFields;
        this.extAlias = extAlias;
    }

    @Override
    public DataSetX loadData(JobSession session) {

        DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(sourcenameId, "mds_splitcorl",
            "id,tgtvrnnum,entryentity,entryentity.srcvrnnum");
        corl.getLong("tgtvrnnum.id");

        List<SplitRuleEntry> splitRules = new ArrayList<>();
        // The cycle type of the header's tgtvrnnum (the version the rules read), one for all rows.
        String curcytype = "";

        // Querying entry fields yields one row per split entry, each carrying the header's target
        // version; conditionjson holds the serialized filter condition.
        DataSet corlDataSet = QueryServiceHelper.queryDataSet("splitCorlData",
            "mds_splitcorl",
            "id as corID,entryentity.srcvrnnum,tgtvrnnum,entryentity.propt,entryentity.datafs_tag as conditionjson,tgtvrnnum.cytype as curcytype",
            new QFilter[] {new QFilter("id", "=", sourcenameId)},
            null);

        for (Row row : corlDataSet) {
            String conditionJson = row.getString("conditionjson");
            curcytype = row.getString("curcytype");
            QFilter entryFilter = null;
            // A blank condition means the rule takes every row of its source version; otherwise
            // the condition is rebuilt as a QFilter against the mds_data entity.
            if (StringUtils.isNotBlank(conditionJson)) {
                CRCondition crCondition =
                    (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                FilterBuilder fb =
                    new FilterBuilder(
                        EntityMetadataCache.getDataEntityType("mds_data"),
                        crCondition.getFilterCondition());
                fb.buildFilter();
                entryFilter = fb.getQFilter();
            }
            splitRules.add(new SplitRuleEntry(row.getLong("tgtvrnnum"),
                row.getLong("entryentity.srcvrnnum"),
                row.getBigDecimal("entryentity.propt"), entryFilter));
        }
        corlDataSet.close();
        log.info("##SplitCorlLoadDataHandler splitRules## " + splitRules);

        List<DataSet> splitDataSets = new ArrayList<>(16);
        for (final SplitRuleEntry rule : splitRules) {
            QFilter ruleFilter = rule.getFilter();
            QFilter sourceFilter;
            // Source version and outlook date always restrict the query; the rule's own filter is
            // appended only when present.
            if (null != ruleFilter) {
                sourceFilter = new QFilter("fcvrnnum", "=", rule.getSourceVersionId())
                    .and(new QFilter("detailentity.datenode", "<=", outlookDate))
                    .and(rule.getFilter());
            } else {
                sourceFilter = new QFilter("fcvrnnum", "=", rule.getSourceVersionId())
                    .and(new QFilter("detailentity.datenode", "<=", outlookDate));
            }
            DataSet sourceDataSet = QueryServiceHelper.queryDataSet("sourceVrdsData",
                "mds_data",
                buildSelectSql(extFields), new QFilter[] {sourceFilter}, null);

            // Adds the target version id as a constant column so rows from different rules stay
            // distinguishable after the union.
            sourceDataSet = sourceDataSet.addField(rule.getTargetVersionId() + "", "ftarget_version_id");
            // Each row carries the cycle type the split-day step reads.
            sourceDataSet = sourceDataSet.addField("'" + curcytype + "'", "curcytype");

            List<String> selectFields = new ArrayList<>();
            selectFields.add("id");
            selectFields.add("fcvrnnum");
            selectFields.add("detailentity.materialid as fmaterialid");
            selectFields.add("detailentity.baseunit as fbaseunitid");
            selectFields.add("detailentity.datenode as fdatenode");
            // The percentage becomes a factor inside the expression: 25 turns into 0.25 and
            // produces "detailentity.fcqty * 0.25 as ffcqty". Dividing by 100 always yields an
            // exact decimal.
            selectFields.add(String.format("detailentity.fcqty * %s as ffcqty",
                rule.getPercentage().divide(BigDecimal.valueOf(100))));
            selectFields.add("detailentity.prodorg as fprodorg");
            selectFields.add("detailentity.baseunit.precision as fprecision");
            selectFields.add("detailentity.baseunit.precisionaccount as fprecisionaccount");
            selectFields.add("ftarget_version_id");
            selectFields.add("curcytype");
            // extAlias columns must come from the extFields passed to buildSelectSql, or the
            // select cannot resolve them.
            selectFields.addAll(extAlias);

            DataSet splitDataSet =
                sourceDataSet.select(selectFields.toArray(new String[] {}));

            splitDataSets.add(splitDataSet);
        }
        // One dataset is added per rule even if its query is empty, so this is reached only when
        // the record has no entries.
        if (splitDataSets.size() == 0) {
            throw new KDBizException(
                ResManager.loadKDString("根据拆分规则的源拆分版本和分录过滤条件未找到对应的源版本计划数据，请检查拆分规则。", "SplitCorlLoadDataHandler_0",
                    "mmc-mds-common", new Object[0]));
        }
        DataSet finalDataSet = splitDataSets.get(0);
        // Every rule selects the same column list, so the unions line up column by column.
        for (int x = 1; x < splitDataSets.size(); x++) {
            finalDataSet = finalDataSet.union(splitDataSets.get(x));
        }

        // 按天拆分
        if (this.isSplitDay()) {
            finalDataSet = finalDataSet.reduceGroup(
                new PlanDataSplitReduceGroupFunction(finalDataSet.getRowMeta(), null));
        }

        return session.fromInput(new DataSetInput(finalDataSet));

    }

    private String buildSelectSql(List<String> extFields) {
        // Lists every mds_data field the per-rule select reads; extension expressions are appended
        // when present.
        String baseSql = "id,fcvrnnum,detailentity.materialid,detailentity.baseunit,"
            + "detailentity.datenode,detailentity.fcqty,detailentity.prodorg,detailentity.baseunit.precision,"
            + "detailentity.baseunit.precisionaccount";
        if (extFields != null && !extFields.isEmpty()) {
            return baseSql + "," + String.join(",", extFields);
        }
        return baseSql;
    }

    public boolean isSplitDay() {
        return splitDay;
    }

    public void setSplitDay(boolean splitDay) {
        this.splitDay = splitDay;
    }
}
