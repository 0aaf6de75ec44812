// Stand-in of a neighbouring module: reads an entity's data of a snapshot scheme; the stand-in's snapshot is the stored data.
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MMCSnapDataVisitor {
    public DataSet localFastDataVisit(Long schemeId, long snapshotId, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet("snapshot" + schemeId, entityNumber, selectFields, filters, orderBy);
    }
}
