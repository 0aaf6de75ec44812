// Stand-in of the platform: the bill flow, from stored links (botp_billtracker: source entity and bill, target entity and bill).
package kd.bos.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessFlowDataService {
    /** The bills made from the given bills of the entity, per target entity. */
    public Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        QFilter f = new QFilter("sbillentity", "=", entityNumber).and(new QFilter("sbillid", "in", Arrays.asList(billIds)));
        Map<String, HashSet<Long>> res = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "tbillentity,tbillid", f.toArray())) {
            res.computeIfAbsent(link.getString("tbillentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return res;
    }
}
