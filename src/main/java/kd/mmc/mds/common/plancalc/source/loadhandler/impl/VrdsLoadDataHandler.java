/*
 * Loads the detail rows of a source plan version (mds_data of the version) up to the outlook date,
 * with the columns of SplitCorlLoadDataHandler: id, fcvrnnum, fmaterialid, fbaseunitid, fdatenode,
 * ffcqty, fprodorg, fprecision, fprecisionaccount, ftarget_version_id (0), curcytype (the source
 * version's cycle type) and the extension fields. With splitDay each row is spread over the days of
 * its cycle. Subclasses choose other versions or another source query.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.plancalc.algo.PlanDataSplitReduceGroupFunction;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;

public class VrdsLoadDataHandler implements LoadDataHandler {

    protected final Object sourceId;
    protected final Date outlookDate;
    private final List<String> extFields;
    private boolean splitDay;

    public VrdsLoadDataHandler(Object sourceId, Date outlookDate, List<String> extFields) {
        this.sourceId = sourceId;
        this.outlookDate = outlookDate;
        this.extFields = extFields;
    }

    @Override
    public DataSetX loadData(JobSession session) {
        DataSet dataSet = query();
        if (splitDay) {
            dataSet = dataSet.reduceGroup(new PlanDataSplitReduceGroupFunction(dataSet.getRowMeta(), null));
        }
        return session.fromInput(new DataSetInput(dataSet));
    }

    /** The versions whose rows are loaded. */
    protected QFilter versionFilter() {
        return new QFilter("fcvrnnum", "=", sourceId);
    }

    protected DataSet query() {
        String select = "id,fcvrnnum,detailentity.materialid as fmaterialid,detailentity.baseunit as fbaseunitid,"
                + "detailentity.datenode as fdatenode,detailentity.fcqty as ffcqty,detailentity.prodorg as fprodorg,"
                + "detailentity.baseunit.precision as fprecision,detailentity.baseunit.precisionaccount as fprecisionaccount,"
                + "cast(0 as bigint) as ftarget_version_id,fcvrnnum.cytype as curcytype";
        if (extFields != null && !extFields.isEmpty()) {
            select = select + "," + String.join(",", extFields);
        }
        QFilter filter = versionFilter().and(new QFilter("detailentity.datenode", "<=", outlookDate));
        return QueryServiceHelper.queryDataSet("sourceVrdsData", "mds_data", select, new QFilter[] {filter}, null);
    }

    public void setSplitDay(boolean splitDay) {
        this.splitDay = splitDay;
    }
}
