/* Stand-in of the platform's kd.bos.entity.property.MaterielProp: a reference property to a material (`"kind": "materiel"` in the metadata). */
package kd.bos.entity.property;

public class MaterielProp extends MasterBasedataProp {
    public MaterielProp(String name, String alias) {
        super(name, alias);
    }
}
