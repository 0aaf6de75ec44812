// Stand-in of a neighbouring module: the rows of a data-source config (mrp_resource_dataconf_rgt) with their columns named as the mapping's destinations.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSourceFetchDataUtil {
    /**
     * Queries the config's source entity: per mapping row "source as destination" (converttype 0 takes sourcefieldflag,
     * any other calculateexc as an expression), narrowed by the config's stored condition (filter_tag) and by filter.
     */
    public static DataSet getDataSetByModel(Long configId, QFilter filter, String orderBy) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(configId, "mrp_resource_dataconf_rgt");
        DynamicObject transfer = conf == null ? null : conf.getDynamicObject("billfieldtransfer");
        if (transfer == null) throw new KDBizException("Data source config " + configId + " has no field mapping.");
        transfer = BusinessDataServiceHelper.loadSingle(transfer.getPkValue(), "mrp_billfieldtransfer");
        Map<String, String> select = new LinkedHashMap<>();
        for (DynamicObject row : transfer.getDynamicObjectCollection("entryentity")) {
            String src = "0".equals(row.getString("converttype")) ? row.getString("sourcefieldflag") : row.getString("calculateexc");
            select.put(row.getString("destfieldflag"), src + " as " + row.getString("destfieldflag"));
        }
        if (select.isEmpty()) throw new KDBizException("Field mapping " + transfer.getPkValue() + " has no rows.");
        String entity = transfer.getString("srcbill.id"), tag = conf.getString("filter_tag");
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity),
                tag == null || tag.isBlank() ? null : SerializationUtils.fromJsonString(tag, FilterCondition.class));
        fb.buildFilter(false);
        return QueryServiceHelper.queryDataSet("DataSourceFetchDataUtil", entity, String.join(",", select.values()),
                new QFilter[] { fb.getQFilter(), filter }, orderBy);
    }
}
