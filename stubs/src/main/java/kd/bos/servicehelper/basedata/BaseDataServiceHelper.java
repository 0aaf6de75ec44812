// Stand-in of the platform: base data visibility per org; the stand-in's base data is shared by every org.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The stand-in's cached loads read the database, so there is no cached copy to drop. */
    public static void clearCache(DynamicObject obj) {
    }

    /** The records of the entity that the org may use: all of them, as every org shares the base data. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    /** The records the org may pick in a list, narrowed by filter. */
    public static QFilter getLookUpListFilter(String entityNumber, Long orgId, QFilter filter) {
        QFilter f = getBaseDataFilter(entityNumber, orgId);
        return filter == null ? f : f.and(filter);
    }
}
