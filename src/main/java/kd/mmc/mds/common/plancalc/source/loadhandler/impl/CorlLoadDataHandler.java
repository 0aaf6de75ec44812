/*
 * Loads the rows of an integration rule (mds_corl): the detail rows of every source version of its
 * entries (entryentity.srcvrnnum) up to the outlook date, as VrdsLoadDataHandler gives them. The
 * extension columns come aliased from extFields, so extAlias needs no step of its own.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CorlLoadDataHandler extends VrdsLoadDataHandler {

    public CorlLoadDataHandler(Object sourceId, Date outlookDate, List<String> extFields, List<String> extAlias) {
        super(sourceId, outlookDate, extFields);
    }

    @Override
    protected QFilter versionFilter() {
        DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(sourceId, "mds_corl", "id,entryentity,entryentity.srcvrnnum");
        Set<Long> versions = corl.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getLong("srcvrnnum.id")).collect(Collectors.toSet());
        return new QFilter("fcvrnnum", "in", versions);
    }
}
