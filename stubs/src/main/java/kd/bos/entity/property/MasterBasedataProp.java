/* Stand-in of the platform's kd.bos.entity.property.MasterBasedataProp: a reference property to master data (`"kind": "master"` in the metadata). */
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
    public MasterBasedataProp(String name, String alias) {
        super(name, alias);
    }
}
