/* Stand-in of the platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the properties of a type. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
