// Stand-in of a neighbouring module: the path of a property from its bill's root, e.g. "billentry.qty" for an entry field.
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class BillFieldEntityHelper {
    public static String getAbsolutePropertyName(IDataEntityProperty prop) {
        return prop.getParent() instanceof EntryType ? prop.getParent().getName() + "." + prop.getName() : prop.getName();
    }
}
