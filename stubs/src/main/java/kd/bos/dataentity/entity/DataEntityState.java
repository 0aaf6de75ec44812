/* Stand-in of the platform's kd.bos.dataentity.entity.DataEntityState: which properties a save leaves out. */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityState {
    /** Names of the properties marked not dirty: a save does not write them. */
    public final Set<String> clean = new HashSet<>();

    public void setDirty(ISimpleProperty property, boolean dirty) {
        if (dirty) clean.remove(property.getName());
        else clean.add(property.getName());
    }
}
