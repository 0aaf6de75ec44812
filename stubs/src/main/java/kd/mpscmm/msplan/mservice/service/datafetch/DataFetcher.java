// Stand-in of a neighbouring module: the rows of a limited-capacity data config, read through its field mapping and filter.
package kd.mpscmm.msplan.mservice.service.datafetch;

import kd.bos.algo.DataSet;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class DataFetcher {
    /** The config's source rows that pass its filter_tag, columns named as the mapping's destinations. */
    public DataSet getDataSet(Long configId) {
        return DataSourceFetchDataUtil.getDataSetByModel(configId, null, null);
    }
}
