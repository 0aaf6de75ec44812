/* Stand-in of the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity operation on stored objects. */
package kd.bos.servicehelper.operation;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;

public class OperationServiceHelper {
    /** "save" stores the objects again, "delete" removes them with their entry rows; an operation only form plug-ins implement succeeds without effect. */
    public static OperationResult executeOperate(String op, String entity, Object[] ids, OperateOption option) {
        Collection<EntityType> types = Store.type(entity).getAllEntities().values();
        for (Object id : ids) {
            DynamicObject o = Store.loadById(entity, id);
            if (o == null) return new OperationResult(false, "No " + entity + " with id " + id);
            if ("save".equals(op)) Store.save(o, false);
            if ("delete".equals(op)) {
                for (EntityType t : types) {
                    DB.execute(DBRoute.of("sys"), "delete from " + t.getAlias() + " where fid=?", new Object[] {id});
                }
            }
        }
        return new OperationResult(true, "");
    }
}
