// Stand-in of a neighbouring module: the rows of a limited-capacity data config, read through its field mapping and filter.
package kd.mpscmm.msplan.mservice.service.datafetch;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class DataFetcher {
    /** The config's source rows that pass its filter_tag, columns named as the mapping's destinations. */
    public DataSet getDataSet(Long configId) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(configId, "mrp_resource_dataconf_rgt");
        String filter = conf == null ? null : conf.getString("filter_tag");
        FilterBuilder fb = new FilterBuilder(null, StringUtils.isBlank(filter) ? null : SerializationUtils.fromJsonString(filter, FilterCondition.class));
        fb.buildFilter();
        return DataSourceFetchDataUtil.getDataSetByModel(configId, fb.getQFilter(), null);
    }
}
