/*
 * Loads the source data for a calculation scheme as a DataSetX. load reads the scheme from the
 * cache, derives the outlook end date and the source record id, then picks a LoadDataHandler by
 * the scheme's sourcetype. It configures that handler and delegates the loading to it with the
 * given job session. An unknown source type stops with a KDBizException.
 */
package kd.mmc.mds.common.plancalc.source;

import java.util.Date;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.CorlLoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.DeliveryQuerySetDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.SetoffLoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.SplitCorlLoadDataHandler;
import kd.mmc.mds.common.plancalc.source.loadhandler.impl.VrdsLoadDataHandler;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 来源数据源装载
 *
 */
public class SourceDataSetBuilder {

    /**
     * 装载来源数据
     *
     * @param session    作业会话
     * @param id         方案标识
     * @param entityName 方案单据名称
     * @param extFields  扩展字段
     * @return 数据集
     */
    public static DataSetX load(JobSession session, Object id, String entityName, List<String> extFields, List<String> extAlias) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);

        String sourcetype = dynamicObject.getString("sourcetype");
        LoadDataHandler load = null;
        int outlookperiod = dynamicObject.getInt("outlookperiod");
        // The outlook end date is today plus outlookperiod days; for example, a period of 30 run
        // on the 1st gives the 31st.
        Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);
        Object sourcenameId = 0L;
        boolean splitDay = dynamicObject.getBoolean("splitday") ;
        // Both calculation scheme entities take the source record from sourcename; any other
        // entity name uses forecast, and a null reference there throws NullPointerException.
        if("mds_rplancal".equals(entityName)){
            sourcenameId = dynamicObject.getDynamicObject("sourcename").getPkValue();
        }else if("mds_sopcalcscheme".equals(entityName)){
            sourcenameId = dynamicObject.getDynamicObject("sourcename").getPkValue();
        }else{
            sourcenameId = dynamicObject.getDynamicObject("forecast").getPkValue();
        }

        // Only the vrds, corl and splitcorl handlers receive the split-day flag; corl and
        // splitcorl also receive the extension aliases.
        if ("mds_vrds".equals(sourcetype)) {
            VrdsLoadDataHandler vrdsLoadDataHandler = new VrdsLoadDataHandler(sourcenameId, outlookDate, extFields);
            vrdsLoadDataHandler.setSplitDay(splitDay);
            load = vrdsLoadDataHandler;
        } else if ("mds_corl".equals(sourcetype)) {
            CorlLoadDataHandler corlLoadDataHandler = new CorlLoadDataHandler(sourcenameId, outlookDate, extFields, extAlias);
            corlLoadDataHandler.setSplitDay(splitDay);
            load = corlLoadDataHandler;
        } else if ("mds_splitcorl".equals(sourcetype)) {
            SplitCorlLoadDataHandler splitCorlLoadDataHandler = new SplitCorlLoadDataHandler(sourcenameId, outlookDate, extFields, extAlias);
            splitCorlLoadDataHandler.setSplitDay(splitDay);
            load = splitCorlLoadDataHandler;
        } else if ("mds_setoffsetting".equals(sourcetype)) {
            // The offset handler gets the whole scheme object instead of the source id, and is
            // given no extension fields.
            load = new SetoffLoadDataHandler(dynamicObject, outlookDate);
        } else if ("mds_deliveryqueryset".equals(sourcetype)) {
            // 来源类型为排产查询方案时
        	load = new DeliveryQuerySetDataHandler(id, entityName, outlookDate);
        } else if ("mrp_resource_dataconf_rgt".equals(sourcetype)) {
            // 来源类型为有限产能时
        	DeliveryQuerySetDataHandler deliveryQuerySetDataHandler = new DeliveryQuerySetDataHandler(id, entityName, outlookDate);
        	// 设置有限产能取数参数
        	deliveryQuerySetDataHandler.setSourceEntityName("mrp_resource_dataconf_rgt");
        	// The limited-capacity branch reuses the delivery query handler with a different
        	// source entity and, unlike the plain delivery query branch, passes on the extension
        	// fields and aliases.
        	deliveryQuerySetDataHandler.setExtFields(extFields);
        	deliveryQuerySetDataHandler.setExtAlias(extAlias);
        	load = deliveryQuerySetDataHandler;
        } else {
            throw new KDBizException(ResManager.loadKDString("查询来源数据异常。",
                    "SourceDataSetBuilder_0", "mmc-mds-common", new Object[0]));
        }

        // load is always set by this point, since every other path has already thrown.
        return load.loadData(session);
    }
}
